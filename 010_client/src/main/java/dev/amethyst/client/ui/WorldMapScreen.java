/*
 * Shows a pannable, zoomable world map: each frame lazily centres the view once, draws explored
 * terrain tiles, optional chunk lines, other players, waypoints and the local player, then hands
 * off to renderUi for the GUI-scaled header, readout and right-click menu. The view state (centre,
 * scale) is shared between rendering and the mouse handlers, which convert between screen pixels
 * and world blocks through toWorldX/toWorldZ. renderUi must run before clicks are handled, because
 * it caches the GUI scale and registers the buttons that mouseClicked hit-tests.
 */
package dev.amethyst.client.ui;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.feature.hud.WaypointIcons;
import dev.amethyst.client.feature.module.WorldMapModule;
import dev.amethyst.client.map.MapTiles;
import dev.amethyst.client.map.WaypointManager;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.RenderUtil;
import dev.amethyst.client.screen.BaseScreen;
import dev.amethyst.client.screen.ClientHelper;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The world map screen: a pan / zoom view of the recorded map tiles, with other players,
 * waypoint markers and the local player drawn on top.
 */
public final class WorldMapScreen extends BaseScreen {
    /**
     * Zoom limits in pixels per block; mouseScrolled clamps every zoom step into this range.
     */
    private static final double MIN_SCALE = 0.125;
    private static final double MAX_SCALE = 8.0;

    /**
     * The screen that onClose returns to.
     */
    private final Screen parentScreen;
    /**
     * Registers buttons while they are drawn and resolves clicks against them, both in GUI-scaled
     * coordinates.
     */
    private final MouseTracker buttons = new MouseTracker();
    /**
     * Cached from the draw context on each render so mouse handlers can divide raw coordinates
     * into GUI space; stays 1.0 until the first render.
     */
    private float guiScale = 1.0F;

    /** The world coordinates at the centre of the view, and the zoom in pixels per block. */
    private double centerX;
    private double centerZ;
    private double scale = 1.0;
    /**
     * Set only by a left click that hits no control and no open menu, so drags that start on a
     * button do not pan.
     */
    private boolean dragging;
    /**
     * Lets centring wait until the first render, when the player may be available.
     */
    private boolean centered;

    /** An open right-click menu (screen pixels), and the block coordinates it was opened over. */
    private int menuX = -1;
    /**
     * The menu counts as closed whenever menuX is negative, so only menuX is reset to dismiss it.
     */
    private int menuY;
    private int menuBlockX;
    private int menuBlockZ;

    /**
     * Shown at the bottom right until the screen is closed; set only by the copy action.
     */
    private String statusMessage = "";

    public WorldMapScreen(Screen parentScreen) {
        super(Component.literal("World map"));
        this.parentScreen = parentScreen;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void centerOnPlayer() {
        LocalPlayer player = minecraft.player;
        if (player != null) {
            centerX = player.getX();
            centerZ = player.getZ();
        } else {
            // No player: start at the middle of the first recorded tile.
            List<int[]> known = MapTiles.knownTiles();
            // If nothing is recorded the centre keeps its previous value, yet centered is still
            // set, so this fallback is tried only once.
            if (!known.isEmpty()) {
                // Tiles are 512 blocks wide, so tile (2, -1) centres the view on blocks (1280,
                // -256).
                centerX = known.get(0)[0] * 512 + 256.0;
                centerZ = known.get(0)[1] * 512 + 256.0;
            }
        }
        centered = true;
    }

    /** World X at the left edge of a view this wide. */
    private double toWorldX(int screenWidth) {
        // Half the width converted to blocks: centre 100, width 800, scale 2 gives 100 - 200 =
        // -100.
        return centerX - screenWidth / 2.0 / scale;
    }

    /** World Z at the top edge of a view this tall. */
    private double toWorldZ(int screenHeight) {
        return centerZ - screenHeight / 2.0 / scale;
    }

    @Override
    protected void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        if (!centered) {
            centerOnPlayer();
        }
        WorldMapModule module = WorldMapModule.get();
        int width = canvas.width();
        int height = canvas.height();

        // Background.
        canvas.fill(0, 0, width, height, 0xFF0B0B0E);
        double leftWorld = toWorldX(width);
        double topWorld = toWorldZ(height);

        // 1) Terrain tiles.
        int firstTileX = Mth.floor(leftWorld / 512.0);
        // The right edge is the left edge plus the view width in blocks; with leftWorld -100,
        // width 800 and scale 2 the view spans -100 to 300, so tiles -1 and 0 are visited.
        int lastTileX = Mth.floor((leftWorld + width / scale) / 512.0);
        int firstTileZ = Mth.floor(topWorld / 512.0);
        int lastTileZ = Mth.floor((topWorld + height / scale) / 512.0);
        for (int tileZ = firstTileZ; tileZ <= lastTileZ; tileZ++) {
            for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
                Identifier tile = MapTiles.tileTexture(tileX, tileZ);
                if (tile == null) {
                    continue; // never explored
                }
                // Each edge is floored separately and the size is taken as the difference, so
                // neighbouring tiles share an exact pixel boundary and no gaps or overlaps appear
                // from rounding.
                int left = (int) Math.floor((tileX * 512.0 - leftWorld) * scale);
                int top = (int) Math.floor((tileZ * 512.0 - topWorld) * scale);
                int right = (int) Math.floor(((tileX + 1) * 512.0 - leftWorld) * scale);
                int bottom = (int) Math.floor(((tileZ + 1) * 512.0 - topWorld) * scale);
                // The whole 512 by 512 texture is stretched onto the on-screen rectangle of the
                // tile.
                canvas.blit(tile.toString(), left, top, right - left, bottom - top, 0.0F, 0.0F, 512, 512, 512, 512);
            }
        }

