/*
 * Drives the map renderer around the player every tick and opens WorldMapScreen on a key press.
 * With no player or world loaded, tick clears the renderer and stops. Otherwise it renders unless
 * MarkerRenderer reports hidden, then calls MapController.update, then checks the key. The
 * renderer's toggle and onDisable both set MapController's enabled state.
 */
package dev.amethyst.client.modules.utility;

import dev.amethyst.client.cosmetics.FeatureGate;
import dev.amethyst.client.cosmetics.WorldMapScreen;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.KeybindSetting;
import dev.amethyst.client.map.MapController;
import dev.amethyst.client.map.MapRenderer;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.hud.modules.MarkerRenderer;
import dev.amethyst.client.util.ClientHelper;

import net.minecraft.class_310;
import net.minecraft.class_746;

public final class WorldMapModule extends Module {

    public static final ModuleInfo info = new ModuleInfo("world_map",
            "World map", "A full-screen map of everywhere you have been (M). Saved per world.",
            Category.UTILITY, false, false);

    public final KeybindSetting keybinding = register(
            new KeybindSetting("key", "Open the world map", "key.keyboard.m"));

    public final BooleanSetting showPlayers = register(
            new BooleanSetting("players", "Show players", true));

    public final BooleanSetting showWaypoints = register(
            new BooleanSetting("waypoints", "Show waypoints", true));

    public final BooleanSetting showGrid = register(
            new BooleanSetting("grid", "Chunk grid when zoomed in", true));

    /**
     * Toggling the renderer is forwarded to MapController.setEnabled, so the two stay in step.
     */
    private final MapRenderer renderer = new MapRenderer().onToggle(MapController::setEnabled).setRadius(8);

    /**
     * Holds the key state from the previous tick, so a held key opens the map only once.
     */
    private boolean wasKeyDown;

    public WorldMapModule() {
        super(info);
    }

    public static WorldMapModule findActive() {
        ModuleRegistry.ModuleEntry entry =
                ModuleRegistry.find(info.id());
        if (entry == null || entry.getModule() == null || !entry.getModule().isEnabled()) {
            return null;
        }
        return (WorldMapModule) entry.getModule();
    }

    @Override
    protected void onDisable() {
        MapController.setEnabled(false);
    }

    @Override
    public void tick() {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null) {
            // The early return skips update and the key check, so wasKeyDown keeps its old value
            // until a world is loaded again.
            renderer.clear();
            return;
        }

        if (!MarkerRenderer.isHidden()) {
            // The option value is capped at 12. A value of 16 gives 12, and a value of 8 stays 8.
            int radius = Math.min(12, ((Integer) mc.field_1690.method_42503().method_41753()).intValue());
            renderer.render(
                    mc.field_1687,
                    player.method_31477(),
                    player.method_31478(),
                    player.method_31479(),
                    false,
                    radius,
                    3
            );
        }

        MapController.update();

        // Open the map on the key's press edge, only when no screen is open.
        boolean keyDown = FeatureGate.isKeyDown(keybinding.get());
        if (keyDown && !wasKeyDown && ClientHelper.getCurrentScreen() == null) {
            ClientHelper.setScreen(new WorldMapScreen(null));
        }
        // This is updated even while a screen is open, so a key held as a screen closes does not
        // open the map until it is released and pressed again.
        wasKeyDown = keyDown;
    }
}
