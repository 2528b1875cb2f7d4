/*
 * Draws a centred panel that shows either the waypoint list or an editor, chosen by whether
 * editedWaypoint is non-null. Each frame, render draws buttons and click regions through
 * scrollBox, and mouseClicked passes left clicks back to it. The list view changes
 * WaypointManager's list directly and calls save after each change. The editor fills five text
 * fields, which saveWaypoint parses to create a waypoint or write back into the edited one. Keys
 * go to the focused field first, then to Enter and Escape.
 */
package dev.amethyst.client.ui;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.RenderUtil;
import dev.amethyst.client.screen.BaseScreen;
import dev.amethyst.client.screen.ClientHelper;
import dev.amethyst.client.waypoints.WaypointManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Full waypoint manager: a scrollable list with per-waypoint share / edit /
 * hide / delete plus teleport, Xaero import and pasting shared waypoints, and
 * an inline editor for adding or editing waypoints.
 */
public final class WaypointScreen extends BaseScreen {

    /**
     * Restored by onClose, which Cancel or Escape in one-shot mode, a one-shot save and teleport
     * all reach.
     */
    private final Screen parentScreen;
    /**
     * Used by both views for hover tests, buttons and click regions, always with mouse coordinates
     * divided by guiScale.
     */
    private final MouseTracker scrollBox = new MouseTracker();
    /**
     * Scale from the last render, 1 until the first frame; mouseClicked divides by it so clicks
     * line up with what was drawn.
     */
    private float guiScale = 1f;
    /**
     * Pixels scrolled down the list; mouseScrolled may push it out of range, and
     * renderWaypointList clamps it each frame.
     */
    private double scrollOffset;
    /**
     * Waypoint whose trash icon was clicked once; its row then shows a Delete? button that removes
     * it on the second click.
     */
    private WaypointManager.Waypoint pendingDelete;

    /** Non-null while the editor view is shown (adding or editing one). */
    private WaypointManager.Waypoint editedWaypoint;
    /**
     * When true, saveWaypoint creates a new waypoint and the placeholder in editedWaypoint only
     * keeps the editor view open.
     */
    private boolean creating; // else editing editedWaypoint
    /** Set when the screen was opened for a single "add here" — saving/cancelling closes it. */
    private boolean closeOnFinish;

    /**
     * The second argument caps length in setText, so typed or pasted text past it is cut off; the
     * letters field keeps two characters.
     */
    private final TextInputField nameField = new TextInputField("Name", 32);
    private final TextInputField abField = new TextInputField("AB", 2);
    private final TextInputField xField = new TextInputField("X", 9);
    private final TextInputField yField = new TextInputField("Y", 6);
    private final TextInputField zField = new TextInputField("Z", 9);
    /**
     * Index into WaypointManager.COLORS, set by the swatches.
     */
    private int colorIndex;
    private String errorMessage = "";
    /**
     * Result of the last import or paste, shown until replaced.
     */
    private String statusMessage = "";

    public WaypointScreen(Screen parentScreen) {
        super(Component.literal("Waypoints"));
        this.parentScreen = parentScreen;
    }

    /** Opens a one-shot editor for adding a waypoint at a position. */
    public static WaypointScreen create(Screen parent, int x, int y, int z) {
        // One-shot mode: the editor opens at once, and saving or cancelling returns to the parent
        // instead of the list.
        WaypointScreen screen = new WaypointScreen(parent);
        screen.closeOnFinish = true;
        screen.startEditing(null, x, y, z);
        return screen;
    }

