package net.minecraft;

/** Stand-in for Minecraft's class_327 (TextRenderer): plain state, no game logic. */
public class class_327 {
    /** fontHeight: every line is 9 px high (each character is 6 px wide, see method_1727). */
    public final int field_2000 = 9;
        public int method_1727(String text) {
            return text == null ? 0 : text.length() * 6;
        }
}
