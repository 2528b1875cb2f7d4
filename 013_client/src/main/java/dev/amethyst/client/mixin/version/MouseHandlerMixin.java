package dev.amethyst.client.mixin.version;

import dev.amethyst.client.features.ClickTracker;
import dev.amethyst.client.visual.CameraRotation;
import dev.amethyst.client.visual.Zoom;
import dev.amethyst.client.input.KeyState;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds mouse buttons and scrolling to the client's features and lets
 * {@link CameraRotation} take over mouse turning while it is active.
 */
@Mixin(class_312.class)
abstract class MouseHandlerMixin {

    /**
     * The yaw and pitch from before the turn, measuring how far the mouse
     * moved the camera (see {@link #amethyst$beforeTurn} {@link #amethyst$afterTurn}).
     */
    private float amethyst$yaw;
    /**
     * Only written when CameraRotation is active at HEAD; afterTurn reads them under the same
     * check.
     */
    private float amethyst$pitch;

    /**
     * Reports button presses to {@link ClickTracker#onPress(int)} and updates
     * {@link KeyState} the same way {@link KeyboardHandlerMixin} does for keys,
     * before the game itself handles the click.
     */
    @Inject(method = "method_1601", at = @At(value = "HEAD"))
    private void amethyst$click(long window, class_11910 mouseButtonInfo,
                                int action, CallbackInfo ci) {
        // Only presses reach ClickTracker; KeyState below is updated for every action.
        if (action == GLFW.GLFW_PRESS) {
            ClickTracker.onPress(mouseButtonInfo.comp_4801());
        }

        // Unlike keys, only PRESS counts as down here, so any other action stores released.
        KeyState.set(KeyState.mouseKey(mouseButtonInfo.comp_4801()), action == GLFW.GLFW_PRESS);
    }

    /**
     * Cancels the scroll when {@link Zoom} consumes it.
     */
    @Inject(method = "method_1598", at = @At(value = "HEAD"),
            cancellable = true)
    private void amethyst$scroll(long window, double xOffset,
                                 double yOffset, CallbackInfo ci) {
        // Cancelling at HEAD means none of the game's scroll handling runs for a scroll Zoom
        // consumed.
        if (Zoom.onScroll(yOffset)) {
            ci.cancel();
        }
    }

    /**
     * Brackets the game's own turn to find out how far the mouse moved the
     * camera.
     */
    @Inject(method = "method_1606", at = @At(value = "HEAD"))
    private void amethyst$beforeTurn(double deltaTime, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && CameraRotation.isActive()) {
            // Captures the rotation before the game applies this mouse movement.
            amethyst$yaw = player.method_36454();
            amethyst$pitch = player.method_36455();
        }
    }

    @Inject(method = "method_1606", at = @At(value = "RETURN"))
    private void amethyst$afterTurn(double deltaTime, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && CameraRotation.isActive()) {
            // The delta is after minus before. For example, yaw moving from 90 to 92.5 adds 2.5 to
            // CameraRotation.
            CameraRotation.addRotation(
                    player.method_36454() - amethyst$yaw,
                    player.method_36455() - amethyst$pitch);
            // The turn goes to CameraRotation; the player keeps its rotation.
            player.method_36456(amethyst$yaw);
            player.method_36457(amethyst$pitch);
            // The previous rotation too, so nothing is interpolated.
            player.field_5982 = amethyst$yaw;
            player.field_6004 = amethyst$pitch;
        }
    }

}