    /**
     * With null it prepares a new waypoint at the given position; otherwise it loads that
     * waypoint's values and ignores the position arguments.
     */
    private void startEditing(WaypointManager.Waypoint waypoint, int defaultX, int defaultY, int defaultZ) {
        editedWaypoint = waypoint;
        creating = waypoint == null;
        errorMessage = "";
        if (waypoint == null) {
            // Number the new waypoint would get: three existing give "Waypoint 4".
            int existing = WaypointManager.getWaypoints().size() + 1;
            nameField.setText("Waypoint " + existing);
            abField.setText("");
            xField.setText(String.valueOf(defaultX));
            yField.setText(String.valueOf(defaultY));
            zField.setText(String.valueOf(defaultZ));
            // With number 4, index 4 % 8 picks the fifth entry, so new waypoints made one after
            // another get different colours.
            colorIndex = new int[] {9, 10, 11, 12, 13, 14, 6, 5}[existing % 8]; // cycles the palette
        } else {
            nameField.setText(waypoint.name);
            abField.setText(waypoint.abbreviation);
            xField.setText(String.valueOf(waypoint.x));
            yField.setText(String.valueOf(waypoint.y));
            zField.setText(String.valueOf(waypoint.z));
            colorIndex = waypoint.colorIndex;
        }
        // Puts the caret in the name field so typing starts there.
        nameField.focused = true;
        // For a new waypoint this placeholder only switches render to the editor; it is never
        // added, because saveWaypoint creates its own.
        editedWaypoint = waypoint == null ? new WaypointManager.Waypoint() : waypoint;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected boolean isDimmed() {
        return true;
    }

    /**
     * Fixed order used for Tab cycling and for routing keys and characters.
     */
    private TextInputField[] inputFields() {
        return new TextInputField[] {nameField, abField, xField, yField, zField};
    }

    @Override
    protected void render(Canvas canvas, int mouseX, int mouseY, float delta) {
        canvas.fillRect(0, 0, width, height, Theme.BACKGROUND);
        DrawContext ctx = DrawContext.of(canvas);
        // Kept for the input handlers, which get unscaled mouse positions.
        guiScale = ctx.scale();
        scrollBox.update(mouseX / guiScale, mouseY / guiScale);

        // The panel is at most 560 by 380, shrinks to keep a 20-pixel margin on each side, and is
        // centred; a 400-wide scaled screen gives width 360 at x 20.
        int boxWidth = Math.min(ctx.width() - 40, 560);
        int boxHeight = Math.min(ctx.height() - 40, 380);
        int boxX = (ctx.width() - boxWidth) / 2;
        int boxY = (ctx.height() - boxHeight) / 2;
        RenderUtil.fillRoundedRect(ctx, boxX, boxY, boxWidth, boxHeight, 10f,
                RenderUtil.withAlpha(Theme.PANEL, 0.86F), RenderUtil.withAlpha(Theme.SURFACE, 0.8));

        if (editedWaypoint != null) {
            renderEditor(ctx, boxX + 16, boxY + 14, boxWidth - 32, boxHeight - 28);
        } else {
            renderWaypointList(ctx, boxX + 16, boxY + 14, boxWidth - 32, boxHeight - 28);
        }
        ctx.end();
    }

    // --- List view -------------------------------------------------------

    private void renderWaypointList(Canvas canvas, int x, int y, int width, int height) {
        Headings.drawScaledTitle(canvas, "Waypoints", x, y + 2);

        String world = WaypointManager.getCurrentDimension();
        List<WaypointManager.Waypoint> visible = WaypointManager.getWaypoints();

        // Starts a new waypoint at the player's block position, or at 0, 64, 0 when no player
        // exists.
        scrollBox.drawButton(canvas, x + width - 110, y, 110, 20, "Add waypoint", true,
                () -> {
                    LocalPlayer player = minecraft.player;
                    startEditing(null,
                            player == null ? 0 : player.getBlockX(),
                            player == null ? 64 : player.getBlockY(),
                            player == null ? 0 : player.getBlockZ());
                });
        scrollBox.drawButton(canvas, x + width - 412, y, 146, 20, "Import from Xaero's", false, () -> {
            WaypointManager.getWaypoints();
            // Negative is reported as no Xaero waypoints for this world, zero as all already
            // present, anything else as the count imported.
            int imported = WaypointManager.importXaero();
            statusMessage = imported < 0 ? "Xaero's Minimap has no waypoints for this world."
                    : imported == 0 ? "Xaero's waypoints are already here."
                    : "Imported " + imported + " waypoints from Xaero's Minimap.";
        });
        scrollBox.drawButton(canvas, x + width - 260, y, 144, 20, "Paste shared waypoint", false,
                () -> {
                    // Null means the clipboard did not parse as a shared waypoint.
                    WaypointManager.Waypoint shared = WaypointManager.parseShared(minecraft.keyboardHandler.getClipboard());
                    if (shared == null) {
                        statusMessage = "Copy a shared waypoint (xaero-waypoint:...) from chat first.";
                    } else {
                        // Appends to the manager's list directly, then persists.
                        WaypointManager.getWaypoints().add(shared);
                        WaypointManager.save();
                        statusMessage = "Added " + shared.name + ".";
                    }
                });
        if (!statusMessage.isEmpty()) {
            canvas.drawString(statusMessage, x + 120, y + 26, Theme.LABEL, false);
        }

        canvas.drawString(visible.isEmpty()
                        ? "No waypoints in this world yet. Press B in game, or Add waypoint."
                        : visible.size() + " in this world",
                x, y + 26, Theme.MUTED, false);

        // Rows are 30 high with a 4-pixel gap, so each takes 34.
        int listTop = y + 42;
        int rowHeight = 30;
        int listBottom = y + height;
        int contentHeight = visible.size() * (rowHeight + 4);
        // Clamps scrolling to 0 through content minus viewport: 10 waypoints give 340, a 352-high
        // area leaves a 310 viewport, so the range is 0 to 30. A shorter list pins it at 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - (listBottom - listTop))));
        canvas.scissor(x - 2, listTop, x + width + 2, listBottom);

        // Rows start shifted up by the scroll; the scissor hides anything drawn outside the list.
        int rowY = listTop - (int) scrollOffset;
        LocalPlayer player = minecraft.player;
        // Iterates over a snapshot of the list.
        for (WaypointManager.Waypoint w : List.copyOf(visible)) {
            // Rows wholly outside the viewport are not drawn but still advance rowY, so later rows
            // keep their places.
            if (rowY + rowHeight < listTop || rowY > listBottom) {
                rowY += rowHeight + 4;
                continue;
            }
            double dist = WaypointManager.distanceTo(w, world);
            boolean sameWorld = dist != 0;
            RenderUtil.fillRoundedRect(canvas, x, rowY, width, rowHeight, 5f, Theme.ROW_BORDER, Theme.ROW);

            // Colour swatch with the initials.
            RenderUtil.fillRoundedRect(canvas, x + 7, rowY + 7, 16, 16, 3f, w.getColor(), 0xFF000000);
            // Black initials on light swatches, white on dark ones.
            int initialsColor = brightness(w.getColor()) > 140 ? 0xFF000000 : 0xFFFFFFFF;
            canvas.drawText(w.abbreviation, x + 15 - canvas.textWidth(w.abbreviation) / 2, rowY + 11,
                    initialsColor, false);

            // Names are fitted to 150 pixels.
            canvas.drawString(MouseTracker.fitText(canvas, w.name, 150, true), x + 30, rowY + 6,
                    w.visible ? Theme.TEXT : Theme.MUTED, true);
            String meta = w.x + ", " + w.y + ", " + w.z + "  " + dimensionName(w.dimension);
            if (sameWorld && player != null) {
                double dx = (w.x * dist + 0.5) - player.getX();
                double dz = (w.z * dist + 0.5) - player.getZ();
                meta += String.format(Locale.ROOT, "  ·  %.0fm", Math.sqrt(dx * dx + dz * dz));
            }
            canvas.drawString(MouseTracker.fitText(canvas, meta, width - 300, false), x + 30, rowY + 17,
                    Theme.MUTED, false);

            // Icon buttons right-aligned.
            int bx = x + width - 6;
            // Buttons are laid out right to left by subtracting each width plus a gap from bx; the
            // trash icon sits 26 pixels in from the right edge.
            bx -= 20;
            // A pending delete widens this slot to a 50-wide confirm button, moving every button
            // to its left 30 pixels further over.
            if (w == pendingDelete) {
                bx -= 30;
                scrollBox.drawButton(canvas, bx, rowY + 6, 50, 18, "Delete?", false, () -> {
                    WaypointManager.removeWaypoint(w);
                    pendingDelete = null;
                });
            } else {
                scrollBox.drawIconButton(canvas, bx, rowY + 6, 18, "trash", Theme.MUTED, () -> pendingDelete = w);
            }
            bx -= 62;
            scrollBox.drawButton(canvas, bx, rowY + 6, 58, 18, "Teleport", false, () -> teleportTo(w));
            bx -= 48;
            // Share puts the encoded waypoint into the chat box.
            scrollBox.drawButton(canvas, bx, rowY + 6, 44, 18, "Share", false,
                    () -> ClientHelper.openChat(WaypointManager.encode(w)));
            bx -= 40;
            scrollBox.drawButton(canvas, bx, rowY + 6, 36, 18, "Edit", false, () -> startEditing(w, 0, 0, 0));
            bx -= 24;
            // Toggles visibility and saves at once; hidden waypoints show a muted name.
            scrollBox.drawIconButton(canvas, bx, rowY + 6, 18, w.visible ? "eye" : "x",
                    w.visible ? Theme.ACCENT : Theme.MUTED, () -> {
                        w.visible = !w.visible;
                        WaypointManager.save();
                    });
            rowY += rowHeight + 4;
        }
        canvas.flush();
    }

    // --- Editor view -------------------------------------------------------

    private void renderEditor(Canvas canvas, int x, int y, int width, int height) {
        Headings.drawScaledTitle(canvas, creating ? "New waypoint" : "Edit waypoint", x, y + 2);
        int rowY = y + 34;

        canvas.drawString("Name", x, rowY + 6, Theme.LABEL, false);
        nameField.render(canvas, scrollBox, x + 70, rowY, width - 160, 20, null);
        canvas.drawString("Letters", x + width - 84, rowY + 6, Theme.LABEL, false);
        abField.render(canvas, scrollBox, x + width - 40, rowY, 40, 20, null);
        rowY += 30;

        canvas.drawString("Position", x, rowY + 6, Theme.LABEL, false);
        // Three coordinate fields split what is left after the 70-pixel label column and two
        // 8-pixel gaps; width 528 gives 147 each.
        int fieldWidth = (width - 70 - 16) / 3;
        xField.render(canvas, scrollBox, x + 70, rowY, fieldWidth, 20, null);
        yField.render(canvas, scrollBox, x + 70 + fieldWidth + 8, rowY, fieldWidth, 20, null);
        zField.render(canvas, scrollBox, x + 70 + (fieldWidth + 8) * 2, rowY, fieldWidth, 20, null);
        rowY += 30;

        canvas.drawString("Colour", x, rowY + 6, Theme.LABEL, false);
        // Swatches every 22 pixels; clicking one sets colorIndex, and the selected one gets an
        // accent fill and an outline.
        for (int i = 0; i < WaypointManager.COLORS.length; i++) {
            int swatchX = x + 70 + i * 22;
            int index = i;
            RenderUtil.fillRoundedRect(canvas, swatchX, rowY + 1, 18, 18, 4f, WaypointManager.COLORS[i],
                    colorIndex == i ? Theme.ACCENT : Theme.SURFACE);
            if (colorIndex == i) {
                RenderUtil.outlineRect(canvas, swatchX - 2, rowY - 1, 22, 22, Theme.FOCUSED);
            }
            scrollBox.onClick(swatchX, rowY + 1, 18, 18, () -> colorIndex = index);
        }
        rowY += 34;

        LocalPlayer player = minecraft.player;
        if (player != null) {
            // Shown only when a player exists; reads the player's block position when clicked.
            scrollBox.drawButton(canvas, x + 70, rowY, 150, 20, "Use my position", false,
                    () -> {
                        xField.setText(String.valueOf(player.getBlockX()));
                        yField.setText(String.valueOf(player.getBlockY()));
                        zField.setText(String.valueOf(player.getBlockZ()));
                    });
        }
        rowY += 34;
        scrollBox.drawButton(canvas, x + 70, rowY, 100, 20, "Save", true, this::saveWaypoint);
        // Cancel writes nothing back, so field edits are discarded.
        scrollBox.drawButton(canvas, x + 176, rowY, 100, 20, "Cancel", false, () -> {
            editedWaypoint = null;
            if (closeOnFinish) {
                onClose();
            }
        });
        if (!errorMessage.isEmpty()) {
            canvas.drawString(errorMessage, x + 70, rowY + 30, Theme.ERROR, false);
        }
    }

    /**
     * Parses the three coordinates first; if any fails, errorMessage is set and the editor stays
     * open with nothing saved. A blank name becomes "Waypoint", blank letters are derived from the
     * name, and typed letters are upper-cased.
     */
    private void saveWaypoint() {
        int px;
        int py;
        int pz;
        try {
            px = Integer.parseInt(xField.getText().trim());
            py = Integer.parseInt(yField.getText().trim());
            pz = Integer.parseInt(zField.getText().trim());
        } catch (NumberFormatException invalid) {
            errorMessage = "The position must be three whole numbers.";
            return;
        }
        String name = nameField.getText().trim().isEmpty() ? "Waypoint" : nameField.getText().trim();
        String abbreviation = abField.getText().trim().isEmpty()
                ? WaypointManager.abbreviationFor(name)
                : abField.getText().trim().toUpperCase(Locale.ROOT);

        if (creating) {
            // Only the abbreviation is set after creation, so save must follow.
            WaypointManager.Waypoint created = WaypointManager.createWaypoint(name, px, py, pz, colorIndex, false);
            created.abbreviation = abbreviation;
            WaypointManager.save();
            editedWaypoint = null;
            if (closeOnFinish) {
                onClose();
            }
            return;
        }
        // Edits change the listed waypoint in place, then persist.
        editedWaypoint.name = name;
        editedWaypoint.abbreviation = abbreviation;
        editedWaypoint.x = px;
        editedWaypoint.y = py;
        editedWaypoint.z = pz;
        editedWaypoint.colorIndex = colorIndex;
        WaypointManager.save();
        editedWaypoint = null;
    }

    /**
     * Sends a tp command for the player and closes the screen.
     */
    private void teleportTo(WaypointManager.Waypoint waypoint) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // Teleporting happens server-side as an ordinary command.
        player.connection.sendCommand("tp @s " + waypoint.x + " " + waypoint.y + " " + waypoint.z);
        onClose();
    }

