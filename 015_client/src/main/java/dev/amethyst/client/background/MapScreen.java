/*
 * A full-screen world map that does not pause the game, opened from a parent screen and returning
 * to it on close. Each frame, renderContent turns the shared centre and zoom into the world
 * coordinate at the screen's top-left corner. It then paints the 512-block tiles, the grid, other
 * players, waypoints and the own arrow in that order, so later layers sit on top. renderOverlay
 * draws the title bar, buttons, cursor coordinates and the right-click menu in canvas units. The
 * mouse and scroll handlers edit the same centre, zoom and menu fields that the next frame reads.
 */
package dev.amethyst.client.background;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.map.WorldMap;
import dev.amethyst.client.map.WaypointUtil;
import dev.amethyst.client.hud.WaypointScreen;
import dev.amethyst.client.hud3.OverlayGuard;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.helper.OverlayScreen;
import dev.amethyst.client.helper.ClientHooks;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

/**
 * The big map: the stored tiles painted as one big picture, the other players as tiny
 * heads, your waypoints, a coordinate grid, and your position arrow.
 */
public final class MapScreen extends OverlayScreen {

    private final class_437 parent;
    /**
     * Rebuilt by each renderOverlay call and then queried by onMouseClick and onMouseRelease, so
     * clicks reach the buttons drawn in the last frame.
     */
    private final Widgets buttons = new Widgets();
    /**
     * Canvas scale from the last frame, used to turn raw mouse positions into canvas units for the
     * buttons and the menu.
     */
    private float guiScale = 1;

    /**
     * World coordinates shown at the middle of the screen; changed by dragging, zooming and
     * "Centre on me".
     */
    private double centerX;
    private double centerZ;
    /** Pixels per block. */
    private double zoom = 1;

    private boolean dragging;
    private boolean initialized;
    /**
     * Canvas X of the right-click menu, or -1 while the menu is closed; every check of whether the
     * menu is open tests menuX >= 0.
     */
    private int menuX = -1;
    private int menuY;
    private int menuBlockX;
    private int menuBlockZ;
    /**
     * Status text in the bottom-right corner; it stays until something overwrites it.
     */
    private String message = "";

    public MapScreen(class_437 parent) {
        super(class_2561.method_43470("World map"));
        this.parent = parent;
    }

    /** Opening the map does not pause the game. */
    @Override public boolean method_25421() {
        return false;
    }

    /**
     * Runs once, on the first frame, because renderContent checks the initialized flag. Without a
     * player it centres on the middle of the first saved tile, e.g. tile (2, -1) gives (1280,
     * -256), since a tile spans 512 blocks. With no saved tiles either, the centre stays at (0,
     * 0).
     */
    private void initCenter() {
        class_746 player = field_22787.field_1724;
        if (player != null) {
            centerX = player.method_23317();
            centerZ = player.method_23321();
        } else {
            List<int[]> tiles = WorldMap.getSavedTileCoords();
            if (!tiles.isEmpty()) {
                centerX = tiles.get(0)[0] * 512 + 256.0;
                centerZ = tiles.get(0)[1] * 512 + 256.0;
            }
        }
        initialized = true;
    }

    /** World X at the left edge of a screen this wide. */
    private double screenToWorldX(int screenX) {
        return centerX - (screenX / 2.0) / zoom;
    }

    /**
     * Same as screenToWorldX, for the top edge of a screen this tall.
     */
    private double screenToWorldZ(int screenY) {
        return centerZ - (screenY / 2.0) / zoom;
    }

