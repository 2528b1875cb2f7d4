package net.minecraft;

/** Stand-in for Minecraft's class_3675 (InputUtil): plain state, no game logic. */
public class class_3675 {
    /** fromKeyCode(input): the keyboard key of the input's key code. */
    public static class_306 method_15985(class_11908 input) {
        return class_307.field_1668.method_1447(input.comp_4795());
    }
    /** InputUtil.Key */
    public static final class class_306 {
        public final String translationKey;
        public class_306(String translationKey) {
            this.translationKey = translationKey;
        }
        public String method_1441() {
            return translationKey;
        }
        public class_2561 method_27445() {
            return class_2561.method_43470(translationKey);
        }
    }
    public static class_306 method_15981(String translationKey) {
        return new class_306(translationKey);
    }
    /** InputUtil.Type */
    public enum class_307 {
        field_1668("key.keyboard"),
        field_1671("scancode"),
        field_1672("key.mouse");
        public final String prefix;
        class_307(String prefix) {
            this.prefix = prefix;
        }
        /** Mouse buttons 0-2 are left/right/middle, others key.mouse.(code + 1); other types prefix.code. */
        public class_306 method_1447(int code) {
            if (this == field_1672) {
                return new class_306(code == 0 ? "key.mouse.left" : code == 1 ? "key.mouse.right" : code == 2 ? "key.mouse.middle" : "key.mouse." + (code + 1));
            }
            return new class_306(prefix + "." + code);
        }
    }
}
