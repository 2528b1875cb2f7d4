package net.minecraft;

/** Stand-in for Minecraft's class_3620 (MapColor): plain state, no game logic. */
public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0);
    public static final class_3620 field_16019 = new class_3620(4210943);
    public static final class_3620 field_15999 = new class_3620(8368696);
    public static final class_3620 field_16004 = new class_3620(31744);
    public static final class_3620 field_16023 = new class_3620(7368816);
    public final int field_16011;
    /**
     * Unlike the game's MapColor, this stub keeps no id and registers nothing.
     */
    public class_3620(int color) {
        this.field_16011 = color;
    }
}
