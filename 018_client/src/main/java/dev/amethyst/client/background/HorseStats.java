/*
 * Adds horse statistics to the horse inventory screen, drawn by render, which does nothing for any
 * other screen. findHorse picks the horse to describe: the one being ridden, then the one under
 * the crosshair, then the nearest within 8 blocks. Speed comes from the base movement speed
 * attribute, jump height from the base jump strength attribute, and hearts from max health.
 * Strength is shown only for llamas. When the horse carries a chest, the stats go in a themed
 * panel beside the inventory, or a one-line banner below it if neither side has room. Otherwise a
 * compact block of bars is drawn inside the inventory's own area. Each bar is filled by a fraction
 * clamped to [0, 1] and colored in thirds.
 */
package dev.amethyst.client.background;

import java.util.Locale;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;

/** Shows the ridden, looked-at or nearest horse's speed, jump height, health and strength in its inventory. */
public final class HorseStats {

   // Converts the base movement speed attribute to blocks per second
   private static final double SPEED_SCALE = 42.16;
   /**
    * Size of the inventory panel, which is centered on screen.
    */
   private static final int PANEL_WIDTH = 176;
   private static final int PANEL_HEIGHT = 166;
   /**
    * Width of the side panel and of its text column.
    */
   private static final int BAR_WIDTH = 116;
   private static final int GAP = 6;

   private HorseStats() {
   }

   /**
    * Turns the jump strength attribute into a jump height in blocks using a cubic polynomial in
    * strength.
    */
   static double jumpHeight(double strength) {
      return -0.1817584952 * strength * strength * strength + 3.689713992 * strength * strength + 2.128599134 * strength - 0.343930367;
   }

   private static AbstractHorse findHorse() {
      Minecraft mc = Minecraft.getInstance();
      // Without a player or level there is nothing to measure.
      if (mc.player == null || mc.level == null) {
         return null;
      }

      if (mc.player.getVehicle() instanceof AbstractHorse ridden) {
         return ridden;
      }

      if (mc.crosshairPickEntity instanceof AbstractHorse targeted) {
         return targeted;
      }

      // Otherwise the nearest horse within 8 blocks
      AbstractHorse nearest = null;
      // Squared distance, so the search covers a radius of 8 blocks. The comparison is strict, so
      // a horse exactly 8 blocks away is not picked.
      double nearestDist = 64.0;
      for (Entity entity : mc.level.entitiesForRendering()) {
         if (entity instanceof AbstractHorse horse) {
            double dist = horse.distanceToSqr(mc.player);
            if (dist < nearestDist) {
               nearestDist = dist;
               nearest = horse;
            }
         }
      }

      return nearest;
   }

   public static void render(Screen screen, DrawContext graphics, int mouseX, int mouseY) {
      if (!(screen instanceof HorseInventoryScreen)) {
         return;
      }

      AbstractHorse horse = findHorse();
      if (horse == null) {
         return;
      }

      double blocksPerSecond = horse.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) * SPEED_SCALE;
      double jumpBlocks = jumpHeight(horse.getAttributeBaseValue(Attributes.JUMP_STRENGTH));
      // Two health points per heart, so a max health of 30 shows 15.0 hearts.
      double hearts = horse.getMaxHealth() / 2.0F;
      // -1 marks "no strength" and leaves out the fourth row.
      int strength = horse instanceof Llama llama ? llama.getStrength() : -1;

      int x = (graphics.width() - PANEL_WIDTH) / 2;
      int y = (graphics.height() - PANEL_HEIGHT) / 2;
      int rows = strength >= 0 ? 4 : 3;

      if (horse instanceof AbstractChestedHorse chested && chested.hasChest()) {
         // Side panel beside the inventory, or a banner below it when neither side has room
         int panelHeight = 22 + rows * 19;
         int panelX;
         // Prefers the right side when the panel ends at least 2 pixels inside the screen edge.
         // With a width of 427, x = 125 and 125+176+6+116 = 423 <= 425, so the panel goes at x =
         // 307.
         if (x + PANEL_WIDTH + GAP + BAR_WIDTH <= graphics.width() - 2) {
            panelX = x + PANEL_WIDTH + GAP;
         } else if (x - GAP - BAR_WIDTH >= 2) {
            panelX = x - GAP - BAR_WIDTH;
         } else {
            drawBanner(graphics, String.format(Locale.ROOT, "%.1f blocks/s  \u00b7  jump %.1f blocks  \u00b7  %.1f hearts", blocksPerSecond, jumpBlocks, hearts), y + PANEL_HEIGHT + 3);
            return;
         }

         int panelY = Math.max(2, y);
         DrawUtil.drawOutlinedRoundedRect(graphics, panelX, panelY, BAR_WIDTH, panelHeight, 6.0F, DrawUtil.withAlpha(ThemeColors.background, 0.86F), ThemeColors.border);

         String name = horse.getName().getString();
         // Trims one character at a time until the shadowed name fits the 100-pixel text width. At
         // least one character is always kept.
         while (name.length() > 1 && graphics.measureText(name, true) > BAR_WIDTH - 16) {
            name = name.substring(0, name.length() - 1);
         }
         graphics.drawText(name, panelX + 8, panelY + 7, ThemeColors.text, true);

         int rowY = panelY + 22;
         // The fraction puts 4.74 b/s at an empty bar and 14.23 at a full one. For example, 9.485
         // b/s gives 0.5. Jump uses 1.09 to 5.29 blocks, health 7.5 to 15 hearts, and strength 1
         // to 5.
         rowY = drawStatRow(graphics, panelX, rowY, "Speed", String.format(Locale.ROOT, "%.1f b/s", blocksPerSecond), (blocksPerSecond - 4.74) / 9.49);
         rowY = drawStatRow(graphics, panelX, rowY, "Jump", String.format(Locale.ROOT, "%.1f blocks", jumpBlocks), (jumpBlocks - 1.09) / 4.20);
         rowY = drawStatRow(graphics, panelX, rowY, "Health", String.format(Locale.ROOT, "%.1f hearts", hearts), (hearts - 7.5) / 7.5);
         if (strength >= 0) {
            drawStatRow(graphics, panelX, rowY, "Strength", strength + " / 5", (strength - 1) / 4.0);
         }

         return;
      }

