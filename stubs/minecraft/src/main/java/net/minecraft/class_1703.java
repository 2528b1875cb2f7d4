package net.minecraft;

/** Stand-in for Minecraft's class_1703 (ScreenHandler): plain state, no game logic. */
public class class_1703 {
        /** sendContentUpdates */
        public void method_7623() {
        }
    public final class_2371<class_1735> field_7761 = new class_2371<>();
    public class_1799 cursorStack = class_1799.field_8037;
    public class_1799 method_34255() {
        return cursorStack;
    }
}
