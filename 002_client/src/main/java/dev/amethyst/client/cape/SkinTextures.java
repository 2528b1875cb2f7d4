package dev.amethyst.client.cape;

import net.minecraft.class_2960;

/** A skin texture, whether it uses the slim model, and a cape texture. */
public record SkinTextures(class_2960 skin, boolean slim, class_2960 cape) {
}
