package dev.amethyst.client.mixin.version;

import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.hud2.CpsTracker;
import dev.amethyst.client.modules.Freelook;
import dev.amethyst.client.modules.ZoomModule;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CPS records at HEAD, so a press is counted before anything else handles it.
 * The press and release also land in
 * {@link dev.amethyst.client.background.HeldKeys} at the same injection.
 *
 * <p>Scrolling is offered to ZoomModule first, the accumulated mouse delta is
 * scaled by the zoom sensitivity, and while Freelook is active the turn moves
 * the camera instead of the player.
 */
@Mixin(class_312.class)
abstract class MouseHandlerMixin {

    /**
     * The accumulated deltas, scaled in place before vanilla turns the player.
     */
    @Shadow private double field_1789;
    @Shadow private double field_1787;

    /** The player's rotation before the turn, restored afterwards while Freelook is active. */
    private float amethyst$yaw;
    private float amethyst$pitch;

    @Inject(method = "method_1601", at = @At("HEAD"))
    private void amethyst$click(long window, class_11910 input, int action, CallbackInfo ci) {
        if (action == GLFW.GLFW_PRESS) {
            // Only presses count as clicks. Releases and other actions are not recorded.
            CpsTracker.recordClick(input.comp_4801());
        }
        // Any action other than press, including release, sets the toggle to false.
        HeldKeys.setHeld(
                HeldKeys.keyName(input.comp_4801()),
                action == GLFW.GLFW_PRESS);
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void amethyst$scroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Cancelling stops vanilla's scroll handling, so a scroll the zoom consumes goes no
        // further.
        if (ZoomModule.onScroll(yOffset)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$zoomSensitivity(double current, CallbackInfo ci) {
        // Scale the accumulated delta before vanilla turns the player with it.
        double scale = ZoomModule.getSensitivityScale();
        // A scale of 1.0 is the no-zoom case. At 0.25, a delta of 8 becomes 2.
        if (scale != 1.0) {
            field_1789 *= scale;
            field_1787 *= scale;
        }
    }

    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$beforeTurn(double current, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && Freelook.isFreelooking()) {
            // Captured before vanilla applies the turn, so the difference at RETURN is exactly
            // this turn.
            amethyst$yaw = player.method_36454();
            amethyst$pitch = player.method_36455();
        }
    }

    @Inject(method = "method_1606", at = @At("RETURN"))
    private void amethyst$afterTurn(double current, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }
        // Hand the turn to the Freelook camera and put the player's rotation back.
        if (Freelook.isFreelooking()) {
            // The applied turn goes to the camera. For example, yaw 90 turned to 95 rotates the
            // camera by 5 and puts yaw back to 90.
            Freelook.rotateCamera(player.method_36454() - amethyst$yaw, player.method_36455() - amethyst$pitch);
            player.method_36456(amethyst$yaw);
            player.method_36457(amethyst$pitch);
            // The second pair of fields is reset to the same values, so no part of the turn stays
            // on the player.
            player.field_5982 = amethyst$yaw;
            player.field_6004 = amethyst$pitch;
        }
    }
}
