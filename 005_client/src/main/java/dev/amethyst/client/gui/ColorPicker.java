/*
 * Edits one ColorSetting through an HSV model. Hue, saturation and brightness live in fields,
 * while alpha is always read back from the setting itself. Dragging the square or the hue strip
 * changes those fields, and applyHsv rebuilds the colour from them. The alpha strip, swatches,
 * recents and hex field write an ARGB value directly and resync the fields through setFromArgb.
 * Every change passes through applyColor, which stores the value, refreshes the hex text unless
 * the change came from that field, and runs onChange. render registers its drag and click areas on
 * the Widgets each frame.
 */
package dev.amethyst.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.config.Setting.ColorSetting;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;

/**
 * HSV colour picker for a colour setting: a saturation/value square, a hue
 * strip, an alpha strip, a hex field, preset swatches and recently used colours.
 */
public final class ColorPicker {

    public static final int WIDTH = 262;
    public static final int HEIGHT = 112;

    /**
     * Fully opaque preset colours shown as swatches; clicking one keeps the current alpha.
     */
    private static final int[] PRESETS = {
            0xFFFFFFFF, 0xFFECE8E0, 0xFF9A9A9A, 0xFF0E0F12,
            0xFFC9A6FF, 0xFF9A5CF0, 0xFFEC5A52, 0xFFE3A24A,
            0xFFF0E05B, 0xFF46C784, 0xFF5BB8F0, 0xFFFF6FCF
    };
    /**
     * Static, so every picker shares the same recents: most recent first, no duplicates, at most
     * 8.
     */
    private static final List<Integer> RECENT = new ArrayList<>();

    private final ColorSetting setting;
    private final Runnable onChange;
    /**
     * A 9-character limit leaves room for '#' plus eight digits.
     */
    private final TextField hex = new TextField("#AARRGGBB", 9);
    /**
     * Hue, saturation and brightness each run from 0 to 1.
     */
    private float hue;
    private float saturation;
    private float brightness;

    public ColorPicker(ColorSetting setting, Runnable onChange) {
        this.setting = setting;
        this.onChange = onChange;
        setFromArgb(setting.getIntValue());
        this.hex.setText(toHex(setting.getIntValue()));
    }

    public ColorSetting getSetting() {
        return setting;
    }

    public TextField getHexField() {
        return hex;
    }

    /**
     * Alpha is ignored here. For a grey, delta is 0, so hue keeps its previous value and only
     * saturation and brightness change.
     */
    private void setFromArgb(int argb) {
        float red = ((argb >> 16) & 0xFF) / 255f;
        float green = ((argb >> 8) & 0xFF) / 255f;
        float blue = (argb & 0xFF) / 255f;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float delta = max - min;
        brightness = max;
        saturation = max == 0 ? 0 : delta / max;
        if (delta != 0) {
            float h;
            // This branch can come out negative: red 1, green 0, blue 0.5 gives -0.5, which
            // becomes -30 + 360 = 330 degrees and a hue of about 0.917.
            if (max == red) h = (green - blue) / delta % 6;
            else if (max == green) h = (blue - red) / delta + 2;
            else h = (red - green) / delta + 4;
            hue = ((h * 60) + 360) % 360 / 360;
        }
    }

    /**
     * Returns RGB only, with the top byte zero, and callers OR in the alpha. Example: hue 0.5,
     * saturation 1, value 1 gives chroma 1 and x = 1 - |3 % 2 - 1| = 1 in sector 3, so the result
     * is 0x00FFFF.
     */
    private static int hsvToArgb(float hue, float saturation, float value) {
        float chroma = value * saturation;
        float x = chroma * (1 - Math.abs((hue * 6) % 2 - 1));
        float red;
        float green;
        float blue;
        // A hue of exactly 1 maps to sector 6 % 6 = 0, the same as hue 0.
        switch ((int) (hue * 6) % 6) {
            case 0 -> { red = chroma; green = x; blue = 0; }
            case 1 -> { red = x; green = chroma; blue = 0; }
            case 2 -> { red = 0; green = chroma; blue = x; }
            case 3 -> { red = 0; green = x; blue = chroma; }
            case 4 -> { red = x; green = 0; blue = chroma; }
            default -> { red = chroma; green = 0; blue = x; }
        }
        float m = value - chroma;
        return (Math.round((red + m) * 255) << 16)
                | (Math.round((green + m) * 255) << 8)
                | Math.round((blue + m) * 255);
    }