        // 2) Chunk gridlines, when zoomed in far enough.
        if (module != null && module.chunkGrid.get() && scale >= 2.0) {
            int line = 0x18FFFFFF;
            int firstChunkX = Mth.floor(leftWorld / 16.0);
            int lastChunkX = Mth.floor((leftWorld + width / scale) / 16.0);
            for (int chunkX = firstChunkX; chunkX <= lastChunkX; chunkX++) {
                int screenX = (int) Math.round((chunkX * 16 - leftWorld) * scale);
                canvas.fill(screenX, 0, screenX + 1, height, line);
            }
            int firstChunkZ = Mth.floor(topWorld / 16.0);
            int lastChunkZ = Mth.floor((topWorld + height / scale) / 16.0);
            for (int chunkZ = firstChunkZ; chunkZ <= lastChunkZ; chunkZ++) {
                int screenY = (int) Math.round((chunkZ * 16 - topWorld) * scale);
                canvas.fill(0, screenY, width, screenY + 1, line);
            }
        }

        ClientLevel level = minecraft.level;
        LocalPlayer self = minecraft.player;

        // 3) Other players, drawn as their heads with a name below.
        if (level != null && (module == null || module.showPlayers.get())) {
            for (AbstractClientPlayer other : level.players()) {
                if (other == self) {
                    continue;
                }
                int screenX = (int) Math.round((other.getX() - leftWorld) * scale);
                int screenY = (int) Math.round((other.getZ() - topWorld) * scale);
                // A 20-pixel margin keeps markers that are only partly off screen, since the head
                // and label extend past the centre point.
                if (screenX < -20 || screenY < -20 || screenX > width + 20 || screenY > height + 20) {
                    continue;
                }
                canvas.fill(screenX - 5, screenY - 5, screenX + 5, screenY + 5, 0xC0000000);
                canvas.drawHead(other.getSkin(), screenX - 4, screenY - 4, 8);
                String name = other.getName().getString();
                canvas.push();
                canvas.translate(screenX, screenY + 6);
                canvas.scale(0.5F);
                // Text is drawn after halving the scale, so an offset of half the full width
                // centres the half-size label under the head.
                canvas.drawText(name, -canvas.textWidth(name) / 2, 0, -1, true);
                canvas.pop();
            }
        }

        // 4) Waypoint markers.
        if (module == null || module.showWaypoints.get()) {
            String dimension = WaypointManager.currentDimension();
            for (WaypointManager.Waypoint waypoint : WaypointManager.waypoints()) {
                // A zero factor means the waypoint is not shown in the current dimension;
                // otherwise its stored coordinates are multiplied by it before placement.
                double fade = WaypointManager.coordinateScale(waypoint, dimension);
                if (!waypoint.visible || fade == 0.0) {
                    continue;
                }
                // Centred on the block.
                int screenX = (int) Math.round((waypoint.x * fade + 0.5 - leftWorld) * scale);
                int screenY = (int) Math.round((waypoint.z * fade + 0.5 - topWorld) * scale);
                if (screenX < -20 || screenY < -20 || screenX > width + 20 || screenY > height + 20) {
                    continue;
                }
                WaypointIcons.draw(canvas, waypoint, screenX, screenY, 1.2F);
                // Names are dropped when zoomed out beyond one pixel per four blocks.
                if (scale >= 0.25) {
                    canvas.push();
                    canvas.translate(screenX, screenY + 8);
                    canvas.scale(0.5F);
                    canvas.drawText(waypoint.name, -canvas.textWidth(waypoint.name) / 2, 0, -1, true);
                    canvas.pop();
                }
            }
        }