    /**
     * Short names for the three vanilla dimensions; any other id is shown as it is.
     */
    private static String dimensionName(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dimension;
        };
    }

    /**
     * Weighted red 3, green 6, blue 1, divided by 10, giving 0 to 255 and ignoring alpha;
     * 0xFFFFFF00 gives (765 + 1530 + 0) / 10 = 229.
     */
    private static int brightness(int color) {
        return (((color >> 16) & 0xFF) * 3 + ((color >> 8) & 0xFF) * 6 + (color & 0xFF)) / 10;
    }

    /**
     * Returns to the parent screen rather than closing to the game.
     */
    @Override
    public void onClose() {
        ClientHelper.setScreen(parentScreen);
    }

    // --- Input -----------------------------------------------------------

    @Override
    protected boolean mouseClicked(double mouseX, double mouseY, int button, boolean doubled) {
        // Every field is unfocused first, so only a field whose region was clicked regains focus;
        // a click elsewhere leaves none focused.
        for (TextInputField field : inputFields()) {
            field.focused = false;
        }
        // Only the left button; coordinates are rescaled to match those passed to update in
        // render.
        if (button == 0 && scrollBox.click(mouseX / guiScale, mouseY / guiScale)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each wheel step moves 18 pixels, positive deltaY scrolling up; the range is enforced on
        // the next render.
        scrollOffset -= deltaY * 18;
        return true;
    }

    @Override
    protected boolean handleKeyInput(int keyCode, String glyph, boolean modifier) {
        // Only the editor handles keys; the list view consumes none here.
        if (editedWaypoint != null) {
            for (TextInputField field : inputFields()) {
                // Tab, key 43, is checked before the focused field sees the key.
                if (field.focused && keyCode == 43) {
                    // Tab jumps to the next field, wrapping from the last back to the first.
                    TextInputField[] fields = inputFields();
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i] == field) {
                            field.focused = false;
                            fields[(i + 1) % fields.length].focused = true;
                            return true;
                        }
                    }
                }
                // Enter or keypad Enter in a focused field unfocuses it and saves. Escape there
                // only unfocuses it, so a second Escape is needed to leave the editor.
                if (field.handleKey(keyCode, modifier, minecraft.keyboardHandler::getClipboard)) {
                    if (keyCode == 40 || keyCode == 88) {
                        saveWaypoint();
                    }
                    return true;
                }
            }
            // Enter or keypad Enter saves anywhere in the editor.
            if (keyCode == 40 || keyCode == 88) {
                saveWaypoint();
                return true;
            }
            // Escape leaves the editor.
            if (keyCode == 41) {
                // With no field focused, Escape discards the edit like Cancel.
                editedWaypoint = null;
                if (closeOnFinish) {
                    onClose();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    protected boolean charTyped(int codePoint) {
        // Only a focused field accepts characters, so the first focused one in order takes the
        // character.
        for (TextInputField field : inputFields()) {
            if (field.charTyped(codePoint)) {
                return true;
            }
        }
        return false;
    }
}
