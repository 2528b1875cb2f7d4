package dev.amethyst.client.font;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The menu font (Geologica, regular and semibold), shaped and rasterized with AWT
 * into atlas textures and drawn quad by quad.
 *
 * <p>Glyphs are rasterized at three horizontal subpixel positions and cached per
 * glyph and position; atlas pages are shelf-packed and uploaded when they gained
 * glyphs. Shaped strings are cached per size in an LRU map.
 */
public final class UiFont {

    /** Font size at a scale of 1. */
    public static final float BASE_SIZE = 10f;

    /** Baseline offset from the top of a line, at a scale of 1. */
    private static final float LINE_OFFSET = 8f;

    /** Width and height of one atlas page. */
    private static final int PAGE_SIZE = 1024;

    /** Horizontal subpixel positions a glyph is rasterized at. */
    private static final int SUBPIXEL_STEPS = 3;

    /**
     * Both weights are loaded on first use and kept, including the fallback when loading fails.
     */
    private static Font regularFont;
    private static Font boldFont;
    /**
     * Keyed by the quantized size and the weight bit from sizedFont, never by the raw scale.
     */
    private static final Map<Integer, SizedFont> sizedFonts = new HashMap<>();
    /**
     * Only the last page is packed into; earlier pages are never revisited, and pages are never
     * freed.
     */
    private static final List<AtlasPage> pages = new ArrayList<>();
    /**
     * Last handed-out sized font per weight, checked before the map on every call.
     */
    private static SizedFont lastRegular, lastBold;

    private UiFont() {}

    /** A rasterized glyph; a blank glyph has no page. */
    private record Glyph(AtlasPage page, int x, int y, int width, int height, int left, int top) {}

    private static final class AtlasPage {
        final class_1011 pixels = new class_1011(PAGE_SIZE, PAGE_SIZE, true);
        /**
         * Each page owns its image; the texture is uploaded from it only when the page is dirty.
         */
        final class_1043 texture = new class_1043(() -> "Amethyst UI font", pixels);
        final class_2960 id;
        /**
         * The cursor starts at 1 so a page keeps a 1-pixel empty border at the top and left.
         */
        int cursorX = 1;
        int cursorY = 1;
        int rowHeight;
        boolean dirty;

        AtlasPage(int number) {
            id = class_2960.method_60655("amethyst", "uifont/page" + number);
            // Registered as amethyst:uifont/pageN, where N is the page's index in pages.
            class_310.method_1551().method_1531().method_4616(id, texture);
        }
    }

    /** Glyph codes of a shaped string, their pen x positions and the total advance. */
    private record GlyphRun(int[] glyphs, float[] positions, float advance) {}

    /** One weight at one size, with its glyph and layout caches. */
    private static final class SizedFont {
        final Font font;
        /** Antialiased, fractional metrics. */
        final FontRenderContext renderContext = new FontRenderContext(new AffineTransform(), true, true);
        /**
         * The length stays a power of two (1024, then doubled), so "& mask" can replace a modulo.
         */
        long[] keys = new long[1024];
        Glyph[] values = new Glyph[1024];
        int count;

        /** Rasterized glyph by glyph-and-subpixel key, in an open-addressing table. */
        Glyph getGlyph(long key) {
            // Linear probing over a hashed key; an empty slot is a null value, so key 0 is still
            // usable. Returns null on a miss.
            int mask = keys.length - 1;
            int slot = Long.hashCode(key * 0x9E3779B97F4A7C15L) & mask;
            Glyph glyph;
            while ((glyph = values[slot]) != null && keys[slot] != key) slot = (slot + 1) & mask;
            return glyph;
        }

