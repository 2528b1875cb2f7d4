package net.minecraft;

/** Stand-in for Minecraft's class_10539 (TextureContents): plain state, no game logic. */
public class class_10539 {
    private final class_1011 image;
    public class_10539(class_1011 image) {
        this.image = image;
    }
    public class_1011 comp_3447() {
        return image;
    }
}
