package com.mojang.blaze3d.textures;

/** Stand-in for a GPU sampler: plain state, no GPU. */
public class GpuSampler {
}
