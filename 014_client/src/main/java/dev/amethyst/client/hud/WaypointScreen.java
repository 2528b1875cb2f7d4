/*
 * Shows a scrollable list of the current world's waypoints and, whenever selected is non-null, an
 * editor in its place, both drawn in one centred panel each frame. Each render registers the
 * clickable areas with the shared Widgets instance and stores the canvas scale. onMouseClick then
 * divides mouse positions by that scale before dispatching to those areas. setEntry loads the text
 * fields and switches to the editor, and saveEntry parses them and either adds a waypoint through
 * WaypointUtil or writes into the edited one before returning to the list. Keys go to the focused
 * field first, with Tab, Enter and Escape handled around them.
 */
package dev.amethyst.client.hud;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.background.AmethystScreen;
import dev.amethyst.client.background.Palette;
import dev.amethyst.client.background.TextField;
import dev.amethyst.client.background.Theme;
import dev.amethyst.client.background.Widgets;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.helper.OverlayScreen;
import dev.amethyst.client.map.WaypointUtil;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * The waypoint list and editor, drawn in one panel. The editor takes the place of the list while a
 * waypoint is being added or edited.
 */
public final class WaypointScreen extends OverlayScreen
{
    private final class_437 parentScreen;
    /**
     * Collects the buttons and hit areas drawn by the list and the editor so that onMouseClick can
     * dispatch clicks to them.
     */
    private final Widgets buttons = new Widgets();

    /**
     * Scale of the last rendered canvas; mouse input is divided by it so clicks line up with drawn
     * positions. It stays 1 until the first render.
     */
    private float guiScale = 1.0f;
    /**
     * Pixels scrolled down the list. The wheel handler can push it out of range, and renderList
     * clamps it before drawing.
     */
    private double scrollOffset;

    /** The waypoint awaiting a second click on its delete button, and the one being edited. */
    private WaypointUtil.Waypoint pendingDelete;
    private WaypointUtil.Waypoint selected;
    /**
     * Chooses between adding through WaypointUtil.addWaypoint and writing into selected when
     * saving.
     */
    private boolean isNew;
    /** True when opened through openAt; finishing the edit then closes the screen. */
    private boolean fromGame;

    private final TextField nameField = new TextField("Name", 32);
    private final TextField letterField = new TextField("AB", 2);
    private final TextField xField = new TextField("X", 9);
    private final TextField yField = new TextField("Y", 6);
    private final TextField zField = new TextField("Z", 9);
    /**
     * Index into WaypointUtil.COLORS chosen by the editor's swatches.
     */
    private int colorIndex;
    /**
     * Shown only under the editor's buttons; setEntry clears it.
     */
    private String errorMessage = "";
    /**
     * Shown in the list view and kept until another list action replaces it.
     */
    private String statusMessage = "";

    public WaypointScreen(class_437 parentScreen)
    {
        super(class_2561.method_43470("Waypoints"));
        this.parentScreen = parentScreen;
    }

    /** Creates a screen that opens straight into the editor for a new waypoint at the given position. */
    public static WaypointScreen openAt(class_437 parent, int x, int y, int z)
    {
        WaypointScreen screen = new WaypointScreen(parent);
        screen.fromGame = true;
        // A null waypoint puts the editor into new-entry mode with the given coordinates already
        // filled in.
        screen.setEntry(null, x, y, z);
        return screen;
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }

    @Override
    protected boolean hasOverlay()
    {
        return true;
    }

    private TextField[] fields()
    {
        // Order matters: Tab moves focus along this array and wraps from the Z field back to the
        // name.
        return new TextField[]{nameField, letterField, xField, yField, zField};
    }

    @Override
    protected void renderContent(DrawContext drawContext, int mouseX, int mouseY, float delta)
    {
        drawContext.fill(0, 0, this.field_22789, this.field_22790, Theme.overlay);
        Canvas hud = Canvas.begin(drawContext);
        guiScale = hud.scale();
        buttons.updateMouse(mouseX / guiScale, mouseY / guiScale);

        // Panel is capped at 560 by 380 and keeps a 20-pixel margin each side. For example, a 480
        // by 270 canvas gives a 440 by 230 panel at (20, 20).
        int panelWidth = Math.min(hud.getWidth() - 40, 560);
        int panelHeight = Math.min(hud.getHeight() - 40, 380);
        int panelX = (hud.getWidth() - panelWidth) / 2;
        int panelY = (hud.getHeight() - panelHeight) / 2;
        Draw.roundedRect(hud, panelX, panelY, panelWidth, panelHeight, 10.0f,
            Draw.withAlpha(Palette.panel, 0.86f), Draw.withAlpha(Palette.border, 0.8));

        // A non-null selected is the only switch between the two views.
        if (selected != null)
        {
            renderEditor(hud, panelX + 16, panelY + 14, panelWidth - 32, panelHeight - 28);
        }
        else
        {
            renderList(hud, panelX + 16, panelY + 14, panelWidth - 32, panelHeight - 28);
        }
        // Ends the scaled pass begun by Canvas.begin after both views have drawn.
        hud.end();
    }

