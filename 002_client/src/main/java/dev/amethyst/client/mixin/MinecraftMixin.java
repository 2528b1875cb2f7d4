/*
 * Emits the "load_done" event through LaunchEvents at the head of method_51736 on class_310,
 * before any of that method's own code runs.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.launch.LaunchEvents;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
abstract class MinecraftMixin {

    @Inject(method = "method_51736", at = @At("HEAD"))
    private void amethyst$loadFinished(CallbackInfo ci) {
        LaunchEvents.emit("load_done");
    }
}
