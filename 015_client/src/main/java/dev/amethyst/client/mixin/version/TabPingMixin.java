package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.TabList;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The ping column's draw seam. In numeric mode the latency icon is replaced by
 * the ping as "Nms" text, right-aligned in the column and coloured by latency.
 * Otherwise the vanilla icon is drawn.
 */
@Mixin(class_355.class)
abstract class TabPingMixin {

    @Inject(method = "method_1923", at = @At("HEAD"), cancellable = true)
    private void amethyst$numericPing(class_332 ctx, int scaledWindowWidth, int by, int yOffset,
                                      class_640 entry, CallbackInfo ci) {
        // Outside numeric mode, the vanilla icon is drawn as usual.
        if (!TabList.isNumericPing()) {
            return;
        }
        int latency = entry.method_2959();
        String text = latency + "ms";
        class_327 renderer = class_310.method_1551().field_1772;
        // The text is right-aligned 1 pixel inside the column end. For example, by 100, width 35
        // and a 20-wide "42ms" give x = 100 + 35 - 20 - 1 = 114.
        ctx.method_51433(renderer, text,
                by + scaledWindowWidth - renderer.method_1727(text) - 1,
                yOffset, TabList.pingColor(latency), true);
        // Cancelled so the vanilla icon is not drawn under the text.
        ci.cancel();
    }
}
