package net.minecraft;

/** Stand-in for Minecraft's class_303 (ChatHudLine): plain state, no game logic. */
public class class_303 {
    /** content */
    public class_2561 content;
    public class_2561 comp_893() {
        return content;
    }
}
