/*
 * Edits one ARGB colour setting through an HSV model, with hue, saturation and value kept in
 * fields. These are derived from the setting by fromRgb and turned back into RGB by hsvToRgb.
 * Every interaction goes through applyColor: dragging in the square or the strips, typing hex, or
 * clicking a preset or recent swatch. applyColor writes the setting, keeps the hex field in step
 * and runs onChange. HSV edits keep the setting's current alpha, and the opacity strip replaces
 * only the alpha byte. render re-registers its click and drag areas on the given Widgets every
 * frame. recentColors is static, so it is shared by every picker and filled only when a caller
 * invokes addRecent.
 */
package dev.amethyst.client.background;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

/**
 * The floating colour picker: a saturation/value square, a hue strip, an opacity strip, a hex
 * field, and a palette of presets above a recent-colours row. Every change is written to the
 * setting at once.
 */
public final class ColorPicker {
    public static final int WIDTH = 262;
    public static final int HEIGHT = 112;

    private static final int[] PRESETS = {
        0xFFFFFFFF, 0xFFECE8E0, 0xFF9A9A9A, 0xFF0E0F12, 0xFFC9A6FF, 0xFF9A5CF0, 0xFFEC5A52, 0xFFE3A24A,
        0xFFF0E05B, 0xFF46C784, 0xFF5BB8F0, 0xFFFF6FCF
    };
    /**
     * This holds at most 8 colours, newest first, with no duplicates.
     */
    private static final List<Integer> recentColors = new ArrayList<>();

    private final SettingTypes.ColorSetting setting;
    private final Runnable onChange;
    private final TextField hexField = new TextField("#AARRGGBB", 9);
    private float hue;
    private float saturation;
    private float value;

    public ColorPicker(SettingTypes.ColorSetting setting, Runnable onChange) {
        this.setting = setting;
        this.onChange = onChange;
        // The HSV fields start from the setting. The hex field starts from the same value, so both
        // views agree when the picker opens.
        fromRgb(setting.intValue());
        hexField.setText(toHex(setting.intValue()));
    }

    public SettingTypes.ColorSetting getSetting() { return setting; }
    public TextField getHexField() { return hexField; }

    /**
     * For example, 0xFF9A5CF0 gives r=0.604, g=0.361, b=0.941. Blue is the max, d=0.580, so
     * h=(0.243/0.580)+4=4.419, which becomes 265.1 degrees and hue 0.736. Saturation becomes 0.616
     * and value 0.941. The alpha byte is ignored.
     */
    private void fromRgb(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        value = max;
        saturation = max == 0f ? 0f : d / max;
        // For greys d is 0, and the hue is left as it was instead of being reset.
        if (d != 0f) {
            float h = max == r ? ((g - b) / d) % 6 : max == g ? ((b - r) / d) + 2 : ((r - g) / d) + 4;
            // Java's % keeps the sign, so a negative red-sector h such as -1 gives -60. Adding 360
            // turns that into 300, which is hue 0.833 in the range 0 to under 1.
            hue = ((h * 60) + 360) % 360 / 360f;
        }
    }

    /**
     * The result holds only RGB, with the alpha byte zero, so callers OR in their own alpha. The
     * sector is (int)(hue*6) % 6, so hue 1.0 wraps to sector 0, which is red, like hue 0.
     */
    private static int hsvToRgb(float hue, float saturation, float value) {
        float c = value * saturation, x = c * (1 - Math.abs((hue * 6) % 2 - 1)), m = value - c;
        float r, g, b;
        switch ((int) (hue * 6) % 6) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        return Math.round((r + m) * 255) << 16 | Math.round((g + m) * 255) << 8 | Math.round((b + m) * 255);
    }

    /**
     * >>> binds tighter than &, so this is the top byte of the setting, 0 to 255.
     */
    private int getAlpha() { return setting.intValue() >>> 24 & 0xFF; }

