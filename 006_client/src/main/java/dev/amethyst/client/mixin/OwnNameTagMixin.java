package dev.amethyst.client.mixin;

import dev.amethyst.client.gui.ChatOverlay;
import dev.amethyst.client.state.ClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/*
 * Shows the local player's own name tag in third person when the option is
 * on. Other entities keep the vanilla result.
 */
@Mixin(LivingEntityRenderer.class)
abstract class OwnNameTagMixin {

    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z",
            at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(LivingEntity entity, double distSq, CallbackInfoReturnable<Boolean> cir) {
        // With the option off, or when vanilla already shows the name, nothing changes.
        if (cir.getReturnValueZ() || !ClientState.ownNameEnabled) return;
        final Minecraft mc = Minecraft.getInstance();
        // The entity must be the local player and also the camera entity, so no own tag shows
        // while spectating another entity.
        if (entity != mc.player || entity != mc.getCameraEntity()) return;
        // First-person views keep the vanilla result.
        if (mc.options.getCameraType().isFirstPerson()) return;
        // Only with no screen open, or with the chat screen open.
        if (ChatOverlay.activeScreen() != null && !(ChatOverlay.activeScreen() instanceof ChatScreen)) return;
        // A hidden HUD, an invisible player or a player carrying passengers keeps the vanilla
        // false.
        if (ChatOverlay.isHidden() || entity.isInvisible() || entity.isVehicle()) return;
        // Reached only when vanilla returned false.
        cir.setReturnValue(true);
    }
}