        // 5) The local player, as an arrow pointing where they face.
        if (self != null) {
            // Drawn after the players and waypoints so the local arrow stays on top.
            int screenX = (int) Math.round((self.getX() - leftWorld) * scale);
            int screenY = (int) Math.round((self.getZ() - topWorld) * scale);
            canvas.push();
            canvas.translate(screenX, screenY);
            // The player's yaw is rotated by a half turn before drawing the arrow icon.
            canvas.rotate(self.getYRot() + 180.0F);
            canvas.drawIcon("arrow", -5, -5, 10, -1);
            canvas.pop();
        }

        renderUi(canvas, mouseX, mouseY, width, height, leftWorld, topWorld);
    }

    private void renderUi(Canvas canvas, int mouseX, int mouseY, int width, int height, double leftWorld, double topWorld) {
        DrawContext d = DrawContext.of(canvas);
        guiScale = d.guiScale();
        // Buttons are tested in the same GUI-scaled space that mouseClicked divides into.
        buttons.setMouse(mouseX / guiScale, mouseY / guiScale);
        int sw = d.width();
        int sh = d.height();

        // Header, chrome and controls stay screen-sized: drawn back in GUI-scale space.
        RenderUtil.roundedRect(d, 8, 8, sw - 16, 26, 6.0F, RenderUtil.withAlpha(Colours.FILL, 0.86F));
        d.drawLabel("World map", 18, 17, Colours.TITLE, true);
        String dimension = WaypointManager.currentDimension();
        String label = switch (dimension) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dimension;
        };
        d.drawLabel(label, 18 + d.labelWidth("World map", true) + 10, 17, Colours.SUBTITLE, false);

        // Buttons are laid out right to left, each step moving by its width plus a 4-pixel gap;
        // Close spans sw - 76 to sw - 20.
        int x = sw - 16;
        x -= 60;
        buttons.button(d, x, 12, 56, 18, "Close", false, this::onClose);
        x -= 84;
        buttons.button(d, x, 12, 80, 18, "Waypoints", false, () -> ClientHelper.setScreen(new WaypointScreen(this)));
        x -= 98;
        buttons.button(d, x, 12, 94, 18, "Centre on me", false, () -> {
            LocalPlayer player = minecraft.player;
            if (player != null) {
                centerX = player.getX();
                centerZ = player.getZ();
            }
        });

        // The module may be off; the map still shows previously recorded tiles.
        if (WorldMapModule.get() == null) {
            d.drawLabel("Turn on the World map module to record where you go.", 18, 40, Colours.HINT, false);
        }

        // Cursor readout and the zoom the map is at.
        int cursorX = Mth.floor(leftWorld + mouseX / scale);
        int cursorZ = Mth.floor(topWorld + mouseY / scale);
        // A colour of zero marks an unexplored block; the zoom is rounded to whole numbers, so
        // scale 0.125 reads "1 px per 8 blocks".
        String readout = "X " + cursorX + "   Z " + cursorZ
                + (MapTiles.colourAt(cursorX, cursorZ) == 0 ? "   (not explored)" : "")
                + String.format(Locale.ROOT, "   %s", scale >= 1.0
                ? String.format(Locale.ROOT, "%.0f px per block", scale)
                : String.format(Locale.ROOT, "1 px per %.0f blocks", 1.0 / scale));
        int roWidth = d.labelWidth(readout, false) + 16;
        RenderUtil.roundedRect(d, 8, sh - 26, roWidth, 18, 6.0F, RenderUtil.withAlpha(Colours.FILL, 0.86F));
        d.drawLabel(readout, 16, sh - 21, Colours.TEXT, false);

        if (!statusMessage.isEmpty()) {
            int smWidth = d.labelWidth(statusMessage, false) + 16;
            RenderUtil.roundedRect(d, sw - smWidth - 8, sh - 26, smWidth, 18, 6.0F, RenderUtil.withAlpha(Colours.FILL, 0.86F));
            d.drawLabel(statusMessage, sw - smWidth, sh - 21, Colours.TEXT, false);
        }

        if (menuX >= 0) {
            // Clamped so the 144 by 84 menu stays on screen with a small margin.
            int mx = Math.min(menuX, sw - 150);
            int my = Math.min(menuY, sh - 90);
            RenderUtil.roundedRectOutlined(d, mx, my, 144, 84, 6.0F, Colours.FILL, Colours.BORDER);
            d.drawLabel("X " + menuBlockX + "  Z " + menuBlockZ, mx + 8, my + 7, Colours.SUBTITLE, false);
            buttons.button(d, mx + 6, my + 20, 132, 18, "Add waypoint here", false, () -> {
                // Without a player, the new waypoint gets height 64.
                int y = minecraft.player == null ? 64 : minecraft.player.getBlockY();
                menuX = -1;
                // The menu is closed first so that returning to this screen does not reopen it.
                ClientHelper.setScreen(WaypointScreen.create(this, menuBlockX, y, menuBlockZ));
            });
            buttons.button(d, mx + 6, my + 41, 132, 18, "Teleport here", false, () -> {
                menuX = -1;
                if (minecraft.player != null) {
                    // The tilde keeps the player's current height; the map closes only when a
                    // command was sent.
                    minecraft.player.connection.sendCommand("tp @s " + menuBlockX + " ~ " + menuBlockZ);
                    onClose();
                }
            });
            buttons.button(d, mx + 6, my + 62, 132, 18, "Copy coordinates", false, () -> {
                minecraft.keyboardHandler.setClipboard(menuBlockX + " " + menuBlockZ);
                statusMessage = "Copied " + menuBlockX + " " + menuBlockZ + ".";
                menuX = -1;
            });
        }
        // Ends the GUI-scaled context, so every UI draw must come before this call.
        d.end();
    }

    // ---- input ----

    @Override
    public void onClose() {
        ClientHelper.setScreen(parentScreen);
    }

    @Override
    protected boolean mouseClicked(double mouseX, double mouseY, int button, boolean double_) {
        // Only left clicks reach the controls, including the menu's own buttons.
        if (button == 0 && buttons.click(mouseX / guiScale, mouseY / guiScale)) {
            return true; // a control
        }
        // With a menu open, any other click is used up to close it rather than pan or open a new
        // menu.
        if (menuX >= 0) {
            menuX = -1; // click anywhere else only dismisses the menu
            return true;
        }
        if (button == 0) {
            dragging = true;
            return true;
        }
        if (button == 1) {
            // The menu position is kept in GUI-scaled pixels, while the block under the click uses
            // raw coordinates like the map.
            menuX = (int) (mouseX / guiScale);
            menuY = (int) (mouseY / guiScale);
            menuBlockX = Mth.floor(toWorldX(width) + mouseX / scale);
            menuBlockZ = Mth.floor(toWorldZ(height) + mouseY / scale);
            return true;
        }
        return false;
    }

    @Override
    protected boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!dragging) {
            return false;
        }
        // Moving the mouse 10 pixels right at scale 2 moves the centre 5 blocks west, so the map
        // follows the cursor.
        centerX -= deltaX / scale;
        centerZ -= deltaY / scale;
        return true;
    }

    @Override
    protected boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Every release clears both the button press state and panning, whichever button it was.
        buttons.release();
        dragging = false;
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY == 0.0) {
            return false;
        }
        // Zoom toward the cursor: the world point under it stays under it.
        double worldXUnderCursor = toWorldX(width) + mouseX / scale;
        double worldZUnderCursor = toWorldZ(height) + mouseY / scale;
        // Steps of 1.25 and 0.8 undo each other, so zooming in then out restores the scale unless
        // a limit was hit.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * (deltaY > 0.0 ? 1.25 : 0.8)));
        // Solved so the same world point lands under the cursor again: width 800, mouse at 600,
        // world point 200, new scale 1.25 gives centre 200 - 160 = 40, and 40 - 320 + 480 = 200.
        centerX = worldXUnderCursor - (mouseX - width / 2.0) / scale;
        centerZ = worldZUnderCursor - (mouseY - height / 2.0) / scale;
        return true;
    }

    /** The module's key closes the map; key code 41 dismisses an open menu. */
    @Override
    protected boolean handleTextInput(int keyCode, String text, boolean text1) {
        WorldMapModule module = WorldMapModule.get();
        // The module's key is compared with the typed text and checked before the menu key, so it
        // closes the map even while a menu is open.
        if (module != null && text.equals(module.key.get())) {
            onClose();
            return true;
        }
        if (keyCode == 41 && menuX >= 0) {
            menuX = -1;
            return true;
        }
        return false;
    }
}
