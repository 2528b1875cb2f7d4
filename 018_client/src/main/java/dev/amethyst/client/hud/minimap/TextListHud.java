/*
 * Base for elements that show a list of text lines. Subclasses supply the lines through
 * `computeLines`. Preview and normal lines are cached separately, along with the measured width.
 * All three caches are cleared together whenever `ModuleManager.getUpdateCounter` returns a new
 * value, so a subclass's lines are recomputed only after that counter advances. A single line is
 * drawn centred, and several lines are drawn left-aligned.
 */
package dev.amethyst.client.hud.minimap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

public abstract class TextListHud extends HudElement {
    private long lastTime = Long.MIN_VALUE;
    private List<String> plainLines;
    private List<String> shadowedLines;
    /**
     * -1 marks the width as not measured since the last reset.
     */
    private int cachedWidth = -1;

    protected TextListHud(ModuleInfo info, Anchor anchor, int defaultX, int defaultY) {
        super(info, anchor, defaultX, defaultY);
    }

    private List<String> getLines(boolean preview) {
        // Cached lines and width are dropped whenever the manager's counter moves on
        long time = ModuleManager.getUpdateCounter();
        if (time != lastTime) {
            lastTime = time;
            plainLines = null;
            shadowedLines = null;
            cachedWidth = -1;
        }

        if (preview) {
            if (shadowedLines == null) {
                // Each list is computed at most once per counter value, and only when it is first
                // requested.
                shadowedLines = computeLines(true);
            }
            return shadowedLines;
        }

        if (plainLines == null) {
            plainLines = computeLines(false);
        }
        return plainLines;
    }

    protected abstract List<String> computeLines(boolean preview);

    protected int getMinWidth() {
        return 40;
    }

    /**
     * Measures from the preview lines. With brackets on, each line is measured with "[" and "]"
     * around it, padded by 10 and held to at least `getMinWidth()`. The result stays cached until
     * the next counter change, even if the bracket setting changes in between.
     */
    @Override
    public int getWidth() {
        List<String> lines = getLines(true);

        if (cachedWidth < 0) {
            int maxLineWidth = 0;
            Font font = Minecraft.getInstance().font;

            for (String line : lines) {
                maxLineWidth = Math.max(maxLineWidth, font.width(brackets.getValue() ? "[" + line + "]" : line));
            }
            cachedWidth = Math.max(getMinWidth(), maxLineWidth + 10);
        }

        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // Rows are 10 pixels high plus 5 of padding, with at least one row kept.
        return Math.max(1, getLines(true).size()) * 10 + 5;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        List<String> lines = getLines(preview);
        if (lines.isEmpty()) {
            return;
        }

        int width = getWidth();
        if (hasBackground()) {
            DrawUtil.roundedRect(context, 0, 0, width, lines.size() * 10 + 5, 3.0F, backgroundColor.getValue());
        }

        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            // Only a single line is centred, and it is centred within the cached width.
            int x = lines.size() == 1 ? (width - textWidth(context, line)) / 2 : 5;
            drawText(context, line, x, 4 + index * 10);
        }
    }
}
