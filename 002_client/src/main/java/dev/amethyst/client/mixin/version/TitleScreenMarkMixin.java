/*
 * At the start of every method_25394 call on class_442, records "title_first_render" through
 * LaunchEvents.mark; this hook makes no once-only check itself.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.launch.LaunchEvents;

import net.minecraft.class_332;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
abstract class TitleScreenMarkMixin {

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void amethyst$firstRender(class_332 graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        LaunchEvents.mark("title_first_render");
    }
}
