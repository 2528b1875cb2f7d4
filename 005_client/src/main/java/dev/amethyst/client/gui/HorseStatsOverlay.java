/*
 * Draws speed, jump height, health and, for a class_1501, strength of a nearby mount while the
 * screen is a class_491. findNearestHorse picks the mount, and render reads its attributes and
 * converts them to blocks per second, blocks and hearts. It then picks one layout: compact bars
 * inside the inventory when the mount has no chest, a side panel when there is room beside the 176
 * by 166 inventory, or a one-line summary below it. Each stat also becomes a 0-to-1 ratio against
 * a fixed range, which sets its bar's fill and colour.
 */
package dev.amethyst.client.gui;

import java.util.Locale;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import net.minecraft.class_1297;
import net.minecraft.class_1492;
import net.minecraft.class_1496;
import net.minecraft.class_1501;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_491;
import net.minecraft.class_5134;

/**
 * Shows a horse's speed, jump height, health and, for llamas, strength
 * while its inventory screen is open: inside the inventory when the horse
 * has no chest, otherwise in a side panel next to it.
 */
public final class HorseStatsOverlay {

    // Movement speed attribute to blocks per second.
    private static final double SPEED_SCALE = 42.16;

    // Size of the horse inventory screen, and of the side panel.
    private static final int INVENTORY_WIDTH = 176;
    private static final int INVENTORY_HEIGHT = 166;
    private static final int SIDE_PANEL_WIDTH = 116;
    private static final int PANEL_GAP = 6;

    private HorseStatsOverlay() {}

    /**
     * Approximate jump height in blocks for a jump strength attribute value
     * (cubic fit).
     */
    static double estimateJumpHeight(double jumpStrength) {
        // A strength of 0.7 gives about -0.062 + 1.808 + 1.490 - 0.344 ≈ 2.89 blocks.
        return -0.1817584952 * jumpStrength * jumpStrength * jumpStrength
                + 3.689713992 * jumpStrength * jumpStrength
                + 2.128599134 * jumpStrength - 0.343930367;
    }

