/*
 * Hooks the mouse handler for click counting, zoom and freelook. Button events feed the click
 * counter and click history, and scrolling goes to zoom first. Before each turn, the mouse deltas
 * are scaled by the zoom sensitivity. With freelook active, the player's rotation is saved before
 * the turn and restored afterwards, so the turn moves only the freelook camera.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.background.ClickHistory;
import dev.amethyst.client.hud.ClickCounter;
import dev.amethyst.client.overlay.FreelookModule;
import dev.amethyst.client.overlay.ZoomState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    @Shadow
    private double accumulatedDX;
    @Shadow
    private double accumulatedDY;

    private float amethyst$yaw;
    private float amethyst$pitch;

    @Inject(method = "onButton", at = @At("HEAD"))
    private void amethyst$click(long handle, MouseButtonInfo input, int action, CallbackInfo ci) {
        // The counter counts presses only, while the history records both presses and releases.
        if (action == GLFW.GLFW_PRESS) ClickCounter.registerClick(input.button());
        ClickHistory.record(ClickHistory.keyFor(input.button()), action == GLFW.GLFW_PRESS);
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void amethyst$scroll(long handle, double h, double v, CallbackInfo ci) {
        // When zoom uses the scroll, vanilla never sees it, so the hotbar does not change.
        if (ZoomState.handleScroll(v)) ci.cancel();
    }

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void amethyst$zoomSensitivity(double timeDelta, CallbackInfo ci) {
        double factor = ZoomState.sensitivity();
        // The accumulated deltas are scaled before vanilla turns the player. A factor of 1.0 means
        // no zoom, so they are left alone.
        if (factor != 1.0) {
            accumulatedDX *= factor;
            accumulatedDY *= factor;
        }
    }

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void amethyst$beforeTurn(double timeDelta, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && FreelookModule.isActive()) {
            // Snapshot taken before vanilla applies the mouse, so the difference afterwards is
            // exactly this turn.
            amethyst$yaw = player.getYRot();
            amethyst$pitch = player.getXRot();
        }
    }

    @Inject(method = "turnPlayer", at = @At("RETURN"))
    private void amethyst$afterTurn(double timeDelta, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && FreelookModule.isActive()) {
            // For example, yaw 90 before and 95 after sends 5 degrees to freelook and resets the
            // player to 90.
            FreelookModule.rotate(player.getYRot() - amethyst$yaw, player.getXRot() - amethyst$pitch);
            player.setYRot(amethyst$yaw);
            player.setXRot(amethyst$pitch);
            // Previous-tick rotation is reset too, so interpolation between ticks shows no jump.
            player.yRotO = amethyst$yaw;
            player.xRotO = amethyst$pitch;
        }
    }
}
