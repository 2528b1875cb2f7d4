package dev.amethyst.client.overlay;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.config.setting.PixelGridSetting;
import dev.amethyst.client.config.setting.SettingGroup;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.util.ChatMessenger;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws Amethyst's own crosshair on top of the interface.
 *
 * It can be any of a few fixed shapes, or one you drew yourself on a small
 * grid, and it can recolour itself when you are aiming at a player or a mob.
 */
public final class CrosshairModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("crosshair", "Crosshair",
        "Your own crosshair: pick a shape or draw one pixel by pixel.",
        ModuleCategory.VIEW, false, false);

    /** The size of the pixel grid the custom shape is drawn on. An odd size so
     *  there is a centre, which is where it sits. */
    private static final int PIXEL_GRID_SIZE = 15;

    private final SettingGroup shapeHeader = register(new SettingGroup("Shape"));

    /**
     * The choice names are matched as strings in renderShape and in the visibleWhen checks, so
     * renaming one means changing every match. "Cross" and "T" both go to the default branch of
     * renderShape.
     */
    private final ChoiceSetting shape = register(new ChoiceSetting(
        "shape", "Shape", "Cross",
        "Cross", "Dot", "Circle", "T", "X", "Square", "Custom"));

    /** The crosshair you drew. A default so a fresh install has something you
     *  can see to edit. */
    private final PixelGridSetting customPixels = (PixelGridSetting) register(new PixelGridSetting(
        "pixels", "Custom crosshair", PIXEL_GRID_SIZE, buildPixelPattern()))
        .visibleWhen((BooleanSupplier) () -> shape.is("Custom"));

    /** How large one pixel of the custom shape is. */
    private final NumberSetting pixelSize = (NumberSetting) register(new NumberSetting(
        "pixel_size", "Pixel size", 1, 1, 3, 1, "")).visibleWhen((BooleanSupplier) () -> shape.is("Custom"));

    private final NumberSetting size = (NumberSetting) register(new NumberSetting(
        "size", "Size", 5, 1, 15, 1, "")).visibleWhen((BooleanSupplier) () -> !shape.is("Custom"));

    private final NumberSetting gap = (NumberSetting) register(new NumberSetting(
        "gap", "Gap", 2, 0, 10, 1, "")).visibleWhen((BooleanSupplier) () -> !shape.is("Dot") && !shape.is("Custom"));

    private final NumberSetting thickness = (NumberSetting) register(new NumberSetting(
        "thickness", "Thickness", 1, 1, 4, 1, "")).visibleWhen((BooleanSupplier) () -> !shape.is("Custom"));

    private final BooleanSetting centreDot = (BooleanSetting) register(new BooleanSetting(
        "centre_dot", "Centre dot", false)).visibleWhen((BooleanSupplier) () -> !shape.is("Dot") && !shape.is("Custom"));

    private final SettingGroup colourHeader = register(new SettingGroup("Colour and view"));

    private final ColorSetting color = register(
        new ColorSetting("color", "Colour", 0xFFECE8E0));

    private final BooleanSetting targetTint = register(new BooleanSetting(
        "target_tint", "Different colour on a player or mob", false));

    private final ColorSetting targetColor = (ColorSetting) register(new ColorSetting(
        "target_color", "Colour on target", 0xFFEC5A52))
        .visibleWhen((BooleanSupplier) targetTint::get);

    private final BooleanSetting outline = register(new BooleanSetting(
        "outline", "Dark outline", true));

    private final ColorSetting outlineColor = (ColorSetting) register(new ColorSetting(
        "outline_color", "Outline colour", 0xC0000000))
        .visibleWhen((BooleanSupplier) outline::get);

    private final BooleanSetting thirdPerson = register(new BooleanSetting(
        "third_person", "Show in third person", false));

    /** True while the outline pass is being drawn, so fillRect knows to grow
     *  the rectangle by a pixel each way. */
    private boolean drawingOutline;

    public CrosshairModule() {
        super(INFO);
    }

    /** The starting crosshair, a plus with a gap at the centre, stored
     *  as the same 15 by 15 grid of 1s and 0s the setting keeps. */
    private static String buildPixelPattern() {
        StringBuilder pattern = new StringBuilder();
        int centre = PIXEL_GRID_SIZE / 2;
        for (int y = 0; y < PIXEL_GRID_SIZE; y++) {
            for (int x = 0; x < PIXEL_GRID_SIZE; x++) {
                int distance = Math.abs(x - centre) + Math.abs(y - centre);
                // A cell is lit only on the centre row or column, 2 to 5 steps from the centre (7,
                // 7). That gives four pixels per arm, with the centre and its four neighbours left
                // dark. Cells go row by row, 225 characters in all.
                boolean on = (x == centre || y == centre)
                    && distance >= 2 && distance <= 5;
                pattern.append(on ? '1' : '0');
            }
        }
        return pattern.toString();
    }

    /**
     * Draws the crosshair in place of the Gui's own.
     *
     * If this module is off, the Gui's own drawing runs instead. If it is on
     * but the view is not one it is shown in, nothing is drawn.
     */
    public static void render(DrawContext context, Runnable drawGui) {
        ModuleEntry entry = ModuleManager.get(INFO.getId());
        // If the module is off or not registered, the game's own crosshair is drawn instead.
        if (entry == null || entry.getModule() == null || !entry.getModule().isToggled()) {
            drawGui.run();
            return;
        }

        CrosshairModule crosshair = (CrosshairModule) entry.getModule();
        // Both returns below also skip drawGui, so in these views no crosshair at all is drawn.
        if (!Minecraft.getInstance().options.getCameraType().isFirstPerson()
            && !crosshair.thirdPerson.get()) {
            return;
        }
        if (ChatMessenger.isHudHidden()) return;

        // These are integer halves: a gui 427 pixels wide puts the centre at 213.
        crosshair.renderAt(context,
            context.getWidth() / 2, context.getHeight() / 2);
    }

    /**
     * Draws the crosshair centred on a point.
     *
     * @param context the context to draw onto
     * @param cx      the centre of the screen, in gui pixels
     * @param cy      the centre of the screen, in gui pixels
     */
    private void renderAt(DrawContext context, int cx, int cy) {
        // Only a living entity under the crosshair counts as a target; anything else keeps the
        // normal colour.
        boolean onTarget = targetTint.get()
            && Minecraft.getInstance().crosshairPickEntity instanceof LivingEntity;

        // The outline pass goes first, so the real shape covers its middle and only a one-pixel
        // rim is left. The flag is cleared afterwards either way, so the main pass is never grown.
        if (outline.get()) {
            drawingOutline = true;
            renderShape(context, cx, cy, outlineColor.get());
        }
        drawingOutline = false;
        renderShape(context, cx, cy, onTarget ? targetColor.get() : color.get());
    }

    /**
     * Draws one shape, in one colour.
     *
     * Called twice when there is an outline: the pass with the bigger shape
     * pokes out from behind the real one, which is the whole outline.
     */
    private void renderShape(DrawContext context, int cx, int cy, int c) {
        int size = this.size.getInt();
        int gap = this.gap.getInt();
        int thickness = this.thickness.getInt();
        // This centres a bar on the middle pixel when the thickness is odd: thickness 3 gives half
        // 1, covering cx-1 to cx+1. An even thickness sits off by one; thickness 2 covers cx-1 and
        // cx.
        int half = thickness / 2;

        switch (shape.getSelected()) {
            // Size and gap play no part here. Thickness 1 gives a 2 by 2 square from cx-1 to cx.
            case "Dot" -> fillRect(context,
                cx - thickness, cy - thickness, thickness * 2, thickness * 2, c);

            case "Circle" -> {
                // This places sixty points, one every 6 degrees; with the defaults the radius is 5
                // + 2 = 7. Each point's square hangs down and to the right from the point rather
                // than being centred on it.
                int radius = size + gap;
                for (int angle = 0; angle < 360; angle += 6) {
                    int x = cx + (int) Math.round(Math.cos(Math.toRadians(angle)) * radius);
                    int y = cy + (int) Math.round(Math.sin(Math.toRadians(angle)) * radius);
                    fillRect(context, x, y, thickness, thickness, c);
                }
            }

            case "X" -> {
                // This steps from gap+1 to gap+size along each diagonal. With the defaults that is
                // 3 to 7, so nothing is drawn within 2 steps of the centre.
                for (int i = gap + 1; i <= gap + size; i++) {
                    fillRect(context, cx + i - half, cy + i - half, thickness, thickness, c);
                    fillRect(context, cx - i - half, cy + i - half, thickness, thickness, c);
                    fillRect(context, cx + i - half, cy - i - half, thickness, thickness, c);
                    fillRect(context, cx - i - half, cy - i - half, thickness, thickness, c);
                }
            }

            case "Square" -> {
                // Four bars, one per edge.
                int reach = size + gap;
                // Each bar is reach*2 + thickness long, so the far ends cover the corners. The
                // defaults give reach 7 and bars 15 pixels long.
                fillRect(context, cx - reach, cy - reach, reach * 2 + thickness, thickness, c);
                fillRect(context, cx - reach, cy + reach, reach * 2 + thickness, thickness, c);
                fillRect(context, cx - reach, cy - reach, thickness, reach * 2 + thickness, c);
                fillRect(context, cx + reach, cy - reach, thickness, reach * 2 + thickness, c);
            }

            case "Custom" -> renderCustom(context, cx, cy, c);

            // Cross and T are the same thing with the top bar taken out.
            default -> {
                if (!shape.is("T")) {
                    // The top bar ends one row above cy-gap and the bottom bar starts at cy+gap+1,
                    // so 2*gap+1 rows stay clear: cy-2 to cy+2 with gap 2. The side bars do the
                    // same across.
                    fillRect(context, cx - half, cy - gap - size, thickness, size, c);
                }
                fillRect(context, cx - half, cy + gap + 1, thickness, size, c);
                fillRect(context, cx - gap - size, cy - half, size, thickness, c);
                fillRect(context, cx + gap + 1, cy - half, size, thickness, c);
            }
        }

        // Every shape but Dot and Custom can have a dot at its centre.
        if (centreDot.get() && !shape.is("Dot") && !shape.is("Custom")) {
            // This uses the same half as the bars, so the dot lines up with them.
            fillRect(context, cx - half, cy - half, thickness, thickness, c);
        }
    }

    /** Draws the crosshair you drew, pixel by pixel. */
    private void renderCustom(DrawContext context, int cx, int cy, int c) {
        int pixel = pixelSize.getInt();
        int grid = customPixels.size;
        // Centred on the grid, so a pixel sits on the crosshair and not one
        // below and to the right of it.
        int originX = cx - (grid / 2) * pixel;
        int originY = cy - (grid / 2) * pixel;

        for (int y = 0; y < grid; y++) {
            for (int x = 0; x < grid; x++) {
                // With pixel size 2 the origin is cx - 14, so cell 7 starts exactly at cx.
                if (!customPixels.isSet(x, y)) continue;
                fillRect(context, originX + x * pixel, originY + y * pixel, pixel, pixel, c);
            }
        }
    }

    /** The one place shapes are filled, so the outline grows them in one line. */
    private void fillRect(DrawContext context, int x, int y, int w, int h, int c) {
        if (drawingOutline) {
            // This adds one pixel on every side: a 1 by 5 bar becomes 3 by 7.
            context.fill(x - 1, y - 1, x + w + 1, y + h + 1, c);
        } else {
            context.fill(x, y, x + w, y + h, c);
        }
    }
}
