/*
 * Draws a configurable crosshair in place of the vanilla one. The static renderOrElse hook either
 * runs the vanilla drawing callback or calls renderCrosshair. That method runs shapeDraw twice:
 * first with the outline colour while outlinePass is set, so fillRect grows every rectangle by one
 * pixel, then at exact size with the fill or target colour. shapeDraw turns the size, gap and
 * thickness sliders into rectangles for the chosen shape, or hands off to drawCustom to paint the
 * filled cells of the pixel grid.
 */
package dev.amethyst.client.modules.view;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.GridSetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.module.ModuleRegistry.ModuleEntry;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.util.ClientHelper;
import net.minecraft.class_1309;
import net.minecraft.class_310;

public final class CrosshairModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("crosshair", "Crosshair", "Your own crosshair: pick a shape or draw one pixel by pixel.", Category.VIEW, false, false);

    /** Grid size of the pixel editor, in cells. */
    private static final int GRID_SIZE = 15;

    /** The parent group for the shape pickers below. */
    private final CategoryOption shapeGroup = addSetting(new CategoryOption("Shape"));

    /**
     * These strings are matched literally by the switch in shapeDraw, the visibility lambdas and
     * the centre-dot check. "Cross" and "T" have no case of their own and share the default
     * branch.
     */
    private final ModeSetting shape = addSetting(new ModeSetting("shape", "Shape", "Cross", "Cross", "Dot", "Circle", "T", "X", "Square", "Custom"));

    private final GridSetting customPixels = (GridSetting) addSetting(new GridSetting("pixels", "Custom crosshair", GRID_SIZE, defaultPixels())).visibleWhen(() -> this.shape.is("Custom"));

    /** The size, in screen pixels, of one cell of the custom crosshair. */
    private final SliderSetting pixelSize = (SliderSetting) addSetting(new SliderSetting("pixel_size", "Pixel size", 1, 1, 3, 1, "")).visibleWhen(() -> this.shape.is("Custom"));

    /**
     * These sliders feed shapeDraw only; Custom uses pixelSize and the grid instead. Dot ignores
     * the gap and never gets a centre dot, so both are hidden for it.
     */
    private final SliderSetting size = (SliderSetting) addSetting(new SliderSetting("size", "Size", 5, 1, 15, 1, "")).visibleWhen(() -> !this.shape.is("Custom"));
    private final SliderSetting gap = (SliderSetting) addSetting(new SliderSetting("gap", "Gap", 2, 0, 10, 1, "")).visibleWhen(() -> !this.shape.is("Dot") && !this.shape.is("Custom"));
    private final SliderSetting thickness = (SliderSetting) addSetting(new SliderSetting("thickness", "Thickness", 1, 1, 4, 1, "")).visibleWhen(() -> !this.shape.is("Custom"));
    private final BooleanSetting centreDot = (BooleanSetting) addSetting(new BooleanSetting("centre_dot", "Centre dot", false)).visibleWhen(() -> !this.shape.is("Dot") && !this.shape.is("Custom"));

    /** The parent group for the colour and view-mode options below. */
    private final CategoryOption colourGroup = addSetting(new CategoryOption("Colour and view"));

    private final ColorSetting color = addSetting(new ColorSetting("color", "Colour", 0xFFECE8E0));
    private final BooleanSetting targetTint = addSetting(new BooleanSetting("target_tint", "Different colour on a player or mob", false));
    private final ColorSetting targetColor = (ColorSetting) addSetting(new ColorSetting("target_color", "Colour on target", 0xFFEC5A52)).visibleWhen(this.targetTint::getValue);
    private final BooleanSetting outline = addSetting(new BooleanSetting("outline", "Dark outline", true));
    private final ColorSetting outlineColor = (ColorSetting) addSetting(new ColorSetting("outline_color", "Outline colour", 0xC0000000)).visibleWhen(this.outline::getValue);

    private final BooleanSetting thirdPerson = addSetting(new BooleanSetting("third_person", "Show in third person", false));

    /** True while {@link #shapeDraw} is drawing the outline pass. */
    private boolean outlinePass;

    public CrosshairModule() {
        super(INFO);
    }

    /** The plus-shaped default loaded into a fresh pixel editor. */
    private static String defaultPixels() {
        StringBuilder builder = new StringBuilder();
        // With GRID_SIZE 15 the centre index is 7. A cell is set when it lies on the centre row or
        // column at a Manhattan distance of 2 to 5. That gives four arms of four cells, leaving
        // the centre and its four neighbours clear. The string is row-major with one '1' or '0'
        // per cell, 225 characters in all.
        int centre = GRID_SIZE / 2;

        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                boolean cross = col == centre || row == centre;
                int distance = Math.abs(col - centre) + Math.abs(row - centre);
                builder.append((cross && distance >= 2 && distance <= 5) ? '1' : '0');
            }
        }

        return builder.toString();
    }

    /**
     * Runs the crosshair drawing hook's body. The vanilla crosshair is drawn
     * only when the module is off; while it is on, the custom crosshair is
     * drawn unless the view mode or a hidden HUD rules it out.
     */
    public static void renderOrElse(DrawContext drawContext, Runnable renderCrosshair) {
        ModuleEntry entry = ModuleRegistry.get(INFO.getId());
        // With no entry, no module or a disabled module, only the vanilla crosshair is drawn.
        if (entry == null || entry.getModule() == null || !entry.getModule().isEnabled()) {
            renderCrosshair.run();
            return;
        }

        CrosshairModule module = (CrosshairModule) entry.getModule();
        // When neither the method_31034 check nor the third-person setting holds, nothing is
        // drawn, because this path never calls the vanilla runnable.
        boolean visible = class_310.method_1551().field_1690.method_31044().method_31034() || module.thirdPerson.getValue();

        if (visible && !ClientHelper.isHudHidden()) {
            module.renderCrosshair(drawContext, drawContext.getWidth() / 2, drawContext.getHeight() / 2);
        }
    }

    /** Draws the crosshair: the dark outline first, the fill pass over it. */
    private void renderCrosshair(DrawContext drawContext, int centerX, int centerY) {
        // Decided once per frame. It picks only the fill colour, and only when targetTint is on
        // and field_1692 is a class_1309.
        boolean onTarget = this.targetTint.getValue() && class_310.method_1551().field_1692 instanceof class_1309;

        if (this.outline.getValue()) {
            // The outline goes first so the fill paints over its inside and leaves a one-pixel rim
            // around each rectangle.
            this.outlinePass = true;
            shapeDraw(drawContext, centerX, centerY, this.outlineColor.getValue());
        }

        // Reset even when the outline pass was skipped, so the fill pass always draws exact
        // rectangles.
        this.outlinePass = false;
        shapeDraw(drawContext, centerX, centerY, onTarget ? this.targetColor.getValue() : this.color.getValue());
    }

    /** Draws the selected shape around the screen centre. */
    private void shapeDraw(DrawContext drawContext, int centerX, int centerY, int fill) {
        int size = this.size.getInt();
        int gap = this.gap.getInt();
        int thickness = this.thickness.getInt();
        // Half the thickness, rounded down, centres the bars. Thickness 3 gives offset 1 and
        // covers centre-1 to centre+1. Thickness 2 covers centre-1 and centre, so even widths lean
        // up and left.
        int offset = thickness / 2;

        switch (this.shape.getValue()) {
            case "Dot":
                fillRect(drawContext, centerX - thickness, centerY - thickness, thickness * 2, thickness * 2, fill);
                break;

            case "Circle":
                // The radius is size+gap, 7 with the defaults. A point every 6 degrees gives 60
                // squares, each anchored at its top-left on the rounded point.
                int radius = size + gap;
                for (int degree = 0; degree < 360; degree += 6) {
                    double radians = Math.toRadians(degree);
                    fillRect(drawContext, centerX + (int) Math.round(Math.cos(radians) * radius), centerY + (int) Math.round(Math.sin(radians) * radius), thickness, thickness, fill);
                }
                break;

            case "X":
                // Steps run from gap+1 to gap+size, with one square per step on each diagonal. The
                // defaults of gap 2 and size 5 give steps 3 to 7: five squares per arm, 20 in all.
                for (int step = gap + 1; step <= gap + size; step++) {
                    fillRect(drawContext, centerX + step - offset, centerY + step - offset, thickness, thickness, fill);
                    fillRect(drawContext, centerX - step - offset, centerY + step - offset, thickness, thickness, fill);
                    fillRect(drawContext, centerX + step - offset, centerY - step - offset, thickness, thickness, fill);
                    fillRect(drawContext, centerX - step - offset, centerY - step - offset, thickness, thickness, fill);
                }
                break;

            case "Square":
                // Each edge sits span pixels from the centre. The top and bottom bars are
                // span*2+thickness wide, so they reach the right edge's far side and close the
                // corners. With the defaults, span is 7 and the bars are 15 wide.
                int span = size + gap;
                fillRect(drawContext, centerX - span, centerY - span, span * 2 + thickness, thickness, fill);
                fillRect(drawContext, centerX - span, centerY + span, span * 2 + thickness, thickness, fill);
                fillRect(drawContext, centerX - span, centerY - span, thickness, span * 2 + thickness, fill);
                fillRect(drawContext, centerX + span, centerY - span, thickness, span * 2 + thickness, fill);
                break;

            case "Custom":
                drawCustom(drawContext, centerX, centerY, fill);
                break;

            default:
                // T is the cross without the upper bar.
                if (!this.shape.is("T")) {
                    // With gap 2 and size 5 the upper bar covers rows centre-7 to centre-3. That
                    // mirrors the lower bar's centre+3 to centre+7; the horizontal bars follow the
                    // same pattern.
                    fillRect(drawContext, centerX - offset, centerY - gap - size, thickness, size, fill);
                }

                fillRect(drawContext, centerX - offset, centerY + gap + 1, thickness, size, fill);
                fillRect(drawContext, centerX - gap - size, centerY - offset, size, thickness, fill);
                fillRect(drawContext, centerX + gap + 1, centerY - offset, size, thickness, fill);
                break;
        }

        // Same exclusions as the visibility lambda, so a stored true value has no effect on Dot or
        // Custom.
        if (this.centreDot.getValue() && !this.shape.is("Dot") && !this.shape.is("Custom")) {
            fillRect(drawContext, centerX - offset, centerY - offset, thickness, thickness, fill);
        }
    }

    /** Draws the custom pixel grid, scaled, centred on the screen centre. */
    private void drawCustom(DrawContext drawContext, int centerX, int centerY, int fill) {
        int size = this.pixelSize.getInt();
        int grid = this.customPixels.size;
        // Shifts the grid up and left by half its cell count times the cell size. With grid 15 and
        // pixel size 2 the origin is centerX-14, so column 7 begins at centerX.
        int origin = centerX - (grid / 2) * size;
        int top = centerY - (grid / 2) * size;

        for (int row = 0; row < grid; row++) {
            for (int col = 0; col < grid; col++) {
                if (this.customPixels.isFilled(col, row)) {
                    fillRect(drawContext, origin + col * size, top + row * size, size, size, fill);
                }
            }
        }
    }

    /**
     * Fills a rectangle at screen pixels: grown by one screen pixel on the
     * outline pass, exactly for the fill pass.
     */
    private void fillRect(DrawContext drawContext, int x, int y, int width, int height, int color) {
        if (this.outlinePass) {
            // Grown by one pixel on every side, so the rectangle is two pixels wider and taller.
            drawContext.fill(x - 1, y - 1, x + width + 1, y + height + 1, color);
        } else {
            drawContext.fill(x, y, x + width, y + height, color);
        }
    }
}
