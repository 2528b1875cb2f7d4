package net.minecraft;

/** Stand-in for Minecraft's class_1049 (ResourceTexture): plain state, no game logic. */
public class class_1049 extends class_1044 {
    public final class_2960 location;
    public class_1049(class_2960 location) {
        this.location = location;
    }
    /** Loads the texture: the stand-in has no resources, so a plain opaque white 16x16 image. */
    public class_10539 method_65809(class_3300 manager) throws java.io.IOException {
        class_1011 image = new class_1011(16, 16, false);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.method_61941(x, y, 0xFFFFFFFF);
        return new class_10539(image);
    }
}
