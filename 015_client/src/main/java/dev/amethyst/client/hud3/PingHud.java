/*
 * Shows a latency figure in milliseconds, read on each call from the entry that method_2871
 * returns for the local player. When there is no player or connection, it shows a sample "42 ms"
 * while editing and nothing otherwise. getPingText rebuilds its string only when the number
 * changes, and getWidth keeps its measured width while the same string object comes back.
 */
package dev.amethyst.client.hud3;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;
import net.minecraft.class_640;

/** Shows your latency to the server. */
public final class PingHud extends HudElement2 {
    public static final ModuleInfo INFO = new ModuleInfo(
            "ping", "Ping",
            "Your latency to the server.",
            ModuleCategory.HUD, false, false);

    public PingHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 40);
    }

    /**
     * Starts at -1, and pingText starts null, so the first call always builds the text.
     */
    private int lastPing = -1;
    private String pingText;
    private int cachedWidth;
    private String lastText;

    private String getPingText(boolean editing) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.method_1562() == null) {
            // Outside editing the text is empty, and renderContent then draws nothing.
            return editing ? "42 ms" : "";
        }
        class_640 entry = client.method_1562().method_2871(client.field_1724.method_5667());
        // A missing entry shows as "0 ms".
        int ping = entry == null ? 0 : entry.method_2959();
        if (ping != lastPing || pingText == null) {
            lastPing = ping;
            pingText = ping + " ms";
        }
        return pingText;
    }

    @Override
    public int getWidth() {
        String text = getPingText(true);
        // Identity check: an unchanged ping returns the cached string object and the sample is one
        // literal, so the text is measured only when it changes.
        if (text != lastText) {
            lastText = text;
            // At least 48 pixels wide, otherwise the text width plus a 10-pixel margin.
            cachedWidth = Math.max(48, class_310.method_1551().field_1772.method_1727(text) + 10);
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void renderContent(DrawContext context, boolean preview) {
        String text = getPingText(preview);
        if (!text.isEmpty()) {
            renderTextCentered(context, text, getWidth(), getHeight());
        }
    }
}
