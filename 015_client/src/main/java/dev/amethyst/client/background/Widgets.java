/*
 * Collects clickable and draggable hit areas while a screen draws, then answers that screen's
 * mouse events from them. Each frame starts with setMouse, which clears the areas and the vertical
 * clip; drawing then registers areas through addClick, addDrag or addDrag2D, each trimmed to the
 * current clip. mouseClicked searches the areas newest first, runs the hit's click callback and
 * may keep a drag handler that mouseDragged feeds until mouseReleased. The draw helpers paint with
 * Theme colours and register their own areas, and a static cache keeps text already shortened to
 * fit a width.
 */
package dev.amethyst.client.background;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.Draw;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/** Immediate-mode-ish widget helpers for the custom-rendered screens: rebuilt every
 * frame, with all "it got clicked" knowledge flowing from {@link #mouseClicked} back
 * to a {@link Runnable} the caller registered as it drew the widget. */
public final class Widgets {
    /** A clickable rect registered during rendering. */
    public record ClickArea(int x, int y, int width, int height, Runnable onClick,
                            DoubleConsumer onDrag, BiConsumer<Double, Double> onDrag2D) {
        /**
         * Half-open test: the right and bottom edges belong to the neighbouring area, so two
         * touching areas never both match.
         */
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width && my < y + height;
        }
    }

    /**
     * Filled during drawing and cleared by setMouse at the start of the next frame.
     */
    private final List<ClickArea> regions = new ArrayList<>();
    /**
     * Set by mouseClicked and kept until mouseReleased, so a drag continues even after the pointer
     * leaves the area it started in.
     */
    private DoubleConsumer dragHandler;
    private BiConsumer<Double, Double> drag2DHandler;
    public double mouseX;
    public double mouseY;
    // Vertical clip applied to every hit-area so content clipped by a scissor is also
    // excluded from hover/click. Only clips when explicitly set via setClip().
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Restricts subsequently-added hit-areas to the [top, bottom) vertical band — call
     *  alongside DrawContext.enableScissor so hidden rows can't be clicked. */
    public void setClip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    /** Removes the vertical clip band. */
    public void clearClip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    private void addRegion(int x, int y, int width, int height, Runnable onClick,
                           DoubleConsumer onDrag, BiConsumer<Double, Double> onDrag2D) {
        // Trims the area to the clip band: y 90, height 20 and a clip of [100, 200) give an area
        // from 100 with height 10; the x range is never trimmed.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + height, clipBottom);
        if (bottom <= top) return; // entirely clipped
        regions.add(new ClickArea(x, top, width, bottom - top, onClick, onDrag, onDrag2D));
    }

    /** Call at the top of every render frame, before adding any widgets. */
    public void setMouse(double mouseX, double mouseY) {
        // Clearing first drops last frame's areas and any clip left open, so callbacks from
        // earlier frames can't fire.
        this.regions.clear();
        this.clearClip();
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /**
     * Applies the same vertical clip as addRegion, so a row hidden by the clip shows no hover
     * either.
     */
    public boolean isHovered(int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= Math.max(y, clipTop)
                && mouseX < x + width && mouseY < Math.min(y + height, clipBottom);
    }

    public void addClick(int x, int y, int width, int height, Runnable onClick) {
        addRegion(x, y, width, height, onClick, null, null);
    }

    public void addDrag(int x, int y, int width, int height, DoubleConsumer onDrag) {
        // Drag areas get a no-op click so mouseClicked can run onClick on every hit without a null
        // check.
        addRegion(x, y, width, height, () -> { }, onDrag, null);
    }

    /** Draggable 2D area (e.g. a colour picker); the handler gets absolute screen coords. */
    public void addDrag2D(int x, int y, int width, int height, BiConsumer<Double, Double> onDrag2D) {
        addRegion(x, y, width, height, () -> { }, null, onDrag2D);
    }

    /** @return whether any widget consumed the click. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        // Topmost region wins (last added).
        for (int i = regions.size() - 1; i >= 0; i--) {
            ClickArea area = regions.get(i);
            if (area.contains(mouseX, mouseY)) {
                // Only the first hit is used, because the method returns right after it; its drag
                // handler is kept for mouseDragged.
                if (area.onDrag() != null) {
                    this.dragHandler = area.onDrag();
                    this.dragHandler.accept(mouseX); // initial jump, e.g. a slider grab
                }
                if (area.onDrag2D() != null) {
                    this.drag2DHandler = area.onDrag2D();
                    this.drag2DHandler.accept(mouseX, mouseY);
                }
                area.onClick().run();
                return true;
            }
        }
        return false;
    }

    /** @return whether an active drag consumed the move. */
    public boolean mouseDragged(double mouseX, double mouseY) {
        // If both handlers are set, the 1D one takes the move and the 2D one is skipped.
        if (dragHandler != null) {
            this.dragHandler.accept(mouseX);
            return true;
        }
        if (drag2DHandler != null) {
            this.drag2DHandler.accept(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Ends any drag, so the owning screen has to forward its mouse release here.
     */
    public void mouseReleased() {
        this.dragHandler = null;
        this.drag2DHandler = null;
    }

    // ---------------------------------------------------------------------
    // Higher-level controls, drawn with the Theme colours.
    // ---------------------------------------------------------------------

    /** A sliding on/off switch. Pass a stable {@code key} to animate the thumb between
     *  off/on, or {@code null} to snap. */
    public void drawAnimatedSwitch(DrawContext g, Object key, int x, int y, boolean value, boolean enabled, Runnable onClick) {
        int w = 22, h = 12;
        // t runs from 0 (off) to 1 (on); without a key it jumps straight to its end value, with a
        // key Interpolator.approach supplies it for that key.
        float t = key == null ? (value ? 1f : 0f) : Interpolator.approach(key, value ? 1f : 0f, 120);
        int trackOff = enabled ? Theme.bgDeep : Theme.bgHover;
        int track = enabled ? Draw.lerpColor(trackOff, Theme.accent, t) : Theme.bgHover;
        // The outlined track is drawn while the switch is disabled or the thumb is short of fully
        // on; a fully-on enabled switch gets a plain fill.
        boolean settled = t < 1f || !enabled;
        if (settled) {
            Draw.roundRect(g, x, y, w, h, 6, track, Draw.lerpColor(Theme.borderSubtle, Theme.accent, t));
        } else {
            Draw.roundRect(g, x, y, w, h, 6, track);
        }
        int thumb = 8, pad = 2;
        // Travel is 22 − 8 − 2 × 2 = 10 pixels, so the thumb sits at x + 2 when off and x + 12
        // when on.
        int travel = w - thumb - pad * 2;
        float thumbX = x + pad + travel * t;
        int thumbColor = enabled ? Draw.lerpColor(Theme.textMuted, 0xFFFFFFFF, t) : Theme.borderSubtle;
        g.fillRounded(thumbX, y + pad, thumb, thumb, 4, thumbColor);
        // Disabled switches register no hit area; enabled ones get a 2-pixel margin on each side,
        // 26 × 16 in all.
        if (enabled) {
            addClick(x - 2, y - 2, w + 4, h + 4, onClick);
        }
    }

    /** Convenience wrapper without animation (t = 1 when on). */
    public void drawSwitch(DrawContext g, int x, int y, boolean value, boolean enabled, Runnable onClick) {
        drawAnimatedSwitch(g, null, x, y, value, enabled, onClick);
    }

    /** A slider with a round thumb; click/drag reports the pointer's position as a
     *  fraction of the width (not clamped). */
    public void drawSlider(DrawContext g, int x, int y, int width, double fraction, DoubleConsumer onChange) {
        // The grab area reaches 4 pixels past each end of the track and reports (mx − x) / width
        // unclamped, so with width 100 a press at x − 4 yields −0.04.
        int track = 4, thumb = 8;
        int tt = y + 4, th = track;
        Draw.roundRect(g, x, tt, width, th, 2, Theme.bgDeep, Theme.borderSubtle);
        // Only the drawn fill is clamped: with width 100, a fraction of 1.3 fills 100 and −0.2
        // fills 0.
        int fillW = (int) Math.round(width * Math.max(0, Math.min(1, fraction)));
        if (fillW > 0) {
            Draw.roundRect(g, x, tt, fillW, th, 2, Theme.accent);
        }
        // The thumb is centred on the end of the fill, so at 0 it extends 4 pixels left of the
        // track.
        Draw.roundRect(g, x + fillW - thumb / 2, tt - 2, thumb, thumb, 4, Theme.textPrimary);
        // Slightly generous grab area for a small mouse target.
        addDrag(x - 4, y - 2, width + 8, 16, mx -> onChange.accept((mx - x) / width));
    }

    /** A row of selectable chips. */
    public void drawChoices(DrawContext g, int x, int y, String[] options, String current, Consumer<String> onSet) {
        int pad = 6, h = 16;
        // The background is 4 plus each chip's text width, 12 pixels of padding and a 2-pixel gap:
        // options 20 and 30 wide give 4 + 34 + 44 = 82, with chips at x + 2 and x + 36.
        int totalW = 4;
        for (String opt : options) {
            totalW += g.textWidth(opt, false) + pad * 2 + 2;
        }
        Draw.roundRect(g, x, y, totalW, h, 4, Theme.bgDeep, Theme.bgSelected);
        int cx = x + 2;
        for (String opt : options) {
            int tw = g.textWidth(opt, false) + pad * 2;
            // Matched with equals, so a current value not among options highlights no chip.
            boolean on = opt.equals(current);
            boolean hovered = isHovered(cx, y + 2, tw, h - 4);
            if (on || hovered) {
                Draw.roundRect(g, cx, y + 2, tw, h - 4, 3, on ? Theme.bgPressed : Theme.bgHover);
            }
            g.drawText(opt, cx + pad, y + (h - 8) / 2, on ? Theme.textPrimary : Theme.textSecondary, false);
            // Each lambda captures its own opt, so a click passes that exact string to onSet.
            addClick(cx, y + 2, tw, h - 4, () -> onSet.accept(opt));
            cx += tw + 2;
        }
    }

    /** A single icon-only button; its background and text colour show only while hovered. */
    public void drawSmallButton(DrawContext g, int x, int y, int size, String glyph, int inactiveColor, Runnable onClick) {
        boolean hovered = isHovered(x, y, size, size);
        if (hovered) {
            Draw.roundRect(g, x, y, size, size, 4, Theme.bgHover);
        }
        // The glyph is inset 3 pixels on each side, so it is drawn size − 6 square.
        g.drawIcon(glyph, x + 3, y + 3, size - 6, hovered ? Theme.textPrimary : inactiveColor);
        addClick(x, y, size, size, onClick);
    }

    /** Flat button; a {@code primary} one is filled with the accent colour. */
    public void drawButton(DrawContext g, int x, int y, int width, int height, String label, boolean primary, Runnable onClick) {
        boolean hovered = isHovered(x, y, width, height);
        // Primary buttons use one colour for fill and outline; the others also switch to a
        // stronger border on hover.
        int bC = primary
                ? (hovered ? Theme.accentHover : Theme.accent)
                : (hovered ? Theme.bgPressed : Theme.bgHover);
        Draw.roundRect(g, x, y, width, height, 4, bC, primary ? bC : (hovered ? Theme.borderStrong : Theme.borderSubtle));
        // Centred from the shadowed width, matching the shadowed draw on the next line.
        int tWidth = g.textWidth(label, true);
        g.drawText(label, x + (width - tWidth) / 2, y + (height - 8) / 2, primary ? 0xFFFFFFFF : Theme.textPrimary, true);
        addClick(x, y, width, height, onClick);
    }

    // Bounded LRU cache of truncated strings, so they aren't rebuilt every frame.
    private static final Map<String, String> TRUNCATE_CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        // The third constructor argument orders entries by access, so get refreshes an entry and
        // this hook evicts the least recently used one once more than 512 are held.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 512;
        }
    };

    public static String truncate(DrawContext g, String text, int maxWidth, boolean shadow) {
        // The key holds the shadow flag, font key, width and text, since each one changes the
        // result; the same text at two widths is cached twice.
        String key = (shadow ? "b" : "r") + g.fontKey() + ":" + maxWidth + ":" + text;
        String v = TRUNCATE_CACHE.get(key);
        if (v == null) {
            v = truncateToWidth(g, text, maxWidth, shadow);
            TRUNCATE_CACHE.put(key, v);
        }
        return v;
    }

    private static String truncateToWidth(DrawContext g, String text, int maxWidth, boolean shadow) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (g.textWidth(text, shadow) <= maxWidth) {
            return text;
        }
        String ellipsis = "…";
        int lo = 0, hi = text.length();
        // Binary search for the longest prefix that still fits with the ellipsis; mid rounds up so
        // lo = mid always makes progress, e.g. lo 3 and hi 4 try 4. If even the bare ellipsis is
        // too wide, lo ends at 0 and only the ellipsis is returned.
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            String cand = text.substring(0, mid) + ellipsis;
            if (g.textWidth(cand, shadow) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return text.substring(0, lo) + ellipsis;
    }

    // ---------------------------------------------------------------------
    // The names the 015 screens call these members by.
    // ---------------------------------------------------------------------

    public void updateMouse(double mouseX, double mouseY) { setMouse(mouseX, mouseY); }

    /**
     * This and the members below just forward to the methods above under other names, with
     * identical behaviour.
     */
    public boolean hovered(int x, int y, int width, int height) { return isHovered(x, y, width, height); }

    public void beginClip(int top, int bottom) { setClip(top, bottom); }

    public void endClip() { clearClip(); }

    public void hitArea(int x, int y, int width, int height, Runnable onClick) { addClick(x, y, width, height, onClick); }

    public void onClick(int x, int y, int width, int height, Runnable onClick) { addClick(x, y, width, height, onClick); }

    public void clickArea(int x, int y, int width, int height, Runnable onClick) { addClick(x, y, width, height, onClick); }

    public void addClickArea(int x, int y, int width, int height, Runnable onClick) { addClick(x, y, width, height, onClick); }

    public void addClickable(int x, int y, int width, int height, Runnable onClick) { addClick(x, y, width, height, onClick); }

    public void dragArea(int x, int y, int width, int height, BiConsumer<Double, Double> onDrag2D) { addDrag2D(x, y, width, height, onDrag2D); }

    public void addDragArea(int x, int y, int width, int height, BiConsumer<Double, Double> onDrag2D) { addDrag2D(x, y, width, height, onDrag2D); }

    public void dragSurface(int x, int y, int width, int height, BiConsumer<Double, Double> onDrag2D) { addDrag2D(x, y, width, height, onDrag2D); }

    public boolean click(double mouseX, double mouseY) { return mouseClicked(mouseX, mouseY); }

    public boolean drag(double mouseX, double mouseY) { return mouseDragged(mouseX, mouseY); }

    public void release() { mouseReleased(); }

    public void toggle(DrawContext g, Object key, int x, int y, boolean value, boolean enabled, Runnable onClick) {
        drawAnimatedSwitch(g, key, x, y, value, enabled, onClick);
    }

    public void slider(DrawContext g, int x, int y, int width, double fraction, DoubleConsumer onChange) {
        drawSlider(g, x, y, width, fraction, onChange);
    }

    public void choice(DrawContext g, int x, int y, String[] options, String current, Consumer<String> onSet) {
        drawChoices(g, x, y, options, current, onSet);
    }

    public void segmented(DrawContext g, int x, int y, String[] options, String current, Consumer<String> onSet) {
        drawChoices(g, x, y, options, current, onSet);
    }

    public void iconButton(DrawContext g, int x, int y, int size, String glyph, int inactiveColor, Runnable onClick) {
        drawSmallButton(g, x, y, size, glyph, inactiveColor, onClick);
    }

    public void button(DrawContext g, int x, int y, int width, int height, String label, boolean primary, Runnable onClick) {
        drawButton(g, x, y, width, height, label, primary, onClick);
    }

    public static String fitText(DrawContext g, String text, int maxWidth, boolean shadow) { return truncate(g, text, maxWidth, shadow); }

    public static String ellipsize(DrawContext g, String text, int maxWidth, boolean shadow) { return truncate(g, text, maxWidth, shadow); }

    public static String truncateText(DrawContext g, String text, int maxWidth, boolean shadow) { return truncate(g, text, maxWidth, shadow); }
}
