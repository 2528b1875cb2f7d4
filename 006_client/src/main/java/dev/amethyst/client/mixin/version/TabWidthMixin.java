package dev.amethyst.client.mixin.version;

import dev.amethyst.client.chat2.PingDisplay;

import net.minecraft.client.gui.components.PlayerTabOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * widens the tab list's ping slot by 22 while the numeric ping is shown so the number fits
 */
@Mixin(value = PlayerTabOverlay.class, priority = 1500)
abstract class TabWidthMixin {

    /**
     * With no ordinal, every int 13 in the method is widened; require = 0 lets the mixin load when
     * none is found.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = 13), require = 0)
    private int amethyst$pingWidth(int width) {
        return PingDisplay.isEnabled() ? width + 22 : width;
    }
}
