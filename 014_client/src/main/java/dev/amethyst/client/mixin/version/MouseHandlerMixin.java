package dev.amethyst.client.mixin.version;

import dev.amethyst.client.cosmetics.FeatureGate;
import dev.amethyst.client.modules.CpsCounter;
import dev.amethyst.client.modules.view.FreelookModule;
import dev.amethyst.client.modules.view.ZoomModule;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts mouse presses for the CPS counter, routes all mouse buttons through the
 * {@code mouseButton} interceptors, lets the ZoomModule steer the scroll wheel and lets
 * freelook take over camera turning.
 */
@Mixin(class_312.class)
abstract class MouseHandlerMixin {

    @Shadow private double field_1789;
    @Shadow private double field_1787;

    private float amethyst$yaw;
    private float amethyst$pitch;

    @Inject(method = "method_1601", at = @At("HEAD"))
    private void amethyst$click(long windowHandle, class_11910 rawButtonInfo, int action, CallbackInfo ci) {
        // action 1 is a press
        if (action == 1) {
            // Every press is recorded, whatever the button.
            CpsCounter.recordClick(rawButtonInfo.comp_4801());
        }
        // Runs for every action, not only presses. The flag is true only for action 1.
        FeatureGate.onMouseButton(FeatureGate.keyFor(rawButtonInfo.comp_4801()), action == 1);
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void amethyst$scroll(long windowHandle,
                                  double horizontalAmount,
                                  double verticalAmount,
                                  CallbackInfo ci) {
        // When ZoomModule consumes the scroll, vanilla scroll handling is skipped entirely.
        if (ZoomModule.onScroll(verticalAmount)) ci.cancel();
    }

    /**
     * Scales the pending cursor deltas by the zoom factor before vanilla turns the player,
     * so both axes change speed together without touching the yaw/pitch math.
     */
    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$zoomSensitivity(double optionF, CallbackInfo ci) {
        // For example, a factor of 0.25 turns pending deltas of 8 and 4 into 2 and 1. Exactly 1.0
        // leaves them untouched.
        double factor = ZoomModule.getFovMultiplier();
        if (factor != 1.0) {
            this.field_1789 *= factor;
            this.field_1787 *= factor;
        }
    }

    // Freelook: snapshot the rotation before the turn...
    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$beforeTurn(double optionF, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        // The snapshot is only taken while freelooking, and afterTurn checks the same condition
        // before using it.
        if (player != null && FreelookModule.isFreelooking()) {
            this.amethyst$yaw = player.method_36454();
            this.amethyst$pitch = player.method_36455();
        }
    }

    // ...then revert the camera to it, routing the whole turn delta into the freelook angles instead.
    @Inject(method = "method_1606", at = @At("RETURN"))
    private void amethyst$afterTurn(double optionF, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && FreelookModule.isFreelooking()) {
            // Only the change vanilla made during this call goes to freelook. For example, yaw 90
            // before and 95 after sends 5, and yaw is then put back to 90.
            FreelookModule.rotate(player.method_36454() - this.amethyst$yaw,
                    player.method_36455() - this.amethyst$pitch);
            player.method_36456(this.amethyst$yaw);
            player.method_36457(this.amethyst$pitch);
            // field_5982 and field_6004 are set to the snapshot as well, so they agree with the
            // restored yaw and pitch.
            player.field_5982 = this.amethyst$yaw;
            player.field_6004 = this.amethyst$pitch;
        }
    }
}