    private void renderList(DrawContext drawContext, int x, int y, int width, int height)
    {
        AmethystScreen.drawScaledText(drawContext, "Waypoints", x, y + 2);

        String dimension = WaypointUtil.getDimension();
        List<WaypointUtil.Waypoint> waypoints = WaypointUtil.getWaypoints();

        // Without a player the new entry falls back to 0, 64, 0.
        buttons.button(drawContext, x + width - 110, y, 110, 20, "Add waypoint", true, () ->
        {
            class_746 player = this.field_22787.field_1724;
            setEntry(null,
                player == null ? 0 : player.method_31477(),
                player == null ? 64 : player.method_31478(),
                player == null ? 0 : player.method_31479());
        });
        buttons.button(drawContext, x + width - 412, y, 146, 20, "Import from Xaero's", false, () ->
        {
            WaypointUtil.getWaypoints();
            int imported = WaypointUtil.importedCount();
            // A negative count reports no waypoints to import, zero reports nothing new, and any
            // positive count is quoted back.
            this.statusMessage = imported < 0 ? "Xaero's Minimap has no waypoints for this world."
                : imported == 0 ? "Xaero's waypoints are already here."
                : "Imported " + imported + " waypoints from Xaero's Minimap.";
        });
        buttons.button(drawContext, x + width - 260, y, 144, 20, "Paste shared waypoint", false, () ->
        {
            WaypointUtil.Waypoint shared = WaypointUtil.parseShared(this.field_22787.field_1774.method_1460());
            // null means the text was not a shared waypoint, so nothing is added or saved.
            if (shared == null)
            {
                this.statusMessage = "Copy a shared waypoint (xaero-waypoint:...) from chat first.";
            }
            else
            {
                WaypointUtil.getWaypoints().add(shared);
                WaypointUtil.save();
                this.statusMessage = "Added " + shared.name + ".";
            }
        });
        if (!statusMessage.isEmpty())
        {
            drawContext.drawText(this.statusMessage, x + 120, y + 26, Palette.label, false);
        }
        // Shares the status line's y; the status text is offset 120 to the right so both can show.
        drawContext.drawText(waypoints.isEmpty()
            ? "No waypoints in this world yet. Press B in game, or Add waypoint."
            : waypoints.size() + " in this world", x, y + 26, Palette.text, false);

        int listTop = y + 42;
        int rowHeight = 30;
        int listBottom = y + height;
        int contentHeight = waypoints.size() * (rowHeight + 4);
        // Clamps the offset to between 0 and the overflow. For example, 10 rows take 340 pixels;
        // with 270 pixels of list space the offset can reach at most 70.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - (listBottom - listTop))));
        drawContext.enableScissor(x - 2, listTop, x + width + 2, listBottom);

        int rowY = listTop - (int) scrollOffset;
        class_746 player = this.field_22787.field_1724;
        // Iterates a copy, so later changes to the live list through WaypointUtil do not affect
        // this loop.
        for (WaypointUtil.Waypoint waypoint : List.copyOf(waypoints))
        {
            // Rows fully outside the visible band are not drawn but still advance rowY, so later
            // rows keep their positions.
            if (rowY + rowHeight < listTop || rowY > listBottom)
            {
                rowY += rowHeight + 4;
                continue;
            }

            // The distance is only shown when the waypoint's scale into this dimension is non-zero.
            double scale = WaypointUtil.scaleFor(waypoint, dimension);
            boolean inThisDimension = scale != 0.0;

            Draw.roundedRect(drawContext, x, rowY, width, rowHeight, 5.0f, Theme.bgRaised, Theme.borderSubtle);
            // The colour dot and letters, then the name, then the coordinates with the distance
            // appended once it exists for this waypoint.
            Draw.roundedRect(drawContext, x + 7, rowY + 7, 16, 16, 3.0f, waypoint.getColor(), 0xFF000000);
            // Centres the letters on the 16-pixel dot, whose middle is at x + 15.
            int letterX = x + 15 - drawContext.textWidth(waypoint.initials) / 2;
            drawContext.drawString(waypoint.initials, letterX, rowY + 11,
                brightness(waypoint.getColor()) > 140 ? 0xFF000000 : 0xFFFFFFFF, false);
            drawContext.drawText(Widgets.fitText(drawContext, waypoint.name, 150, true),
                x + 30, rowY + 6, waypoint.visible ? Theme.textHighlight : Palette.text, true);
            String position = waypoint.x + ", " + waypoint.y + ", " + waypoint.z + "  "
                + dimensionName(waypoint.dimension);
            if (inThisDimension && player != null)
            {
                // Scales the stored coordinates into this dimension and adds 0.5 to reach the
                // block centre, then takes the x/z distance to the player.
                double dx = waypoint.x * scale + 0.5 - player.method_23317();
                double dz = waypoint.z * scale + 0.5 - player.method_23321();
                position += String.format(Locale.ROOT, "  \u00b7  %.0fm", Math.sqrt(dx * dx + dz * dz));
            }
            drawContext.drawText(Widgets.fitText(drawContext, position, width - 300, false),
                x + 30, rowY + 17, Palette.text, false);

            // Buttons are laid out right to left from 6 pixels inside the row, each step
            // subtracting the next button's width plus a gap.
            int buttonRight = x + width - 6;
            buttonRight -= 20;
            if (waypoint == pendingDelete)
            {
                // A second click confirms the delete.
                buttonRight -= 30;
                buttons.button(drawContext, buttonRight, rowY + 6, 50, 18, "Delete?", false, () ->
                {
                    WaypointUtil.remove(waypoint);
                    pendingDelete = null;
                });
            }
            else
            {
                buttons.iconButton(drawContext, buttonRight, rowY + 6, 18, "trash", Palette.text,
                    () -> pendingDelete = waypoint);
            }
            buttonRight -= 62;
            buttons.button(drawContext, buttonRight, rowY + 6, 58, 18, "Teleport", false, () -> teleportTo(waypoint));
            buttonRight -= 48;
            buttons.button(drawContext, buttonRight, rowY + 6, 44, 18, "Share", false, () ->
                ClientHooks.openChatScreen(WaypointUtil.toShared(waypoint)));
            buttonRight -= 40;
            // Coordinates are ignored when an existing waypoint is passed in.
            buttons.button(drawContext, buttonRight, rowY + 6, 36, 18, "Edit", false, () -> setEntry(waypoint, 0, 0, 0));
            buttonRight -= 24;
            buttons.iconButton(drawContext, buttonRight, rowY + 6, 18,
                waypoint.visible ? "eye" : "x",
                waypoint.visible ? Palette.ACCENT : Palette.text, () ->
                {
                    // Flips visibility in place and saves immediately, with no editor step.
                    waypoint.visible = !waypoint.visible;
                    WaypointUtil.save();
                });

            rowY += rowHeight + 4;
        }
        drawContext.disableScissor();
    }

