/*
 * Draws a horse's speed, jump height and maximum health, plus strength for llamas, over the horse
 * inventory screen. render is the entry point: it returns unless the screen is a
 * HorseInventoryScreen and findRidingHorse yields a horse, converts base attributes to display
 * units, then picks a layout. A horse with a chest gets a side panel built from drawStatBar calls,
 * or one centred banner line when neither side has room. Any horse without a chest gets compact
 * rows inside the inventory via renderStatsPanel and drawStatRow. Each stat is mapped to a 0..1
 * ratio that sets both bar length and a three-band colour.
 */
package dev.amethyst.client.gui;

import java.util.Locale;

import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.render.GuiCanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;

/**
 * Horse stats on the horse inventory screen: speed, jump height, health, plus
 * strength for llamas. Animals carrying a chest get a panel beside the 176x166
 * inventory (or a one-line banner when there is no room); the others get
 * compact rows inside the inventory. Renders only when the open GUI is a
 * {@link HorseInventoryScreen}.
 */
public final class HorseStatsOverlay {

    /** Movement-speed attribute to blocks per second. */
    private static final double SPEED_TO_BLOCKS = 42.16;
    /**
     * Assumed size of the inventory window; render takes it as centred on the canvas to find its
     * top-left corner.
     */
    private static final int GUI_WIDTH = 176;
    private static final int GUI_HEIGHT = 166;
    /**
     * Width of the chest-layout side panel and its gap from the inventory edge; drawStatBar also
     * derives its text and bar width from PANEL_WIDTH.
     */
    private static final int PANEL_WIDTH = 116;
    private static final int PANEL_GAP = 6;

    private HorseStatsOverlay() {
    }

    /** Approximate jump height (blocks) for a jump strength. */
    static double jumpHeight(double strength) {
        // Cubic in the jump strength; the result becomes jumpBlocks in render, whose bar ratio
        // (jumpBlocks - 1.09) / 4.2 reaches 1 at 5.29 blocks.
        return -0.1817584952 * strength * strength * strength
                + 3.689713992 * strength * strength
                + 2.128599134 * strength
                - 0.343930367;
    }

