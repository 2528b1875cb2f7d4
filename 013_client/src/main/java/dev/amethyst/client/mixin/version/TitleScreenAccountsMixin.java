/*
 * Hooks three points of class_442: rendering, mouse clicks, and the draw call for the version
 * footer. Drawing runs at TAIL so the switcher lands over what the screen drew. Clicks are checked
 * at HEAD so the switcher can claim them before the screen does.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.accounts.AccountManager;
import dev.amethyst.client.util.ScreenCanvas;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Account switcher on the title screen: draws it after the screen, gives it
 * clicks first, and replaces the version footer text.
 */
@Mixin(class_442.class)
abstract class TitleScreenAccountsMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void amethyst$drawSwitcher(class_332 context, int mouseX,
                                       int mouseY, float delta, CallbackInfo ci) {
        // A fresh canvas wraps this frame's context, and flush runs only after
        // AccountManager.render has drawn into it.
        ScreenCanvas c = new ScreenCanvas(context);
        AccountManager.render(c, mouseX, mouseY);
        c.flush();
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void amethyst$click(class_11909 click, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Passes comp_4798, comp_4799 and method_74245 of the click. A true answer cancels the
        // screen's handler and reports the click as consumed.
        if (AccountManager.mouseClicked(
                click.comp_4798(), click.comp_4799(), click.method_74245())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Replaces the "Minecraft ..." version line with the client's own label.
     */
    @ModifyArg(method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V"),
            index = 1)
    private String amethyst$versionText(String text) {
        // Only text starting with "Minecraft " is replaced, so other strings drawn by the same
        // call in method_25394 pass through, and null is returned as is.
        return text != null && text.startsWith("Minecraft ")
                ? AccountManager.getVersionLabel()
                : text;
    }

}
