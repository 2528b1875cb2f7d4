/*
 * Shows either the waypoint list or the editor for one waypoint, chosen each frame by whether
 * `editing` is set. Buttons, icon buttons and click regions are declared through one shared button
 * bar while drawing, and mouse clicks are handed to that same bar after dividing by the GUI scale
 * captured in the last render. `loadWaypoint` fills the editor fields and sets `editing`, and
 * `save` parses those fields and writes the result through `WaypointManager`. While the editor is
 * open, key presses go to the text fields first and Enter, Tab and Escape are handled here.
 */
package dev.amethyst.client.hud;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import dev.amethyst.client.waypoint.WaypointManager;
import dev.amethyst.client.render.DrawTarget;
import dev.amethyst.client.render.ScaledWindow;
import dev.amethyst.client.render.ShapeRenderer;
import dev.amethyst.client.screen.AmethystScreen;
import dev.amethyst.client.screen.ClientHelper;

/**
 * The waypoint manager: a list of the current world's waypoints with
 * show/edit/teleport/share/delete per waypoint, and an editor with
 * name, letters, position, colour, and a "use my position" shortcut.
 */
public final class WaypointScreen extends AmethystScreen {

	private final Screen parentScreen;
	private final ButtonBar buttons = new ButtonBar();
	/**
	 * GUI scale from the most recent render; hover and click coordinates are divided by it, so it
	 * stays 1 until the first frame is drawn.
	 */
	private float uiScale = 1f;

	/**
	 * Pixels the list is scrolled down; it may go out of range between frames and is clamped on
	 * the next list render.
	 */
	private double scrollOffset;

	/** Waypoint whose delete is armed (the row shows a confirm button). */
	private WaypointManager.Waypoint pendingDelete;
	/** Waypoint being edited; null = list view. */
	private WaypointManager.Waypoint editing;
	/**
	 * Needed because `editing` holds a placeholder even for a new waypoint; `save` uses this flag
	 * to choose between creating a waypoint and updating one in place.
	 */
	private boolean isNewWaypoint;
	/**
	 * When set, leaving the editor by Escape, Cancel or saving a new waypoint returns to the
	 * parent screen instead of the list.
	 */
	private boolean openedStandalone;
	// Editor fields.
	private final TextField nameBox = new TextField("Name", 32);
	private final TextField letterBox = new TextField("AB", 2);
	private final TextField xBox = new TextField("X", 9);
	private final TextField yBox = new TextField("Y", 6);
	private final TextField zBox = new TextField("Z", 9);
	/**
	 * Index into `WaypointManager.COLORS`; set by the swatch regions and copied into the waypoint
	 * on save.
	 */
	private int colorIndex;
	private String errorText = "";
	/**
	 * Message from the last list action (import or paste); it stays until another action replaces
	 * it.
	 */
	private String statusText = "";

	public WaypointScreen(Screen parentScreen) {
		super(Component.literal("Waypoints"));
		this.parentScreen = parentScreen;
	}

	/** Opens straight into the "new waypoint" editor. */
	public static WaypointScreen open(Screen parent, int x, int y, int z) {
		// Flagged before loading so that closing the editor later returns to `parent`.
		WaypointScreen screen = new WaypointScreen(parent);
		screen.openedStandalone = true;
		screen.loadWaypoint(null, x, y, z);
		return screen;
	}

