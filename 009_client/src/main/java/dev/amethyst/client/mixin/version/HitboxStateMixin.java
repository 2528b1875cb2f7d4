/*
 * Intercepts the result of class_897's method_68835 and rebuilds its box list from HitboxSettings,
 * returning it unchanged when the setting is off or the result is null. The first box takes the
 * entity's colour, and later pure red boxes whose comp_3853 and comp_3850 differ by under 0.05
 * take the default colour. All other boxes pass through as they were.
 */
package dev.amethyst.client.mixin.version;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.module.render.HitboxSettings;

import net.minecraft.class_10932;
import net.minecraft.class_10933;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_897.class)
abstract class HitboxStateMixin {
    @ModifyReturnValue(method = "method_68835(Lnet/minecraft/class_1297;FZ)Lnet/minecraft/class_10933;", at = @At("RETURN"))
    private class_10933 amethyst$colours(class_10933 state, @Local(argsOnly = true) class_1297 entity) {
        if (!HitboxSettings.isEnabled()) {
            return state;
        }

        if (state == null) return state;

        ImmutableList.Builder<class_10932> boxes = ImmutableList.builder();
        int index = 0;
        for (class_10932 box : state.comp_3864()) {
            // index++ is read before it increments, so only the box at position zero counts as
            // first.
            boolean first = index++ == 0;
            // a later, pure red and nearly flat box
            boolean body =
                    !first
                            && box.comp_3858() == 1.0f
                            && box.comp_3859() == 0.0f
                            && box.comp_3860() == 0.0f
                            && Math.abs(box.comp_3853() - box.comp_3850()) < 0.05;
            // Boxes that are neither first nor body are copied untouched.
            if (!first && !body) {
                boxes.add(box);
                continue;
            }
            // When the matching recolour flag is off, the box is skipped and left out of the list
            // rather than kept with its old colour.
            if (first ? !HitboxSettings.recolourFirst() : !HitboxSettings.recolourRest()) continue;

            int colour = first ? HitboxSettings.colour(entity) : HitboxSettings.defaultColour();
            // The first nine components are copied as they are, and the channels come from
            // 0xRRGGBB bits, so 0xFF8000 gives 1.0, about 0.502 and 0.0.
            boxes.add(
                    new class_10932(
                            box.comp_3849(),
                            box.comp_3850(),
                            box.comp_3851(),
                            box.comp_3852(),
                            box.comp_3853(),
                            box.comp_3854(),
                            box.comp_3855(),
                            box.comp_3856(),
                            box.comp_3857(),
                            ((colour >> 16) & 0xff) / 255F,
                            ((colour >> 8) & 0xff) / 255F,
                            (colour & 0xff) / 255F));
        }
        // With keepOffset off, the three leading values are set to zero instead of copied from the
        // original state.
        return HitboxSettings.keepOffset()
                ? new class_10933(
                        state.comp_3861(), state.comp_3862(), state.comp_3863(), boxes.build())
                : new class_10933(0.0, 0.0, 0.0, boxes.build());
    }
}
