/*
 * Draws a minimap HUD element and also draws its waypoints into the world view. Each update()
 * refreshes a WaypointOverlay of colours for the chunks around the player, reads the map's key
 * presses and records a death waypoint when the player dies. render() sets the shared view state
 * (centerX, centerZ, the four axis values and scale) before updateTexture() and toMapCoords() read
 * it, then draws the texture, radar, waypoints, markers and info lines. The static
 * renderWaypointLabels() finds the enabled instance through getInstance() and projects each
 * waypoint to the screen with a reused WaypointProjector.
 */
package dev.amethyst.client.minimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.KeySetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.features.misc.ModuleLookup;
import dev.amethyst.client.hud.ClientSetup;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.map.ConfigSaver;
import dev.amethyst.client.map.WaypointManager;
import dev.amethyst.client.map.WaypointOverlay;
import dev.amethyst.client.map.WaypointProjector;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.screen.KeyState;
import dev.amethyst.client.screen.TeleportAction;
import dev.amethyst.client.util.ClientUtils;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Minimap HUD element: a texture of the terrain around the player, an entity radar and waypoints,
 * which are also drawn in the world.
 */
public final class MinimapHud extends HudElement2 {
    /**
     * The id "minimap" is the key getInstance() uses to find this module's entry in ModuleManager.
     */
    public static final ModuleInfo INFO = new ModuleInfo("minimap", "Minimap",
            "Minimap with radar, cave mode and waypoints. B adds a waypoint, U lists them.",
            ModuleCategory.HUD, false, false);
    /**
     * The texture is always allocated at this size, but only its top-left texSize square is
     * written and drawn; since the size setting stays within 60 to 240, texSize normally equals
     * the map size.
     */
    private static final int TEXTURE_SIZE = 256;
    private static final class_2960 TEXTURE_ID =
            class_2960.method_60655("amethyst", "minimap");

    /**
     * Map width and height in pixels; getHeight() adds the info lines below the map to this.
     */
    private final NumberSetting size = addSetting(new NumberSetting("size", "Size", 120, 60, 240, 5, ""));
    private final ModeSetting shape = addSetting(new ModeSetting("shape", "Shape", "Square", "Square", "Circle"));
    private final BooleanSetting rotate = addSetting(new BooleanSetting("rotate", "Rotate with you", false));
    /**
     * Becomes scale, in pixels per block; the zoom keys multiply or divide it by 1.25 and clamp it
     * to the 0.25 to 6 range.
     */
    private final NumberSetting zoom = addSetting(new NumberSetting("zoom", "Zoom", 1.0, 0.25, 6.0, 0.25, "x"));
    private final ModeSetting caveMode = addSetting(new ModeSetting("cave_mode", "Cave mode", "Auto", "Auto", "Off", "Always"));
    private final NumberSetting opacity = addSetting(new NumberSetting("opacity", "Map opacity", 100, 20, 100, 5, "%"));
    private final BooleanSetting chunkGrid = addSetting(new BooleanSetting("chunk_grid", "Chunk grid", false));

    private final BooleanSetting border = addSetting(new BooleanSetting("border", "Border", true));
    private final ColorSetting borderColor = (ColorSetting) addSetting(new ColorSetting("border_color", "Border colour", 0xFF9A5CF0)).visibleWhen((BooleanSupplier) border::getValue);
    private final BooleanSetting north = addSetting(new BooleanSetting("north", "North marker", true));
    private final BooleanSetting coords = addSetting(new BooleanSetting("coords", "Coordinates under the map", true));
    private final BooleanSetting biome = addSetting(new BooleanSetting("biome", "Biome under the map", false));