    private void renderEditor(DrawContext drawContext, int x, int y, int width, int height)
    {
        AmethystScreen.drawScaledText(drawContext, isNew ? "New waypoint" : "Edit waypoint", x, y + 2);

        int fieldY = y + 34;
        drawContext.drawText("Name", x, fieldY + 6, Palette.label, false);
        nameField.render(drawContext, buttons, x + 70, fieldY, width - 160, 20, null);
        drawContext.drawText("Letters", x + width - 84, fieldY + 6, Palette.label, false);
        letterField.render(drawContext, buttons, x + width - 40, fieldY, 40, 20, null);
        fieldY += 30;

        drawContext.drawText("Position", x, fieldY + 6, Palette.label, false);
        // Three equal boxes after the 70-pixel label column with two 8-pixel gaps. For a 528-wide
        // area each box is 147, placed at +70, +225 and +380.
        int fieldWidth = (width - 70 - 16) / 3;
        xField.render(drawContext, buttons, x + 70, fieldY, fieldWidth, 20, null);
        yField.render(drawContext, buttons, x + 70 + fieldWidth + 8, fieldY, fieldWidth, 20, null);
        zField.render(drawContext, buttons, x + 70 + (fieldWidth + 8) * 2, fieldY, fieldWidth, 20, null);
        fieldY += 30;

        drawContext.drawText("Colour", x, fieldY + 6, Palette.label, false);
        for (int i = 0; i < WaypointUtil.COLORS.length; i++)
        {
            int swatchX = x + 70 + i * 22;
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int index = i;
            Draw.roundedRect(drawContext, swatchX, fieldY + 1, 18, 18, 4.0f,
                WaypointUtil.COLORS[i], colorIndex == i ? Palette.ACCENT : Palette.border);
            if (colorIndex == i)
            {
                Draw.outline(drawContext, swatchX - 2, fieldY - 1, 22, 22, Palette.ACCENT_HOVER);
            }
            // Clicking a swatch only changes colorIndex; nothing is saved until Save.
            buttons.hitArea(swatchX, fieldY + 1, 18, 18, () -> colorIndex = index);
        }
        fieldY += 34;

        // The position button appears only when a player exists, and its lambda reads that same
        // player captured at render time.
        class_746 player = this.field_22787.field_1724;
        if (player != null)
        {
            buttons.button(drawContext, x + 70, fieldY, 150, 20, "Use my position", false, () ->
            {
                xField.setText(String.valueOf(player.method_31477()));
                yField.setText(String.valueOf(player.method_31478()));
                zField.setText(String.valueOf(player.method_31479()));
            });
        }
        fieldY += 34;
        buttons.button(drawContext, x + 70, fieldY, 100, 20, "Save", true, this::saveEntry);
        buttons.button(drawContext, x + 176, fieldY, 100, 20, "Cancel", false, () ->
        {
            // Leaving the editor keeps the field text; the next setEntry overwrites it.
            selected = null;
            if (fromGame)
            {
                method_25419();
            }
        });

        if (!errorMessage.isEmpty())
        {
            drawContext.drawText(errorMessage, x + 70, fieldY + 30, Palette.ERROR, false);
        }
    }

