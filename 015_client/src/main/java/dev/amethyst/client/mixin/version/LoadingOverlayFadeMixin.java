package dev.amethyst.client.mixin.version;

import dev.amethyst.client.background.LoadingScreen;
import dev.amethyst.client.helper.DrawContextWrapper;

import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes the loading overlay's fade-out and draws the custom loading screen on
 * top of the overlay when the custom theme is active.
 */
@Mixin(value = class_425.class, priority = 1500)
abstract class LoadingOverlayFadeMixin {

    /**
     * Replaces the fade-out duration constant in {@code method_25394}.
     *
     * <p>{@code require = 0}: if the constant is not found, the mod still loads
     * with the vanilla fade.
     */
    @ModifyConstant(method = "method_25394", constant = @Constant(floatValue = 1000.0F), require = 0)
    private float amethyst$noFadeOut(float original) {
        // Swapping the 1000 for 1 makes the fade last a thousandth as long, so it ends almost at
        // once.
        return 1.0F;
    }

    /**
     * At TAIL, so the splash is painted over everything the overlay drew this call.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void amethyst$drawLoading(class_332 guiGraphics, int mouseX, int mouseY,
                                      float deltaTick, CallbackInfo ci) {
        // Draw only with the custom theme and when the overlay exposes its fade state.
        if (!LoadingScreen.isCustomTheme() || !(this instanceof LoadingScreen.Fadeable fadeable)) {
            // An overlay without Fadeable has no alpha or progress to pass, so nothing is drawn.
            return;
        }
        DrawContextWrapper draw = new DrawContextWrapper(guiGraphics);
        LoadingScreen.drawSplash(draw, fadeable.amethyst$alpha(), fadeable.amethyst$progress());
        // Each call builds its own DrawContextWrapper and flushes it before returning.
        draw.flush();
    }
}
