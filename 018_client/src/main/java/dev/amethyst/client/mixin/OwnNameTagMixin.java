/*
 * Forces the local player's own name tag to render in third person, by adjusting the renderer's
 * decision after vanilla has made it.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.chat.ChatMessenger;
import dev.amethyst.client.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
abstract class OwnNameTagMixin {

    // Shows the local player's own name tag in third person when the setting is on.
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(LivingEntity entity, double cameraDistance, CallbackInfoReturnable<Boolean> cir) {
        // Acts only when vanilla said no, so it can add the tag but never hides one vanilla would
        // show.
        if (!cir.getReturnValueZ() && ConfigManager.showOwnNameTag) {
            Minecraft minecraft = Minecraft.getInstance();
            // Requires the camera to be on the local player from a third-person view, with no
            // screen open or only chat, the HUD shown, and the player neither invisible nor
            // carrying passengers.
            if (entity == minecraft.player && entity == minecraft.getCameraEntity()
                    && !minecraft.options.getCameraType().isFirstPerson()
                    && (ChatMessenger.currentScreen() == null || ChatMessenger.currentScreen() instanceof ChatScreen)
                    && !ChatMessenger.isHudHidden()
                    && !entity.isInvisible() && !entity.isVehicle()) {
                cir.setReturnValue(true);
            }
        }
    }
}
