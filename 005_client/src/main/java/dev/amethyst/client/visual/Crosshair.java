/*
 * Replaces the game's crosshair with a drawn shape. The static render hook either runs the vanilla
 * callback or, when the module is active, finds the instance through ModuleRegistry and draws at
 * the screen centre. renderCrosshair draws the same shape up to twice, first as an outline and
 * then as the fill, and tells fillRect which pass it is through the drawingOutline field.
 * renderShape takes the geometry from the shape choice and the size, gap and thickness settings,
 * while Custom walks the bit grid instead.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.util.ScreenManager;
import net.minecraft.class_1309;
import net.minecraft.class_310;

public final class Crosshair extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("crosshair", "Crosshair", "Your own crosshair: pick a shape or draw one pixel by pixel.", Category.VIEW, false, false);

    // --- Shape section ---
    private final Settings.SectionHeader shapeHeader = registerSetting(new Settings.SectionHeader("Shape"));
    private final Settings.ChoiceSetting shape = registerSetting(new Settings.ChoiceSetting("shape", "Shape", "Cross", "Cross", "Dot", "Circle", "T", "X", "Square", "Custom"));
    /** A 15 by 15 grid of '0' and '1', stored row by row. */
    private final Settings.BitGridSetting customPixels = (Settings.BitGridSetting) registerSetting(new Settings.BitGridSetting("pixels", "Custom crosshair", 15, defaultPattern())).visibleWhen(() -> shape.isSelected("Custom"));
    private final Settings.DoubleSetting pixelSize = (Settings.DoubleSetting) registerSetting(new Settings.DoubleSetting("pixel_size", "Pixel size", 1, 1, 3, 1, "")).visibleWhen(() -> shape.isSelected("Custom"));
    private final Settings.DoubleSetting size = (Settings.DoubleSetting) registerSetting(new Settings.DoubleSetting("size", "Size", 5, 1, 15, 1, "")).visibleWhen(() -> !shape.isSelected("Custom"));
    private final Settings.DoubleSetting gap = (Settings.DoubleSetting) registerSetting(new Settings.DoubleSetting("gap", "Gap", 2, 0, 10, 1, "")).visibleWhen(() -> !shape.isSelected("Dot") && !shape.isSelected("Custom"));
    private final Settings.DoubleSetting thickness = (Settings.DoubleSetting) registerSetting(new Settings.DoubleSetting("thickness", "Thickness", 1, 1, 4, 1, "")).visibleWhen(() -> !shape.isSelected("Custom"));
    private final Settings.BooleanSetting centreDot = (Settings.BooleanSetting) registerSetting(new Settings.BooleanSetting("centre_dot", "Centre dot", false)).visibleWhen(() -> !shape.isSelected("Dot") && !shape.isSelected("Custom"));

    // --- Colour and view section ---
    private final Settings.SectionHeader colourHeader = registerSetting(new Settings.SectionHeader("Colour and view"));
    private final Settings.ColorSetting colour = registerSetting(new Settings.ColorSetting("color", "Colour", 0xFFECE8E0));
    private final Settings.BooleanSetting targetTint = registerSetting(new Settings.BooleanSetting("target_tint", "Different colour on a player or mob", false));
    private final Settings.ColorSetting targetColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("target_color", "Colour on target", 0xFFEC5A52)).visibleWhen(targetTint::getValue);
    private final Settings.BooleanSetting outline = registerSetting(new Settings.BooleanSetting("outline", "Dark outline", true));
    private final Settings.ColorSetting outlineColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("outline_color", "Outline colour", 0xC0000000)).visibleWhen(outline::getValue);
    private final Settings.BooleanSetting thirdPerson = registerSetting(new Settings.BooleanSetting("third_person", "Show in third person", false));

    /**
     * Only defaultPattern reads this; the grid setting is built with its own literal 15, and
     * renderCustom reads the grid's size field.
     */
    private static final int PIXEL_GRID_SIZE = 15;

    /**
     * Builds the 225-character default grid: a cell is '1' when it lies on the centre row or
     * column (index 7) at Manhattan distance 2 to 5. That gives four arms of four pixels with a
     * clear ring around the centre: on row 7, columns 2 to 5 and 9 to 12 are '1' and columns 6 to
     * 8 are '0'.
     */
    private static String defaultPattern() {
        StringBuilder pattern = new StringBuilder();
        int center = PIXEL_GRID_SIZE / 2;
        for (int y = 0; y < PIXEL_GRID_SIZE; y++) {
            for (int x = 0; x < PIXEL_GRID_SIZE; x++) {
                int distance = Math.abs(x - center) + Math.abs(y - center);
                pattern.append((x == center || y == center) && distance >= 2 && distance <= 5 ? '1' : '0');
            }
        }
        return pattern.toString();
    }

    public Crosshair() {
        super(INFO);
    }

    /**
     * Draws this module's crosshair in place of the vanilla one while the module is on: in first
     * person, or in any view with the third person toggle. With the module off the vanilla one is drawn.
     */
    public static void render(DrawContext drawContext, Runnable vanilla) {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // When there is no registry entry, no created module or an inactive one, the vanilla
        // callback runs instead, so the game's own crosshair shows whenever this one is off.
        if (entry == null || entry.peekModule() == null || !entry.peekModule().isActive()) {
            vanilla.run();
            return;
        }
        Crosshair crosshair = (Crosshair) entry.peekModule();
        boolean firstPerson = class_310.method_1551().field_1690.method_31044().method_31034();
        // Here, and below when the HUD is hidden, the method returns without running vanilla, so
        // neither crosshair is drawn.
        if (!firstPerson && !crosshair.thirdPerson.getValue()) return;
        if (ScreenManager.isHudHidden()) return;
        crosshair.renderCrosshair(drawContext, drawContext.getWidth() / 2, drawContext.getHeight() / 2);
    }

    private void renderCrosshair(DrawContext drawContext, int centerX, int centerY) {
        // a living entity under the crosshair switches it to the target colour
        boolean onTarget = targetTint.getValue() && class_310.method_1551().field_1692 instanceof class_1309;
        if (outline.getValue()) {
            // The outline pass runs first so that the fill drawn over it covers its middle and
            // leaves a one-pixel border.
            drawingOutline = true;
            renderShape(drawContext, centerX, centerY, outlineColour.getIntValue());
        }
        // This is cleared whether or not an outline was drawn, so the fill pass never grows its
        // rectangles.
        drawingOutline = false;
        renderShape(drawContext, centerX, centerY, onTarget ? targetColour.getIntValue() : colour.getIntValue());
    }

    private void renderShape(DrawContext drawContext, int centerX, int centerY, int drawColour) {
        int width = size.getIntValue();
        int offset = gap.getIntValue();
        int thick = thickness.getIntValue();
        // With thickness 3, lineHalf is 1 and a line spans centre-1 to centre+1. With 4 it is 2
        // and the line spans centre-2 to centre+1, so even thicknesses sit one pixel up and left.
        int lineHalf = thick / 2; // half-width of a horizontal/vertical line
        switch (shape.getSelected()) {
            // Draws a square of side 2 × thickness whose corner is thickness up and left of the
            // centre, so thickness 1 gives a 2 by 2 block.
            case "Dot" -> fillRect(drawContext, centerX - thick, centerY - thick, thick * 2, thick * 2, drawColour);
            case "Circle" -> {
                // Places sixty squares at 6-degree steps on a ring of radius size plus gap. Size 5
                // and gap 2 give radius 7, and each rounded point becomes a square's top-left
                // corner.
                int radius = width + offset;
                for (int step = 0; step < 360; step += 6) {
                    double radians = Math.toRadians(step);
                    fillRect(drawContext, centerX + (int) Math.round(Math.cos(radians) * radius), centerY + (int) Math.round(Math.sin(radians) * radius), thick, thick, drawColour);
                }
            }
            case "X" -> {
                // Each arm covers diagonal steps gap+1 to gap+size, so gap 2 and size 5 give steps
                // 3 to 7: five squares per arm and twenty in all.
                for (int step = offset + 1; step <= offset + width; step++) {
                    fillRect(drawContext, centerX + step - lineHalf, centerY + step - lineHalf, thick, thick, drawColour); // down right
                    fillRect(drawContext, centerX - step - lineHalf, centerY + step - lineHalf, thick, thick, drawColour); // down left
                    fillRect(drawContext, centerX + step - lineHalf, centerY - step - lineHalf, thick, thick, drawColour); // up right
                    fillRect(drawContext, centerX - step - lineHalf, centerY - step - lineHalf, thick, thick, drawColour); // up left
                }
            }
            case "Square" -> {
                int side = width + offset; // distance from the centre to each edge
                // Horizontal edges are 2 × side + thickness long so they reach over the right
                // edge, which starts at centre+side. With side 7 and thickness 1, each edge is 15
                // pixels.
                fillRect(drawContext, centerX - side, centerY - side, side * 2 + thick, thick, drawColour); // top
                fillRect(drawContext, centerX - side, centerY + side, side * 2 + thick, thick, drawColour); // bottom
                fillRect(drawContext, centerX - side, centerY - side, thick, side * 2 + thick, drawColour); // left
                fillRect(drawContext, centerX + side, centerY - side, thick, side * 2 + thick, drawColour); // right
            }
            case "Custom" -> renderCustom(drawContext, centerX, centerY, drawColour);
            default -> { // Cross, and the T which drops the top bar
                if (!shape.isSelected("T")) {
                    // The arms stay symmetric about the centre pixel: the top bar covers rows
                    // centre-gap-size to centre-gap-1 and the bottom starts at centre+gap+1. Gap 2
                    // and size 5 give rows -7 to -3 and +3 to +7.
                    fillRect(drawContext, centerX - lineHalf, centerY - offset - width, thick, width, drawColour); // top
                }
                fillRect(drawContext, centerX - lineHalf, centerY + offset + 1, thick, width, drawColour); // bottom
                fillRect(drawContext, centerX - offset - width, centerY - lineHalf, width, thick, drawColour); // left
                fillRect(drawContext, centerX + offset + 1, centerY - lineHalf, width, thick, drawColour); // right
            }
        }
        // The dot is drawn after the shape on both passes, so it is outlined too; Dot and Custom
        // skip it, just as the setting's visibility rule does.
        if (centreDot.getValue() && !shape.isSelected("Dot") && !shape.isSelected("Custom")) {
            fillRect(drawContext, centerX - lineHalf, centerY - lineHalf, thick, thick, drawColour);
        }
    }

    /** The crosshair drawn pixel by pixel, centred on the screen centre, each drawn pixel pixelSize screen px. */
    private void renderCustom(DrawContext drawContext, int centerX, int centerY, int drawColour) {
        int pixel = pixelSize.getIntValue();
        int size = customPixels.size;
        // Puts grid cell size/2 on the centre: with 15 cells and pixel size 2, originX is
        // centre-14 and cell 7 covers centre to centre+1.
        int originX = centerX - (size / 2) * pixel;
        int originY = centerY - (size / 2) * pixel;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                if (customPixels.isBitSet(px, py)) {
                    fillRect(drawContext, originX + px * pixel, originY + py * pixel, pixel, pixel, drawColour);
                }
            }
        }
    }

    /**
     * Only renderCrosshair sets this, around each pass, so the shape methods need no extra
     * parameter but must run after it is set.
     */
    private boolean drawingOutline;

    /** Fills a rect, or grows it by one pixel each way while drawing the dark outline. */
    private void fillRect(DrawContext drawContext, int x1, int y1, int w, int h, int fillColour) {
        // The outline branch widens the corner pair by one on every side, so a 1 by 5 bar becomes
        // 3 by 7 behind the fill.
        if (drawingOutline) drawContext.fill(x1 - 1, y1 - 1, x1 + w + 1, y1 + h + 1, fillColour);
        else drawContext.fill(x1, y1, x1 + w, y1 + h, fillColour);
    }
}
