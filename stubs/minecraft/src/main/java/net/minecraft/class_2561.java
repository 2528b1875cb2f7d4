package net.minecraft;

/** Stand-in for Minecraft's class_2561 (Text): plain state, no game logic. */
public interface class_2561 extends class_5348 {
        /** Translatable text with arguments, read as its key and arguments (the stand-in has no translations). */
        static class_5250 method_43469(String key, Object... args) {
            class_5250 result = new class_5250();
            StringBuilder text = new StringBuilder(key);
            for (Object arg : args) text.append(' ').append(arg instanceof class_2561 t ? t.getString() : String.valueOf(arg));
            result.literal = text.toString();
            return result;
        }
        /** object(contents): a player head in text; reads as the player's name in brackets. */
        static class_5250 method_74062(class_11885 contents) {
            class_5250 result = new class_5250();
            result.literal = "[" + (contents.player.profile == null ? "" : contents.player.profile.name()) + "]";
            return result;
        }
    default <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
        return visitor.accept(style, getString());
    }
    default class_7417 method_10851() {
        return null;
    }
    /** Translatable text, read as its key (the stand-in has no translations). */
    static class_5250 method_43471(String key) {
        class_5250 result = new class_5250();
        result.literal = key;
        return result;
    }
    String getString();
    static class_5250 method_43470(String text) {
        class_5250 result = new class_5250();
        result.literal = text;
        return result;
    }
    static class_5250 method_43473() {
        return new class_5250();
    }
}
