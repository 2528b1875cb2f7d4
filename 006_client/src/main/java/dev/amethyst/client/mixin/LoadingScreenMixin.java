/*
 * Themes LoadingOverlay while LoadingTheme is enabled and the overlay is fading in, or the theme
 * is set to always visible. In that case the background colour supplier and logo identifier are
 * replaced and the progress bar is skipped. Each hook names both the render and the extract
 * variants with require = 0, so whichever method exists is patched. The class also implements
 * LoadingProgress, letting other code read an alpha and the current progress from the overlay.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.loading.LoadingTheme;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.resources.Identifier;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Themes the vanilla loading screen: its own background colour and logo,
 * and no progress bar.
 */
@Mixin(LoadingOverlay.class)
abstract class LoadingScreenMixin implements LoadingTheme.LoadingProgress {

    /**
     * Shadowed vanilla state: progress, fade timestamps in milliseconds where -1 means not
     * started, and whether this overlay fades in.
     */
    @Shadow private float currentProgress;
    @Shadow private long fadeOutStart;
    @Shadow private long fadeInStart;
    @Shadow @Final private boolean fadeIn;

    /**
     * Redirects each IntSupplier.getAsInt call in the target, which yields the background colour.
     * When theming is off, the original supplier still runs.
     */
    @Redirect(method = {"render", "extractRenderState"}, at = @At(value = "INVOKE",
            target = "Ljava/util/function/IntSupplier;getAsInt()I"), require = 0)
    private int amethyst$background(IntSupplier instance) {
        return this.amethyst$on() ? LoadingTheme.background() : instance.getAsInt();
    }

    @ModifyExpressionValue(method = {"render", "extractRenderState"}, at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/gui/screens/LoadingOverlay;MOJANG_STUDIOS_LOGO_LOCATION:Lnet/minecraft/resources/Identifier;",
            opcode = Opcodes.GETSTATIC), require = 0)
    private Identifier amethyst$logo(Identifier vanilla) {
        return this.amethyst$on() ? LoadingTheme.logo() : vanilla;
    }

    /**
     * Cancelling at HEAD drops the whole progress bar draw.
     */
    @Inject(method = {"drawProgressBar", "extractProgressBar"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void amethyst$noBar(CallbackInfo callback) {
        if (this.amethyst$on()) {
            callback.cancel();
        }
    }

    /**
     * All three hooks and the alpha share this gate, so they switch on and off together.
     */
    private boolean amethyst$on() {
        return LoadingTheme.isEnabled() && (this.fadeIn || LoadingTheme.isAlwaysVisible());
    }

    @Override
    public float amethyst$alpha() {
        if (!this.amethyst$on()) {
            return 0.0F;
        }
        long time = System.nanoTime() / 1_000_000L;
        if (this.fadeOutStart > -1) {
            // During fade-out, alpha stays at 1 for the first second and then falls linearly to 0
            // over the next. For example, 1500 ms after fadeOutStart gives 1 - 0.5 = 0.5.
            return (1.0F - Math.min(1.0F, Math.max(0.0F, (time - this.fadeOutStart) / 1000.0F - 1.0F)));
        }
        // Without fade-out, a started fade-in rises from 0 to 1 over 500 ms (250 ms gives 0.5). A
        // fade-in not yet started gives 0, and a non-fade-in overlay gives 1.
        return this.fadeIn && this.fadeInStart > -1L ? Math.min(1.0F, Math.max(0.0F, (time - this.fadeInStart) / 500.0F)) : (this.fadeIn ? 0.0F : 1.0F);
    }

    @Override
    public float amethyst$progress() {
        // Returns vanilla's progress as is, even while theming is off.
        return this.currentProgress;
    }
}
