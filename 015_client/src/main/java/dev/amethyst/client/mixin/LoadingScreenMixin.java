/*
 * While LoadingScreen.isCustomTheme is true, class_425's render takes its background colour and
 * logo texture from LoadingScreen and skips the progress bar. Otherwise the vanilla values pass
 * through. Every hook lists two method names with require = 0, so it applies to whichever name
 * exists.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.background.LoadingScreen;

import java.util.function.IntSupplier;

import net.minecraft.class_2960;
import net.minecraft.class_425;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replace the loading screen look with the Amethyst background
@Mixin(class_425.class)
abstract class LoadingScreenMixin implements LoadingScreen.Fadeable {
    @Shadow
    private float field_17770;
    @Shadow
    private long field_17771;
    @Shadow
    private long field_18220;
    @Shadow
    @Final
    private boolean field_18219;

    /**
     * Every IntSupplier.getAsInt call in the render method is redirected. With the theme off, the
     * original supplier is still called.
     */
    @Redirect(method = {"method_25394", "extractRenderState"}, at = @At(value = "INVOKE", target = "Ljava/util/function/IntSupplier;getAsInt()I"), require = 0)
    private int amethyst$background(IntSupplier instance) {
        return LoadingScreen.isCustomTheme() ? LoadingScreen.backgroundColor() : instance.getAsInt();
    }

    @ModifyExpressionValue(method = {"method_25394", "extractRenderState"},
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_425;field_2483:Lnet/minecraft/class_2960;", opcode = Opcodes.GETSTATIC), require = 0)
    private class_2960 amethyst$logo(class_2960 original) {
        return LoadingScreen.isCustomTheme() ? LoadingScreen.blankTexture() : original;
    }

    @Inject(method = {"method_18103", "extractProgressBar"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void amethyst$noBar(CallbackInfo info) {
        if (LoadingScreen.isCustomTheme()) {
            info.cancel();
        }
    }

    @Override
    public float amethyst$alpha() {
        // Dividing nanoTime by a million gives milliseconds, the unit the shadowed timestamps are
        // measured in here.
        long nowMs = System.nanoTime() / 1_000_000L;
        // A value of -1 marks a timestamp that has not been recorded.
        if (this.field_17771 > -1L) {
            // Fade-out: alpha stays at 1 for the first second after field_17771, then falls to 0
            // over the next second. For example, 1500 ms later gives 1 - 0.5 = 0.5.
            return 1.0F - Math.min(1.0F, Math.max(0.0F, (float) (nowMs - this.field_17771) / 1_000.0F - 1.0F));
        }
        // If field_18219 is set and field_18220 is recorded, alpha rises from 0 to 1 over 500 ms,
        // so 250 ms gives 0.5. If field_18219 is set with no start time, alpha is 0. If
        // field_18219 is unset, alpha is 1.
        return this.field_18219 && this.field_18220 > -1L
                ? Math.min(1.0F, Math.max(0.0F, (float) (nowMs - this.field_18220) / 500.0F))
                : this.field_18219 ? 0.0F : 1.0F;
    }

    @Override
    public float amethyst$progress() {
        return this.field_17770;
    }
}
