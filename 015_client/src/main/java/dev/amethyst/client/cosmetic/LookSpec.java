package dev.amethyst.client.cosmetic;

import net.minecraft.resources.Identifier;

/** A skin, its arm variant and an optional cape. */
public record LookSpec(Identifier skin, boolean slim, Identifier cape) {}