    @Override
    protected void renderContent(DrawContext context, int mouseX, int mouseY, float delta) {
        if (!initialized) initCenter();
        dev.amethyst.client.feature.WorldMap module = dev.amethyst.client.feature.WorldMap.getInstance();

        int w = context.width();
        int h = context.height();
        context.fill(0, 0, w, h, 0xFF0B0B0E);

        // The tiles.
        double left = screenToWorldX(w);
        double top = screenToWorldZ(h);
        int tx0 = class_3532.method_15357(left / 512.0);
        int tx1 = class_3532.method_15357((left + w / zoom) / 512.0);
        int tz0 = class_3532.method_15357(top / 512.0);
        int tz1 = class_3532.method_15357((top + h / zoom) / 512.0);
        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                class_2960 texture = WorldMap.getTexture(tx, tz);
                // Tiles with no texture leave the dark background showing.
                if (texture == null) continue;
                // Both edges of each tile are projected, so its size comes from rounding the edges
                // rather than from 512 * zoom. This keeps neighbouring tiles touching with no
                // gaps.
                int sx = (int) Math.floor((tx * 512.0 - left) * zoom);
                int sy = (int) Math.floor((tz * 512.0 - top) * zoom);
                int ex = (int) Math.floor(((tx + 1) * 512.0 - left) * zoom);
                int ey = (int) Math.floor(((tz + 1) * 512.0 - top) * zoom);
                context.drawTexture(texture.toString(), sx, sy, ex - sx, ey - sy,
                        0, 0, 512, 512,
                        512, 512);
            }
        }

        // The coordinate grid, once the zoom is high enough to be useful.
        if (module != null && module.showGrid.booleanValue() && zoom >= 2) {
            int gx0 = class_3532.method_15357(left / 16);
            int gx1 = class_3532.method_15357((left + w / zoom) / 16);
            for (int gx = gx0; gx <= gx1; gx++) {
                int sx = (int) Math.round((gx * 16 - left) * zoom);
                context.fill(sx, 0, sx + 1, h, 0x18FFFFFF);
            }
            int gz0 = class_3532.method_15357(top / 16);
            int gz1 = class_3532.method_15357((top + h / zoom) / 16);
            for (int gz = gz0; gz <= gz1; gz++) {
                int sy = (int) Math.round((gz * 16 - top) * zoom);
                context.fill(0, sy, w, sy + 1, 0x18FFFFFF);
            }
        }

        // The other players as little heads.
        class_638 world = field_22787.field_1687;
        class_746 player = field_22787.field_1724;
        if (world != null && (module == null || module.showPlayers.booleanValue())) {
            for (class_742 other : world.method_18456()) {
                // The own player is skipped here and drawn as the arrow further down.
                if (other == player) continue;
                int px = (int) Math.round((other.method_23317() - left) * zoom);
                int py = (int) Math.round((other.method_23321() - top) * zoom);
                // Markers more than 20 px off-screen are skipped; the margin lets partly visible
                // heads and names still draw.
                if (px < -20 || py < -20 || px > w + 20 || py > h + 20) continue;
                context.fill(px - 5, py - 5, px + 5, py + 5, 0xC0000000);
                context.drawSkin(other.method_52814(), px - 4, py - 4, 8);
                String name = other.method_5477().getString();
                context.push();
                context.translate(px, py + 6);
                context.scale(0.5f);
                context.drawString(name, -context.textWidth(name) / 2, 0, 0xFFFFFFFF, true);
                context.pop();
            }
        }

        if (module == null || module.showWaypoints.booleanValue()) {
            String dim = WaypointUtil.getDimension();
            for (WaypointUtil.Waypoint waypoint : WaypointUtil.getWaypoints()) {
                // A factor of 0 from scaleFor hides the waypoint, as does a cleared visible flag.
                // Any other value multiplies the stored X and Z before projection.
                double conversion = WaypointUtil.scaleFor(waypoint, dim);
                if (!waypoint.visible || conversion == 0) continue;
                // Adding 0.5 puts the marker in the middle of the block rather than on its corner.
                int px = (int) Math.round((waypoint.x * conversion + 0.5 - left) * zoom);
                int py = (int) Math.round((waypoint.z * conversion + 0.5 - top) * zoom);
                if (px < -20 || py < -20 || px > w + 20 || py > h + 20) continue;
                OverlayGuard.drawWaypointMarker(context, waypoint, px, py, 1.2f);
                // Labels are only drawn from a quarter pixel per block upward.
                if (zoom >= 0.25) {
                    context.push();
                    context.translate(px, py + 8);
                    context.scale(0.5f);
                    context.drawString(waypoint.name, -context.textWidth(waypoint.name) / 2, 0, 0xFFFFFFFF, true);
                    context.pop();
                }
            }
        }

        // Your own position and heading.
        if (player != null) {
            int px = (int) Math.round((player.method_23317() - left) * zoom);
            int py = (int) Math.round((player.method_23321() - top) * zoom);
            context.push();
            context.translate(px, py);
            // Rotates by the value from method_36454 plus 180 degrees.
            context.rotate(player.method_36454() + 180.0F);
            context.drawIcon("arrow", -5, -5, 10, 0xFFFFFFFF);
            context.pop();
        }

        // The panel and the hint.
        renderOverlay(context, mouseX, mouseY, w, h, left, top);
    }

    /**
     * Works in canvas units, so w and h are replaced by the canvas size. The left and top values
     * are still in screen terms from renderContent, and the cursor coordinates below combine them
     * with the raw mouse position.
     */
    private void renderOverlay(DrawContext context, int mouseX, int mouseY, int w, int h, double left, double top) {
        Canvas r = Canvas.begin(context);
        guiScale = r.scale();
        buttons.updateMouse(mouseX / guiScale, mouseY / guiScale);
        w = r.width();
        h = r.height();

        Draw.roundedRect(r, 8, 8, w - 16, 26, 6, Draw.withAlpha(Palette.panel, 0.86f));
        r.drawText("World map", 18, 17, Palette.text, true);
        // Known dimension ids get short names; any other id is shown as it is.
        String dimension = switch (WaypointUtil.getDimension()) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> WaypointUtil.getDimension();
        };
        r.drawText(dimension, 18 + r.textWidth("World map", true) + 10, 17, Palette.text, false);

        // Buttons are laid out right to left from 16 units inside the right edge. Each step moves
        // back by the button width plus a 4-unit gap.
        int x = w - 16;
        x -= 60;
        buttons.button(r, x, 12, 56, 18, "Close", false, this::method_25419);
        x -= 84;
        buttons.button(r, x, 12, 80, 18, "Waypoints", false,
                () -> ClientHooks.setScreen(new WaypointScreen(this)));
        x -= 98;
        buttons.button(r, x, 12, 94, 18, "Centre on me", false, () -> {
            class_746 player = field_22787.field_1724;
            if (player != null) {
                centerX = player.method_23317();
                centerZ = player.method_23321();
            }
        });

        // This hint appears only when the module instance is null; the map still draws any saved
        // tiles.
        if (dev.amethyst.client.feature.WorldMap.getInstance() == null) {
            r.drawText("Turn on the World map module to record where you go.", 18, 40, Palette.muted, false);
        }

        // The coordinates under the cursor.
        int worldX = class_3532.method_15357(left + mouseX / zoom);
        int worldZ = class_3532.method_15357(top + mouseY / zoom);
        // Example: zoom 0.25 reads "1 px per 4 blocks", and zoom 2 reads "2 px per block". A pixel
        // value of 0 from getPixelIfLoaded marks the block as not explored.
        String coords = "X " + worldX + "   Z " + worldZ
                + (WorldMap.getPixelIfLoaded(worldX, worldZ) == 0 ? "   (not explored)" : "")
                + String.format(Locale.ROOT, "   %s",
                zoom >= 1 ? String.format(Locale.ROOT, "%.0f px per block", zoom)
                        : String.format(Locale.ROOT, "1 px per %.0f blocks", 1.0 / zoom));
        Draw.roundedRect(r, 8, h - 26, r.textWidth(coords, false) + 16, 18, 6, Draw.withAlpha(Palette.panel, 0.86f));
        r.drawText(coords, 16, h - 21, Palette.label, false);

        if (!message.isEmpty()) {
            int width = r.textWidth(message, false) + 16;
            Draw.roundedRect(r, w - width - 8, h - 26, width, 18, 6, Draw.withAlpha(Palette.panel, 0.86f));
            r.drawText(message, w - width, h - 21, Palette.label, false);
        }

        // The small right-click menu.
        if (menuX >= 0) {
            // Keeps the 144x84 menu box inside the canvas near the right and bottom edges.
            int mx = Math.min(menuX, w - 150);
            int my = Math.min(menuY, h - 90);
            Draw.roundedRect(r, mx, my, 144, 84, 6, Palette.panel, Palette.border);
            r.drawText("X " + menuBlockX + "  Z " + menuBlockZ, mx + 8, my + 7, Palette.text, false);
            // Each menu action sets menuX to -1 so the menu closes after use.
            buttons.button(r, mx + 6, my + 20, 132, 18, "Add waypoint here", false, () -> {
                class_746 player = field_22787.field_1724;
                menuX = -1;
                ClientHooks.setScreen(WaypointScreen.openAt(this, menuBlockX,
                        player == null ? 64 : player.method_31478(), menuBlockZ));
            });
            buttons.button(r, mx + 6, my + 41, 132, 18, "Teleport here", false, () -> {
                class_746 player = field_22787.field_1724;
                menuX = -1;
                if (player != null) {
                    // Passes a command string to field_3944 using the menu's block X and Z; "~"
                    // keeps the current height. Then the map closes.
                    player.field_3944.method_45730("tp @s " + menuBlockX + " ~ " + menuBlockZ);
                    method_25419();
                }
            });
            buttons.button(r, mx + 6, my + 62, 132, 18, "Copy coordinates", false, () -> {
                field_22787.field_1774.method_1455(menuBlockX + " " + menuBlockZ);
                message = "Copied " + menuBlockX + " " + menuBlockZ + ".";
                menuX = -1;
            });
        }
        r.end();
    }

    @Override
    public void method_25419() {
        // Closing always returns to the screen that opened the map.
        ClientHooks.setScreen(parent);
    }

    @Override
    protected boolean onMouseClick(double mouseX, double mouseY, int button, boolean event) {
        // Left clicks go to the buttons first, so pressing a button neither starts a drag nor
        // closes the menu before its action runs.
        if (button == 0 && buttons.click(mouseX / guiScale, mouseY / guiScale)) return true;
        // While the menu is open, any other click only closes it.
        if (menuX >= 0) {
            menuX = -1;
            return true;
        }
        if (button == 0) {
            dragging = true;
            return true;
        } else if (button == 1) {
            menuX = (int) (mouseX / guiScale);
            menuY = (int) (mouseY / guiScale);
            // The block under the cursor uses the screen size in field_22789 and field_22790, the
            // same projection the scroll handler uses.
            menuBlockX = class_3532.method_15357(screenToWorldX(field_22789) + mouseX / zoom);
            menuBlockZ = class_3532.method_15357(screenToWorldZ(field_22790) + mouseY / zoom);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onMouseDrag(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!dragging) return false;
        // Moves the centre opposite to the mouse so the map follows the cursor. A 10 px drag to
        // the right at zoom 2 moves the centre 5 blocks towards -X.
        centerX -= dx / zoom;
        centerZ -= dy / zoom;
        return true;
    }

    @Override
    protected boolean onMouseRelease(double mouseX, double mouseY, int button) {
        buttons.release();
        dragging = false;
        // Returns false after clearing the button press and drag state, so the release is not
        // marked as handled.
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Horizontal-only scrolls are ignored.
        if (vertical == 0) return false;
        // Zoom around the cursor, so the place you point at stays put.
        double worldX = screenToWorldX(field_22789) + mouseX / zoom;
        double worldZ = screenToWorldZ(field_22790) + mouseY / zoom;
        // Each notch multiplies the zoom by 1.25 or 0.8, clamped to MIN_SCALE..MAX_SCALE.
        zoom = Math.max(MIN_SCALE, Math.min(MAX_SCALE, zoom * (vertical > 0 ? 1.25 : 0.8)));
        // Example: width 800, centre 0, zoom 1, mouse at 600 gives worldX 200. At zoom 1.25 the
        // centre becomes 200 - 200/1.25 = 40, and 600 px still maps back to 200.
        centerX = worldX - (mouseX - field_22789 / 2.0) / zoom;
        centerZ = worldZ - (mouseY - field_22790 / 2.0) / zoom;
        return true;
    }

    @Override
    protected boolean onKeyPress(int keyCode, String key, boolean press) {
        dev.amethyst.client.feature.WorldMap module = dev.amethyst.client.feature.WorldMap.getInstance();
        // The module's open key also closes the map, so one key toggles it.
        if (module != null && key.equals(module.openKey.stringValue())) {
            method_25419();
            return true;
        }
        // Escape only closes the right-click menu here; with the menu shut the key is not handled,
        // and it returns false.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && menuX >= 0) {
            menuX = -1;
            return true;
        }
        return false;
    }

    /**
     * Zoom limits in pixels per block: one pixel per 8 blocks up to 8 pixels per block.
     */
    private static final double MIN_SCALE = 0.125;
    private static final double MAX_SCALE = 8.0;
}