      renderStatsPanel(graphics, x + 79, y + 17, rows, blocksPerSecond, jumpBlocks, hearts, strength);
   }

   private static void renderStatsPanel(DrawContext graphics, int x, int y, int rows, double blocksPerSecond, double jumpBlocks, double hearts, int strength) {
      int padding = 4;
      int rowWidth = 90 - padding * 2;
      // Three rows at 17 pixels fill 51 of the 54-pixel area. Four rows use 12 pixels each (48).
      int rowHeight = rows == 3 ? 17 : 12;
      // For 3 rows the offset is (54-51)/2+1 = 2; for 4 rows it is (54-48)/2+1 = 4.
      int rowY = y + (54 - rows * rowHeight) / 2 + 1; // center the rows inside the 54px stats area
      rowY = drawStatBar(graphics, x + padding, rowY, rowWidth, rowHeight, "Speed", String.format(Locale.ROOT, "%.2f m/s", blocksPerSecond), (blocksPerSecond - 4.74) / 9.49);
      rowY = drawStatBar(graphics, x + padding, rowY, rowWidth, rowHeight, "Jump", String.format(Locale.ROOT, "%.2f m", jumpBlocks), (jumpBlocks - 1.09) / 4.20);
      rowY = drawStatBar(graphics, x + padding, rowY, rowWidth, rowHeight, "Health", String.format(Locale.ROOT, "%.1f \u2764", hearts), (hearts - 7.5) / 7.5);
      if (strength >= 0) {
         drawStatBar(graphics, x + padding, rowY, rowWidth, rowHeight, "Strength", strength + " / 5", (strength - 1) / 4.0);
      }
   }

   private static int drawStatBar(DrawContext graphics, int x, int y, int width, int rowHeight, String label, String value, double fraction) {
      // The color is chosen in thirds of the clamped fraction: below 0.34, below 0.67, and the
      // rest. The value text uses the same color.
      double clamped = Math.max(0.0, Math.min(1.0, fraction));
      int color = clamped < 0.34 ? -5036514 : (clamped < 0.67 ? -5084672 : -13730510);
      graphics.drawString(label, x, y, -12566464, false);
      graphics.drawString(value, x + width - graphics.textWidth(value), y, color, false);
      if (rowHeight >= 12) {
         graphics.fill(x, y + 9, x + width, y + 11, -7631989);
         // The bar is at least 1 pixel wide, so a value at or below the low end still shows a
         // mark.
         graphics.fill(x, y + 9, x + Math.max(1, (int)Math.round(width * clamped)), y + 11, color);
      }
      return y + rowHeight;
   }

   private static int drawStatRow(DrawContext graphics, int x, int y, String label, String value, double fraction) {
      graphics.drawText(label, x + 8, y, ThemeColors.textMuted, false);
      // Right-aligned so its right edge lines up 8 pixels inside the panel.
      graphics.drawText(value, x + BAR_WIDTH - 8 - graphics.measureText(value, false), y, ThemeColors.text, false);

      int barX = x + 8;
      int barY = y + 11;
      int barWidth = BAR_WIDTH - 16;
      double clamped = Math.max(0.0, Math.min(1.0, fraction));
      int color = clamped < 0.34 ? ThemeColors.poor : (clamped < 0.67 ? ThemeColors.fair : ThemeColors.good);
      DrawUtil.drawRoundedRect(graphics, barX, barY, barWidth, 3, 1.5F, DrawUtil.withAlpha(ThemeColors.track, 0.35));
      // The bar is at least 3 pixels wide, so the rounded end stays visible at an empty fraction.
      DrawUtil.drawRoundedRect(graphics, barX, barY, Math.max(3, (int)Math.round(barWidth * clamped)), 3, 1.5F, color);

      // Each row is 19 pixels: the text line, then the 3-pixel bar at y+11, then space.
      return y + 19;
   }

   private static void drawBanner(DrawContext graphics, String text, int y) {
      int width = graphics.measureText(text, false) + 14;
      int x = graphics.width() / 2;
      // Keeps the 14-pixel banner at least 2 pixels above the bottom of the screen (top at most
      // height-16).
      int top = Math.min(y, graphics.height() - 16);
      DrawUtil.drawRoundedRect(graphics, x - width / 2, top, width, 14, 7.0F, DrawUtil.withAlpha(ThemeColors.background, 0.86F));
      graphics.drawText(text, x - width / 2 + 7, top + 3, ThemeColors.text, false);
   }
}
