package net.minecraft;

/** Stand-in for Minecraft's class_11719 (FontDescription): plain state, no game logic. */
public class class_11719 {
    /** FontDescription.Resource */
    public static class class_11721 extends class_11719 {
                /** id */
                public final class_2960 id;
                public class_11721(class_2960 id) {
                    this.id = id;
                }
    }
}
