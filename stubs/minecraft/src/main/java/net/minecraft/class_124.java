package net.minecraft;

/** Stand-in for Minecraft's class_124 (Formatting): plain state, no game logic. */
public enum class_124 {
    field_1063,
    /** RED */
    field_1061,
    field_1080;
    /** The text without its formatting codes (null stays null). */
    public static String method_539(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
