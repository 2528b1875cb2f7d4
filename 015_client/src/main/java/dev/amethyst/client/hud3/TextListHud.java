/*
 * Base for HUD elements that show lines supplied by a subclass's computeLines. The bracketed and
 * plain lists are cached separately, and both lists and the measured width are dropped whenever
 * ModuleRegistry's tick count changes, so within one tick each list is computed at most once.
 * Width and height are measured from the bracketed list, while renderContent picks the list by its
 * preview flag.
 */
package dev.amethyst.client.hud3;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * HUD modules that render a block of text lines. Produced line lists are
 * cached until {@link ModuleRegistry#getTickCount()} changes.
 */
public abstract class TextListHud extends HudElement2 {
    /**
     * Starts at Long.MIN_VALUE so the first call always counts as a new tick and clears the
     * caches.
     */
    private long lastTick = Long.MIN_VALUE;
    private List<String> plainLines;
    private List<String> bracketedLines;
    private int maxWidth = -1;

    protected TextListHud(ModuleInfo info, Anchor anchor, int offsetX, int offsetY) {
        super(info, anchor, offsetX, offsetY);
    }

    private List<String> getLines(boolean showBrackets) {
        long tick = ModuleRegistry.getTickCount();
        if (tick != lastTick) {
            lastTick = tick;
            plainLines = bracketedLines = null;
            maxWidth = -1;
        }
        if (showBrackets) {
            // Each list is built on first use within a tick and then reused for the rest of that
            // tick.
            return bracketedLines != null ? bracketedLines : (bracketedLines = computeLines(true));
        }
        return plainLines != null ? plainLines : (plainLines = computeLines(false));
    }

    /**
     * Must not return null; getHeight and renderContent call size() on the result.
     */
    protected abstract List<String> computeLines(boolean withBrackets);

    protected int getMinWidth() {
        return 40;
    }

    @Override
    public int getWidth() {
        List<String> lines = getLines(true);
        if (maxWidth < 0) {
            int width = 0;
            class_327 font = class_310.method_1551().field_1772;
            for (String line : lines) {
                // Lines are measured in brackets when the brackets setting is on; the result gets
                // a 10-pixel margin and is kept at least getMinWidth().
                width = Math.max(width, font.method_1727(brackets.booleanValue() ? "[" + line + "]" : line));
            }
            maxWidth = Math.max(getMinWidth(), width + 10);
        }
        return maxWidth;
    }

    @Override
    public int getHeight() {
        // Ten pixels per line plus 5, with at least one line counted: three lines give 35 and an
        // empty list gives 15.
        return Math.max(1, getLines(true).size()) * 10 + 5;
    }

    @Override
    public void renderContent(DrawContext context, boolean preview) {
        List<String> lines = getLines(preview);
        if (lines.isEmpty()) {
            return;
        }
        int width = getWidth();
        if (drawsBackground()) {
            Draw.roundedRect(context, 0, 0, width, lines.size() * 10 + 5, 3, backgroundColor.intValue());
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A single line is centred; several lines are left-aligned.
            int x = lines.size() == 1 ? (width - measureText(context, line)) / 2 : 5;
            drawText(context, line, x, 4 + i * 10);
        }
    }
}
