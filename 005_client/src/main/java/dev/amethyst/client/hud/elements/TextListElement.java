package dev.amethyst.client.hud.elements;

import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;

/** Shared layout for several lines of text on a background. */
public abstract class TextListElement extends HudModule {

    /** Lines and width are built at most once per tick; the cache is cleared when the tick changes. */
    private long cachedTime = Long.MIN_VALUE;
    private List<String> cachedLines;
    private List<String> cachedBracketLines;
    private int cachedWidth = -1;

    /**
     * Both variants share one tick stamp. A new tick drops both lists and the width, and each is
     * rebuilt on first request.
     */
    private List<String> getLines(boolean withBrackets) {
        long time = ModuleRegistry.getTickCount();
        if (time != cachedTime) {
            cachedTime = time;
            cachedLines = null;
            cachedBracketLines = null;
            cachedWidth = -1;
        }
        if (withBrackets) {
            if (cachedBracketLines == null) cachedBracketLines = buildLines(true);
            return cachedBracketLines;
        }
        if (cachedLines == null) cachedLines = buildLines(false);
        return cachedLines;
    }

    /** Builds the lines to show; {@code true} is passed for previews and for measuring. */
    protected abstract List<String> buildLines(boolean withBrackets);

    protected TextListElement(ModuleInfo info, Anchor anchor, int x, int y) {
        super(info, anchor, x, y);
    }

    /** Minimum width of the box. */
    protected int getMinWidth() {
        return 40;
    }

    /** Width fits the widest line, with brackets when they are shown; measured once per tick. */
    @Override
    public int getWidth() {
        // Always measures the bracket variant, so the box has the same width in preview and in
        // play.
        List<String> lines = getLines(true);
        if (cachedWidth < 0) {
            int max = 0;
            class_327 tr = class_310.method_1551().field_1772;
            for (String line : lines) max = Math.max(max, tr.method_1727(
                    bracketsSetting.getValue() ? "[" + line + "]" : line));
            // 10 px pads the widest line, and the width never drops below getMinWidth().
            cachedWidth = Math.max(getMinWidth(), max + 10);
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // An empty list still reports one line's height, 15 px.
        return Math.max(1, getLines(true).size()) * 10 + 5;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        List<String> lines = getLines(preview);
        // Nothing is drawn for no lines, even though getHeight still reports 15.
        if (lines.isEmpty()) return;
        int width = getWidth();

        // The background height follows the number of lines drawn rather than getHeight().
        if (shouldDrawBackground())
            DrawUtil.fillRounded(context, 0, 0, width, lines.size() * 10 + 5, 3f, backgroundColor.getIntValue());

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A single line is centred; several lines are left-aligned.
            int x = lines.size() == 1 ? (width - measureText(context, line)) / 2 : 5;
            drawText(context, line, x, 4 + i * 10);
        }
    }
}
