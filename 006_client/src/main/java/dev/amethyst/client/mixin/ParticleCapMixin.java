/*
 * Stops particle creation at the head of ParticleEngine.createParticle whenever
 * ParticleFilter.shouldCull accepts the particle options, so no particle object is built.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.optimize.ParticleFilter;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips creating particles that the particle filter rejects.
 */
@Mixin(ParticleEngine.class)
abstract class ParticleCapMixin {

    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void amethyst$fewer(ParticleOptions options, double x, double y, double z,
                                double xv, double yv, double zv,
                                CallbackInfoReturnable<Particle> cir) {
        // Setting a return value on a cancellable callback ends the method at once; callers get
        // null, and the position and velocity are never read.
        if (ParticleFilter.shouldCull(options)) cir.setReturnValue(null);
    }
}