    private void applyColor(int argb, boolean fromText) {
        setting.setValue(argb);
        // When the change came from the hex field itself, the text is left alone so the user's
        // typing is not rewritten under the cursor.
        if (!fromText) hexField.setText(toHex(argb));
        onChange.run();
    }

    private void applyHsv() {
        applyColor(getAlpha() << 24 | hsvToRgb(hue, saturation, value), false);
    }

    public static String toHex(int argb) {
        // Opaque colours print as 6 digits, such as #9A5CF0. Any other alpha prints all 8 digits,
        // such as 0x80FF0000 printing as #80FF0000.
        return (argb >>> 24) == 255
            ? String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF)
            : String.format(Locale.ROOT, "#%08X", argb);
    }

    public void applyHexInput() {
        // Every '#' is removed, and only 6 or 8 remaining characters are accepted. Anything else
        // is ignored until the text is complete.
        String text = hexField.getText().trim().replace("#", "");
        if (text.length() != 6 && text.length() != 8) return;
        try {
            // Six digits are made opaque by prefixing FF. Parsing as long and then casting lets
            // values such as FFxxxxxx, which are above the int maximum, wrap into a negative int.
            // Non-hex text throws and leaves the setting unchanged.
            int parsed = (int) Long.parseLong(text.length() == 6 ? "FF" + text : text, 16);
            fromRgb(parsed);
            applyColor(parsed, true);
        } catch (NumberFormatException ignored) {}
    }

    public void addRecent() {
        // The cast to Integer selects remove(Object) instead of remove(int index), so an existing
        // copy is found by value and moved to the front.
        recentColors.remove((Integer) setting.intValue());
        recentColors.add(0, setting.intValue());
        while (recentColors.size() > 8) recentColors.remove(recentColors.size() - 1);
    }

    public void render(DrawContext ctx, Widgets ui, int originX, int originY) {
        Draw.roundRect(ctx, originX, originY, WIDTH, HEIGHT, 6f, Palette.PANEL, Palette.OUTLINE);
        int pad = 8;
        int px = originX + pad, py = originY + pad, svW = 120, svH = 80, barW = 10, gap = 6, opacityH = 8;

        // Saturation (x) / value (y) square.
        int cell = 4;
        for (int yy = 0; yy < svH; yy += cell) {
            for (int xx = 0; xx < svW; xx += cell) {
                // The square is built from 4 pixel cells, 30 by 20, each coloured at its centre.
                // Saturation rises to the right, and value falls from 1 at the top.
                int color = hsvToRgb(hue, (xx + cell / 2f) / svW, 1f - (yy + cell / 2f) / svH);
                ctx.fillRect(px + xx, py + yy, px + xx + cell, py + yy + cell, 0xFF000000 | color);
            }
        }
        int svX = px + Math.round(saturation * svW), svY = py + Math.round((1f - value) * svH);
        Draw.fillRect(ctx, svX - 2, svY - 2, 5, 5, 0xFFFFFFFF);
        ui.addDragArea(px, py, svW, svH, (mx, my) -> {
            // The drag closure captures this frame's px and py. The mouse offset is divided by the
            // square's size and clamped to 0 through 1.
            saturation = clamp01((float) ((mx - px) / svW));
            value = 1f - clamp01((float) ((my - py) / svH));
            applyHsv();
        });

        // Hue strip.
        int hueX = px + svW + gap;
        // The hue strip is 40 bands of 2 pixels, running from hue 0 at the top to just under 1 at
        // the bottom.
        for (int yy = 0; yy < svH; yy += 2) {
            int color = hsvToRgb((float) yy / svH, 1f, 1f);
            ctx.fillRect(hueX, py + yy, hueX + barW, py + yy + 2, 0xFF000000 | color);
        }
        int hueY = py + Math.round(hue * svH);
        ctx.fillRect(hueX - 1, hueY - 1, hueX + barW + 1, hueY + 1, 0xFFFFFFFF);
        ui.addDragArea(hueX, py, barW, svH, (mx, my) -> {
            // The hue is capped at 0.999, so it stays below 1 like the hues fromRgb produces.
            hue = Math.min(0.999f, clamp01((float) ((my - py) / svH)));
            applyHsv();
        });

        // Opacity strip.
        int opacityY = py + svH + gap;
        // With the sizes above this is 136 pixels, matching the square plus gap plus hue strip.
        int opacityW = svW + gap + barW;
        for (int xx = 0; xx < opacityW; xx += 4) {
            // 4 pixel columns alternate between two greys, and the current RGB is laid over them
            // with alpha rising from 0 on the left.
            int checker = ((xx / 4) % 2 == 0) ? 0xFF6A6A6A : 0xFF9A9A9A;
            ctx.fillRect(px + xx, opacityY, px + Math.min(opacityW, xx + 4), opacityY + opacityH, checker);
            int alpha = Math.round(255f * xx / opacityW);
            ctx.fillRect(px + xx, opacityY, px + Math.min(opacityW, xx + 4), opacityY + opacityH,
                alpha << 24 | setting.intValue() & 0xFFFFFF);
        }
        int opacityX = px + Math.round(getAlpha() / 255f * opacityW);
        ctx.fillRect(opacityX - 1, opacityY - 1, opacityX + 1, opacityY + opacityH + 1, 0xFFFFFFFF);
        // Dragging replaces only the alpha byte, keeping the setting's RGB.
        ui.addDragArea(px, opacityY, opacityW, opacityH, (mx, my) ->
            applyColor(Math.round(clamp01((float) ((mx - px) / opacityW)) * 255) << 24
                | setting.intValue() & 0xFFFFFF, false));

        // Current colour swatch beside the hex field.
        int rightX = hueX + barW + 10, rightW = originX + WIDTH - 8 - rightX;
        Draw.roundRect(ctx, rightX, py, 18, 18, 3, setting.intValue(), Palette.BORDER_HOVER);
        hexField.render(ctx, ui, rightX + 22, py, rightW - 22, 18, null);

        // Presets and recents.
        int cols = Math.max(1, (rightW + 3) / 16);
        int preset = 13, presetGap = 3;
        int paletteY = py + 18 + 8;
        for (int i = 0; i < PRESETS.length; i++) {
            int sx = rightX + (i % cols) * (preset + presetGap);
            int sy = paletteY + (i / cols) * (preset + presetGap);
            int color = PRESETS[i];
            // A preset is outlined as selected only when it equals the whole ARGB value, so a
            // translucent setting never matches these opaque presets.
            Draw.roundRect(ctx, sx, sy, preset, preset, 3, color,
                color == setting.intValue() ? Palette.SWATCH_SELECTED : Palette.OUTLINE);
            ui.addClickArea(sx, sy, preset, preset, () -> {
                fromRgb(color);
                // A preset keeps the current alpha and takes only its RGB.
                applyColor(getAlpha() << 24 | color & 0xFFFFFF, false);
            });
        }
        int recentY = paletteY + ((PRESETS.length + cols - 1) / cols) * (preset + presetGap) + 4;
        if (!recentColors.isEmpty()) {
            ctx.drawText("Recent", rightX, recentY, Palette.TEXT_MUTED, false);
            recentY += 11;
            // Only the first row, at most cols entries, is shown, even though up to 8 are stored.
            for (int i = 0; i < recentColors.size() && i < cols; i++) {
                int sx = rightX + (i % cols) * (preset + presetGap);
                int sy = recentY + (i / cols) * (preset + presetGap);
                int color = recentColors.get(i);
                Draw.roundRect(ctx, sx, sy, preset, preset, 3, color, Palette.OUTLINE);
                ui.addClickArea(sx, sy, preset, preset, () -> {
                    fromRgb(color);
                    // A recent swatch applies its full stored ARGB, alpha included.
                    applyColor(color, false);
                });
            }
        }
    }

    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }
}
