/*
 * Watches Gui.setOverlay for the call that clears the loading overlay, passes "splash_done" to
 * a.a, and stops the client when a.a() returns true.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.launch.a;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
abstract class OverlayMarkMixin {

    /*
     * Marks the moment the loading overlay is cleared, and stops the
     * client afterwards when requested.
     */
    @Inject(method = "setOverlay", at = @At("HEAD"))
    private void amethyst$overlayGone(Overlay overlay, CallbackInfo ci) {
        Gui gui = (Gui) (Object) this;
        // At HEAD the old overlay is still installed, so overlay() returns the loading overlay;
        // clearing any other overlay, or setting a new one, is ignored.
        if (overlay == null && gui.overlay() instanceof LoadingOverlay) {
            a.a("splash_done");
            if (a.a()) {
                Minecraft.getInstance().stop();
            }
        }
    }
}