    /**
     * Fills the editor from an existing waypoint, or from defaults plus the given coordinates when
     * waypoint is null.
     */
    private void setEntry(WaypointUtil.Waypoint waypoint, int x, int y, int z)
    {
        selected = waypoint;
        isNew = waypoint == null;
        errorMessage = "";
        if (waypoint == null)
        {
            // Numbering follows the list size, so with 2 waypoints the default name is "Waypoint
            // 3".
            int next = WaypointUtil.getWaypoints().size() + 1;
            nameField.setText("Waypoint " + next);
            letterField.setText("");
            xField.setText(String.valueOf(x));
            yField.setText(String.valueOf(y));
            zField.setText(String.valueOf(z));
            // Cycle colours so a run of new waypoints is not all one colour.
            colorIndex = new int[]{9, 10, 11, 12, 13, 14, 6, 5}[next % 8];
        }
        else
        {
            nameField.setText(waypoint.name);
            letterField.setText(waypoint.initials);
            xField.setText(String.valueOf(waypoint.x));
            yField.setText(String.valueOf(waypoint.y));
            zField.setText(String.valueOf(waypoint.z));
            colorIndex = waypoint.color;
        }
        nameField.focused = true;
        // selected must be non-null for the editor to render. A new entry gets a fresh Waypoint
        // that serves only as that marker, since saveEntry builds the real one through
        // addWaypoint.
        selected = waypoint == null ? new WaypointUtil.Waypoint() : waypoint;
    }