    private final BooleanSetting radarPlayers = addSetting(new BooleanSetting("radar_players", "Players on the map", true));
    private final BooleanSetting playerHeads = (BooleanSetting) addSetting(new BooleanSetting("player_heads", "Player faces instead of dots", true)).visibleWhen((BooleanSupplier) radarPlayers::getValue);
    private final BooleanSetting playerNames = (BooleanSetting) addSetting(new BooleanSetting("player_names", "Player names", true)).visibleWhen((BooleanSupplier) radarPlayers::getValue);
    private final BooleanSetting radarHostile = addSetting(new BooleanSetting("radar_hostile", "Hostile mobs on the map", true));
    private final BooleanSetting radarPassive = addSetting(new BooleanSetting("radar_passive", "Animals on the map", false));
    private final BooleanSetting radarItems = addSetting(new BooleanSetting("radar_items", "Items on the map", false));

    private final BooleanSetting waypointsMap = addSetting(new BooleanSetting("waypoints_map", "Waypoints on the map", true));
    private final BooleanSetting waypointsWorld = addSetting(new BooleanSetting("waypoints_world", "Waypoints in the world", true));
    private final BooleanSetting beams = (BooleanSetting) addSetting(new BooleanSetting("beams", "Waypoint beams", true)).visibleWhen((BooleanSupplier) waypointsWorld::getValue);
    private final ModeSetting labels = (ModeSetting) addSetting(new ModeSetting("labels", "Waypoint names", "When looking", "Always", "When looking", "Never")).visibleWhen((BooleanSupplier) waypointsWorld::getValue);
    /**
     * Zero disables the distance limit, because renderWaypointLabels only filters when the value
     * is above 0.
     */
    private final NumberSetting maxDistance = (NumberSetting) addSetting(new NumberSetting("max_distance", "Hide waypoints farther than", 0, 0, 10000, 250, " blocks (0 = never)")).visibleWhen((BooleanSupplier) waypointsWorld::getValue);
    private final BooleanSetting deathPoints = addSetting(new BooleanSetting("death_points", "Waypoint where you die", true));
    /**
     * Read by waypointDistance(): when off, any waypoint whose dimension ratio is not 1 is hidden
     * both on the map and in the world.
     */
    private final BooleanSetting otherDimension = addSetting(new BooleanSetting("other_dimension", "Overworld waypoints in the Nether (and back) at 8:1", true));

    private final KeySetting addKey = addSetting(new KeySetting("add_key", "Add waypoint", "key.keyboard.b"));
    private final KeySetting listKey = addSetting(new KeySetting("list_key", "Waypoint list", "key.keyboard.u"));
    private final KeySetting zoomInKey = addSetting(new KeySetting("zoom_in_key", "Zoom in", "key.keyboard.right.bracket"));
    private final KeySetting zoomOutKey = addSetting(new KeySetting("zoom_out_key", "Zoom out", "key.keyboard.left.bracket"));
    private final KeySetting toggleKey = addSetting(new KeySetting("toggle_key", "Show or hide the map", ""));

    /**
     * The listener saves through ConfigSaver only when ModuleLookup has an instance; colorAt() on
     * this overlay returns 0 for positions it has no colour for.
     */
    private final WaypointOverlay overlay = new WaypointOverlay()
            .withListener((x, z, value) -> {
                if (ModuleLookup.getInstance() != null) ConfigSaver.save(x, z, value);
            });
    /** Whether the map currently shows the surface rather than cave layers. */
    private boolean surface;
    /**
     * Created lazily by the first updateTexture() call and registered under TEXTURE_ID once.
     */
    private class_1043 texture;
    /**
     * Time in milliseconds of the last texture redraw, used by render() to limit redraws.
     */
    private long lastRefresh;
    /**
     * Flipped by the toggle key; hides the map (except while editing) and the in-world waypoints.
     */
    private boolean hidden;
    /**
     * Death state from the previous update, so a death point is added only on the update where
     * death starts, not on every update while dead.
     */
    private boolean wasDead;
    /** Previous state of each of the map's keys, for press detection. */
    private final boolean[] keyHeld = new boolean[5];

    public MinimapHud() {
        super(INFO, HudAnchor.TOP_RIGHT, -4, 4);
        // The map draws its own backdrop in render(), so the element's generic background starts
        // off.
        background.setValue(Boolean.valueOf(false));
    }

