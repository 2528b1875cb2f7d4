/*
 * Shows the player's facing as a compass point and a whole-degree bearing in a single label. The
 * static `getCompassPoint` is also used by `CoordinatesHud`. Text and width are recomputed on
 * every call, with no cache.
 */
package dev.amethyst.client.hud.minimap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class DirectionHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("direction", "Direction", "Which way you face, as a compass point and degrees.", ModuleCategory.HUD, false, false);

    public DirectionHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 76);
    }

    /**
     * Divides yaw into 45-degree sectors. `floorMod` folds negative and wrapped yaws into 0 to 7.
     * A yaw of 90 gives sector 2 (W), -90 gives -2, which folds to 6 (E), and 200 rounds to sector
     * 4 (N).
     */
    public static String getCompassPoint(float yaw) {
        // A yaw of 0 faces south
        String[] points = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        return points[Math.floorMod(Math.round(yaw / 45.0F), 8)];
    }

    private String getText() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player, a yaw of 180 is used, which reads as "N  0°".
        float yaw = player == null ? 180.0F : player.getYRot();
        // Adding 180 makes the bearing count from north: a yaw of 0 (south) shows 180°, and 90
        // (west) shows 270°.
        int degrees = Math.floorMod(Math.round(yaw) + 180, 360);
        return getCompassPoint(yaw) + "  " + degrees + "°";
    }

    @Override
    public int getWidth() {
        return Math.max(54, Minecraft.getInstance().font.width(getText()) + 10);
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        drawLabel(context, getText(), getWidth(), getHeight());
    }
}
