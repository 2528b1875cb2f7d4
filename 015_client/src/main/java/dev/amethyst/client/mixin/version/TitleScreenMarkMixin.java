/*
 * Records the "title_first_render" launch mark at the start of every method_25394 call on the
 * title screen; the mark is sent each frame, so whether only the first one counts is up to
 * LaunchMarks.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.launch.LaunchMarks;

import net.minecraft.class_332;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the title screen's render as a launch mark.
 */
@Mixin(class_442.class)
abstract class TitleScreenMarkMixin {

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void amethyst$firstRender(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        LaunchMarks.mark("title_first_render");
    }
}