    /** True while the minimap is enabled and shows the surface rather than caves. */
    public static boolean isActive() {
        // False both when the module is disabled (getInstance() returns null) and when update()
        // last judged the player to be underground.
        MinimapHud m = getInstance();
        return m != null && m.surface;
    }

    public static MinimapHud getInstance() {
        // Returns null unless the module exists and is enabled, so every caller must check for
        // null.
        ModuleManager.ModuleEntry e = ModuleManager.getEntry(INFO.getId());
        return e != null && e.getModule() != null && e.getModule().isEnabled() ? (MinimapHud) e.getModule() : null;
    }

    @Override
    public void update() {
        var mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null) {
            // With no player or world the overlay is cleared, so colours from a previous world are
            // not shown later.
            overlay.clear();
            return;
        }
        // Chunks to scan around the player, from how many blocks the map shows
        int radiusChunks = Math.min(12, (int) Math.ceil(size.getValue() / zoom.getValue()) / 32 + 2);
        boolean cave = isUnderground(mc);
        surface = !cave;
        // The cave flag is also passed to the overlay, and the last argument is 3 in cave mode and
        // 8 otherwise.
        overlay.update(mc.field_1687, player.method_31477(), player.method_31478(), player.method_31479(), cave,
                radiusChunks, cave ? 3 : 8);

        // Keys are only read while no screen is open, so keys typed into a screen do not drive the
        // map.
        if (ClientUtils.getCurrentScreen() == null) {
            // Because of the else-if, the list key is not sampled on an update where the add key
            // fires; if it is still held, its press is seen on the next update.
            if (consumeKeyPress(0, addKey)) {
                ClientUtils.openScreen(TeleportAction.create(null,
                        player.method_31477(), player.method_31478(), player.method_31479()));
            } else if (consumeKeyPress(1, listKey)) {
                ClientUtils.openScreen(new TeleportAction(null));
            }
            if (consumeKeyPress(2, zoomInKey)) {
                // Example: 1.0 becomes 1.25, then 1.5625, and never exceeds the setting's maximum.
                zoom.setValue(Math.min(zoom.max, zoom.getValue() * 1.25));
            }
            if (consumeKeyPress(3, zoomOutKey)) {
                zoom.setValue(Math.max(zoom.min, zoom.getValue() / 1.25));
            }
            if (consumeKeyPress(4, toggleKey)) hidden = !hidden;
        }

