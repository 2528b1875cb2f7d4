package net.minecraft;

/** Stand-in for Minecraft's class_1299 (EntityType): plain state, no game logic. */
public final class class_1299<T extends class_1297> {
        /** The id path, e.g. "zombie". */
        public String id = "";
        /** getUntranslatedName */
        public String method_35050() {
            return id;
        }
        public static final class_1299<class_8113.class_8123> field_42457 = new class_1299<>();
        /** ARMOR_STAND */
        public static final class_1299<class_1531> field_6131 = new class_1299<>();
    public class_2561 name = class_2561.method_43470("");
    public class_2561 method_5897() {
        return name;
    }
}
