/*
 * Shows the local player's latency, read from the connection's player list. `getPingText` keeps
 * one string that changes only when the latency changes. Because of that, `getWidth` can detect
 * changes by comparing references and measure the text only when a new string appears.
 */
package dev.amethyst.client.hud.minimap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class PingHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("ping", "Ping", "Your latency to the server.", ModuleCategory.HUD, false, false);

    public PingHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 40);
    }

    private int lastPing = -1;
    private String pingText;
    private int cachedWidth;
    private String lastText;

    /**
     * With no player or connection, it returns a sample in preview and an empty string otherwise.
     * A missing player-list entry is shown as 0 ms.
     */
    private String getPingText(boolean preview) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return preview ? "42 ms" : "";
        }

        PlayerInfo info = minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
        int ping = info == null ? 0 : info.getLatency();
        if (ping != lastPing || pingText == null) {
            lastPing = ping;
            pingText = ping + " ms";
        }
        return pingText;
    }

    @Override
    public int getWidth() {
        String text = getPingText(true);
        // A reference check: unchanged latency reuses the same string object, so the font is not
        // asked again.
        if (text != lastText) {
            lastText = text;
            // At least 48 wide, otherwise the text plus 10 pixels of padding.
            cachedWidth = Math.max(48, Minecraft.getInstance().font.width(text) + 10);
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        String text = getPingText(preview);
        // The empty string returned outside preview, when there is no connection, hides the
        // element.
        if (!text.isEmpty()) {
            drawLabel(context, text, getWidth(), getHeight());
        }
    }
}
