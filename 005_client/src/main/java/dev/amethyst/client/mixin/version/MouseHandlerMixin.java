package dev.amethyst.client.mixin.version;

import dev.amethyst.client.gui.ClickRecorder;
import dev.amethyst.client.feature.ClickCounter;
import dev.amethyst.client.visual.BackgroundRenderer;
import dev.amethyst.client.visual.Freelook;

import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The module's mouse hooks. */
@Mixin(class_312.class)
abstract class MouseHandlerMixin {

    @Shadow private double field_1789; // accumulatedDX
    @Shadow private double field_1787; // accumulatedDY
    private float amethyst$yaw, amethyst$pitch; // freelook before-rotation

    /** Counts presses and hands every button event to the click recorder. */
    @Inject(method = "method_1601", at = @At("HEAD"))
    private void amethyst$click(long window, int button, int action, int mods, CallbackInfo ci) {
        // Only action 1 counts as a press; release (0) and repeat (2) are not counted.
        if (action == 1) ClickCounter.onPress(button); // GLFW_PRESS
        // Every button event is recorded, including releases, flagged as not pressed.
        ClickRecorder.record(
                ClickRecorder.mapButton(button), action == 1); // GLFW_PRESS
    }

    /** Cancels the scroll when the zoom consumes it. */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void amethyst$scroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Scrolls the zoom uses are cancelled before vanilla sees them.
        if (BackgroundRenderer.isScrollBlocked(yOffset)) ci.cancel();
    }

    /** Scales the raw mouse deltas by the zoom sensitivity factor; 1.0 leaves them untouched. */
    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$zoomSensitivity(double timeDelta, CallbackInfo ci) {
        double sens = BackgroundRenderer.getSensitivityScale();
        // Both accumulated deltas are scaled before vanilla turns the player. For example, 10 at
        // scale 0.25 becomes 2.5.
        if (sens != 1.0) { field_1789 *= sens; field_1787 *= sens; }
    }

    /** Snapshots the player's rotation before the mouse turns it while freelooking. */
    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$beforeTurn(double timeDelta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        // The snapshot is only taken while freelooking. The after-turn hook checks the same
        // condition before it reads the snapshot.
        if (player == null || !Freelook.isFreelooking()) return;
        amethyst$yaw = player.method_36454();
        amethyst$pitch = player.method_36455();
    }

    /** Moves the turn onto the freelook camera and restores the player's rotation
     *  to the snapshot, so the body keeps facing while the camera swings free. */
    @Inject(method = "method_1606", at = @At("RETURN"))
    private void amethyst$afterTurn(double timeDelta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || !Freelook.isFreelooking()) return;
        // The turn vanilla just applied is passed on to the freelook camera. For example, yaw 90
        // becoming 95 adds 5.
        Freelook.addRotation(player.method_36454() - amethyst$yaw, player.method_36455() - amethyst$pitch);
        // Restoring the snapshot cancels the player's own turn, so only the camera moves.
        player.method_36456(amethyst$yaw);
        player.method_36457(amethyst$pitch);
        // previous-yaw too, so the body doesn't interpolate toward the swung camera.
        player.field_5982 = amethyst$yaw;
        player.field_6004 = amethyst$pitch;
    }
}
