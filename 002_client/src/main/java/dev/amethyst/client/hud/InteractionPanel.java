/*
 * Immediate-mode widget helper. Each frame the caller first calls setMouse, which drops the
 * previous frame's hit regions and stores the cursor. It then draws widgets, and each draw method
 * paints through DrawHelper or DrawContext and registers a ClickRegion covering itself. Input is
 * resolved against that frame's regions: handleClick finds the topmost region under the point,
 * runs its click callback and may latch a drag or hover handler, and handleDrag keeps feeding the
 * latched handler until clearHandlers. Hover highlighting uses the mouseX and mouseY from
 * setMouse, not click coordinates, and a static LRU cache backs truncate.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.font.DrawContext;
import dev.amethyst.client.font.DrawHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

public final class InteractionPanel {
    /**
     * Rebuilt every frame in draw order, so later entries sit on top and win in handleClick.
     */
    private final List<ClickRegion> regions = new ArrayList<>();
    /**
     * Latched by handleClick and kept across frames even though regions is cleared, so a drag
     * continues after setMouse; only clearHandlers resets it and hoverHandler.
     */
    private DoubleConsumer dragHandler;
    private BiConsumer<Double, Double> hoverHandler;
    public double mouseX;
    public double mouseY;

    /**
     * Must run before the frame's draw calls, since regions added earlier in the frame would be
     * discarded here.
     */
    public void setMouse(double x, double y) {
        this.regions.clear();
        this.mouseX = x;
        this.mouseY = y;
    }

    /**
     * Half-open test: a box at x=0 with w=10 covers mouseX from 0 up to but not including 10.
     */
    public boolean isHovered(int x, int y, int w, int h) {
        return this.mouseX >= (double)x && this.mouseY >= (double)y && this.mouseX < (double)(x + w) && this.mouseY < (double)(y + h);
    }

    public void addRegion(int x, int y, int w, int h, Runnable onClick) {
        this.regions.add(new ClickRegion(x, y, w, h, onClick, null, null));
    }

    public void addDragRegion(int x, int y, int w, int h, DoubleConsumer onDrag) {
        // Drag and hover regions get a no-op click so handleClick can run onClick without a null
        // check.
        this.regions.add(new ClickRegion(x, y, w, h, () -> {}, onDrag, null));
    }

    public void addHoverRegion(int x, int y, int w, int h, BiConsumer<Double, Double> onHover) {
        this.regions.add(new ClickRegion(x, y, w, h, () -> {}, null, onHover));
    }

    public boolean handleClick(double mx, double my) {
        // Last added region is on top
        for (int i = this.regions.size() - 1; i >= 0; --i) {
            ClickRegion r = this.regions.get(i);
            if (!r.contains(mx, my)) continue;
            // A region with a drag handler gets the press position immediately, so a slider jumps
            // to the click point before any drag movement.
            if (r.onDrag != null) {
                this.dragHandler = r.onDrag;
                this.dragHandler.accept(mx);
            }
            if (r.onHover != null) {
                this.hoverHandler = r.onHover;
                this.hoverHandler.accept(mx, my);
            }
            // Runs even for drag and hover regions, then stops at the first hit so regions
            // underneath never receive the click.
            r.onClick.run();
            return true;
        }
        return false;
    }

    public boolean handleDrag(double mx, double my) {
        // If one click latched both handlers, only the drag handler is fed while dragging.
        if (this.dragHandler != null) {
            this.dragHandler.accept(mx);
            return true;
        }
        if (this.hoverHandler != null) {
            this.hoverHandler.accept(mx, my);
            return true;
        }
        return false;
    }

    public void clearHandlers() {
        this.dragHandler = null;
        this.hoverHandler = null;
    }

    public void drawToggle(DrawContext context, int x, int y, boolean on, boolean interactive, Runnable onClick) {
        this.drawAnimatedToggle(context, null, x, y, on, interactive, onClick);
    }

    public void drawAnimatedToggle(DrawContext context, Object key, int x, int y, boolean on, boolean interactive, Runnable onClick) {
        int w = 22;
        int h = 12;
        // With a key the knob position eases through SmoothAnimator over 120 ms; a null key
        // (drawToggle) snaps t to 0 or 1. Because animate starts a new key at its target, a
        // toggle's first frame shows its current state without animating.
        float t = key == null ? (on ? 1.0f : 0.0f) : SmoothAnimator.animate(key, on ? 1.0f : 0.0f, 120.0f);
        int track = !interactive ? Theme.TRACK : DrawHelper.lerpColor(Theme.PANEL_BG, Theme.ACCENT_STRONG, t);
        // The layered border is drawn while off or mid-transition and always when non-interactive;
        // a fully on interactive toggle is a plain fill.
        if (t < 1.0f || !interactive) {
            DrawHelper.fillRectFloatLayered(context, x, y, w, h, 6.0f, track, DrawHelper.lerpColor(Theme.BORDER, Theme.ACCENT_STRONG, t));
        } else {
            DrawHelper.fillRectFloat(context, x, y, w, h, 6.0f, track);
        }
        int size = 8;
        // Knob travels from x+2 to x+12; at t=0.5 it sits at x + 2 + 0.5 * (22 - 8 - 4) = x+7.
        float knobX = x + 2 + t * (w - size - 4);
        int knob = !interactive ? Theme.BORDER : DrawHelper.lerpColor(Theme.TEXT_MUTED, -1, t);
        context.fillRoundRect(knobX, y + 2, size, size, 4.0f, knob);
        if (interactive) {
            // Hit area is padded 2 px on each side, 26x16 around the 22x12 drawing.
            this.addRegion(x - 2, y - 2, w + 4, h + 4, onClick);
        }
    }

    public void drawSlider(DrawContext context, int x, int y, int w, double value, DoubleConsumer onChange) {
        int knob = 8;
        int trackH = 4;
        int trackY = y + 4;
        DrawHelper.fillRectFloatLayered(context, x, trackY, w, trackH, 2.0f, Theme.PANEL_BG, Theme.BORDER);
        // Value is clamped to [0,1] for drawing only; w=100 and value=0.375 give round(37.5) = 38
        // px of fill.
        int fill = (int)Math.round((double)w * Math.max(0.0, Math.min(1.0, value)));
        if (fill > 0) {
            DrawHelper.fillRectFloat(context, x, trackY, fill, trackH, 2.0f, Theme.ACCENT_STRONG);
        }
        // Knob is centred on the fill end, so at 0 or 1 it overhangs the track by half its width.
        DrawHelper.fillRectFloat(context, x + fill - knob / 2, trackY - 2, knob, knob, knob / 2, Theme.TEXT_PRIMARY);
        // The reported value is not clamped: the cursor left of x gives negatives and right of x+w
        // gives values above 1, and w of 0 yields infinite or NaN values.
        this.addDragRegion(x - 4, y - 2, w + 8, 16, mx -> onChange.accept((mx - (double)x) / (double)w));
    }

    public void drawSelector(DrawContext context, int x, int y, String[] options, String selected, Consumer<String> onSelect) {
        int currentX = x;
        int h = 16;
        // Total is 4 plus, for each option, its measured size, 12 padding and a 2 px gap, matching
        // the loop below, which starts at x+2 and advances by optionWidth + 2.
        int totalWidth = 4;
        for (String option : options) {
            totalWidth += context.wrappedTextHeight(option, false) + 12 + 2;
        }
        DrawHelper.fillRectFloatLayered(context, x, y, totalWidth, h, 4.0f, Theme.PANEL_BG, Theme.ACCENT_PRESSED);
        currentX += 2;
        for (String option : options) {
            int optionWidth = context.wrappedTextHeight(option, false) + 12;
            boolean sel = option.equals(selected);
            boolean hov = this.isHovered(currentX, y + 2, optionWidth, h - 4);
            if (sel || hov) {
                DrawHelper.fillRectFloat(context, currentX, y + 2, optionWidth, h - 4, 3.0f, sel ? Theme.ACCENT_HOVER : Theme.TRACK);
            }
            context.drawTextShadow(option, currentX + 6, y + 4, sel ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, false);
            // Each region captures its option string, so a click reports the text, not an index;
            // duplicate strings report the same value.
            this.addRegion(currentX, y + 2, optionWidth, h - 4, () -> onSelect.accept(option));
            currentX += optionWidth + 2;
        }
    }

    public void drawListItem(DrawContext context, int x, int y, int width, String text, int textColor, Runnable onClick) {
        // The item is square: its height is the given width.
        int height = width;
        boolean hovered = this.isHovered(x, y, width, height);
        if (hovered) {
            DrawHelper.fillRectFloat(context, x, y, width, height, 4.0f, Theme.TRACK);
        }
        context.drawTextBox(text, x + 3, y + 3, width - 6, hovered ? Theme.TEXT_PRIMARY : textColor);
        this.addRegion(x, y, width, height, onClick);
    }

    public void drawButton(DrawContext context, int x, int y, int width, int height, String label, boolean primary, Runnable onClick) {
        boolean hovered = this.isHovered(x, y, width, height);
        int bg = primary ? (hovered ? Theme.ACCENT_STRONG_HOVER : Theme.ACCENT_STRONG) : (hovered ? Theme.ACCENT_HOVER : Theme.TRACK);
        DrawHelper.fillRectFloatLayered(context, x, y, width, height, 4.0f, bg, primary ? bg : (hovered ? Theme.ACCENT : Theme.BORDER));
        // Label is centred horizontally on its measured bold size and vertically on an assumed 8
        // px text height.
        context.drawTextShadow(label, x + (width - context.wrappedTextHeight(label, true)) / 2, y + (height - 8) / 2, primary ? -1 : Theme.TEXT_PRIMARY, true);
        this.addRegion(x, y, width, height, onClick);
    }

    public record ClickRegion(int x, int y, int width, int height, Runnable onClick, DoubleConsumer onDrag, BiConsumer<Double, Double> onHover) {
        /**
         * Same half-open bounds as isHovered, so hover and click agree at edges.
         */
        boolean contains(double px, double py) {
            return px >= (double)this.x && py >= (double)this.y && px < (double)(this.x + this.width) && py < (double)(this.y + this.height);
        }
    }

    // Access-ordered LRU cache of truncated strings
    private static final Map<String, String> truncatedCache = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
            // The access-order flag makes reads count as use, so this drops the least recently
            // used entry once more than 512 are stored.
            return this.size() > 512;
        }
    };

    public static String truncate(DrawContext context, String text, int maxWidth, boolean bold) {
        // Key combines weight, scale, width and text, so the same text at another scale or width
        // is measured and stored separately.
        String key = (bold ? "b" : "r") + context.getScale() + ":" + maxWidth + ":" + text;
        String cached = truncatedCache.get(key);
        if (cached == null) {
            cached = InteractionPanel.computeTruncated(context, text, maxWidth, bold);
            truncatedCache.put(key, cached);
        }
        return cached;
    }

    private static String computeTruncated(DrawContext context, String text, int maxWidth, boolean bold) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (context.wrappedTextHeight(text, bold) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        // Binary search for the longest prefix that fits together with the ellipsis
        int low = 0;
        int high = text.length();
        // Invariant: a prefix of length low plus the ellipsis fits and any longer than high does
        // not, and mid rounds up so the loop always ends. For 10 chars where 6 fit, mid goes 5, 8,
        // 6, 7 and ends at low=6. If even the bare ellipsis is too wide, the result is the
        // ellipsis alone.
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (context.wrappedTextHeight(text.substring(0, mid) + ellipsis, bold) <= maxWidth) {
                low = mid;
                continue;
            }
            high = mid - 1;
        }
        return text.substring(0, low) + ellipsis;
    }
}
