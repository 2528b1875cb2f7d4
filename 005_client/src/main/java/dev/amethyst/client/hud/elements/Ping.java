/*
 * Shows the player's latency as "N ms" in a centred box. The value comes from the entry that
 * method_2871 returns for the player's method_5667. getText keeps the same string object while the
 * latency is unchanged. getWidth relies on that, comparing by identity, and remeasures only when
 * the object changes.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;
import net.minecraft.class_640;

public final class Ping extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("ping", "Ping",
            "Your latency to the server.", Category.HUD, false, false);

    public Ping() {
        super(INFO, Anchor.TOP_LEFT, 4, 40);
    }

    // The text is rebuilt only when the latency changes.
    private int lastPing = -1;
    private String pingText;

    private String getText(boolean preview) {
        class_310 client = class_310.method_1551();
        // With no player or no method_1562 result, previews show "42 ms" and normal rendering gets
        // "", which render skips.
        if (client.field_1724 == null || client.method_1562() == null)
            return preview ? "42 ms" : "";
        class_640 entry = client.method_1562()
                .method_2871(client.field_1724.method_5667());
        // Without an entry, the latency reads as 0 ms.
        int ping = entry == null ? 0 : entry.method_2959();
        if (ping != lastPing || pingText == null) {
            lastPing = ping;
            pingText = ping + " ms";
        }
        return pingText;
    }

    private int textWidth;
    private String lastText;

    @Override
    public int getWidth() {
        String text = getText(true);
        // Identity works here because cached and literal strings repeat as the same object.
        if (text != lastText) {
            lastText = text;
            // Never narrower than 48 px.
            textWidth = Math.max(48, class_310.method_1551().field_1772
                    .method_1727(text) + 10);
        }
        return textWidth;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        String text = getText(preview);
        if (!text.isEmpty()) drawCentered(context, text, getWidth(), getHeight());
    }
}
