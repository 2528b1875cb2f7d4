package com.mojang.blaze3d.textures;

/** Stand-in for a GPU texture view: plain state, no GPU. */
public class GpuTextureView {
}