    /** The mount worth showing: ridden first, then looked at, then the nearest one. */
    private static class_1496 findNearestHorse() {
        class_310 client = class_310.method_1551();
        // Without a player or a world there is nothing to show.
        if (client.field_1724 == null || client.field_1687 == null) {
            return null;
        }
        // Priority: the mount the player rides, then one under the crosshair, then the closest in
        // range; the first that matches wins.
        if (client.field_1724.method_5854() instanceof class_1496 mount) {
            return mount;
        }
        if (client.field_1692 instanceof class_1496 targeted) {
            return targeted;
        }
        class_1496 nearest = null;
        // Squared distance: only horses within 8 blocks.
        double nearestDistance = 64;
        // Scans every entity in the world each time the overlay renders; on equal distances the
        // first found is kept.
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity instanceof class_1496 horse) {
                double distance = horse.method_5858(client.field_1724);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = horse;
                }
            }
        }
        return nearest;
    }

    public static void render(class_437 screen, DrawContext context, int screenWidth, int screenHeight) {
        if (!(screen instanceof class_491)) {
            return;
        }
        class_1496 horse = findNearestHorse();
        if (horse == null) {
            return;
        }

        // Example: a movement speed value of 0.225 gives 0.225 * 42.16 ≈ 9.49 blocks per second.
        double speed = horse.method_45326(class_5134.field_23719) * SPEED_SCALE;
        double jumpHeight = estimateJumpHeight(horse.method_45326(class_5134.field_23728));
        // Halved to convert health points to hearts.
        double healthHearts = horse.method_6063() / 2f;
        // -1 marks that there is no strength row.
        int strength = horse instanceof class_1501 llama ? llama.method_6803() : -1;

        // Top-left corner of the 176 by 166 inventory, taken as centred in the scaled window.
        int panelX = (context.getScaledWindowWidth() - INVENTORY_WIDTH) / 2;
        int panelY = (context.getScaledWindowHeight() - INVENTORY_HEIGHT) / 2;
        int rows = strength >= 0 ? 4 : 3;

        // Without a chest, the stats go where the chest slots would be.
        if (!(horse instanceof class_1492 chested) || !chested.method_6703()) {
            renderCompact(context, panelX + 79, panelY + 17,
                    rows, speed, jumpHeight, healthHearts, strength);
            return;
        }

        // Side panel right of the inventory if it fits, else left of it.
        int sideHeight = 22 + rows * 19;
        int side;
        // Requires a 2-pixel margin from the window edge, as the left-side check does too.
        if (panelX + INVENTORY_WIDTH + PANEL_GAP + SIDE_PANEL_WIDTH <= context.getScaledWindowWidth() - 2) {
            side = panelX + INVENTORY_WIDTH + PANEL_GAP;
        } else if (panelX - PANEL_GAP - SIDE_PANEL_WIDTH >= 2) {
            side = panelX - PANEL_GAP - SIDE_PANEL_WIDTH;
        } else {
            // Neither side fits: show a one-line summary below the inventory instead.
            drawTooltip(context, String.format(java.util.Locale.ROOT,
                    "%.1f blocks/s  ·  jump %.1f blocks  ·  %.1f hearts",
                    speed, jumpHeight, healthHearts), panelY + INVENTORY_HEIGHT + 3);
            return;
        }
        // Kept at least 2 pixels below the top edge.
        int sideY = Math.max(2, panelY);

        DrawUtil.roundRect(context, side, sideY, SIDE_PANEL_WIDTH, sideHeight, 6,
                DrawUtil.withAlpha(Theme.PANEL_BG_ALT, 0.86f), Theme.OUTLINE);
        String name = horse.method_5477().getString();
        // Drops one character at a time until the name fits in 100 pixels; at least one character
        // always remains.
        while (name.length() > 1 && context.textWidth(name, true) > SIDE_PANEL_WIDTH - 16) {
            name = name.substring(0, name.length() - 1);
        }
        context.drawText(name, side + 8, sideY + 7, Theme.TEXT, true);

        int row = sideY + 22;
        row = drawRow(context, side, row, "Speed", String.format(java.util.Locale.ROOT,
                "%.1f b/s", speed), (speed - 4.74) / 9.49);
        row = drawRow(context, side, row, "Jump", String.format(java.util.Locale.ROOT,
                "%.1f blocks", jumpHeight), (jumpHeight - 1.09) / 4.2);
        row = drawRow(context, side, row, "Health", String.format(java.util.Locale.ROOT,
                "%.1f hearts", healthHearts), (healthHearts - 7.5) / 7.5);
        if (strength >= 0) {
            drawRow(context, side, row, "Strength", strength + " / 5", (strength - 1) / 4.0);
        }
    }

    /** Compact stats drawn inside the inventory, in the 90x54 chest slot area. */
    private static void renderCompact(DrawContext context, int x, int y, int rows,
                                      double speed, double jumpHeight, double healthHearts, int strength) {
        int padX = 4;
        int innerWidth = 90 - padX * 2;
        // Three rows of 17 or four rows of 12 fit the 54-pixel area; the start offset centres
        // them, at y + 2 or y + 4.
        int rowHeight = rows == 3 ? 17 : 12;
        int row = y + (54 - rows * rowHeight) / 2 + 1;
        row = drawBar(context, x + padX, row, innerWidth, rowHeight, "Speed",
                String.format(java.util.Locale.ROOT, "%.2f m/s", speed), (speed - 4.74) / 9.49);
        row = drawBar(context, x + padX, row, innerWidth, rowHeight, "Jump",
                String.format(java.util.Locale.ROOT, "%.2f m", jumpHeight), (jumpHeight - 1.09) / 4.2);
        row = drawBar(context, x + padX, row, innerWidth, rowHeight, "Health",
                String.format(java.util.Locale.ROOT, "%.1f ❤", healthHearts), (healthHearts - 7.5) / 7.5);
        if (strength >= 0) {
            drawBar(context, x + padX, row, innerWidth, rowHeight, "Strength", strength + " / 5", (strength - 1) / 4.0);
        }
    }

    private static int drawBar(DrawContext context, int x, int y, int width, int rowHeight,
                               String label, String value, double ratio) {
        double clamped = Math.max(0, Math.min(1, ratio));
        // Below 0.34 is red, below 0.67 amber, otherwise green; out-of-range ratios are clamped
        // first.
        int fill = clamped < 0.34 ? 0xFFB3261E : clamped < 0.67 ? 0xFFB26A00 : 0xFF2E7D32;
        int labelColor = 0xFF404040;
        context.drawVanillaText(label, x, y, labelColor, false);
        int valueWidth = context.vanillaTextWidth(value);
        context.drawVanillaText(value, x + width - valueWidth, y, fill, false);
        // Both row heights that renderCompact passes are at least 12, so the bar is always drawn
        // on that path.
        if (rowHeight >= 12) {
            context.fill(x, y + 9, x + width, y + 11, 0xFF8B8B8B);
            // At least 1 pixel of fill, so a stat at the bottom of its range still shows a bar.
            context.fill(x, y + 9, x + Math.max(1, (int) Math.round(width * clamped)), y + 11, fill);
        }
        return y + rowHeight;
    }

    private static int drawRow(DrawContext context, int panelX, int rowY,
                               String label, String value, double ratio) {
        int contentX = panelX + 8;
        context.drawText(label, contentX, rowY, Theme.TEXT_DIM, false);
        context.drawText(value, panelX + SIDE_PANEL_WIDTH - 8
                        - context.textWidth(value, false), rowY, Theme.TEXT, false);
        int barWidth = SIDE_PANEL_WIDTH - 16;
        double clamped = Math.max(0, Math.min(1, ratio));
        // Same thirds as drawBar, but with theme colours.
        int fill = clamped < 0.34 ? Theme.TOOLTIP_BG : clamped < 0.67 ? Theme.SHADOW : Theme.DIVIDER;
        DrawUtil.roundRect(context, contentX, rowY + 11, barWidth, 3, 1.5f,
                DrawUtil.withAlpha(Theme.TEXT_HINT, 0.35));
        // At least 3 pixels wide, so a minimal stat still shows.
        DrawUtil.roundRect(context, contentX, rowY + 11, Math.max(3, (int) Math.round(barWidth * clamped)), 3, 1.5f, fill);
        // Each row advances 19 pixels, the same 19 per row that sideHeight reserves.
        return rowY + 19;
    }

    private static void drawTooltip(DrawContext context, String line, int tooltipY) {
        int width = context.textWidth(line, false) + 14;
        int tooltipX = context.getScaledWindowWidth() / 2;
        // Clamped so the 14-pixel box stays at least 2 pixels above the bottom edge.
        int drawY = Math.min(tooltipY, context.getScaledWindowHeight() - 16);
        // Centred horizontally on the window, with 7 pixels of padding on each side of the text.
        DrawUtil.roundRect(context, tooltipX - width / 2, drawY, width, 14, 7,
                DrawUtil.withAlpha(Theme.PANEL_BG_ALT, 0.86f));
        context.drawText(line, tooltipX - width / 2 + 7, drawY + 3, Theme.TEXT, false);
    }
}
