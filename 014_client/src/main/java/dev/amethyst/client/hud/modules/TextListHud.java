/*
 * Keeps separate live and edit-mode line lists plus one measured width, all dropped together
 * whenever ModuleRegistry.generation() returns a new value, so a subclass's buildLines runs again
 * only after that. Width and height are taken from the edit-mode lines, while render() draws
 * whichever list matches its mode.
 */
package dev.amethyst.client.hud.modules;

import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Base for a HUD element that is a vertical list of text lines. The lines and
 * the box width are cached until the module registry's generation changes.
 */
public abstract class TextListHud extends HudElement {

    /**
     * The generation the caches were built for; starting at Long.MIN_VALUE makes the first call
     * clear them unless the registry reports that same value.
     */
    private long lastUpdate = Long.MIN_VALUE;
    private java.util.List<String> liveLines;
    private java.util.List<String> editLines;
    /**
     * -1 marks the width as not yet measured.
     */
    private int cachedWidth = -1;

    protected TextListHud(ModuleInfo info, HudAnchor anchor, int xOffset, int yOffset) {
        super(info, anchor, xOffset, yOffset);
    }

    /**
     * The lines for the live or the edit-mode view, rebuilt when the registry's
     * generation changes.
     */
    private java.util.List<String> cachedLines(boolean editMode) {
        long generation = ModuleRegistry.generation();
        if (generation != lastUpdate) {
            lastUpdate = generation;
            liveLines = null;
            editLines = null;
            cachedWidth = -1;
        }
        if (editMode) {
            // Each list is built lazily, so a view that is never drawn is never built.
            if (editLines == null) editLines = buildLines(true);
            return editLines;
        }
        if (liveLines == null) liveLines = buildLines(false);
        return liveLines;
    }

    /**
     * The element's lines in display order.
     */
    protected abstract java.util.List<String> buildLines(boolean editMode);

    /**
     * Minimum box width.
     */
    protected int minWidth() {
        return 40;
    }

    @Override
    public int getWidth() {
        java.util.List<String> lines = cachedLines(true);
        if (cachedWidth < 0) {
            int max = 0;
            class_327 f = class_310.method_1551().field_1772;
            for (String text : lines) {
                max = Math.max(max, f.method_1727(brackets.getValue() ? "[" + text + "]" : text));
            }
            // The widest line plus 10 pixels of padding, never below minWidth(): a widest line of
            // 12 pixels still gives 40.
            cachedWidth = Math.max(minWidth(), max + 10);
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // An empty list still yields a 15-pixel box, though render() draws nothing for an empty
        // list.
        return Math.max(1, cachedLines(true).size()) * 10 + 5;
    }

    @Override
    public void render(DrawContext ctx, boolean editMode) {
        java.util.List<String> lines = cachedLines(editMode);
        if (lines.isEmpty()) return;

        int w = getWidth();
        if (isBackgroundEnabled()) {
            Draw.drawRoundedRect(ctx, 0, 0, w, lines.size() * 10 + 5,
                    3, backgroundColor.getValue());
        }
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i);
            // A single line is centred in the box, so 20-pixel text in a 40-pixel box starts at x
            // 10; longer lists are left-aligned at 5.
            drawText(ctx, text, lines.size() == 1 ? (w - textWidth(ctx, text)) / 2 : 5,
                    4 + i * 10);
        }
    }
}