    /** The ridden horse, the one under the crosshair, or the nearest rendered one. */
    private static AbstractHorse findRidingHorse() {
        // Returns null with no player or level, which render treats as nothing to draw.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return null;
        }
        // Priority order: the mount beats the crosshair target, which beats the distance search.
        if (minecraft.player.getVehicle() instanceof AbstractHorse mount) {
            return mount;
        }
        if (minecraft.crosshairPickEntity instanceof AbstractHorse target) {
            return target;
        }
        // otherwise the nearest rendered horse within 8 blocks
        AbstractHorse nearest = null;
        // Squared distance, so 64.0 limits the search to 8 blocks; strict less-than ignores a
        // horse at exactly 8 blocks and keeps the first of equally near ones.
        double nearestDistance = 64.0;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof AbstractHorse candidate) {
                double distance = candidate.distanceToSqr(minecraft.player);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = candidate;
                }
            }
        }
        return nearest;
    }

    public static void render(Screen screen, GuiCanvas g, int mouseX, int mouseY) {
        if (!(screen instanceof HorseInventoryScreen)) {
            return;
        }
        AbstractHorse horse = findRidingHorse();
        if (horse == null) {
            return;
        }

        // Base values are read, so attribute modifiers do not change the shown numbers; e.g. a
        // base speed of 0.225 shows 0.225 * 42.16 = about 9.49 blocks per second.
        double speedBlocks = horse.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) * SPEED_TO_BLOCKS;
        double jumpBlocks = jumpHeight(horse.getAttributeBaseValue(Attributes.JUMP_STRENGTH));
        // Max health is in half-heart points, so halving gives hearts: 30 hp shows 15.0 hearts.
        double health = horse.getMaxHealth() / 2.0;
        // -1 marks a non-llama and switches off the fourth row in both panel layouts.
        int llamaStrength = horse instanceof Llama llama ? llama.getStrength() : -1;

        // Top-left of the inventory, assuming it is centred on the canvas.
        int guiX = (g.width() - GUI_WIDTH) / 2;
        int guiY = (g.height() - GUI_HEIGHT) / 2;
        int rows = llamaStrength >= 0 ? 4 : 3;

        if (horse instanceof AbstractChestedHorse chested && chested.hasChest()) {
            int panelW = PANEL_WIDTH;
            // 22 px title area plus 19 px per row, the step each drawStatBar call advances: 79 px
            // for three rows, 98 for four.
            int panelH = 22 + rows * 19;
            // prefer the empty strip right of the inventory, fall back to the left
            int panelX;
            // Keeps a 2 px margin from the screen edge on the side used; e.g. width 480 gives guiX
            // 152 and 152 + 176 + 6 + 116 = 450 <= 478, so the panel goes right.
            if (guiX + GUI_WIDTH + PANEL_GAP + panelW <= g.width() - 2) {
                panelX = guiX + GUI_WIDTH + PANEL_GAP;
            } else if (guiX - PANEL_GAP - panelW >= 2) {
                panelX = guiX - PANEL_GAP - panelW;
            } else {
                // no horizontal room on this screen size: one line below the inventory
                drawCenteredBanner(g, String.format(Locale.ROOT,
                        "%.1f blocks/s  \u00b7  jump %.1f blocks  \u00b7  %.1f hearts",
                        speedBlocks, jumpBlocks, health), guiY + GUI_HEIGHT + 3);
                // The banner path returns early, so no panel and no strength value is drawn.
                return;
            }
            // Clamps the panel to 2 px from the top when the inventory starts above that.
            int panelY = Math.max(2, guiY);
            DrawUtil.roundedBox(g,
                    panelX, panelY, panelW, panelH, 6,
                    DrawUtil.withAlpha(Colors.PANEL, 0.86F),
                    Colors.PANEL_OUTLINE);

            String title = horse.getName().getString();
            // Trims the name one character at a time until it fits the 100 px between the 8 px
            // paddings; at least one character always remains.
            while (title.length() > 1 && g.textWidth(title, true) > panelW - 16) {
                title = title.substring(0, title.length() - 1);
            }
            g.drawText(title, panelX + 8, panelY + 7, Colors.TEXT, true);

            int rowY = panelY + 22;
            // Ratios may leave 0..1 here; drawStatBar clamps them, so a speed of 4.74 b/s or less
            // shows the minimum bar.
            rowY = drawStatBar(g, panelX, rowY, "Speed",
                    String.format(Locale.ROOT, "%.1f b/s", speedBlocks),
                    (speedBlocks - 4.74) / 9.49);
            rowY = drawStatBar(g, panelX, rowY, "Jump",
                    String.format(Locale.ROOT, "%.1f blocks", jumpBlocks),
                    (jumpBlocks - 1.09) / 4.2);
            rowY = drawStatBar(g, panelX, rowY, "Health",
                    String.format(Locale.ROOT, "%.1f hearts", health),
                    (health - 7.5) / 7.5);                 // 15–30 hp
            if (llamaStrength >= 0) {
                // Last row, so its returned y is unused; strength 1 maps to ratio 0 and 5 to ratio
                // 1.
                drawStatBar(g, panelX, rowY, "Strength",
                        llamaStrength + " / 5", (llamaStrength - 1) / 4.0);
            }
            return;
        }
        // without a chest the stats go inside the inventory
        renderStatsPanel(g, guiX + 79, guiY + 17, rows, speedBlocks, jumpBlocks, health, llamaStrength);
    }

    private static void renderStatsPanel(GuiCanvas g, int x, int y, int rows,
                                         double speedBlocks, double jumpBlocks, double health, int llamaStrength) {
        // flat rows: label left, value right, a thin bar underneath
        int pad = 4;
        // A 90 px wide area minus 4 px padding each side leaves 82 px for text and bars.
        int innerX = x + pad, innerW = 90 - pad * 2;
        // Rows fill a 54 px tall area: 3 x 17 = 51 or 4 x 12 = 48, so both cases stay tall enough
        // for drawStatRow's bar.
        int rowH = rows == 3 ? 17 : 12; // four rows (llamas) get slimmer rows
        // Centres the rows vertically, e.g. three rows start (54 - 51) / 2 + 1 = 2 px below y.
        int rowY = y + (54 - rows * rowH) / 2 + 1;

        // Same blocks figures as the side panel, shown with two decimals and m/s and m units.
        rowY = drawStatRow(g, innerX, rowY, innerW, rowH, "Speed",
                String.format(Locale.ROOT, "%.2f m/s", speedBlocks),
                (speedBlocks - 4.74) / 9.49);
        rowY = drawStatRow(g, innerX, rowY, innerW, rowH, "Jump",
                String.format(Locale.ROOT, "%.2f m", jumpBlocks),
                (jumpBlocks - 1.09) / 4.2);
        rowY = drawStatRow(g, innerX, rowY, innerW, rowH, "Health",
                String.format(Locale.ROOT, "%.1f \u2764", health),
                (health - 7.5) / 7.5);                 // 15–30 hp
        if (llamaStrength >= 0) {
            drawStatRow(g, innerX, rowY, innerW, rowH,
                    "Strength", llamaStrength + " / 5", (llamaStrength - 1) / 4.0);
        }
    }

    /** One value row, with a 2px fill bar when the row is at least 12px tall. */
    private static int drawStatRow(GuiCanvas g, int x, int y, int width, int rowHeight,
                                   String label, String value, double ratio) {
        // Clamped first so out-of-range stats still pick an end colour and the fill never runs
        // past the row width.
        ratio = Math.max(0, Math.min(1, ratio));
        // Three bands: below 0.34, below 0.67, and the rest; the value text and the bar fill share
        // this colour.
        int valueColor = ratio < 0.34 ? 0xFFB3261E : ratio < 0.67 ? 0xFFB26A00 : 0xFF2E7D32;
        g.drawVanillaText(label, x, y, 0xFF404040, false);
        // Right-aligned by subtracting the value's own width from the row's right edge.
        g.drawVanillaText(value,
                x + width - g.vanillaTextWidth(value), y, valueColor, false);
        if (rowHeight >= 12) {
            // Grey track across the full width, then the coloured fill drawn over it; the fill is
            // at least 1 px, so ratio 0 still shows a sliver.
            g.fill(x, y + 9, x + width, y + 11, 0xFF8B8B8B);
            g.fill(x, y + 9,
                    x + Math.max(1, (int) Math.round(width * ratio)), y + 11, valueColor);
        }
        // Returns the next row's y so calls chain by feeding the result back in.
        return y + rowHeight;
    }

    private static int drawStatBar(GuiCanvas g, int panelX, int y, String label,
                                   String value, double ratio) {
        // Text and bar span the panel width minus 8 px each side, 100 px.
        int width = PANEL_WIDTH - 16, x = panelX + 8;
        g.drawText(label, x, y, Colors.TEXT_SECONDARY, false);
        g.drawText(value,
                x + width - g.textWidth(value, false), y, Colors.TEXT, false);
        ratio = Math.max(0, Math.min(1, ratio));
        int barColor = ratio < 0.34 ? Colors.POOR : ratio < 0.67 ? Colors.FAIR : Colors.GOOD;
        // Faint full-width track 11 px below the label, then the fill, at least 3 px wide; ratio
        // 0.5 gives 50 px.
        DrawUtil.roundedRect(g,
                x, y + 11, width, 3, 1.5f, DrawUtil.withAlpha(Colors.TEXT_MUTED, 0.35));
        DrawUtil.roundedRect(g,
                x, y + 11, Math.max(3, (int) Math.round(width * ratio)), 3, 1.5f, barColor);
        // Fixed 19 px step, matching the per-row height render reserves in panelH.
        return y + 19;
    }

    private static void drawCenteredBanner(GuiCanvas g, String text, int y) {
        int textWidth = g.textWidth(text, false);
        // 7 px padding on each side of the text.
        int pillW = textWidth + 14;
        int pillX = g.width() / 2 - pillW / 2;
        // Keeps the 14 px pill on screen, 2 px above the bottom edge, when the inventory sits low.
        int pillY = Math.min(y, g.height() - 16);
        DrawUtil.roundedRect(g,
                pillX, pillY, pillW, 14, 7, DrawUtil.withAlpha(Colors.PANEL, 0.86F));
        g.drawText(text, pillX + 7, pillY + 3, Colors.TEXT, false);
    }
}
