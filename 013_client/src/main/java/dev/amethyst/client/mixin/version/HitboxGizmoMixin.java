package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.modules.Hitboxes;

import net.minecraft.class_12155;
import net.minecraft.class_12179;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Recolors the entity hitbox gizmos through {@link Hitboxes}.
 */
@Mixin(class_12155.class)
abstract class HitboxGizmoMixin {

    private static final String STROKE =
            "Lnet/minecraft/gizmos/GizmoStyle;stroke(I)Lnet/minecraft/gizmos/GizmoStyle;";

    /**
     * Bounding box stroke; color 0 when the box is switched off.
     */
    @WrapOperation(method = "method_75432",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12179;method_75535(I)Lnet/minecraft/class_12179;", ordinal = 0))
    private class_12179 amethyst$box(int argb, Operation<class_12179> original,
                                     @Local(argsOnly = true) class_1297 entity) {
        // Only while enabled does Hitboxes replace the stroke; otherwise the game's own argb
        // is kept.
        if (Hitboxes.isHitboxesActive()) {
            int color = Hitboxes.shouldDrawBox() ? Hitboxes.getBoxColour(entity) : 0;
            // The stroke is rebuilt from color and width, so argb is dropped entirely rather than
            // tinted.
            return class_12179.method_75536(color, Hitboxes.getLineWidth());
        }

        return original.call(argb);
    }

    /**
     * Eye line stroke; color 0 when the eye line is switched off.
     */
    @WrapOperation(method = "method_75432",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12179;method_75535(I)Lnet/minecraft/class_12179;", ordinal = 2))
    private class_12179 amethyst$eye(int argb, Operation<class_12179> original) {
        // Ordinals 0 and 2 pick the first and third stroke calls in method_75432; reordering those
        // calls moves these hooks onto other lines.
        if (Hitboxes.isHitboxesActive()) {
            int color = Hitboxes.shouldDrawEyeLine() ? Hitboxes.getEyeLineColour() : 0;
            return class_12179.method_75536(color, Hitboxes.getLineWidth());
        }

        return original.call(argb);
    }

    /**
     * Color of the look vector line; 0 when it is switched off.
     */
    @ModifyArg(method = "method_75432",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12180;method_75555(Lnet/minecraft/class_243;Lnet/minecraft/class_243;I)Lnet/minecraft/class_12178;"), index = 2)
    private int amethyst$look(int argb) {
        // When disabled, the game's color stays. When enabled but hidden, the look line gets color
        // 0, like the box and eye.
        if (!Hitboxes.isHitboxesActive()) {
            return argb;
        }

        return Hitboxes.shouldDrawLookLine()
                ? Hitboxes.getLookLineColour()
                : 0;
    }

}
