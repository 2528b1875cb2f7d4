/*
 * Hooks the title screen so the AccountSwitcher draws over the finished frame, supplies the
 * version string, and gets first refusal on mouse clicks. A click it accepts sets the result to
 * true, which skips the screen's own click handling.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.account.AccountSwitcher;
import dev.amethyst.client.helper.DrawContextWrapper;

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
 * The title-screen account switcher's three seams: paint after the menu,
 * replace the version line, and take clicks meant for the switcher.
 */
@Mixin(class_442.class)
abstract class TitleScreenAccountsMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void amethyst$drawSwitcher(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // A fresh DrawContextWrapper is built each frame and flushed after render within the same
        // call.
        DrawContextWrapper draw = new DrawContextWrapper(ctx);
        AccountSwitcher.render(draw, mouseX, mouseY);
        draw.flush();
    }

    @ModifyArg(method = "method_25394", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V"
    ), index = 1)
    private String amethyst$versionText(String original) {
        // Only a drawn string beginning with "Minecraft " is swapped. Every other string drawn
        // through this method_25303 call site, and a null one, passes through unchanged.
        return original != null && original.startsWith("Minecraft ")
                ? AccountSwitcher.versionText()
                : original;
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void amethyst$click(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        if (AccountSwitcher.handleClick(click.comp_4798(), click.comp_4799(), click.method_74245())) {
            cir.setReturnValue(true);
        }
    }
}