        void putGlyph(long key, Glyph glyph) {
            // The table grows before passing half full. At 1024 slots, inserting with count 512
            // first doubles the table to 2048.
            if ((count + 1) * 2 > keys.length) {
                long[] oldKeys = keys;
                Glyph[] oldValues = values;
                keys = new long[oldKeys.length * 2];
                values = new Glyph[oldKeys.length * 2];
                // The rehash recounts through putGlyph, so count starts again at 0.
                count = 0;
                for (int i = 0; i < oldKeys.length; i++) if (oldValues[i] != null) putGlyph(oldKeys[i], oldValues[i]);
            }
            int mask = keys.length - 1;
            int slot = Long.hashCode(key * 0x9E3779B97F4A7C15L) & mask;
            while (values[slot] != null && keys[slot] != key) slot = (slot + 1) & mask;
            // Replacing an existing key leaves count unchanged.
            if (values[slot] == null) count++;
            keys[slot] = key;
            values[slot] = glyph;
        }
        /** Cached layouts; the least recently used are dropped past 2048. */
        final Map<String, GlyphRun> entries = new LinkedHashMap<>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, GlyphRun> eldest) {
                return size() > 2048;
            }
        };
        /** Vertical scale that puts the height of "x" on a whole pixel. */
        final AffineTransform scale;

        SizedFont(Font base, float size) {
            final Map<TextAttribute, Object> attrs = Map.of(TextAttribute.KERNING, TextAttribute.KERNING_ON, TextAttribute.SIZE, size);
            font = base.deriveFont(attrs);
            // AWT y grows downward, so the top of "x" has a negative minY.
            double capHeight = -font.createGlyphVector(renderContext, "x").getGlyphOutline(0).getBounds2D().getMinY();
            // An x-height of 5.3 px gives 5 / 5.3, about 0.943. Below 1 px it still rounds up to
            // 1. Without an outline, the factor is 1.
            double factor = capHeight > 0 ? Math.max(1, Math.round(capHeight)) / capHeight : 1;
            scale = AffineTransform.getScaleInstance(1, factor);
        }

        /** The glyphs with their pen positions, shaped once per string. */
        GlyphRun layoutRun(String text) {
            GlyphRun run = entries.get(text);
            if (run == null) {
                char[] chars = text.toCharArray();
                GlyphVector vector = font.layoutGlyphVector(renderContext, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);
                int count = vector.getNumGlyphs();
                int[] glyphs = new int[count];
                float[] positions = new float[count];
                for (int i = 0; i < count; i++) {
                    glyphs[i] = vector.getGlyphCode(i);
                    positions[i] = (float) vector.getGlyphPosition(i).getX();
                }
                // Position count is the pen position after the last glyph, so it gives the total
                // advance.
                run = new GlyphRun(glyphs, positions, (float) vector.getGlyphPosition(count).getX());
                entries.put(text, run);
            }
            return run;
        }

        /** The glyph's coverage for one fractional pixel position, ready to sample. */
        Glyph rasterize(int glyphCode, int step) {
            // Step is 0 to 2 and fits the two low bits. Keys are per SizedFont, so equal codes at
            // other sizes never collide.
            final long key = ((long) glyphCode << 2) | step;
            final Glyph cached = getGlyph(key);
            if (cached != null) return cached;
            GlyphVector vector = font.createGlyphVector(renderContext, new int[]{glyphCode});
            // The outline is shifted right by step/3 of a pixel before the vertical scale is
            // applied.
            Shape outline = scale.createTransformedShape(vector.getGlyphOutline(0, step / (float) SUBPIXEL_STEPS, 0));
            Rectangle bounds = outline.getBounds();
            if (bounds.width <= 0 || bounds.height <= 0) {
                // A blank glyph, such as a space, is cached too, so it is not outlined again on
                // every draw.
                final Glyph blank = new Glyph(null, 0, 0, 0, 0, 0, 0);
                putGlyph(key, blank);
                return blank;
            }
            // One transparent pixel on each side keeps the antialiased edges from touching their
            // neighbours.
            final int width = bounds.width + 2;
            final int height = bounds.height + 2;
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setColor(Color.WHITE);
            // Moves the outline's top-left corner to (1, 1), inside the border.
            g.translate(1 - bounds.x, 1 - bounds.y);
            g.fill(outline);
            g.dispose();

            AtlasPage page = findPage(width, height);
            final int x = page.cursorX;
            final int y = page.cursorY;
            // A fresh TYPE_BYTE_GRAY image has one byte per pixel and a row stride equal to width.
            final byte[] gray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    final int coverage = gray[row * width + col] & 0xff;
                    // gamma between raster coverage and blend alpha
                    final int alpha = coverage == 0 ? 0 : (int) Math.round(Math.pow(coverage / 255.0, 0.75) * 255);
                    // RGB is all ones, so the channel order of the pixel format does not matter;
                    // only the alpha varies.
                    page.pixels.method_61941(x + col, y + row, (alpha << 24) | 0xFFFFFF);
                }
            }
            // Leaves a 1-pixel gap before the next glyph on the shelf.
            page.cursorX += width + 1;
            page.dirty = true;
            // left and top offset the image's corner from the pen and the baseline, with the
            // border included.
            final Glyph glyph = new Glyph(page, x, y, width, height, bounds.x - 1, bounds.y - 1);
            putGlyph(key, glyph);
            return glyph;
        }
    }

    /** Shelf-packs into the last page, or opens a new one; pages only grow. */
    private static AtlasPage findPage(int width, int height) {
        AtlasPage page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        // A glyph that does not fit the row starts a new shelf below the tallest glyph so far,
        // plus a 1-pixel gap.
        if (page != null && page.cursorX + width + 1 > PAGE_SIZE) {
            page.cursorX = 1;
            page.cursorY += page.rowHeight + 1;
            page.rowHeight = 0;
        }
        // If the new shelf does not fit vertically either, a fresh page starts at (1, 1).
        if (page == null || page.cursorY + height + 1 > PAGE_SIZE) {
            page = new AtlasPage(pages.size());
            pages.add(page);
        }
        // Must be updated before the caller places the glyph at the cursor.
        page.rowHeight = Math.max(page.rowHeight, height);
        return page;
    }

    private static Font loadFont(boolean semibold) {
        if (semibold ? boldFont == null : regularFont == null) {
            String file = semibold ? "geologica-semibold.ttf" : "geologica-regular.ttf";
            // Any exception while reading or parsing falls back to the logical sans-serif font.
            // The size 12 is replaced later by deriveFont.
            try (InputStream in = UiFont.class.getResourceAsStream("/assets/amethyst/font/" + file)) {
                Font loaded = Font.createFont(Font.TRUETYPE_FONT, in);
                if (semibold) boldFont = loaded; else regularFont = loaded;
            } catch (Exception e) {
                System.err.println("[amethyst] cannot load the menu font: " + e);
                Font fallback = new Font(Font.SANS_SERIF, semibold ? Font.BOLD : Font.PLAIN, 12);
                if (semibold) boldFont = fallback; else regularFont = fallback;
            }
        }
        return semibold ? boldFont : regularFont;
    }

    /** Keys of the sized fonts handed out last, per weight; the size is quantized to quarters. */
    private static int lastRegularKey = -1, lastBoldKey = -1;

    private static SizedFont sizedFont(boolean semibold, float factor) {
        // Scales below 0.5 are clamped to 0.5. The same clamp is used in measureWidth, so the two
        // agree.
        final float base = BASE_SIZE * Math.max(0.5f, factor);
        // The size is quantized to quarters, with the weight in the low bit. A factor of 1.27
        // gives 12.7, which becomes 51 and a size of 12.75. The initial key -1 never matches,
        // since keys are always non-negative.
        final int key = (Math.round(base * 4) << 1) | (semibold ? 1 : 0);
        if (semibold ? key == lastBoldKey : key == lastRegularKey) return semibold ? lastBold : lastRegular;
        SizedFont sized = sizedFonts.get(key);
        if (sized == null) {
            sized = new SizedFont(loadFont(semibold), Math.round(base * 4) / 4f);
            sizedFonts.put(key, sized);
        }
        if (semibold) { lastBold = sized; lastBoldKey = key; } else { lastRegular = sized; lastRegularKey = key; }
        return sized;
    }

    /** Width of a string at a scale of 1, measured with the font for the given scale. */
    public static int measureWidth(String text, boolean semibold, float factor) {
        if (text.isEmpty()) return 0;
        // Measured at the scaled size, then divided back. At factor 2, an advance of 84.4 becomes
        // 42.2 and rounds to 42.
        return Math.round(sizedFont(semibold, factor).layoutRun(text).advance() / Math.max(0.5f, factor));
    }

    /**
     * Draws text at the given panel position and the panel's scale, with the
     * baseline rounded to a whole pixel.
     */
    public static void drawText(TextureDrawer panel, String text, float x, float y, int color, boolean semibold) {
        // Color carries alpha in its top byte; fully transparent text draws nothing.
        if (text.isEmpty() || color >>> 24 == 0) return;
        final float factor = panel.getGuiScale();
        final SizedFont sized = sizedFont(semibold, factor);
        final GlyphRun run = sized.layoutRun(text);
        final float startX = panel.clampedWidth(x, y);
        final float baseline = Math.round(panel.clampedHeight(x, y) + LINE_OFFSET * factor);

        for (int i = 0; i < run.glyphs.length; i++) {
            float pen = startX + run.positions[i];
            int intX = (int) Math.floor(pen);
            // A pen at 10.8 gives step 2 (2.4 rounded). At 10.9 it rounds to 3, which wraps to
            // step 0 at x 11.
            int step = Math.round((pen - intX) * SUBPIXEL_STEPS);
            if (step == SUBPIXEL_STEPS) { step = 0; intX++; }
            final Glyph glyph = sized.rasterize(run.glyphs[i], step);
            // Blank glyphs have no page and no quad.
            if (glyph.page == null) continue;
            final float drawX = intX + glyph.left;
            final float drawY = baseline + glyph.top;
            panel.drawTextureQuad(glyph.page.id,
                    drawX, drawY, drawX + glyph.width, drawY + glyph.height,
                    glyph.x / (float) PAGE_SIZE, glyph.y / (float) PAGE_SIZE,
                    (glyph.x + glyph.width) / (float) PAGE_SIZE, (glyph.y + glyph.height) / (float) PAGE_SIZE,
                    color);
        }
        // Upload the pages that gained glyphs before the batch is flushed.
        for (AtlasPage page : pages) if (page.dirty) {
            // rasterize may have added glyphs during this call, so uploading here lets the flushed
            // quads sample them.
            page.texture.method_4524();
            page.dirty = false;
        }
        panel.flush();
    }
}
