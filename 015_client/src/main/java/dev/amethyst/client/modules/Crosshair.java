/*
 * Draws a configurable crosshair from 15x15 boolean grids stored row by row (index = y * 15 + x).
 * buildDesign builds the built-in grids once, into DESIGNS, when the class loads. A "Custom"
 * choice reads the grid held in a GridSetting, whose default is an encoded preset. renderCrosshair
 * receives the vanilla renderer as a fallback, looks up the registered instance and calls
 * drawCrosshair. drawCrosshair picks the normal, enemy or friendly design and colour from
 * targetType, then runs an optional outline pass and the design pass. The drawingOutline field
 * links the two passes, so it must be set before the outline drawDesign call and cleared before
 * the second.
 */
package dev.amethyst.client.modules;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.GridSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.combat.HitMarkers;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Crosshair: replaces the vanilla crosshair with a design on a 15x15 pixel
 * grid, either a preset or one drawn by hand. "Dark outline" paints a
 * slightly larger copy under the design, and enemies and teammates under the
 * crosshair can get their own design and colour.
 */
public final class Crosshair extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("crosshair", "Crosshair",
            "Your own crosshair: pick a design or draw one pixel by pixel, with its own look on enemies and teammates.",
            ModuleCategory.VISUALS, false, false);

    /**
     * The size is odd, so the grid has a single middle cell at index 7 ((15 - 1) / 2). Every
     * design and drawDesign treat that cell as the centre.
     */
    private static final int GRID_SIZE = 15;

    private static final String[] DESIGN_NAMES = {
            "Plus", "Gap plus", "Chevron", "Dot", "Ring and dot", "Box and dot",
            "Arrows", "Corner arrows", "Brackets", "Gap plus and corners",
            "Line and ring", "X", "Gap X", "Diamond", "Custom"
    };
    // Every entry but the last ("Custom") has a built-in grid.
    private static final boolean[][] DESIGNS = new boolean[DESIGN_NAMES.length - 1][];

    static {
        // DESIGN_NAMES is initialised before this block because it comes first in the text.
        // buildDesign has a case for each of the 14 preset names, so no preset falls to its
        // default branch.
        for (int i = 0; i < DESIGNS.length; i++) {
            DESIGNS[i] = buildDesign(DESIGN_NAMES[i]);
        }
    }

    private final SectionSetting crosshairHeader = addComponent(new SectionSetting("Crosshair"));
    /**
     * withRule gets findDesign as its name-to-grid lookup. pixels is declared further down and
     * stays null until its own initializer runs, which is why findDesign accepts a null grid.
     */
    private final ChoiceSetting shape = addComponent(new ChoiceSetting("shape", "Design",
            "Gap plus", DESIGN_NAMES))
            .withRule(GRID_SIZE, name -> findDesign(name, this.pixels));
    /**
     * The default grid is the gap plus, encoded as a 225-character string of '0' and '1'. The grid
     * is shown only while the design choice is Custom.
     */
    private final GridSetting pixels = (GridSetting) addComponent(new GridSetting("pixels", "Custom crosshair",
            GRID_SIZE, encodeDesign(buildDesign("Gap plus"))))
            .visibleIf((BooleanSupplier) () -> shape.matches("Custom"));
    private final ColorSetting colour = addComponent(new ColorSetting("color", "Colour", 0xFFECE8E0));
    /**
     * Scale runs from 1 to 4 in steps of 1. drawDesign uses its rounded value as the side length
     * of each grid cell in screen pixels.
     */
    private final DoubleSetting pixelSize = addComponent(new DoubleSetting("pixel_size", "Size",
            1.0, 1.0, 4.0, 1.0, "x"));
    private final BooleanSetting outline = addComponent(new BooleanSetting("outline", "Dark outline", true));
    private final ColorSetting outlineColour = (ColorSetting) addComponent(new ColorSetting("outline_color",
            "Outline colour", 0xC0000000))
            .visibleIf((BooleanSupplier) outline::booleanValue);
    private final BooleanSetting thirdPerson = addComponent(new BooleanSetting("third_person",
            "Show in third person", false));
    private final SectionSetting enemyHeader = addComponent(new SectionSetting("Enemy crosshair"));
    private final BooleanSetting enemyCustom = addComponent(new BooleanSetting("enemy",
            "Custom enemy crosshair", false));
    /**
     * targetType reads this only for targets that are not class_1657. Such targets count as
     * enemies only under the first choice.
     */
    private final ChoiceSetting enemyTargets = (ChoiceSetting) addComponent(new ChoiceSetting("enemy_targets",
            "Enemies", "Players and hostile mobs", "Players and hostile mobs", "Players only"))
            .visibleIf((BooleanSupplier) enemyCustom::booleanValue);
    private final ChoiceSetting enemyDesign = (ChoiceSetting) addComponent(new ChoiceSetting("enemy_design",
            "Enemy design", "X", DESIGN_NAMES))
            .withRule(GRID_SIZE, name -> findDesign(name, this.enemyPixels))
            .visibleIf((BooleanSupplier) enemyCustom::booleanValue);
    /**
     * Shown only when the enemy crosshair is on and its design is Custom, since resolveDesign
     * reads this grid only for a non-preset name.
     */
    private final GridSetting enemyPixels = (GridSetting) addComponent(new GridSetting("enemy_pixels",
            "Custom enemy crosshair", GRID_SIZE, encodeDesign(buildDesign("X"))))
            .visibleIf((BooleanSupplier) () -> enemyCustom.booleanValue() && enemyDesign.matches("Custom"));
    private final ColorSetting enemyColour = (ColorSetting) addComponent(new ColorSetting("enemy_color",
            "Enemy colour", 0xFFEC5A52))
            .visibleIf((BooleanSupplier) enemyCustom::booleanValue);
    private final SectionSetting friendlyHeader = addComponent(new SectionSetting("Friendly crosshair"));
    private final BooleanSetting friendlyCustom = addComponent(new BooleanSetting("friendly",
            "Custom friendly crosshair", false));
    private final ChoiceSetting friendlyDesign = (ChoiceSetting) addComponent(new ChoiceSetting("friendly_design",
            "Friendly design", "Ring and dot", DESIGN_NAMES))
            .withRule(GRID_SIZE, name -> findDesign(name, this.friendlyPixels))
            .visibleIf((BooleanSupplier) friendlyCustom::booleanValue);
    private final GridSetting friendlyPixels = (GridSetting) addComponent(new GridSetting("friendly_pixels",
            "Custom friendly crosshair", GRID_SIZE, encodeDesign(buildDesign("Ring and dot"))))
            .visibleIf((BooleanSupplier) () -> friendlyCustom.booleanValue() && friendlyDesign.matches("Custom"));
    private final ColorSetting friendlyColour = (ColorSetting) addComponent(new ColorSetting("friendly_color",
            "Friendly colour", 0xFF46C784))
            .visibleIf((BooleanSupplier) friendlyCustom::booleanValue);

    // Set while the outline pass draws, so each pixel grows by one on every side.
    private boolean drawingOutline;

    public Crosshair() {
        super(INFO);
    }

    /**
     * Draws this crosshair in place of the vanilla one while the module is
     * active, unless the camera is not in first person and "third person" is
     * off, or {@link ClientHooks#isHudHidden()} holds; then nothing is
     * drawn. While inactive, the vanilla renderer runs instead. Hit markers
     * are drawn after either crosshair.
     */
    public static void renderCrosshair(DrawContext drawContext, Runnable vanilla) {
        // The module is looked up by id on each call. If the registry has no entry or no created
        // module, the vanilla crosshair is drawn.
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        if (entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive()) {
            vanilla.run();
            HitMarkers.render(drawContext);
            return;
        }
        Crosshair instance = (Crosshair) entry.getExistingModule();
        class_310 client = class_310.method_1551();
        // This early return also skips HitMarkers.render, so hit markers are hidden in the same
        // cases as the crosshair.
        if ((!client.field_1690.method_31044().method_31034() && !instance.thirdPerson.booleanValue())
                || ClientHooks.isHudHidden()) {
            return;
        }
        // The centre is the integer half of the draw area: a width of 427 gives column 213.
        // drawDesign places the top-left corner of the middle cell there.
        instance.drawCrosshair(drawContext, drawContext.getWidth() / 2, drawContext.getHeight() / 2);
        HitMarkers.render(drawContext);
    }

    /** 1 = enemy, 2 = friendly, 0 = neither. */
    private int targetType() {
        // Checks run in order. No target, no client.field_1724, or method_5805 false gives 0. A
        // class_1657 target gives 2 when client.field_1724.method_5722 holds for it, and 1
        // otherwise. A class_1569 target gives 1 only under "Players and hostile mobs", and
        // anything else gives 0.
        class_310 client = class_310.method_1551();
        class_1297 target = client.field_1692;
        if (target == null || client.field_1724 == null || !target.method_5805()) return 0;
        if (target instanceof class_1657 player) {
            return client.field_1724.method_5722(player) ? 2 : 1;
        }
        return (target instanceof class_1569 && enemyTargets.matches("Players and hostile mobs")) ? 1 : 0;
    }

    private void drawCrosshair(DrawContext context, int centerX, int centerY) {
        // targetType is computed only when an enemy or friendly design is enabled. A result of 1
        // with the enemy crosshair off, or 2 with the friendly one off, falls through to the
        // normal design and colour.
        int target = (enemyCustom.booleanValue() || friendlyCustom.booleanValue()) ? targetType() : 0;
        boolean[] design;
        int designColour;
        if (target == 1 && enemyCustom.booleanValue()) {
            design = resolveDesign(enemyDesign, enemyPixels);
            designColour = enemyColour.intValue();
        } else if (target == 2 && friendlyCustom.booleanValue()) {
            design = resolveDesign(friendlyDesign, friendlyPixels);
            designColour = friendlyColour.intValue();
        } else {
            design = resolveDesign(shape, pixels);
            designColour = colour.intValue();
        }
        // The outline pass comes first so the design pass paints over its middle, leaving a
        // one-pixel border visible around each filled cell.
        if (outline.booleanValue()) {
            drawingOutline = true;
            drawDesign(context, design, centerX, centerY, outlineColour.intValue());
        }
        // Cleared even when no outline was drawn, so the design pass never enlarges its cells.
        drawingOutline = false;
        drawDesign(context, design, centerX, centerY, designColour);
    }

    /**
     * The grid for a design name: a built-in preset from the table, or for
     * any other name ("Custom") the given pixel grid, or an empty grid when
     * there is none.
     */
    private static boolean[] findDesign(String name, GridSetting pixels) {
        // Preset names are matched exactly against the first 14 entries, and the shared DESIGNS
        // array is returned.
        for (int i = 0; i < DESIGNS.length; i++) {
            if (DESIGN_NAMES[i].equals(name)) return DESIGNS[i];
        }
        // Any other name, Custom included, takes the given grid. While that setting is still null,
        // a fresh all-false grid of 225 cells is returned.
        return pixels == null ? new boolean[GRID_SIZE * GRID_SIZE] : pixels.getGrid();
    }

    /**
     * Called by drawCrosshair on each draw, using the choice's current value. A preset name
     * returns its DESIGNS array, and any other name returns the given GridSetting's grid.
     */
    private static boolean[] resolveDesign(ChoiceSetting choice, GridSetting pixels) {
        String name = choice.getValue();
        for (int i = 0; i < DESIGNS.length; i++) {
            if (DESIGN_NAMES[i].equals(name)) return DESIGNS[i];
        }
        return pixels.getGrid();
    }

    private void drawDesign(DrawContext context, boolean[] design, int centerX, int centerY, int colour) {
        // origin shifts the grid so the middle cell starts at the centre. With size 2, origin is
        // -(2 * 7) = -14, so cell 0 lands at centre - 14 and cell 112 (row 7, column 7) lands at
        // centre + 0.
        int pixel = pixelSize.roundedValue();
        int origin = -(pixel * ((GRID_SIZE - 1) / 2));
        // The column is index % 15 and the row is index / 15; false cells are skipped.
        for (int index = 0; index < design.length; index++) {
            if (!design[index]) continue;
            drawPixel(context, centerX + origin + (index % GRID_SIZE) * pixel,
                    centerY + origin + (index / GRID_SIZE) * pixel, pixel, pixel, colour);
        }
    }

    private void drawPixel(DrawContext context, int x, int y, int width, int height, int colour) {
        // In the outline pass the fill reaches one pixel past each edge, so a 2x2 cell becomes a
        // 4x4 rectangle.
        if (drawingOutline) {
            context.fill(x - 1, y - 1, x + width + 1, y + height + 1, colour);
        } else {
            context.fill(x, y, x + width, y + height, colour);
        }
    }

    private static String encodeDesign(boolean[] design) {
        // Writes one character per cell, row by row: '1' for a set cell and '0' for a clear one.
        // This is the format used for the GridSetting defaults.
        StringBuilder encoded = new StringBuilder(design.length);
        for (boolean cell : design) encoded.append(cell ? '1' : '0');
        return encoded.toString();
    }

    // -- design shapes ---------------------------------------------------------

    /**
     * The built-in design grid, centered on the 15x15 grid's middle cell;
     * unknown names get the gap plus.
     */
    static boolean[] buildDesign(String name) {
        // c is the middle index 7. Cells are set by (x, y) through setPixel, which drops any cell
        // outside the grid.
        boolean[] grid = new boolean[GRID_SIZE * GRID_SIZE];
        int c = (GRID_SIZE - 1) / 2;
        switch (name) {
            case "Plus" -> {
                // Column 7 and row 7 from 2 to 12: five cells each way from the centre, with the
                // centre included.
                for (int d = 2; d <= GRID_SIZE - 3; d++) {
                    setPixel(grid, c, d);
                    setPixel(grid, d, c);
                }
            }
            // Arms run from distance 2 to 5, leaving the centre and its four neighbours empty.
            case "Gap plus" -> addPlusArms(grid, 2, c - 2);
            case "Chevron" -> {
                // The centre plus two diagonal arms into rows 8 to 10, at columns 4 to 6 and 8 to
                // 10.
                for (int d = 0; d <= 3; d++) {
                    setPixel(grid, c - d, c + d);
                    setPixel(grid, c + d, c + d);
                }
            }
            case "Dot" -> {
                // A 3x3 block covering columns and rows 6 to 8.
                for (int y = c - 1; y <= c + 1; y++) {
                    for (int x = c - 1; x <= c + 1; x++) setPixel(grid, x, y);
                }
            }
            case "Ring and dot" -> {
                addRing(grid, 4);
                setPixel(grid, c, c);
            }
            case "Box and dot" -> {
                // The border of a 9x9 square (rows and columns 3 to 11), plus the centre cell.
                for (int i = c - 4; i <= c + 4; i++) {
                    setPixel(grid, i, c - 4);
                    setPixel(grid, i, c + 4);
                    setPixel(grid, c - 4, i);
                    setPixel(grid, c + 4, i);
                }
                setPixel(grid, c, c);
            }
            case "Arrows" -> {
                // Four triangles pointing at the centre: at distance 3 + d each is a strip of 2d +
                // 1 cells. Each tip is one cell at distance 3, and each base is five cells at
                // distance 5.
                for (int d = 0; d <= 2; d++) {
                    for (int s = -d; s <= d; s++) {
                        setPixel(grid, c + s, c - 3 - d);
                        setPixel(grid, c + s, c + 3 + d);
                        setPixel(grid, c - 3 - d, c + s);
                        setPixel(grid, c + 3 + d, c + s);
                    }
                }
            }
            case "Corner arrows" -> {
                // Each quadrant gets a diagonal from distance 2 to 5, plus cells at offsets (3,2)
                // and (2,3) that form a head at the inner end.
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        for (int d = 2; d <= 5; d++) setPixel(grid, c + sx * d, c + sy * d);
                        setPixel(grid, c + sx * 3, c + sy * 2);
                        setPixel(grid, c + sx * 2, c + sy * 3);
                    }
                }
            }
            case "Brackets" -> {
                // Each quadrant gets an L corner: cells at distance 5 on one axis and 2 to 5 on
                // the other. The centre cell is added afterwards.
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        for (int d = 2; d <= 5; d++) {
                            setPixel(grid, c + sx * 5, c + sy * d);
                            setPixel(grid, c + sx * d, c + sy * 5);
                        }
                    }
                }
                setPixel(grid, c, c);
            }
            case "Gap plus and corners" -> {
                // Arms run from distance 3 to 6, then each quadrant gets a three-cell corner at
                // offsets (3,3), (4,3) and (3,4).
                addPlusArms(grid, 3, c - 1);
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        setPixel(grid, c + sx * 3, c + sy * 3);
                        setPixel(grid, c + sx * 4, c + sy * 3);
                        setPixel(grid, c + sx * 3, c + sy * 4);
                    }
                }
            }
            case "Line and ring" -> {
                // A radius-2 ring whose rightmost cell is column 9. The line on row 7 starts at
                // distance 4 (column 11), leaving column 10 empty as a gap.
                addRing(grid, 2);
                for (int d = 4; d <= c; d++) {
                    setPixel(grid, c - d, c);
                    setPixel(grid, c + d, c);
                }
            }
            case "X" -> {
                // Both diagonals run from offset -5 to 5, 11 cells each, crossing at the centre.
                for (int d = -(c - 2); d <= c - 2; d++) {
                    setPixel(grid, c + d, c + d);
                    setPixel(grid, c + d, c - d);
                }
            }
            case "Gap X" -> {
                // Diagonal arms run from distance 2 to 5 in all four directions. With the centre
                // cell added, distance 1 stays empty.
                for (int d = 2; d <= c - 2; d++) {
                    setPixel(grid, c + d, c + d);
                    setPixel(grid, c - d, c + d);
                    setPixel(grid, c + d, c - d);
                    setPixel(grid, c - d, c - d);
                }
                setPixel(grid, c, c);
            }
            case "Diamond" -> {
                // c - c + 3 + d is 3 + d. The upper edges run from (7,3) to (3,7) and (11,7), and
                // the lower edges run from (7,11) to the same side points. The diamond's vertices
                // sit 4 cells from the centre, with a centre dot.
                for (int d = 0; d <= c - 3; d++) {
                    setPixel(grid, c + d, c - c + 3 + d);
                    setPixel(grid, c - d, c - c + 3 + d);
                    setPixel(grid, c + d, c + c - 3 - d);
                    setPixel(grid, c - d, c + c - 3 - d);
                }
                setPixel(grid, c, c);
            }
            // Any name not listed above gets the gap plus, the same shape as the default design.
            default -> addPlusArms(grid, 2, c - 2);
        }
        return grid;
    }

    private static void addPlusArms(boolean[] grid, int fromDistance, int toDistance) {
        int c = (GRID_SIZE - 1) / 2;
        // Each distance sets the cells above, below, left and right of the centre.
        for (int d = fromDistance; d <= toDistance; d++) {
            setPixel(grid, c, c - d);
            setPixel(grid, c, c + d);
            setPixel(grid, c - d, c);
            setPixel(grid, c + d, c);
        }
    }

    private static void addRing(boolean[] grid, int radius) {
        int c = (GRID_SIZE - 1) / 2;
        // Samples every 3 degrees (120 points) and rounds each to the nearest cell. Repeated cells
        // are harmless because setPixel only ever sets true.
        for (int angle = 0; angle < 360; angle += 3) {
            setPixel(grid, c + (int) Math.round(Math.cos(Math.toRadians(angle)) * radius),
                    c + (int) Math.round(Math.sin(Math.toRadians(angle)) * radius));
        }
    }

    private static void setPixel(boolean[] grid, int x, int y) {
        // Coordinates outside the grid are ignored rather than throwing, so shapes may reach past
        // the edges.
        if (x < 0 || y < 0 || x >= GRID_SIZE || y >= GRID_SIZE) return;
        grid[y * GRID_SIZE + x] = true;
    }
}