	/** Populates the editor fields for {@code waypoint}; null = a new one at x,y,z. */
	private void loadWaypoint(WaypointManager.Waypoint waypoint, int x, int y, int z) {
		editing = waypoint;
		isNewWaypoint = waypoint == null;
		errorText = "";
		if (waypoint == null) {
			// One more than the current waypoint count, used for the default name and colour; with
			// 3 waypoints the name is "Waypoint 4" and the colour is `palette[4 % 8]`, which is
			// 13.
			int number = WaypointManager.all().size() + 1;
			nameBox.setText("Waypoint " + number);
			letterBox.setText("");
			xBox.setText(String.valueOf(x));
			yBox.setText(String.valueOf(y));
			zBox.setText(String.valueOf(z));
			int[] palette = {9, 10, 11, 12, 13, 14, 6, 5};
			colorIndex = palette[number % palette.length];
		} else {
			nameBox.setText(waypoint.name);
			letterBox.setText(waypoint.letters);
			xBox.setText(String.valueOf(waypoint.x));
			yBox.setText(String.valueOf(waypoint.y));
			zBox.setText(String.valueOf(waypoint.z));
			colorIndex = waypoint.colorIndex;
		}
		// The name field starts focused, so typing goes there straight away.
		nameBox.focused = true;
		// A new waypoint still gets a placeholder so the editor is shown.
		editing = waypoint == null ? new WaypointManager.Waypoint() : waypoint;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected boolean shouldBlurBackground() {
		return true;
	}

	private TextField[] inputFields() {
		return new TextField[]{nameBox, letterBox, xBox, yBox, zBox};
	}

	@Override
	protected void renderContent(DrawTarget graphics, int mouseX, int mouseY, float delta) {
		graphics.fillRect(0, 0, width, height, Palette.backdrop);
		ScaledWindow sw = ScaledWindow.of(graphics);
		// Stored for `onMouseClicked` and the hover update below, both of which convert raw mouse
		// coordinates to scaled ones.
		uiScale = sw.guiScale();
		buttons.updateHover(mouseX / uiScale, mouseY / uiScale);

		// The panel keeps a 20-pixel margin on each side and is capped at 560 by 380; with a
		// scaled width of 400, panelW is 360 and panelX is 20.
		int panelW = Math.min(sw.scaledWidth() - 40, 560);
		int panelH = Math.min(sw.scaledHeight() - 40, 380);
		int panelX = (sw.scaledWidth() - panelW) / 2;
		int panelY = (sw.scaledHeight() - panelH) / 2;
		ShapeRenderer.roundedRect(sw, panelX, panelY, panelW, panelH, 10,
				ShapeRenderer.withAlpha(Palette.panel, 0.86F), ShapeRenderer.withAlpha(Palette.border, 0.8));

		if (editing != null) {
			renderEditor(sw, panelX + 16, panelY + 14, panelW - 32, panelH - 28);
		} else {
			renderList(sw, panelX + 16, panelY + 14, panelW - 32, panelH - 28);
		}
		// Pairs with `ScaledWindow.of` above; everything between is drawn in scaled coordinates.
		sw.restore();
	}

	private void renderList(DrawTarget graphics, int x, int y, int width, int height) {
		Headings.drawTitle(graphics, "Waypoints", x, y + 2);
		String dimension = WaypointManager.currentDimension();
		List<WaypointManager.Waypoint> waypoints = WaypointManager.all();
		// Without a player the new waypoint defaults to 0, 64, 0.
		buttons.button(graphics, x + width - 110, y, 110, 20, "Add waypoint", true, () -> {
			var waypointPlayer = minecraft.player;
			loadWaypoint(null, waypointPlayer == null ? 0 : waypointPlayer.getBlockX(),
					waypointPlayer == null ? 64 : waypointPlayer.getBlockY(),
					waypointPlayer == null ? 0 : waypointPlayer.getBlockZ());
		});
		buttons.button(graphics, x + width - 412, y, 146, 20, "Import from Xaero's", false, () -> {
			WaypointManager.all();
			// A negative result means no waypoints were found for this world, and zero means every
			// one was already present.
			int imported = WaypointManager.importXaero();
			statusText = imported < 0 ? "Xaero's Minimap has no waypoints for this world." :
					imported == 0 ? "Xaero's waypoints are already here." :
							"Imported " + imported + " waypoints from Xaero's Minimap.";
		});
		buttons.button(graphics, x + width - 260, y, 144, 20, "Paste shared waypoint", false, () -> {
			String clipboard = minecraft.keyboardHandler.getClipboard();
			// A null result means the clipboard text could not be read as a shared waypoint;
			// otherwise it is added and saved at once.
			WaypointManager.Waypoint waypoint = WaypointManager.decode(clipboard);
			if (waypoint == null) {
				statusText = "Copy a shared waypoint (xaero-waypoint:...) from chat first.";
			} else {
				WaypointManager.all().add(waypoint);
				WaypointManager.save();
				statusText = "Added " + waypoint.name + ".";
			}
		});
		if (!statusText.isEmpty()) {
			graphics.drawText(statusText, x + 120, y + 26, Palette.label, false);
		}

		graphics.drawText(waypoints.isEmpty() ? "No waypoints in this world yet. Press B in game, or Add waypoint." :
				waypoints.size() + " in this world", x, y + 26, Palette.text, false);

		int listTop = y + 42;
		int rowHeight = 30;
		int listBottom = y + height;
		// Each row takes 30 pixels plus a 4-pixel gap; 10 waypoints give 340, and with a 310-pixel
		// visible area the scroll is limited to 30.
		int contentHeight = waypoints.size() * (rowHeight + 4);
		scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - (listBottom - listTop))));

		// Clips the rows to the list area so scrolled rows don't draw over the header.
		graphics.enableScissor(x - 2, listTop, x + width + 2, listBottom);
		int rowY = listTop - (int) scrollOffset;
		var player = minecraft.player;
		// Iterates a snapshot, so changes to the manager's list don't affect this loop.
		for (WaypointManager.Waypoint waypoint : List.copyOf(waypoints)) {
			// Rows fully outside the visible area are skipped, but `rowY` still advances so later
			// rows keep their positions.
			if (rowY + rowHeight < listTop || rowY > listBottom) {
				rowY += rowHeight + 4;
				continue;
			}
			// A ratio of 0 marks a waypoint whose dimension can't be compared with the current
			// one, so no distance is shown for it.
			double dimRatio = WaypointManager.coordinateScale(waypoint, dimension);
			boolean sameDim = dimRatio != 0.0;
			ShapeRenderer.roundedRect(graphics, x, rowY, width, rowHeight, 5, Palette.rowFill, Palette.rowBorder);
			// Colour swatch + letters.
			ShapeRenderer.roundedRect(graphics, x + 7, rowY + 7, 16, 16, 3, waypoint.color(), 0xFF000000);
			// Letters are centred on the swatch (x + 7 plus half of 16) and drawn black on bright
			// colours and white on dark ones.
			graphics.drawPlainText(waypoint.letters, x + 15 - graphics.textWidth(waypoint.letters) / 2, rowY + 11,
					luminance(waypoint.color()) > 140 ? 0xFF000000 : 0xFFFFFFFF, false);
			// Name and coordinates.
			graphics.drawText(ButtonBar.fitText(graphics, waypoint.name, 150, true), x + 30, rowY + 6,
					waypoint.visible ? Palette.enabled : Palette.text, true);
			String coords = waypoint.x + ", " + waypoint.y + ", " + waypoint.z + "  " + dimensionName(waypoint.dimension);
			if (sameDim && player != null) {
				// Horizontal distance only, measured to the block centre; a scaled x of 10 with
				// the player at 0.5 gives 10 metres on that axis.
				double x2 = waypoint.x * dimRatio + 0.5 - player.getX();
				double z2 = waypoint.z * dimRatio + 0.5 - player.getZ();
				coords += String.format(java.util.Locale.ROOT, "  ·  %.0fm", Math.sqrt(x2 * x2 + z2 * z2));
			}
			graphics.drawText(ButtonBar.fitText(graphics, coords, width - 300, false), x + 30, rowY + 17, Palette.text, false);
			// Action buttons, right-aligned: [eye] [edit] [share] [teleport] [delete]
			int buttonRight = x + width - 6;
			int buttonX = buttonRight - 20;
			// Deleting takes two clicks: the trash icon arms `pendingDelete`, and the wider
			// "Delete?" button confirms.
			if (waypoint == pendingDelete) {
				// Shifts the 50-wide confirm button left so its right edge still sits at
				// `buttonRight`, like the 18-wide trash icon.
				buttonX -= 30;
				buttons.button(graphics, buttonX, rowY + 6, 50, 18, "Delete?", false, () -> {
					WaypointManager.remove(waypoint);
					pendingDelete = null;
				});
			} else {
				buttons.iconButton(graphics, buttonX, rowY + 6, 18, "trash", Palette.text, () -> pendingDelete = waypoint);
			}
			buttonX -= 62;
			buttons.button(graphics, buttonX, rowY + 6, 58, 18, "Teleport", false, () -> teleport(waypoint));
			buttonX -= 48;
			buttons.button(graphics, buttonX, rowY + 6, 44, 18, "Share", false, () -> {
				ClientHelper.openChat(WaypointManager.encode(waypoint));
			});
			buttonX -= 40;
			// The coordinates passed are ignored because the waypoint is not null.
			buttons.button(graphics, buttonX, rowY + 6, 36, 18, "Edit", false, () -> loadWaypoint(waypoint, 0, 0, 0));
			buttonX -= 24;
			buttons.iconButton(graphics, buttonX, rowY + 6, 18, waypoint.visible ? "eye" : "x",
					waypoint.visible ? Palette.accent : Palette.text, () -> {
						// Visibility changes are saved immediately, outside the editor.
						waypoint.visible = !waypoint.visible;
						WaypointManager.save();
					});
			rowY += rowHeight + 4;
		}
		graphics.disableScissor();
	}

	private void renderEditor(DrawTarget graphics, int x, int y, int width, int height) {
		Headings.drawTitle(graphics, isNewWaypoint ? "New waypoint" : "Edit waypoint", x, y + 2);
		int rowY = y + 34;
		graphics.drawText("Name", x, rowY + 6, Palette.label, false);
		nameBox.render(graphics, buttons, x + 70, rowY, width - 160, 20, null);
		graphics.drawText("Letters", x + width - 84, rowY + 6, Palette.label, false);
		letterBox.render(graphics, buttons, x + width - 40, rowY, 40, 20, null);

		rowY += 30;
		graphics.drawText("Position", x, rowY + 6, Palette.label, false);
		// Three equal fields with two 8-pixel gaps after the 70-pixel label column; a width of 528
		// gives 147 per field.
		int fieldWidth = (width - 70 - 16) / 3;
		xBox.render(graphics, buttons, x + 70, rowY, fieldWidth, 20, null);
		yBox.render(graphics, buttons, x + 70 + fieldWidth + 8, rowY, fieldWidth, 20, null);
		zBox.render(graphics, buttons, x + 70 + (fieldWidth + 8) * 2, rowY, fieldWidth, 20, null);

		rowY += 30;
		graphics.drawText("Colour", x, rowY + 6, Palette.label, false);
		for (int index = 0; index < WaypointManager.COLORS.length; index++) {
			int swatchX = x + 70 + index * 22;
			final int pick = index;
			ShapeRenderer.roundedRect(graphics, swatchX, rowY + 1, 18, 18, 4, WaypointManager.COLORS[index],
					colorIndex == index ? Palette.accent : Palette.border);
			if (colorIndex == index) {
				ShapeRenderer.outline(graphics, swatchX - 2, rowY - 1, 22, 22, Palette.highlight);
			}
			// The whole swatch is clickable and selects that colour index.
			buttons.region(swatchX, rowY + 1, 18, 18, () -> colorIndex = pick);
		}

		rowY += 34;
		var player1 = minecraft.player;
		// The button captures the player present at render time and is left out when there is
		// none.
		if (player1 != null) {
			buttons.button(graphics, x + 70, rowY, 150, 20, "Use my position", false, () -> {
				xBox.setText(String.valueOf(player1.getBlockX()));
				yBox.setText(String.valueOf(player1.getBlockY()));
				zBox.setText(String.valueOf(player1.getBlockZ()));
			});
		}

		rowY += 34;
		buttons.button(graphics, x + 70, rowY, 100, 20, "Save", true, this::save);
		buttons.button(graphics, x + 176, rowY, 100, 20, "Cancel", false, () -> {
			editing = null;
			if (openedStandalone) this.onClose();
		});
		if (!errorText.isEmpty()) {
			graphics.drawText(errorText, x + 70, rowY + 30, Palette.warning, false);
		}
	}

	/**
	 * Parses all three coordinates before changing anything, so bad input leaves the editor open
	 * with an error and nothing altered.
	 */
	private void save() {
		final int parsedX, parsedY, parsedZ;
		try {
			parsedX = Integer.parseInt(xBox.getText().trim());
			parsedY = Integer.parseInt(yBox.getText().trim());
			parsedZ = Integer.parseInt(zBox.getText().trim());
		} catch (NumberFormatException exception) {
			errorText = "The position must be three whole numbers.";
			return;
		}
		// An empty name becomes "Waypoint", and empty letters are derived from the name; letters
		// typed by the user are upper-cased.
		String name = nameBox.getText().trim().isEmpty() ? "Waypoint" : nameBox.getText().trim();
		String letters = letterBox.getText().trim().isEmpty() ?
				WaypointManager.defaultLetters(name) : letterBox.getText().trim().toUpperCase(java.util.Locale.ROOT);
		if (isNewWaypoint) {
			// Letters are set on the created waypoint afterwards, then the whole set is saved.
			WaypointManager.Waypoint created = WaypointManager.create(name, parsedX, parsedY, parsedZ, colorIndex, false);
			created.letters = letters;
			WaypointManager.save();
			editing = null;
			if (openedStandalone) this.onClose();
		} else {
			// Edits are written into the existing waypoint object and then saved.
			editing.name = name;
			editing.letters = letters;
			editing.x = parsedX;
			editing.y = parsedY;
			editing.z = parsedZ;
			editing.colorIndex = colorIndex;
			WaypointManager.save();
			editing = null;
		}
	}

	/** Teleports with the server's /tp command. */
	private void teleport(WaypointManager.Waypoint waypoint) {
		var teleportPlayer = minecraft.player;
		if (teleportPlayer == null) return;
		// Sends the coordinates as a command, so whether it works depends on the server, then
		// returns to the parent screen.
		teleportPlayer.connection.sendCommand("tp @s " + waypoint.x + " " + waypoint.y + " " + waypoint.z);
		this.onClose();
	}

	private static String dimensionName(String dimension) {
		return switch (dimension) {
			// Unknown dimension ids are shown as they are.
			case "minecraft:overworld" -> "Overworld";
			case "minecraft:the_nether" -> "Nether";
			case "minecraft:the_end" -> "End";
			default -> dimension;
		};
	}

	private static int luminance(int argb) {
		// Weighted 3:6:1 out of 10, so white gives 255 and pure red gives 76, which gets white
		// letters.
		return ((argb >> 16 & 255) * 3 + (argb >> 8 & 255) * 6 + (argb & 255)) / 10;
	}

	@Override
	public void onClose() {
		// Always returns to the parent screen, whether from the list, teleport or a standalone
		// editor.
		ClientHelper.openScreen(parentScreen);
	}

	@Override
	protected boolean onMouseClicked(double mouseX, double mouseY, int button, boolean isDoubleClick) {
		// Every click first unfocuses the editor fields.
		for (TextField textField : inputFields()) textField.focused = false;
		// Only the left button triggers buttons.
		if (button == 0 && buttons.click(mouseX / uiScale, mouseY / uiScale)) return true;
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Each scroll notch moves 18 pixels.
		scrollOffset -= scrollY * 18;
		return true;
	}

	@Override
	protected boolean onKeyPressed(int keyCode, String cachedClipboard, boolean isClipboard) {
		// While editing, the editor fields get the key first; Enter saves and
		// Escape leaves the editor.
		if (editing != null) {
			for (TextField textField : inputFields()) {
				// Tab moves focus to the next field, wrapping from the Z field back to the name
				// field.
				if (textField.focused && keyCode == 258 /* Tab */) {
					final TextField[] fields = inputFields();
					for (int index = 0; index < fields.length; index++) {
						if (fields[index] == textField) {
							textField.focused = false;
							fields[(index + 1) % fields.length].focused = true;
							return true;
						}
					}
				}
				// A key taken by a field stops processing; if that key is Enter it also saves.
				if (textField.keyPressed(keyCode, isClipboard, minecraft.keyboardHandler::getClipboard)) {
					if (keyCode == 257 /* Enter */ || keyCode == 335 /* NumPadEnter */) save();
					return true;
				}
			}
			// Enter saves even when no field takes it.
			if (keyCode == 257 || keyCode == 335) {
				save();
				return true;
			}
			if (keyCode == 256) { // Escape -> back to the list
				editing = null;
				if (openedStandalone) this.onClose();
				return true;
			}
		}
		// In list view no keys are handled here.
		return false;
	}

	@Override
	protected boolean onCharTyped(int codePoint) {
		// Runs in list view too; the first field that accepts the character ends the loop.
		for (TextField textField : inputFields()) {
			if (textField.charTyped(codePoint)) return true;
		}
		return false;
	}
}
