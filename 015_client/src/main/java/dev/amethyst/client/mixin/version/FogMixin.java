/*
 * Wraps the whole method_71110 call, so the stock body still runs, only with substituted
 * distances. The environmental pair goes to Fog with the flag true and the render pair with false.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.amethyst.client.modules.Fog;

import java.nio.ByteBuffer;

import net.minecraft.class_758;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Fog start/end distances at the upload site (`class_758.method_71110`).
 */
@Mixin(class_758.class)
abstract class FogMixin {
    /**
     * Replaces both start/end pairs with the values {@link Fog} computes; the rest passes through unchanged.
     *
     * @see Fog
     */
    @WrapMethod(method = "method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V")
    private void amethyst$fog(ByteBuffer target, int offset, Vector4f color,
                              float environmentalStart, float environmentalEnd,
                              float renderStart, float renderEnd,
                              float skyEnd, float cloudEnd,
                              Operation<Void> original) {
        // Each pair is passed whole to both Fog methods, so a start may depend on its end and the
        // reverse; the adjusted values are not checked against each other here, so any ordering
        // between start and end is left to Fog.
        original.call(target, offset, color,
            Fog.startDistance(environmentalStart, environmentalEnd, true), Fog.endDistance(environmentalStart, environmentalEnd, true),
            Fog.startDistance(renderStart, renderEnd, false), Fog.endDistance(renderStart, renderEnd, false),
            skyEnd, cloudEnd);
    }
}
