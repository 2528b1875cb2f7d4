package dev.amethyst.client.background;

import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1492;
import net.minecraft.class_1496;
import net.minecraft.class_1501;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_491;
import net.minecraft.class_5134;

import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

/** Live stats of the horse the player is riding, looking at, or standing nearest to, drawn on the
 * horse screen: speed, jump height, health and, for llamas, strength. **/
public final class HorseHud {

    private HorseHud() {}

    /** Converts the movement speed attribute to blocks per second. **/
    private static final double SPEED_FACTOR = 42.16;

    /** Converts jump strength to jump height in blocks. **/
    static double jumpHeight(double strength) {
        // Cubic fit, e.g. strength 0.4 → 1.09, 0.7 → 2.89, 1.0 → 5.29 blocks.
        return -0.1817584952 * strength * strength * strength
                + 3.689713992 * strength * strength
                + 2.128599134 * strength
                - 0.343930367;
    }

    /** Size of the horse screen's panel. **/
    private static final int PANEL_WIDTH = 176, PANEL_HEIGHT = 166;

    /** Width of the side overlay and its distance from the panel. **/
    private static final int BAR_WIDTH = 116;
    private static final int GAP = 6;

    private static class_1496 findHorse() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        if (mc.field_1724.method_5854() instanceof class_1496 riding) return riding;
        if (mc.field_1692 instanceof class_1496 looked) return looked;
        // Otherwise the nearest horse within 8 blocks.
        class_1496 nearest = null;
        // Compared against squared distance: 64 = 8².
        double best = 64;
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof class_1496 h) {
                double d = h.method_5858(mc.field_1724);
                if (d < best) { best = d; nearest = h; }
            }
        }
        return nearest;
    }

    public static void drawHorseHud(class_437 screen, DrawContext c, int mouseX, int mouseY) {
        if (!(screen instanceof class_491)) return;
        class_1496 horse = findHorse();
        if (horse == null) return;

        double speed = horse.method_45326(class_5134.field_23719) * SPEED_FACTOR;
        double jump = jumpHeight(horse.method_45326(class_5134.field_23728));
        double health = horse.method_6063() / 2.0F;                  // max health is in points; hearts are half of those
        // -1 means no strength row, so rows is 3 instead of 4.
        int strength = horse instanceof class_1501 llama ? llama.method_6803() : -1;

        // The horse panel is assumed to be centred in the window.
        int left = (c.width() - PANEL_WIDTH) / 2;
        int top = (c.height() - PANEL_HEIGHT) / 2;
        int rows = strength >= 0 ? 4 : 3;

        // With a chest the panel is full of slots, so the stats go into an overlay beside the panel,
        // or into a single line below it when the window is too narrow for that.
        if (horse instanceof class_1492 mount && mount.method_6703()) {
            // 22 px header plus 19 px per meter: 79 px for 3 rows, 98 px for 4.
            int overlayHeight = 22 + rows * 19;
            int x;
            // Try the right of the panel first, then the left, each keeping 2 px off the window
            // edge. The fallback line has no strength.
            if (left + PANEL_WIDTH + GAP + BAR_WIDTH <= c.width() - 2) {
                x = left + PANEL_WIDTH + GAP;
            } else if (left - GAP - BAR_WIDTH >= 2) {
                x = left - GAP - BAR_WIDTH;
            } else {
                drawLabel(c, String.format(Locale.ROOT, "%.1f blocks/s  ·  jump %.1f blocks  ·  %.1f hearts",
                        speed, jump, health), top + PANEL_HEIGHT + 3);
                return;
            }
            int y = Math.max(2, top);
            Draw.roundedRectOutlined(c, x, y, BAR_WIDTH, overlayHeight, 6,
                    Draw.withAlpha(Palette.panel, 0.86f), Palette.border);

            String name = horse.method_5477().getString();
            while (name.length() > 1 && c.textWidth(name, true) > BAR_WIDTH - 16) name = name.substring(0, name.length() - 1);
            c.drawText(name, x + 8, y + 7, Palette.text, true);

            int py = y + 22;
            // Fractions map 4.74–14.23 b/s, 1.09–5.29 blocks (strength 0.4–1.0), 7.5–15 hearts and
            // strength 1–5 onto 0–1 for the meters.
            py = drawMeter(c, x, py, "Speed", String.format(Locale.ROOT, "%.1f b/s", speed), (speed - 4.74) / 9.49);
            py = drawMeter(c, x, py, "Jump", String.format(Locale.ROOT, "%.1f blocks", jump), (jump - 1.09) / 4.2);
            py = drawMeter(c, x, py, "Health", String.format(Locale.ROOT, "%.1f hearts", health), (health - 7.5) / 7.5);
            if (strength >= 0) drawMeter(c, x, py, "Strength", strength + " / 5", (strength - 1) / 4.0);
            return;
        }

        // Offsets into the panel place the bars in a 54 px tall area beside the horse.
        drawStats(c, left + 79, top + 17, rows, speed, jump, health, strength);
    }

    /** One full-width bar per stat: the title on the left, the number on the right, and the filled
     * track underneath. **/
    private static void drawStats(DrawContext c, int x, int top, int rows, double speed, double jump, double health, int strength) {
        int pad = 4, w = 90 - pad * 2;
        // 3 rows × 17 = 51 px or 4 × 12 = 48 px, both fitting the 54 px area. Centring starts them
        // 2 or 4 px down.
        int h = rows == 3 ? 17 : 12;
        int y = top + (54 - rows * h) / 2 + 1;

        y = drawBar(c, x + pad, y, w, h, "Speed", String.format(Locale.ROOT, "%.2f m/s", speed), (speed - 4.74) / 9.49);
        y = drawBar(c, x + pad, y, w, h, "Jump", String.format(Locale.ROOT, "%.2f m", jump), (jump - 1.09) / 4.2);
        y = drawBar(c, x + pad, y, w, h, "Health", String.format(Locale.ROOT, "%.1f ❤", health), (health - 7.5) / 7.5);
        if (strength >= 0) drawBar(c, x + pad, y, w, h, "Strength", strength + " / 5", (strength - 1) / 4.0);
    }

    /** {@code fraction} is clamped to 0–1 and picks the colour: red when low, green when high.
     * Returns the next row's y. **/
    private static int drawBar(DrawContext c, int x, int y, int w, int h, String label, String value, double fraction) {
        fraction = Math.max(0, Math.min(1, fraction));
        // Below 0.34 is red, below 0.67 amber, otherwise green. The value text uses the same
        // colour.
        int bar = fraction < 0.34 ? 0xFFB3261E : fraction < 0.67 ? 0xFFB26A00 : 0xFF2E7D32;

        c.drawGuiText(label, x, y, 0xFF404040, false);
        c.drawGuiText(value, x + w - c.guiTextWidth(value), y, bar, false);
        if (h >= 12) {
            c.fill(x, y + 9, x + w, y + 11, 0xFF8B8B8B);
            // At least 1 px is filled so a stat at the bottom still shows its colour.
            c.fill(x, y + 9, x + Math.max(1, (int) Math.round(w * fraction)), y + 11, bar);
        }
        return y + h;
    }

    /** One meter row of the overlay: the title and value over a track filled to {@code fraction}
     * (clamped to 0–1). Returns the next row's y. **/
    private static int drawMeter(DrawContext c, int x, int y, String label, String value, double fraction) {
        final int pad = 8;
        c.drawText(label, x + pad, y, Palette.label, false);
        c.drawText(value, x + BAR_WIDTH - pad - c.textWidth(value, false), y, Palette.text, false);

        int w = BAR_WIDTH - pad * 2;
        fraction = Math.max(0, Math.min(1, fraction));
        int fill = fraction < 0.34 ? Palette.danger : fraction < 0.67 ? Palette.warning : Palette.success;
        Draw.roundedRect(c, x + pad, y + 11, w, 3, 1.5f, Draw.withAlpha(Palette.muted, 0.35));
        // At least 3 px, the track's height, so the rounded fill stays visible at 0.
        Draw.roundedRect(c, x + pad, y + 11, Math.max(3, (int) Math.round(w * fraction)), 3, 1.5f, fill);
        return y + 19;
    }

    /** A single centred line on a rounded plate, used when there is no room for the overlay. **/
    private static void drawLabel(DrawContext c, String text, int y) {
        int w = c.textWidth(text, false) + 14;
        int x = c.width() / 2;
        // Keep the label on screen.
        y = Math.min(y, c.height() - 16);
        Draw.roundedRect(c, x - w / 2, y, w, 14, 7, Draw.withAlpha(Palette.panel, 0.86f));
        c.drawText(text, x - w / 2 + 7, y + 3, Palette.text, false);
    }
}