    private int getAlpha() {
        // The unsigned shift keeps the top byte positive, so an opaque colour gives 255.
        return (setting.getIntValue() >>> 24) & 0xFF;
    }

    private void applyColor(int argb, boolean fromHex) {
        setting.setValue(argb);
        // Text typed into the hex field is left as typed rather than rewritten in normalised form.
        if (!fromHex) {
            hex.setText(toHex(argb));
        }
        onChange.run();
    }

    private void applyHsv() {
        applyColor((getAlpha() << 24) | hsvToArgb(hue, saturation, brightness), false);
    }

    /** Six digits for opaque colours, eight once alpha matters. */
    public static String toHex(int argb) {
        // 0xFF9A5CF0 becomes "#9A5CF0", while 0x809A5CF0 stays "#809A5CF0".
        return (argb >>> 24) == 0xFF
                ? String.format(java.util.Locale.ROOT, "#%06X", argb & 0xFFFFFF)
                : String.format(java.util.Locale.ROOT, "#%08X", argb);
    }

    /** Accepts both lengths, so a pasted colour code always works. */
    public void applyHexInput() {
        // Every '#' is stripped, and any length other than 6 or 8 is left alone for the user to
        // finish.
        String text = hex.getText().trim().replace("#", "");
        if (text.length() != 6 && text.length() != 8) {
            return;
        }
        try {
            // Six digits get an FF prefix and so become opaque. Parsing into a long accepts values
            // above 0x7FFFFFFF, and the int cast keeps their bits.
            long value = Long.parseLong(text.length() == 6 ? "FF" + text : text, 16);
            setFromArgb((int) value);
            applyColor((int) value, true);
        } catch (NumberFormatException ignored) {
            // half-typed input is ignored
        }
    }

    public void rememberRecent() {
        // Removing by Integer value drops any older copy before the colour goes back to the front.
        RECENT.remove(Integer.valueOf(setting.getIntValue()));
        RECENT.add(0, setting.getIntValue());
        while (RECENT.size() > 8) {
            RECENT.remove(RECENT.size() - 1);
        }
    }

