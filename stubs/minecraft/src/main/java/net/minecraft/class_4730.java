package net.minecraft;

/** Stand-in for Minecraft's class_4730 (SpriteIdentifier): plain state, no game logic. */
public class class_4730 {
    public final class_2960 atlas;
    public final class_2960 texture;
    public class_4730(class_2960 atlas, class_2960 texture) {
        this.atlas = atlas;
        this.texture = texture;
    }
    public class_2960 method_24147() {
        return texture;
    }
}
