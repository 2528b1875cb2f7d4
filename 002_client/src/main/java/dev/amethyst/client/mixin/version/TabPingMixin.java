/*
 * When PingDisplay is enabled, replaces method_1923 of class_355 entirely: it draws the entry's
 * method_2959 value as text such as "42ms", colored by PingDisplay.colorFor, then cancels the
 * original.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.h.c.PingDisplay;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_355.class)
abstract class TabPingMixin {

    @Inject(method = "method_1923", at = @At("HEAD"), cancellable = true)
    private void amethyst$numericPing(class_332 graphics, int x, int zeroX, int y, class_640 entry, CallbackInfo ci) {
        if (!PingDisplay.enabled()) return;
        int ping = entry.method_2959();
        String text = ping + "ms";
        class_327 font = class_310.method_1551().field_1772;
        // The x position is zeroX + x less method_1727 of the text and 1, e.g. 100 + 20 - 30 - 1 =
        // 89.
        graphics.method_51433(font, text,
                zeroX + x - font.method_1727(text) - 1, y,
                PingDisplay.colorFor(ping), true);
        ci.cancel();
    }
}