    public void render(DrawContext context, Widgets widgets, int x, int y) {
        DrawUtil.roundRect(context, x, y, WIDTH, HEIGHT, 6, Theme.PANEL_BG, Theme.OUTLINE);

        int size = 80;
        // Saturation/value square.
        int svX = x + 8;
        int svY = y + 8;
        int svW = 120;
        int svH = size;
        // The 120 by 80 square is filled in 4-pixel blocks, 30 by 20 of them, each coloured as at
        // its centre.
        int step = 4;
        for (int iy = 0; iy < svH; iy += step) {
            for (int ix = 0; ix < svW; ix += step) {
                int color = hsvToArgb(hue, (ix + step / 2f) / svW, 1 - (iy + step / 2f) / svH);
                context.fill(svX + ix, svY + iy, svX + ix + step, svY + iy + step, 0xFF000000 | color);
            }
        }
        DrawUtil.drawMarker(context, svX + Math.round(saturation * svW) - 2,
                svY + Math.round((1 - brightness) * svH) - 2, 5, 5, -1);
        // x maps to saturation and y to brightness, inverted so the top edge is brightest;
        // clamping holds drags past the edges at the limits.
        widgets.addDrag2D(svX, svY, svW, svH, (ox, oy) -> {
            saturation = clamp01((float) ((ox - svX) / svW));
            brightness = 1 - clamp01((float) ((oy - svY) / svH));
            applyHsv();
        });

        // Vertical hue strip.
        int hueX = svX + svW + 6;
        int hueW = 10;
        // Hue bands are 2 pixels high, sweeping hue from 0 at the top toward 1 at the bottom.
        for (int iy = 0; iy < svH; iy += 2) {
            context.fill(hueX, svY + iy, hueX + hueW, svY + iy + 2,
                    0xFF000000 | hsvToArgb(iy / (float) svH, 1, 1));
        }
        int hueMarker = svY + Math.round(hue * svH);
        context.fill(hueX - 1, hueMarker - 1, hueX + hueW + 1, hueMarker + 1, -1);
        widgets.addDrag2D(hueX, svY, hueW, svH, (ox, oy) -> {
            // Capped at 0.999, so the bottom edge yields a hue just under 1.
            hue = Math.min(0.999f, clamp01((float) ((oy - svY) / svH)));
            applyHsv();
        });

        // Alpha strip, over a checkerboard so transparency is visible.
        int alphaY = svY + svH + 6;
        int alphaW = svW + 6 + hueW;
        int alphaH = 8;
        // Each 4-pixel column draws a grey checker cell, then the current RGB with alpha rising
        // from 0 at the left edge.
        for (int ix = 0; ix < alphaW; ix += 4) {
            int checker = ((ix / 4) % 2 == 0) ? 0xFF6A6A6A : 0xFF9A9A9A;
            context.fill(svX + ix, alphaY, svX + Math.min(alphaW, ix + 4), alphaY + alphaH, checker);
            context.fill(svX + ix, alphaY, svX + Math.min(alphaW, ix + 4), alphaY + alphaH,
                    Math.round(255f * ix / alphaW) << 24 | (setting.getIntValue() & 0xFFFFFF));
        }
        int alphaMarker = svX + Math.round(getAlpha() / 255f * alphaW);
        context.fill(alphaMarker - 1, alphaY - 1, alphaMarker + 1, alphaY + alphaH + 1, -1);
        widgets.addDrag2D(svX, alphaY, alphaW, alphaH, (ox, oy) ->
                applyColor((Math.round(clamp01((float) ((ox - svX) / alphaW)) * 255) << 24)
                        | (setting.getIntValue() & 0xFFFFFF), false));

        // Right column: preview, hex field, presets, recents.
        int columnX = hueX + hueW + 10;
        // With WIDTH 262 this column starts 154 pixels in and is 100 pixels wide.
        int columnW = x + WIDTH - 8 - columnX;
        DrawUtil.roundRect(context, columnX, svY, 18, 18, 3, setting.getIntValue(), Theme.OUTLINE_HOVER);
        hex.render(context, widgets, columnX + 22, svY, columnW - 22, 18, null);

        int presetY = svY + 20 + 6;
        int swatch = 13;
        // Swatches are 13 pixels with 3-pixel gaps, so 103 / 16 = 6 fit per row and the 12 presets
        // take 2 rows.
        int perRow = Math.max(1, (columnW + 3) / (swatch + 3));
        for (int index = 0; index < PRESETS.length; index++) {
            int swatchX = columnX + (index % perRow) * (swatch + 3);
            int swatchY = presetY + (index / perRow) * (swatch + 3);
            int color = PRESETS[index];
            DrawUtil.roundRect(context, swatchX, swatchY, swatch, swatch, 3, color,
                    color == setting.getIntValue() ? Theme.CURSOR : Theme.OUTLINE);
            widgets.addClick(swatchX, swatchY, swatch, swatch, () -> {
                setFromArgb(color);
                applyColor((getAlpha() << 24) | (color & 0xFFFFFF), false);
            });
        }

        int recentY = presetY + ((PRESETS.length + perRow - 1) / perRow) * (swatch + 3) + 4;
        if (!RECENT.isEmpty()) {
            context.drawText("Recent", columnX, recentY, Theme.TEXT_HINT, false);
            recentY += 11;
            // Only the first perRow recents are shown, in a single row, even though up to 8 are
            // kept.
            for (int index = 0; index < RECENT.size() && index < perRow; index++) {
                int swatchX = columnX + index * (swatch + 3);
                int swatchY = recentY + (index / perRow) * (swatch + 3);
                int color = RECENT.get(index);
                DrawUtil.roundRect(context, swatchX, swatchY, swatch, swatch, 3, color, Theme.OUTLINE);
                widgets.addClick(swatchX, swatchY, swatch, swatch, () -> {
                    setFromArgb(color);
                    // Unlike a preset, a recent colour is applied with its own alpha.
                    applyColor(color, false);
                });
            }
        }
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
