package net.minecraft;

/** Stand-in for Minecraft's class_3675 (InputUtil): plain state, no game logic. */
public class class_3675 {
    /** fromKeyCode(input): the keyboard key of the input's key code. */
    public static class_306 method_15985(class_11908 input) {
        // Always a keyboard key, unlike the game, which gives a scancode key when the key code is
        // unknown.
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
            // Gives the translation key as literal text, where the game gives the key's localized
            // name.
            return class_2561.method_43470(translationKey);
        }
    }
    public static class_306 method_15981(String translationKey) {
        return new class_306(translationKey);
    }
    /** InputUtil.Type */
    public enum class_307 {
        field_1668("key.keyboard"),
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
            return new class_306(prefix + "." + (this == field_1668 ? keyboardName(code) : String.valueOf(code)));
        }
        /** The GLFW key code's name as Minecraft spells it (key.keyboard.NAME); unknown codes stay numbers. */
        private static String keyboardName(int code) {
            if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9') return String.valueOf((char) Character.toLowerCase(code));
            if (code >= 290 && code <= 314) return "f" + (code - 289);
            return switch (code) {
                case 32 -> "space"; case 39 -> "apostrophe"; case 44 -> "comma"; case 45 -> "minus"; case 46 -> "period";
                case 47 -> "slash"; case 59 -> "semicolon"; case 61 -> "equal"; case 91 -> "left.bracket"; case 92 -> "backslash";
                case 93 -> "right.bracket"; case 96 -> "grave.accent"; case 256 -> "escape"; case 257 -> "enter"; case 258 -> "tab";
                case 259 -> "backspace"; case 260 -> "insert"; case 261 -> "delete"; case 262 -> "right"; case 263 -> "left";
                case 264 -> "down"; case 265 -> "up"; case 266 -> "page.up"; case 267 -> "page.down"; case 268 -> "home";
                case 269 -> "end"; case 280 -> "caps.lock"; case 340 -> "left.shift"; case 341 -> "left.control";
                case 342 -> "left.alt"; case 344 -> "right.shift"; case 345 -> "right.control"; case 346 -> "right.alt";
                default -> String.valueOf(code);
            };
        }
    }
}
