package net.minecraft;

/** Stand-in for Minecraft's class_5607 (TexturedModelData): plain state, no game logic. */
public class class_5607 {
    private class_5609 data;
    /** of(data, textureWidth, textureHeight) */
    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        class_5607 model = new class_5607();
        model.data = data;
        return model;
    }
    /** createModel: a part tree with the same names as the data. */
    public class_630 method_32109() {
        return class_630.of(data.method_32111());
    }
}
