/*
 * Lets callers cast the GameRenderer to this interface and call its setPostEffect through the
 * invoker Mixin generates.
 */
package dev.amethyst.client.mixin.version;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes GameRenderer's post-effect setter. */
@Mixin(GameRenderer.class)
public interface PostEffectAccessor {
	@Invoker("setPostEffect")
	void amethyst$setPostEffect(Identifier effect);
}
