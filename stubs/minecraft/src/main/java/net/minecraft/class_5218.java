package net.minecraft;

/** Stand-in for Minecraft's class_5218 (WorldSavePath): plain state, no game logic. */
public class class_5218 {
    public static final class_5218 field_24188 = new class_5218(".");
    public final String relativePath;
    public class_5218(String relativePath) {
        this.relativePath = relativePath;
    }
}
