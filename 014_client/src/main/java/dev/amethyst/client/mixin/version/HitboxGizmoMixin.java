/*
 * Restyles the parts method_75432 draws, but only while HitboxRenderer is active; otherwise each
 * call passes through unchanged. The first class_12179.method_75535 call, for the box, is swapped
 * for method_75536 with the entity colour or 0 and the configured stroke width. The third such
 * call, for the eye point, gets the eye colour, or 0 when the eye is off. The look line's colour
 * argument becomes the look colour or 0. Every handler reads HitboxRenderer on each call, so
 * setting changes show on the next draw.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.modules.view.HitboxRenderer;

import net.minecraft.class_12155;
import net.minecraft.class_12179;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// Colour/stroke of the hitbox box, eye point and look line.
@Mixin(class_12155.class)
abstract class HitboxGizmoMixin {
    private static final String STROKE = "Lnet/minecraft/gizmos/GizmoStyle;stroke(I)Lnet/minecraft/gizmos/GizmoStyle;";

    /**
     * Ordinals 0 and 2 pick the first and third matching calls; the second one is left as vanilla
     * made it.
     */
    @WrapOperation(method = "method_75432", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_12179;method_75535(I)Lnet/minecraft/class_12179;", ordinal = 0))
    private class_12179 amethyst$box(int hitbox, Operation<class_12179> original,
                                       @Local(argsOnly = true) class_1297 entity) {
        if (!HitboxRenderer.isActive()) return original.call(hitbox);
        int color = HitboxRenderer.useEntityColor() ? HitboxRenderer.entityColor(entity) : 0;
        return class_12179.method_75536(color, HitboxRenderer.strokeWidth());
    }

    @WrapOperation(method = "method_75432", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_12179;method_75535(I)Lnet/minecraft/class_12179;", ordinal = 2))
    private class_12179 amethyst$eye(int eye, Operation<class_12179> original) {
        if (!HitboxRenderer.isActive()) return original.call(eye);
        return class_12179.method_75536(HitboxRenderer.eyeEnabled() ? HitboxRenderer.eyeColor() : 0,
                HitboxRenderer.strokeWidth());
    }

    @ModifyArg(method = "method_75432", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_12180;method_75555(Lnet/minecraft/class_243;Lnet/minecraft/class_243;I)Lnet/minecraft/class_12178;"), index = 2)
    private int amethyst$look(int color) {
        if (!HitboxRenderer.isActive()) return color;
        return HitboxRenderer.lookEnabled() ? HitboxRenderer.lookColor() : 0;
    }
}
