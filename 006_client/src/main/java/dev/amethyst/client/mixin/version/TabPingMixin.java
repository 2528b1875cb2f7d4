/*
 * When PingDisplay is enabled, takes over the tab list's ping slot: it draws the player's latency
 * with a shadow, colored by PingDisplay and right-aligned in the slot, then cancels the icon
 * drawing. When disabled, the vanilla icon runs.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.chat2.PingDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * replaces the bars icon in the tab list with the ping in ms
 */
@Mixin(PlayerTabOverlay.class)
abstract class TabPingMixin {

    @Inject(method = "extractPingIcon",
            at = @At("HEAD"), cancellable = true)
    private void amethyst$numericPing(GuiGraphicsExtractor graphics, int width, int x, int y,
                                      PlayerInfo playerInfo, CallbackInfo ci) {
        if (!PingDisplay.isEnabled()) return;
        int ping = playerInfo.getLatency();
        String text = ping + "ms";
        Font font = Minecraft.getInstance().font;
        // Right alignment with a 1 pixel margin: for x = 100, width = 150 and a text 24 wide,
        // drawing starts at 225 and ends at 249.
        graphics.text(font, text, x + width - font.width(text) - 1, y,
                PingDisplay.colorForLatency(ping), true);
        ci.cancel();
    }
}
