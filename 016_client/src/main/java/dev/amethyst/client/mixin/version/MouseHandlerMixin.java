/*
 * Hooks three methods of class_312. The method given a GLFW button and action feeds ClickTracker
 * and KeyStates. The method given scroll offsets lets Zoom, and then a hovered container slot,
 * take the vertical scroll. method_1606 has two HEAD hooks and one RETURN hook: one HEAD hook
 * scales field_1789 and field_1787, the other saves the player's rotation into amethyst$yaw and
 * amethyst$pitch, and the RETURN hook reads that saved pair back.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.overlay.ScreenHelper;
import dev.amethyst.client.feature.ClickTracker;
import dev.amethyst.client.feature.inventory.SlotScroller;
import dev.amethyst.client.feature.camera.FreeLook;
import dev.amethyst.client.feature.camera.Zoom;
import dev.amethyst.client.input.KeyStates;

import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_465;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
abstract class MouseHandlerMixin {

    @Shadow
    private double field_1789;
    @Shadow
    private double field_1787;
    /**
     * Filled only at the start of method_1606 while free look is active, and read by the RETURN
     * hook of the same call.
     */
    private float amethyst$yaw;
    private float amethyst$pitch;

    @Inject(method = "method_1601", at = @At("HEAD"))
    private void amethyst$click(long window, int button, int action, int mods, CallbackInfo info) {
        if (action == GLFW.GLFW_PRESS) {
            ClickTracker.onPress(button);
        }
        // Every action updates the key state, so a release clears what a press set, while
        // ClickTracker only counts presses.
        KeyStates.setPressed(KeyStates.fromMouseButton(button), action == GLFW.GLFW_PRESS);
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void amethyst$scroll(long window, double horizontal, double vertical, CallbackInfo info) {
        // Cancelling when Zoom takes the scroll skips both the original scroll handling and the
        // slot check below.
        if (Zoom.onScroll(vertical)) {
            info.cancel();
            return;
        }
        if (ScreenHelper.getCurrentScreen() instanceof class_465<?> containerScreen) {
            class_1735 slot = ((ContainerSlotAccessor) containerScreen).amethyst$hoveredSlot();
            // The scroll is consumed only when there is a hovered slot, method_7681 returns true
            // and SlotScroller reports it handled the scroll; otherwise the original handling
            // runs.
            if (slot != null && slot.method_7681() && SlotScroller.onScroll(slot, vertical)) {
                info.cancel();
            }
        }
    }

    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$zoomSensitivity(double timeDelta, CallbackInfo info) {
        double sensitivity = Zoom.sensitivityMultiplier();
        // Because these hooks run at HEAD, method_1606 reads the scaled values; for example 8.0
        // with a multiplier of 0.25 becomes 2.0, and a multiplier of exactly 1.0 would change
        // nothing.
        if (sensitivity != 1.0D) {
            field_1789 *= sensitivity;
            field_1787 *= sensitivity;
        }
    }

    @Inject(method = "method_1606", at = @At("HEAD"))
    private void amethyst$beforeTurn(double timeDelta, CallbackInfo info) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && FreeLook.isActive()) {
            amethyst$yaw = player.method_36454();
            amethyst$pitch = player.method_36455();
        }
    }

    @Inject(method = "method_1606", at = @At("RETURN"))
    private void amethyst$afterTurn(double timeDelta, CallbackInfo info) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && FreeLook.isActive()) {
            // Hand the mouse movement to free look and keep the player's own rotation unchanged
            FreeLook.rotate(
                    player.method_36454() - amethyst$yaw,
                    player.method_36455() - amethyst$pitch
            );
            // Example: a saved yaw of 90 and a yaw of 95 after the method gives FreeLook a change
            // of 5, then the yaw is set back to 90.
            player.method_36456(amethyst$yaw);
            player.method_36457(amethyst$pitch);
            player.field_5982 = amethyst$yaw;
            player.field_6004 = amethyst$pitch;
        }
    }
}
