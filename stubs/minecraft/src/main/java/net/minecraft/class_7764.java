package net.minecraft;

/** Stand-in for Minecraft's class_7764 (SpriteContents): plain state, no game logic. */
public class class_7764 {
    /** id */
    public class_2960 field_40536;
    /** image */
    public class_1011 field_40539;
    public class_7764(class_2960 id, class_1011 image) { this.field_40536 = id; this.field_40539 = image; } public class_7764() { }
}
