package dev.amethyst.client.hud3;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * A compass: the point you face, and how far round you've turned from north,
 * in degrees.
 */
public final class DirectionHud extends HudElement2 {

    public static final ModuleInfo INFO =
            new ModuleInfo("direction", "Direction",
                    "Which way you face, as a compass point and degrees.",
                    ModuleCategory.HUD, false, false);

    public DirectionHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 76);
    }

    /**
     * The nearest of eight evenly spaced compass points to {@code yRot}. Also
     * used by the coordinates line.
     */
    public static String compassPoint(float yRot) {
        // Index 0 is yRot 0, and each step is 45°. yRot 100 gives round(2.22) = 2, which is "W".
        String[] points = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // floorMod wraps negative and out-of-range angles: yRot −100 gives round(−2.22) = −2, and
        // floorMod(−2, 8) = 6, which is "E".
        int slot = Math.floorMod(Math.round(yRot / 45.0F), points.length);
        return points[slot];
    }

    /** The point and the rotation in degrees, 0 to 359. */
    private String currentText() {
        class_746 player = class_310.method_1551().field_1724;
        // With no player this shows facing north: 180 maps to "N  0°".
        float yRot = player == null ? 180.0F : player.method_36454();
        // Shifting by 180 makes north 0°. yRot 0 (south) shows 180, and yRot −90 shows 90.
        int rotation = Math.floorMod(Math.round(yRot) + 180, 360);
        return compassPoint(yRot) + "  " + rotation + "\u00b0";
    }

    @Override
    public int getWidth() {
        // The text is rebuilt on every call, because it is not cached. Width is at least 54.
        return Math.max(54, class_310.method_1551().field_1772.method_1727(currentText()) + 10);
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void renderContent(DrawContext context, boolean editing) {
        renderTextCentered(context, currentText(), getWidth(), getHeight());
    }
}
