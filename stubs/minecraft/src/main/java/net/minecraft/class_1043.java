package net.minecraft;

/** Stand-in for Minecraft's class_1043 (NativeImageBackedTexture): plain state, no game logic. */
public class class_1043 extends class_1044 {
    public class_1043(java.util.function.Supplier<String> label, int width, int height, boolean useStb) {
        this(label, new class_1011(width, height, useStb));
    }
    public class_1011 method_4525() {
        return image;
    }
    /** upload (the host draws nothing) */
    public void method_4524() {
    }
    public java.util.function.Supplier<String> label;
    public class_1011 image;
    public class_1043(java.util.function.Supplier<String> label, class_1011 image) {
        this.label = label;
        this.image = image;
    }
}
