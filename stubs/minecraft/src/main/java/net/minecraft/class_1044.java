package net.minecraft;

/** Stand-in for Minecraft's class_1044 (AbstractTexture): plain state, no game logic. */
public abstract class class_1044 implements AutoCloseable {
    /** getGlTextureView */
    public com.mojang.blaze3d.textures.GpuTextureView method_71659() {
        return new com.mojang.blaze3d.textures.GpuTextureView();
    }
    /** getSampler */
    public com.mojang.blaze3d.textures.GpuSampler method_75484() {
        return new com.mojang.blaze3d.textures.GpuSampler();
    }
    @Override
    public void close() {
    }
}