        boolean dead = player.method_29504();
        // Fires only on the transition from alive to dead, so one death gives one waypoint.
        if (dead && !wasDead && deathPoints.getValue()) {
            WaypointManager.addDeathPoint(player.method_31477(), player.method_31478(), player.method_31479());
        }
        wasDead = dead;
    }

    /** True only on the update in which the key goes down. */
    private boolean consumeKeyPress(int slot, KeySetting key) {
        // Returns true only on a rising edge: down now and not down at this slot's previous call.
        boolean down = KeyState.isDown(key.getValue());
        boolean press = down && !keyHeld[slot];
        keyHeld[slot] = down;
        return press;
    }

    private boolean isUnderground(class_310 mc) {
        // Off never shows caves; Always, or the world flag comp_643, always does.
        if (caveMode.is("Off")) return false;
        if (caveMode.is("Always") || mc.field_1687.method_8597().comp_643()) return true;
        var player = mc.field_1724;
        int surface = mc.field_1687.method_8624(class_2902.class_2903.field_13197,
                player.method_31477(), player.method_31479());
        // Example: with the heightmap value at 70, a player at height 65 counts as underground (65
        // < 66) but one at 66 does not.
        return player.method_31478() < surface - 4;
    }

    /** Number of text lines under the map. */
    private int infoLineCount() {
        return (coords.getValue() ? 1 : 0) + (biome.getValue() ? 1 : 0);
    }

    @Override
    public int getWidth() {
        return size.getInt();
    }

    @Override
    public int getHeight() {
        int info = infoLineCount();
        // Each info line takes 10 pixels after a 3-pixel gap; size 120 with both lines gives 120 +
        // 3 + 20 = 143.
        return size.getInt() + (info > 0 ? 3 + info * 10 : 0);
    }

    @Override
    public void render(DrawContext ctx, boolean editing) {
        var mc = class_310.method_1551();
        int s = size.getInt();
        boolean circle = shape.is("Circle");
        // While editing the layout, a hidden map is still drawn so it can be placed.
        if (hidden && !editing) return;

        var player = mc.field_1724;
        if (player == null || mc.field_1687 == null) {
            // Not in a world: a placeholder
            DrawUtil.fillRounded(ctx, 0, 0, s, s, circle ? s / 2.0f : 4, 0xC00E0F12);
            String none = "Minimap";
            ctx.drawText(none, (s - ctx.textWidth(none)) / 2, s / 2 - 4, 0xFFECE8E0, false);
            return;
        }

        float delta = ClientSetup.tickDelta;
        centerX = class_3532.method_16436(delta, player.field_6014, player.method_23317());
        centerZ = class_3532.method_16436(delta, player.field_5969, player.method_23321());
        // With rotation off the angle is a fixed 180 degrees, which gives axisYx 0, axisYz -1,
        // axisXx 1 and axisXz 0, so negative Z (north) points up and positive X points right.
        double yaw = Math.toRadians(rotate.getValue() ? player.method_5705(delta) : 180.0);
        axisYx = -Math.sin(yaw);   // screen-up is the direction you look
        axisYz = Math.cos(yaw);
        axisXx = -Math.cos(yaw);   // screen-right is to your right
        axisXz = -Math.sin(yaw);
        scale = zoom.getValue();   // pixels per block

        // The texture holds at most one texel per map pixel; a larger map would stretch it.
        int texSize = Math.min(TEXTURE_SIZE, s);
        // Redraw the texture at most every 16 ms
        long now = System.currentTimeMillis();
        // The first frame always draws, because texture is still null.
        if (texture == null || now - lastRefresh >= 16) {
            lastRefresh = now;
            updateTexture(texSize, s, circle);
        }

        // Backdrop, rounded into a circle when the map is circular
        DrawUtil.fillRounded(ctx, 0, 0, s, s, circle ? s / 2.0f : 4, DrawUtil.withAlpha(0xFF0E0F12, opacity.getValue() / 100.0 * 0.8));
        // Samples only the texSize square that updateTexture() wrote out of the full 256 by 256
        // texture.
        ctx.drawTexture(TEXTURE_ID.toString(), 0, 0, s, s, 0, 0, texSize, texSize, TEXTURE_SIZE, TEXTURE_SIZE);

        double half = s / 2.0;

        // Radar dots; player names are drawn afterwards, on top
        java.util.List<class_1297> namedPlayers = new java.util.ArrayList<>();
        // Player types are tested first; an entity that matches none of the four types is not
        // drawn.
        for (var entity : mc.field_1687.method_18112()) {
            if (entity == player) continue;
            int color;
            if (entity instanceof class_1657) {
                if (!radarPlayers.getValue()) continue;
                color = 0xFFFFFFFF;
            } else if (entity instanceof class_1569) {
                if (!radarHostile.getValue()) continue;
                color = 0xFFEC5A52;
            } else if (entity instanceof class_1429) {
                if (!radarPassive.getValue()) continue;
                color = 0xFF46C784;
            } else if (entity instanceof class_1542) {
                if (!radarItems.getValue()) continue;
                color = 0xFFF0E05B;
            } else continue;
            double[] m = toMapCoords(class_3532.method_16436(delta, entity.field_6014, entity.method_23317()),
                    class_3532.method_16436(delta, entity.field_5969, entity.method_23321()));
            // Dots within 2 pixels of the edge are skipped rather than clamped, unlike waypoints.
            if (!isInside(m[0], m[1], half, circle, 2)) continue;
            // More than four blocks below you: dimmed
            if (entity.method_23318() - player.method_23318() < -4) {
                color = DrawUtil.blend(color, 0xFF000000, 0.45f);
            }
            int px = (int) Math.round(half + m[0]);
            int py = (int) Math.round(half + m[1]);
            // Faces are drawn only for class_742 entities; other class_1657 entities still get a
            // dot.
            if (entity instanceof class_742 p && playerHeads.getValue()) {
                ctx.fill(px - 4, py - 4, px + 4, py + 4, 0xC0000000);
                ctx.drawPlayerHead(p.method_52814(), px - 3, py - 3, 6);
            } else {
                // Players get a 4 by 4 dot and other entities a 2 by 2 one, each inside a
                // one-pixel dark outline.
                int r = entity instanceof class_1657 ? 2 : 1;
                ctx.fill(px - r - 1, py - r - 1, px + r + 1, py + r + 1, 0xC0000000);
                ctx.fill(px - r, py - r, px + r, py + r, color);
            }
            // Names are collected here and drawn in a second pass, so later dots cannot cover
            // them.
            if (entity instanceof class_1657 && playerNames.getValue()) namedPlayers.add(entity);
        }
        for (var entity : namedPlayers) {
            double[] m = toMapCoords(class_3532.method_16436(delta, entity.field_6014, entity.method_23317()),
                    class_3532.method_16436(delta, entity.field_5969, entity.method_23321()));
            String name = entity.method_5477().getString();
            ctx.push();
            // The name is centred 3 pixels below the dot and drawn at half size.
            ctx.translate((float) (half + m[0]), (float) (half + m[1] + 3));
            ctx.scale(0.5f);
            ctx.drawText(name, -ctx.textWidth(name) / 2, 0, 0xFFFFFFFF, true);
            ctx.pop();
        }

        // Waypoints, clamped to the map's edge
        if (waypointsMap.getValue()) {
            String dim = WaypointManager.currentDimension();
            for (var wp : WaypointManager.getWaypoints()) {
                double ratio = waypointDistance(wp, dim);
                if (!wp.visible || ratio == 0) continue;
                // Adding 0.5 after scaling puts the icon on the centre of the block.
                double[] m = toMapCoords(wp.x * ratio + 0.5, wp.z * ratio + 0.5);
                // The 6-pixel inset keeps a 10-pixel icon inside the map when a far waypoint is
                // pinned to the edge.
                clampToMap(m, half, circle, 6);
                drawWaypointIcon(ctx, wp, (int) Math.round(half + m[0]), (int) Math.round(half + m[1]), 1.0f);
            }
        }

        // North marker on the inset edge, only when the map rotates
        if (north.getValue() && rotate.getValue()) {
            // The same axis transform as toMapCoords(), applied to the unit direction (0, -1) with
            // no scale; it is then normalised and placed on a ring 6 pixels inside the edge.
            double[] nOff = {0 * axisXx + -1 * axisXz, -(0 * axisYx + -1 * axisYz)};
            double l = Math.hypot(nOff[0], nOff[1]);
            double r = half - 6;
            int nx = (int) Math.round(half + nOff[0] / l * r);
            int ny = (int) Math.round(half + nOff[1] / l * r);
            ctx.drawText("N", nx - ctx.textWidth("N") / 2, ny - 4, 0xFFFFFFFF, true);
        }

        // The player, always centred, always pointing where they're looking
        ctx.push();
        ctx.translate((float) half, (float) half);
        // A rotating map keeps the arrow pointing up; a fixed map turns the arrow by the view
        // angle plus 180 degrees instead.
        ctx.rotate((rotate.getValue() ? 0.0f : player.method_5705(delta) + 180.0f));
        ctx.drawIcon("arrow", -5, -5, 10, 0xFFFFFFFF);
        ctx.pop();

        if (border.getValue()) {
            if (circle) drawCircleOutline(ctx, half, borderColor.getValue());
            else DrawUtil.outline(ctx, 0, 0, s, s, borderColor.getValue());
        }

        // Starts the same 3 pixels below the map and steps 10 per line, matching getHeight().
        int y = s + 3;
        if (coords.getValue()) {
            String coord = player.method_31477() + ", " + player.method_31478() + ", " + player.method_31479();
            ctx.drawText(coord, (s - ctx.textWidth(coord)) / 2, y, textColor.getValue(), true);
            y += 10;
        }
        if (biome.getValue()) {
            // The biome key's path is title-cased; when the biome has no key, an empty line is
            // drawn.
            String b = mc.field_1687.method_23753(player.method_24515()).method_40230()
                    .map(key -> toTitleCase(key.method_29177().method_12832())).orElse("");
            ctx.drawText(b, (s - ctx.textWidth(b)) / 2, y, textColor.getValue(), true);
        }
    }

    /** A one-pixel ring drawn point by point. */
    private static void drawCircleOutline(DrawContext ctx, double radius, int color) {
        // At least 48 points, otherwise 4 per pixel of radius: a radius of 60 gives 240 points.
        int segments = (int) Math.max(48, radius * 4);
        for (int i = 0; i < segments; i++) {
            double a = i * 2 * Math.PI / segments;
            // Using radius - 0.5 keeps every point inside the 0 to 2 * radius square.
            int x = (int) Math.floor(radius + Math.cos(a) * (radius - 0.5));
            int y = (int) Math.floor(radius + Math.sin(a) * (radius - 0.5));
            ctx.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** "nether" -> "Nether", "warped_forest" -> "Warped Forest". */
    private static String toTitleCase(String snake) {
        StringBuilder out = new StringBuilder();
        // Empty pieces are skipped, so "a__b" becomes "A B" with a single space.
        for (String word : snake.split("_")) {
            if (word.isEmpty()) continue;
            out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return out.toString();
    }

    /** World coords -> map-pixel offsets from the map's centre (screen space: right +x, down +y). */
    private double centerX, centerZ;
    private double axisYx, axisYz, axisXx, axisXz, scale;

    private double[] toMapCoords(double worldX, double worldZ) {
        double dx = worldX - centerX;
        double dz = worldZ - centerZ;
        // Example with rotation off and scale 2: an offset of dx 10, dz -5 maps to x = 20 and y =
        // -10, meaning 20 pixels right and 10 up.
        return new double[]{(dx * axisXx + dz * axisXz) * scale, -(dx * axisYx + dz * axisYz) * scale};
    }

    private static boolean isInside(double x, double y, double radius, boolean circle, double inset) {
        double r = radius - inset;
        // A square map tests each axis separately, while a circle tests the squared distance from
        // the centre.
        return circle ? x * x + y * y <= r * r : Math.abs(x) <= r && Math.abs(y) <= r;
    }

    /**
     * Moves the point along the same direction until it reaches the inset edge; for a square,
     * (100, 50) with r 54 becomes (54, 27).
     */
    private static void clampToMap(double[] m, double radius, boolean circle, double inset) {
        double r = radius - inset;
        if (circle) {
            double d = Math.hypot(m[0], m[1]);
            if (d > r) {
                m[0] = m[0] / d * r;
                m[1] = m[1] / d * r;
            }
        } else {
            double d = Math.max(Math.abs(m[0]), Math.abs(m[1]));
            if (d > r) {
                m[0] = m[0] / d * r;
                m[1] = m[1] / d * r;
            }
        }
    }

    /** A waypoint's coordinate ratio to the current dimension, or 0 when it should be hidden (other dimension, option off). */
    private double waypointDistance(WaypointManager.Waypoint wp, String dim) {
        // A ratio of 1 is always kept; any other ratio is kept only while the other-dimension
        // option is on.
        double ratio = WaypointManager.dimensionScale(wp, dim);
        return ratio == 1 || otherDimension.getValue() ? ratio : 0;
    }

    /** A coloured pad with the waypoint's initials. */
    public static void drawWaypointIcon(DrawContext ctx, WaypointManager.Waypoint wp,
                                        int x, int y, float iconScale) {
        int color = wp.getColor();
        // Brightness weights red, green and blue 3:6:1; pure yellow gives (765 + 1530) / 10 = 229,
        // above 140, so the text is black.
        int bright = ((color >> 16 & 0xFF) * 3 + (color >> 8 & 0xFF) * 6 + (color & 0xFF)) / 10;
        ctx.push();
        ctx.translate(x, y);
        ctx.scale(iconScale);
        DrawUtil.fillRoundedBordered(ctx, -5, -5, 10, 10, 2, color, 0xFF000000);
        // Only the first two characters of the symbol fit on the pad.
        String initials = wp.symbol.length() > 2 ? wp.symbol.substring(0, 2) : wp.symbol;
        ctx.push();
        ctx.scale(0.5f);
        ctx.drawText(initials, -ctx.textWidth(initials) / 2, -4, bright > 140 ? 0xFF000000 : 0xFFFFFFFF, false);
        ctx.pop();
        ctx.pop();
    }

    /** Redraws the map texture from the overlay's colours. */
    private void updateTexture(int texSize, int s, boolean circle) {
        if (texture == null) {
            texture = new class_1043(() -> "Amethyst minimap", TEXTURE_SIZE, TEXTURE_SIZE, true);
            class_310.method_1551().method_1531().method_4616(TEXTURE_ID, texture);
        }
        var img = texture.method_4525();
        // Without an image there is nothing to write, and the previous contents stay as they are.
        if (img == null) return;

        // With texSize equal to s this is 1 / scale: zoom 2 gives half a block per pixel.
        double blocksPerPixel = s / scale / texSize;
        // Centres the pixel grid; for texSize 120 the centre lies at 59.5, between two pixels.
        double half = (texSize - 1) / 2.0;
        int alpha = (int) Math.round(opacity.getValue() / 100.0 * 255);
        double edge = (texSize / 2.0) * (texSize / 2.0);
        boolean grid = chunkGrid.getValue();
        for (int py = 0; py < texSize; py++) {
            for (int px = 0; px < texSize; px++) {
                double sx = px - half;
                double sy = py - half;
                // Pixels outside the circle get alpha 0, so the map's corners stay clear.
                if (circle && sx * sx + sy * sy > edge) {
                    img.method_61941(px, py, 0);
                    continue;
                }
                double dx = sx * blocksPerPixel;
                double dy = sy * blocksPerPixel;
                // This is the inverse of toMapCoords(): screen y grows downward, so the Y axis is
                // subtracted.
                double mx = centerX + dx * axisXx - dy * axisYx;
                double mz = centerZ + dx * axisXz - dy * axisYz;
                // These hold the pixel's integer world position, which is what colorAt() and the
                // 16-block grid test below are given.
                int chunkX = class_3532.method_15357(mx);
                int chunkZ = class_3532.method_15357(mz);
                int rgb = overlay.colorAt(chunkX, chunkZ);
                if (rgb == 0) {
                    // Unknown: transparent
                    img.method_61941(px, py, 0);
                    continue;
                }
                // Chunk borders are darkened only when zoomed in far enough
                if (grid && blocksPerPixel <= 2 && ((chunkX & 15) == 0 || (chunkZ & 15) == 0)) {
                    rgb = DrawUtil.blend(rgb, 0xFF000000, 0.25);
                }
                // The opacity becomes the texel alpha, for example 60% gives 153, while the
                // overlay's own alpha bits are dropped.
                img.method_61941(px, py, (alpha << 24) | (rgb & 0xFFFFFF));
            }
        }
        texture.method_4524();
    }

    /** Projects world points to screen positions for the current viewport. */
    private final WaypointProjector projector = new WaypointProjector();

    /** Draws waypoint icons, beams and labels in the world, projected to the screen. */
    public static void renderWaypointLabels(DrawContext ctx) {
        MinimapHud instance = getInstance();
        var mc = class_310.method_1551();
        // Nothing is drawn in the world while the map is toggled hidden, as well as when the
        // option is off or no world is loaded.
        if (instance == null || !instance.waypointsWorld.getValue()
                || mc.field_1724 == null || mc.field_1687 == null || instance.hidden) {
            return;
        }
        java.util.List<WaypointManager.Waypoint> waypoints = WaypointManager.getWaypoints();
        if (waypoints.isEmpty()) return;

        WaypointProjector projector = instance.projector
                .forViewport(ctx.getScaledWidth(), ctx.getScaledHeight());
        String dim = WaypointManager.currentDimension();
        double max = instance.maxDistance.getValue();
        int centerX = ctx.getScaledWidth() / 2;
        int centerY = ctx.getScaledHeight() / 2;

        for (var wp : waypoints) {
            double ratio = instance.waypointDistance(wp, dim);
            if (!wp.visible || ratio == 0) continue;
            // Scaled into the current dimension's coordinates
            double bx = wp.x * ratio + 0.5;
            double bz = wp.z * ratio + 0.5;
            // Distance is measured to the icon's point, 1.2 above the waypoint height, and the
            // same value is shown in the labels.
            double dist = projector.distanceTo(bx, wp.y + 1.2, bz);
            if (max > 0 && dist > max) continue;

            // The beam first, so the icon and label sit on top of it
            if (instance.beams.getValue() && dist > 4) {
                drawBeam(ctx, projector, bx, wp.y, bz, wp.getColor());
            }

            double[] at = projector.project(bx, wp.y + 1.2, bz);
            if (at == null) continue;
            int x = (int) Math.round(at[0]);
            int y = (int) Math.round(at[1]);

            // The coloured pad with the initials
            drawWaypointIcon(ctx, wp, x, y, 1.4f);

            // "When looking" means the icon lies within 40 pixels of the screen centre on both
            // axes.
            boolean near = Math.abs(x - centerX) < 40 && Math.abs(y - centerY) < 40;
            if (instance.labels.is("Always") || (instance.labels.is("When looking") && near)) {
                // The root locale keeps the number format independent of the user's locale; 123.6
                // shows as "124m".
                String label = wp.name + "  " + String.format(java.util.Locale.ROOT, "%.0fm", dist);
                int w = ctx.textWidth(label);
                ctx.fill(x - w / 2 - 2, y + 9, x + w / 2 + 2, y + 19, 0x90000000);
                ctx.drawText(label, x - w / 2, y + 10, 0xFFFFFFFF, false);
            } else {
                // Distance only
                String dist2 = String.format(java.util.Locale.ROOT, "%.0fm", dist);
                ctx.drawText(dist2, x - ctx.textWidth(dist2) / 2, y + 9, 0xFFFFFFFF, true);
            }
        }
    }

    /** A translucent column of light above a waypoint, narrowing with distance. */
    private static void drawBeam(DrawContext ctx, WaypointProjector projector,
                                 double x, double groundY, double z, int color) {
        // Fixes the beam's alpha at 0x50 and keeps the waypoint's RGB.
        int alpha = 0x50000000 | (color & 0xFFFFFF);
        double[] last = null;
        // Takes 25 points 12 apart, so the beam reaches 288 above groundY; a segment is drawn only
        // when both ends project.
        for (int i = 0; i <= 24; i++) {
            double[] point = projector.project(x, groundY + i * 12, z);
            if (point != null && last != null) {
                // The width is 60 divided by the third value returned by project(), clamped to 1
                // to 6 pixels; a value of 30 gives 2 pixels.
                double width = Math.max(1.0, Math.min(6.0, 60.0 / Math.max(1.0, point[2])));
                // top and bottom are the horizontal bounds of the segment's box: the smaller x
                // minus half the width to the larger x plus half of it.
                int top = (int) Math.round(Math.min(last[0], point[0]) - width / 2);
                int bottom = (int) Math.round(Math.max(last[0], point[0]) + width / 2);
                int y0 = (int) Math.round(Math.min(last[1], point[1]));
                int y1 = (int) Math.round(Math.max(last[1], point[1]));
                // Segments whose ends round to the same screen row would have zero height, so they
                // are not filled.
                if (y1 > y0) ctx.fill(top, y0, bottom, y1, alpha);
            }
            last = point;
        }
    }
}
