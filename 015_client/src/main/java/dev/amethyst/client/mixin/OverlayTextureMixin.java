/*
 * Repaints the overlay texture's image with colours from HitFlashHud and HitboxHelper whenever
 * HitFlashHud.onChange runs. The constructor hook stores the repaint callback in the static
 * onChange, and each repaint writes the pixels and then calls field_21013.method_4524 on the
 * rewritten image.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.combat.HitFlashHud;
import dev.amethyst.client.modules.HitboxHelper;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4608.class)
abstract class OverlayTextureMixin {

    @Shadow @Final private class_1043 field_21013;

    /**
     * Hooking at the constructor's end means HitFlashHud.onChange only refers to a fully built instance; a later
     * instance replaces the hook.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void amethyst$hookRepaint(CallbackInfo ci) {
        HitFlashHud.onChange = this::amethyst$repaint;
    }

    private void amethyst$repaint() {
        class_1011 image = field_21013.method_4525();
        if (image == null) {
            return;
        }
        // Every pixel in the top eight rows and sixteen columns gets body, except row 0, which
        // gets head when head is nonzero; for example, head 0 leaves row 0 at body.
        int body = HitFlashHud.getColor();
        int head = HitboxHelper.getReachColour();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                image.method_61941(x, y, y == 0 && head != 0 ? head : body);
            }
        }
        field_21013.method_4524();
    }
}
