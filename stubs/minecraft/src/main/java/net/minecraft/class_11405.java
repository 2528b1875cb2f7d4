package net.minecraft;

/** Stand-in for Minecraft's class_11405 (CubeMapTexture): plain state, no game logic. */
public class class_11405 extends class_1044 {
    public final class_2960 id;
    public class_11405(class_2960 id) {
        this.id = id;
    }
}
