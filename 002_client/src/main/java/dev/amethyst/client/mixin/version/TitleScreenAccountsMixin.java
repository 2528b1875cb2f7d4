/*
 * Adds an account switcher to class_442. After method_25394 draws, AccountSwitcherUi renders into
 * an AccountSwitcherOverlay wrapping the graphics, and clicks reach AccountSwitcherUi at the start
 * of method_25402. It also swaps the version string passed to method_25303 inside method_25394.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.a.AccountSwitcherOverlay;
import dev.amethyst.client.m.AccountSwitcherUi;

import net.minecraft.class_332;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_442.class)
abstract class TitleScreenAccountsMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void amethyst$drawSwitcher(class_332 graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        AccountSwitcherOverlay overlay = new AccountSwitcherOverlay(graphics);
        AccountSwitcherUi.render(overlay, mouseX, mouseY);
        // finish closes this call's overlay; each render builds a new one, so none is reused.
        overlay.finish();
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void amethyst$click(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (AccountSwitcherUi.click(mouseX, mouseY, button)) {
            // Returning true skips the screen's own click handling; when click returns false the
            // original runs as normal.
            cir.setReturnValue(true);
        }
    }

    @ModifyArg(method = "method_25394", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)I"), index = 1)
    private String amethyst$versionText(String text) {
        // Only strings starting with "Minecraft " are replaced by AccountSwitcherUi.versionText();
        // null and other text pass through unchanged.
        return text != null && text.startsWith("Minecraft ") ? AccountSwitcherUi.versionText() : text;
    }
}
