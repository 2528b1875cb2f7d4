/*
 * Wraps method_71110 of class_758 so each fog start/end pair is reshaped by FogCurves before the
 * original writes the values into the buffer.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.amethyst.client.visual.FogCurves;

import java.nio.ByteBuffer;

import net.minecraft.class_758;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_758.class)
abstract class FogMixin {

    @WrapMethod(method = "method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V")
    private void amethyst$fog(ByteBuffer buffer, int pos, Vector4f color, float envFogStart, float envFogEnd, float renderFogStart, float renderFogEnd, float skyEnd, float cloudEnd, Operation<Void> original) {
        // The environment pair is adjusted with flag true and the render pair with false, and each
        // adjust call sees both ends of its own pair. Buffer, position, color, sky end and cloud
        // end pass through unchanged.
        original.call(buffer, pos, color,
                FogCurves.adjustStart(envFogStart, envFogEnd, true),
                FogCurves.adjustEnd(envFogStart, envFogEnd, true),
                FogCurves.adjustStart(renderFogStart, renderFogEnd, false),
                FogCurves.adjustEnd(renderFogStart, renderFogEnd, false),
                skyEnd,
                cloudEnd);
    }

}