    private void saveEntry()
    {
        int parsedX;
        int parsedY;
        int parsedZ;
        // Any field that is not a plain integer, such as "12.5" or an empty box, keeps the editor
        // open with an error and saves nothing.
        try
        {
            parsedX = Integer.parseInt(xField.getText().trim());
            parsedY = Integer.parseInt(yField.getText().trim());
            parsedZ = Integer.parseInt(zField.getText().trim());
        }
        catch (NumberFormatException whole)
        {
            errorMessage = "The position must be three whole numbers.";
            return;
        }

        // A blank name becomes "Waypoint", and blank letters are derived from the final name;
        // typed letters are upper-cased with Locale.ROOT.
        String name = nameField.getText().trim().isEmpty() ? "Waypoint" : nameField.getText().trim();
        String letters = letterField.getText().trim().isEmpty()
            ? WaypointUtil.initialsOf(name) : letterField.getText().trim().toUpperCase(Locale.ROOT);

        if (isNew)
        {
            WaypointUtil.Waypoint created = WaypointUtil.addWaypoint(name, parsedX, parsedY, parsedZ,
                colorIndex, false);
            // Initials are set after creation because addWaypoint does not take them.
            created.initials = letters;
            WaypointUtil.save();
            selected = null;
            if (fromGame)
            {
                // Opened for a single new waypoint, so saving closes the screen.
                method_25419();
            }
        }
        else
        {
            // Edits the list's own object in place, so the list shows the change without re-adding
            // it.
            selected.name = name;
            selected.initials = letters;
            selected.x = parsedX;
            selected.y = parsedY;
            selected.z = parsedZ;
            selected.color = colorIndex;
            WaypointUtil.save();
            // Editing from the list never closes the screen; only new entries opened through
            // openAt do.
            selected = null;
        }
    }

    /**
     * Does nothing without a player. Otherwise it sends a tp command with the stored, unscaled
     * coordinates and closes the screen.
     */
    private void teleportTo(WaypointUtil.Waypoint waypoint)
    {
        class_746 player = this.field_22787.field_1724;
        if (player == null)
        {
            return;
        }
        player.field_3944.method_45730("tp @s " + waypoint.x + " " + waypoint.y + " " + waypoint.z);
        method_25419();
    }

    private static String dimensionName(String dimension)
    {
        return switch (dimension)
        {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            // Unknown dimension ids are shown as they are.
            default -> dimension;
        };
    }

    /**
     * Weights red, green and blue 3:6:1 out of 10. Pure red 0xFF0000 gives 765 / 10 = 76, below
     * 140, so the initials are white; white gives 255 and black initials.
     */
    private static int brightness(int color)
    {
        return (((color >> 16) & 0xFF) * 3 + ((color >> 8) & 0xFF) * 6 + (color & 0xFF)) / 10;
    }

    @Override
    public void method_25419()
    {
        // Every close, including the editor's closes when fromGame is set, returns to the screen
        // that opened this one.
        ClientHooks.setScreen(parentScreen);
    }

    @Override
    protected boolean onMouseClick(double mouseX, double mouseY, int button, boolean doubleClick)
    {
        // Clears focus from every field before the click is dispatched, so a click ends typing in
        // the previous field unless its handler focuses one again.
        for (TextField field : fields())
        {
            field.focused = false;
        }
        // Only the primary button is dispatched, in the same scaled space the widgets were drawn
        // in.
        if (button == 0 && buttons.click(mouseX / guiScale, mouseY / guiScale))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical)
    {
        // One wheel notch moves 18 pixels; the offset is clamped only when the list next renders.
        scrollOffset -= vertical * 18.0;
        return true;
    }

    @Override
    protected boolean onKeyPress(int keyCode, String characters, boolean repeat)
    {
        // Keys are handled only while the editor is open; otherwise this returns false and leaves
        // them unhandled here.
        if (selected != null)
        {
            // Tab cycles through the editor's fields.
            for (TextField field : fields())
            {
                if (field.focused && keyCode == 258 /* GLFW_KEY_TAB */)
                {
                    TextField[] all = fields();
                    for (int i = 0; i < all.length; i++)
                    {
                        if (all[i] == field)
                        {
                            field.focused = false;
                            all[(i + 1) % all.length].focused = true;
                            return true;
                        }
                    }
                }
                // A focused field gets first use of each key, along with the same source the paste
                // button reads from. Enter (257, or keypad Enter 335) still saves after the field
                // has taken it.
                if (field.keyPressed(keyCode, repeat, this.field_22787.field_1774::method_1460))
                {
                    if (keyCode == 257 || keyCode == 335)
                    {
                        saveEntry();
                    }
                    return true;
                }
            }
            // Enter saves even when no field took the key.
            if (keyCode == 257 || keyCode == 335)
            {
                saveEntry();
                return true;
            }
            // Escape (256) leaves the editor, and closes the screen too when it was opened through
            // openAt.
            if (keyCode == 256)
            {
                selected = null;
                if (fromGame)
                {
                    method_25419();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onCharTyped(int keyCode)
    {
        // A typed character goes to the first field that accepts it, in fields() order.
        for (TextField field : fields())
        {
            if (field.charTyped(keyCode))
            {
                return true;
            }
        }
        return false;
    }
}
