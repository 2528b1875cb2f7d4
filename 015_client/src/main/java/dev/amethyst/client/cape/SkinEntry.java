package dev.amethyst.client.cape;

import net.minecraft.class_2960;

/** A skin texture, whether its model is slim, and a cape texture. */
public record SkinEntry(class_2960 skinTexture, boolean slim, class_2960 capeTexture) {}
