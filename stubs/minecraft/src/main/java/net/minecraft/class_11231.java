package net.minecraft;

/** Stand-in for Minecraft's class_11231 (TextureSetup): plain state, no game logic. */
public class class_11231 {
    /** noTexture */
    public static class_11231 method_70899() {
        return new class_11231();
    }
    /** a single texture */
    public static class_11231 method_70900(com.mojang.blaze3d.textures.GpuTextureView view, com.mojang.blaze3d.textures.GpuSampler sampler) {
        return new class_11231();
    }
}
