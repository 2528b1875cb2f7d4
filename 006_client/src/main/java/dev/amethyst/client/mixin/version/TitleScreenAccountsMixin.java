/*
 * Extends the title screen with the account switcher from AccountHelper. After each frame's own
 * drawing, the panel is drawn through a fresh AccountSwitcherRenderer. Clicks are offered to
 * AccountHelper first, and the version text is swapped for AccountHelper's label.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.account.AccountHelper;
import dev.amethyst.client.gui.AccountSwitcherRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * draws the account-switching panel on the title screen and handles its clicks.
 */
@Mixin(TitleScreen.class)
abstract class TitleScreenAccountsMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void amethyst$drawSwitcher(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                       CallbackInfo ci) {
        AccountSwitcherRenderer r = new AccountSwitcherRenderer(graphics);
        AccountHelper.render(r, mouseX, mouseY);
        // finish is called after render on the same instance, which is built anew for every frame
        // around that frame's graphics.
        r.finish();
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void amethyst$click(MouseButtonEvent event, boolean bl,
                                CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value to true cancels the vanilla handler, so the title screen's
        // buttons do not also get the click; a false result lets it run.
        if (AccountHelper.handleClick(event.x(), event.y(), event.button())) cir.setReturnValue(true);
    }

    /**
     * Replaces the vanilla "Minecraft ..." version text with the client's own label.
     */
    @ModifyArg(method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"),
            index = 1)
    private String amethyst$versionText(String text) {
        // Only strings starting with "Minecraft " are replaced; null and every other text passed
        // to that text call go through unchanged.
        return (text != null && text.startsWith("Minecraft "))
                ? AccountHelper.versionLabel() : text;
    }
}
