/*
 * Shows the facing as a compass point and whole degrees. The static toCompassPoint is also used by
 * Coordinates, so both elements name the same direction for a yaw.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;
import net.minecraft.class_746;

public final class Direction extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("direction", "Direction",
            "Which way you face, as a compass point and degrees.", Category.HUD, false, false);

    public Direction() {
        super(INFO, Anchor.TOP_LEFT, 4, 76);
    }

    /**
     * Each point covers 45 degrees centred on a multiple of 45, and floorMod wraps negative or
     * large yaws. Example: yaw -90 gives -2, which maps to index 6, "E". Yaw 180 gives 4, "N".
     */
    public static String toCompassPoint(float yaw) {
        String[] dirs = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        return dirs[Math.floorMod(Math.round(yaw / 45f), 8)];
    }

    private String getText() {
        class_746 player = class_310.method_1551().field_1724;
        // Without a player the yaw is 180, which shows "N  0°".
        float yaw = player == null ? 180 : player.method_36454();
        // Shifted by 180 so facing N reads 0: yaw 180 gives 0, and yaw 0 gives 180 for S.
        int deg = Math.floorMod(Math.round(yaw) + 180, 360);
        return toCompassPoint(yaw) + "  " + deg + "°";
    }

    @Override
    public int getWidth() {
        // At least 54 px wide; the text is rebuilt and measured on every call.
        return Math.max(54, class_310.method_1551().field_1772.method_1727(getText()) + 10);
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        drawCentered(context, getText(), getWidth(), getHeight());
    }
}
