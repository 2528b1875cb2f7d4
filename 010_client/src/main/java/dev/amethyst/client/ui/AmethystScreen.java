/*
 * Draws the mod's menu as an immediate-mode screen. Each render pass lays out a centred panel and
 * registers its hover, click and drag areas with one shared MouseTracker; the input callbacks then
 * divide the raw mouse coordinates by the GUI scale captured in render and hand them to that
 * tracker. A Section field chooses which content pane renderPanel draws, and setSection resets the
 * category, module page, scroll, open colour picker and profile status together. Key and character
 * events go through a fixed priority: pending key captures, the colour picker's text field, text
 * settings, search fields, then leaving the module page or closing the menu. Setting changes call
 * ClientConfig.save as they happen, and removed calls ClientConfig.flush.
 */
package dev.amethyst.client.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dev.amethyst.client.background.BackgroundRegistry;
import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.config.setting.PixelGridSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.config.setting.TextSetting;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.info.BuildInfo;
import dev.amethyst.client.modules.Category;
import dev.amethyst.client.modules.Keybinds;
import dev.amethyst.client.modules.Module;
import dev.amethyst.client.modules.ModuleIcon;
import dev.amethyst.client.modules.ModuleRegistry;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.RenderUtil;
import dev.amethyst.client.screen.BaseScreen;
import dev.amethyst.client.screen.ClientHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The Amethyst menu. A centred panel with a navigation sidebar, in five
 * sections: the modules, cosmetics, profiles, settings and backgrounds.
 *
 * <p>The mouse coordinates are divided by the GUI scale in the input
 * callbacks, because the panel is drawn in a context scaled by it.
 */
public final class AmethystScreen extends BaseScreen {

	/**
	 * Width of the navigation column; the divider line, the sidebar buttons and the content pane's
	 * left edge are all offset from it.
	 */
	private static final int SIDEBAR_WIDTH = 132;

	private enum Section { MODULES, COSMETICS, PROFILES, SETTINGS, BACKGROUNDS }

	/**
	 * Holds the interactive areas registered while drawing; onMouseClick and onMouseDrag pass
	 * events to it in panel coordinates, so an area answers input only after a render has
	 * registered it.
	 */
	private final MouseTracker widgets = new MouseTracker();
	private final TextInputField searchField = new TextInputField("Search modules", 32);
	private final TextInputField profileNameField = new TextInputField("New profile name", 32);
	private Section section = Section.MODULES;
	private final CosmeticsPanel cosmeticsPanel = new CosmeticsPanel(widgets);
	/**
	 * The panel's back action goes to the settings section, since the backgrounds list is reached
	 * from a button there.
	 */
	private final BackgroundsPanel backgroundsPanel = new BackgroundsPanel(widgets, () -> setSection(Section.SETTINGS, null));
	/**
	 * The category filter of the module grid; null lists every category and highlights "All
	 * modules" in the sidebar.
	 */
	private Category category;
	/**
	 * When set while the section is MODULES, renderPanel shows this module's settings page instead
	 * of the grid.
	 */
	private Module selectedModule;
	/**
	 * Pixel offset of the scrolled content, shared by the grid and the module page; mouseScrolled
	 * changes it and clampScroll pulls it back into range on the next render.
	 */
	private double scrollOffset;
	/**
	 * Height of the scrolled content measured during the last render; clampScroll bounds
	 * scrollOffset with it.
	 */
	private int contentHeight;
	/**
	 * The keybind setting waiting for its next key or extra mouse button; onKeyPress or
	 * onMouseClick writes it and clears this field.
	 */
	private KeybindSetting listeningKeybind;
	/**
	 * The module whose toggle hotkey is being captured; the rebind button and the input callbacks
	 * set and clear it.
	 */
	private Module rebindingModule;

	/** One widget per text setting, kept across renders so the caret and the typed text survive. */
	private final Map<TextSetting, TextInputField> settingWidgets = new HashMap<>();

	/**
	 * True while the menu key button waits for a key; onKeyPress ends the wait on the next key.
	 */
	private boolean listeningMenuKey;

	/** The open colour picker, if any. */
	private PickerPopup openPicker;
	/** Drag continuation for the pixel grids: the value each drag writes. */
	private Boolean dragState;
	/**
	 * Feedback line for profile actions; an empty string hides it, and setSection clears it.
	 */
	private String statusMessage = "";
	/** Profile waiting for a second click to be removed. */
	private String pendingDeleteProfile;

	/** The GUI scale of the current frame; the mouse input is divided by it. */
	private float uiScale = 1.0F;
	/**
	 * The scaled canvas size, refreshed at the start of each render and used to size and centre
	 * the panel.
	 */
	private int screenWidth;
	private int screenHeight;

	public AmethystScreen() {
		super(Component.literal("Amethyst"));
	}

	/** Open directly on a module's page. */
	public AmethystScreen(Module module) {
		// The section keeps its MODULES default, so renderPanel draws this module's page straight
		// away.
		this();
		this.selectedModule = module;
	}

	/** Open directly on the profile management. */
	public AmethystScreen openProfiles() {
		section = Section.PROFILES;
		return this;
	}

	/** Opens the colour picker of the selected module's setting with this name. */
	public AmethystScreen openSettingEditor(String settingName) {
		// Needs a selected module, so it is meant for an instance built with the module
		// constructor. Only a colour setting whose id matches opens a picker; this picker gets an
		// empty change callback, whereas the swatch click in renderSetting passes
		// ClientConfig::save.
		for (Setting<?> setting : selectedModule.settings()) {
			if (setting.id.equals(settingName)) {
				if (setting instanceof ColorSetting color) {
					openPicker = new PickerPopup(color, () -> { });
				}
			}
		}
		return this;
	}

	/** Open directly on the cosmetics, showing the owned ones. */
	public AmethystScreen showOwnedCosmetics() {
		section = Section.COSMETICS;
		cosmeticsPanel.setShowAll(false);
		return this;
	}

	/** Open directly on the cosmetics, showing all of them. */
	public AmethystScreen showAllCosmetics() {
		section = Section.COSMETICS;
		cosmeticsPanel.setShowAll(true);
		return this;
	}

	/** Open directly on the title screen backgrounds. */
	public AmethystScreen showBackgrounds() {
		section = Section.BACKGROUNDS;
		return this;
	}

	/** Open directly on the settings (where the menu key is rebound). */
	public AmethystScreen showSettings() {
		section = Section.SETTINGS;
		return this;
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false lets the game keep running while the menu is open.
		return false;
	}

	@Override
	protected boolean drawsOwnBackground() {
		// The screen paints its own backdrop at the start of render.
		return true;
	}

	@Override
	public void removed() {
		// The picker is closed before MenuState is told and the config is flushed, so the picker's
		// close step runs before the flush.
		closePicker();
		MenuState.onRemoved(this);
		ClientConfig.flush();
	}

	private int panelWidth() {
		// Keeps a 20px margin on each side, capped at 720; for example a scaled width of 500 gives
		// 460 and 900 gives 720.
		return Math.min(screenWidth - 40, 720);
	}

	private int panelHeight() {
		// The same rule vertically, capped at 420; a scaled height of 300 gives 260.
		return Math.min(screenHeight - 40, 420);
	}

	@Override
	protected void render(Canvas ctx, int mouseX, int mouseY, float frameTime) {
		MenuState.onRender();
		// The backdrop uses the screen's own width and height, before the scaled DrawContext
		// begins.
		ctx.fill(0, 0, this.width, this.height, Colours.BACKDROP);

		DrawContext canvas = DrawContext.begin(ctx);
		uiScale = canvas.guiScale();
		screenWidth = canvas.width();
		screenHeight = canvas.height();
		// Set before any drawing so that every hover test in this frame uses the scaled mouse
		// position.
		widgets.setMouse(mouseX / uiScale, mouseY / uiScale);

		renderPanel(canvas);

		canvas.end();
	}

	private void renderPanel(Canvas canvas) {
		int width = panelWidth();
		int height = panelHeight();
		// Centres the panel; for example a scaled width of 900 with the 720 panel puts its left
		// edge at 90.
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;

		RenderUtil.outlinedRect(canvas, x, y, width, height, 10, RenderUtil.withAlpha(Colours.PANEL, 0.86f),
				RenderUtil.withAlpha(Colours.BORDER, 0.8));
		canvas.fill(x + SIDEBAR_WIDTH, y + 1, x + SIDEBAR_WIDTH + 1, y + height - 1,
				RenderUtil.withAlpha(Colours.DIVIDER, 0.8));

		renderSidebar(canvas, x, y, height);

		// The content pane starts 14px past the divider and keeps 14px on the right, hence the 28
		// removed from the width; 12px top and bottom gives the 24 removed from the height.
		int contentX = x + SIDEBAR_WIDTH + 14;
		int contentY = y + 12;
		int contentWidth = width - SIDEBAR_WIDTH - 28;
		int contentHeight = height - 24;

		switch (section) {
			case MODULES -> {
				if (selectedModule != null) {
					renderModuleDetail(canvas, contentX, contentY, contentWidth, contentHeight);
				} else {
					renderModules(canvas, contentX, contentY, contentWidth, contentHeight);
				}
			}
			case COSMETICS -> cosmeticsPanel.render(canvas, contentX, contentY, contentWidth, contentHeight);
			case PROFILES -> renderProfiles(canvas, contentX, contentY, contentWidth, contentHeight);
			case SETTINGS -> renderSettings(canvas, contentX, contentY, contentWidth, contentHeight);
			case BACKGROUNDS -> backgroundsPanel.render(canvas, contentX, contentY, contentWidth, contentHeight);
		}
	}

	private void renderSidebar(Canvas canvas, int x, int y, int height) {
		canvas.texture("minecraft:textures/block/amethyst_cluster.png", x + 12, y + 12, 18);
		canvas.text("Amethyst", x + 36, y + 18, Colours.TEXT, true);

		// Each sidebarButton call returns the y of the next button, so the buttons stack in the
		// order they are drawn.
		int buttonY = y + 46;
		buttonY = sidebarButton(canvas, x, buttonY, "grid", "All modules",
				section == Section.MODULES && category == null, () -> setSection(Section.MODULES, null));
		for (Category cat : Category.values()) {
			buttonY = sidebarButton(canvas, x, buttonY, categoryIcon(cat), cat.displayName,
					section == Section.MODULES && category == cat, () -> setSection(Section.MODULES, cat));
		}
		// A one-pixel divider between the category buttons and the other sections, with 10px of
		// space reserved for it.
		canvas.fill(x + 14, buttonY + 4, x + SIDEBAR_WIDTH - 14, buttonY + 5, Colours.DIVIDER);
		buttonY += 10;
		buttonY = sidebarButton(canvas, x, buttonY, "shirt", "Cosmetics",
				section == Section.COSMETICS, () -> setSection(Section.COSMETICS, null));
		buttonY = sidebarButton(canvas, x, buttonY, "user", "Profiles",
				section == Section.PROFILES, () -> setSection(Section.PROFILES, null));
		sidebarButton(canvas, x, buttonY, "settings", "Settings",
				section == Section.SETTINGS || section == Section.BACKGROUNDS, () -> setSection(Section.SETTINGS, null));

		// Pinned 30px above the panel's bottom edge, independent of how many buttons are stacked
		// above.
		widgets.button(canvas, x + 8, y + height - 30, SIDEBAR_WIDTH - 16, 20, "Edit HUD", true,
				() -> ClientHelper.setScreen(HudEditScreen.createStandalone()));
	}

	/**
	 * Returns y plus the 22px height plus a 3px gap; a button drawn at 46 hands 71 to the next
	 * one.
	 */
	private int sidebarButton(Canvas canvas, int x, int y, String icon, String text, boolean active, Runnable action) {
		int width = SIDEBAR_WIDTH - 16;
		int height = 22;
		boolean hovered = widgets.isHovered(x + 8, y, width, height);
		// The active state wins over hover for the fill colour, and the text and icon colour
		// follow the same order.
		if (active || hovered) {
			RenderUtil.roundedRect(canvas, x + 8, y, width, height, 5,
					active ? Colours.ACCENT_SOFT : RenderUtil.withAlpha(Colours.HOVER, 0.7f));
		}
		int color = active ? Colours.ACCENT : hovered ? Colours.TEXT : Colours.TEXT_SECONDARY;
		canvas.icon(icon, x + 15, y + 6, 10, color);
		canvas.text(text, x + 31, y + 7, color, active);
		// The click area is registered anew every frame, matching the rectangle that was just
		// drawn.
		widgets.onClick(x + 8, y, width, height, action);
		return y + height + 3;
	}

	private void setSection(Section section, Category category) {
		this.section = section;
		this.category = category;
		// Leaving a section always drops the module page and the scroll position, so a new section
		// never opens mid-scroll.
		this.selectedModule = null;
		this.scrollOffset = 0;
		closePicker();
		this.statusMessage = "";
		this.pendingDeleteProfile = null;
	}

	// ------------------------------------------------------------ modules list

	private List<ModuleRegistry.ModuleEntry> filteredModules() {
		// Trimmed and lower-cased with Locale.ROOT so matching is case-insensitive regardless of
		// the player's locale; an empty search keeps every entry.
		String search = searchField.getText().trim().toLowerCase(Locale.ROOT);
		List<ModuleRegistry.ModuleEntry> list = new ArrayList<>();
		for (ModuleRegistry.ModuleEntry entry : ModuleRegistry.entries()) {
			// The category filter runs first; a null category accepts all entries.
			if (category != null && entry.info.category() != category) {
				continue;
			}
			// An entry survives the search when the text occurs in either its name or its
			// description.
			if (!search.isEmpty()
					&& !entry.info.name().toLowerCase(Locale.ROOT).contains(search)
					&& !entry.info.description().toLowerCase(Locale.ROOT).contains(search)) {
				continue;
			}
			list.add(entry);
		}
		return list;
	}

	private void renderModules(Canvas canvas, int x, int y, int width, int height) {
		String title = category == null ? "All modules" : category.displayName;
		List<ModuleRegistry.ModuleEntry> entries = filteredModules();
		// Counts only the entries that passed the filter, so the tag reads, for example, "3 / 7
		// on" for a filtered view.
		long enabled = entries.stream().filter(ModuleRegistry.ModuleEntry::isEnabled).count();

		// A large title plus a pill with the count of enabled modules.
		int titleWidth = drawScaledTitle(canvas, title, x, y + 2);
		// The tag is placed after the title using the scaled width that drawScaledTitle returns.
		drawTag(canvas, enabled + " / " + entries.size() + " on", x + titleWidth + 8, y + 3);

		int searchWidth = 160;
		searchField.render(canvas, widgets, x + width - searchWidth, y, searchWidth, 18, "search");

		int gridTop = y + 28;
		// 28px are reserved above the grid for the title and search box, and 18px below it for the
		// description line.
		int gridHeight = height - 28 - 18;
		// Four columns from 520px, three from 380px, otherwise two; with width 578 and gap 8 each
		// card is (578 - 24) / 4 = 138px wide.
		int columns = width >= 520 ? 4 : width >= 380 ? 3 : 2;
		int gap = 8;
		int cardWidth = (width - gap * (columns - 1)) / columns;
		int cardHeight = 82;

		// Rows are rounded up; 9 entries in 4 columns make 3 rows of 82 + 8, so 270px.
		contentHeight = ((entries.size() + columns - 1) / columns) * (cardHeight + gap);
		// Clamped before the card positions are computed, so a search that shrinks the list never
		// leaves the grid scrolled past its end.
		clampScroll(gridHeight);

		ModuleRegistry.ModuleEntry hovered = null;
		// The scissor is 2px wider on each side so the card outlines at the grid's edges are not
		// cut.
		canvas.enableScissor(x - 2, gridTop, x + width + 2, gridTop + gridHeight);
		for (int i = 0; i < entries.size(); i++) {
			int cx = x + (i % columns) * (cardWidth + gap);
			int cy = gridTop + (i / columns) * (cardHeight + gap) - (int) scrollOffset;
			// Cards entirely outside the visible band are neither drawn nor given click areas.
			if (cy + cardHeight < gridTop || cy > gridTop + gridHeight) {
				continue;
			}
			if (renderModuleCard(canvas, entries.get(i), cx, cy, cardWidth, cardHeight, gridTop, gridHeight)) {
				hovered = entries.get(i);
			}
		}
		canvas.disableScissor();

		if (entries.isEmpty()) {
			canvas.text("No module matches “" + searchField.getText() + "”.", x, gridTop + 4, Colours.TEXT_SECONDARY, false);
		}

		// Hovering a card reveals its description, in a fixed line under the grid.
		int descriptionY = gridTop + gridHeight + 7;
		// When cards overlap the mouse, the last hovered one in drawing order is the one
		// described.
		if (hovered != null) {
			canvas.text(MouseTracker.trimToWidth(canvas, hovered.info.description(), width, false),
					x, descriptionY, Colours.TEXT_SECONDARY, false);
		} else {
			canvas.text("Click a module for its settings.", x, descriptionY, Colours.TEXT_MUTED, false);
		}
	}

	/** A module card: icon, name, keybind and a toggle. Returns whether it is hovered. */
	private boolean renderModuleCard(Canvas canvas, ModuleRegistry.ModuleEntry entry,
			int x, int y, int width, int height, int gridTop, int gridHeight) {
		// Cards scroll under the search bar and the footer: a card is only
		// hovered inside the scissor area, and only clicked when fully in there.
		boolean inView = widgets.mouseY >= gridTop && widgets.mouseY < gridTop + gridHeight;
		// A card hidden under the scissor edge can still be under the mouse, so hover also
		// requires the mouse inside the visible band.
		boolean hovered = widgets.isHovered(x, y, width, height) && inView;
		RenderUtil.outlinedRect(canvas, x, y, width, height, 8,
				RenderUtil.withAlpha(hovered ? Colours.HOVER : Colours.SURFACE, 0.72f + (hovered ? 0.1f : 0)),
				hovered ? Colours.BORDER_LIGHT : RenderUtil.withAlpha(Colours.BORDER, 0.7f));

		// The +1 allows a card whose bottom edge lands one pixel past the band to stay clickable.
		boolean clickable = y >= gridTop && y + height <= gridTop + gridHeight + 1;
		if (clickable) {
			// The page-opening area stops 24px short of the bottom, which the toggle occupies, so
			// clicking the toggle does not also open the module page.
			widgets.onClick(x, y, width, height - 24, () -> {
				selectedModule = entry.module();
				// The module page starts at its top instead of inheriting the grid's scroll.
				scrollOffset = 0;
			});
		}

		// 24px icon: the module's item.
		renderModuleIcon(canvas, entry.info, x + width / 2 - 12, y + 9, 24);

		// The name, centred and cut to the card's width.
		String name = MouseTracker.trimToWidth(canvas, entry.info.name(), width - 12, true);
		canvas.text(name, x + (width - canvas.textWidth(name, true)) / 2, y + 40, Colours.TEXT, true);

		// The keybind, in a small badge at the top of the card.
		String key = Keybinds.keyOf(entry.info.id());
		// An empty key string means the module has no hotkey, so no badge is drawn.
		if (!key.isEmpty()) {
			// The key label is trimmed to half the card width so the badge never covers the whole
			// card.
			String label = MouseTracker.trimToWidth(canvas, KeyNames.label(key), width / 2, false);
			RenderUtil.roundedRect(canvas, x + 5, y + 5, canvas.textWidth(label, false) + 8, 12, 4,
					RenderUtil.withAlpha(Colours.SURFACE_DARK, 0.85f));
			canvas.text(label, x + 9, y + 7, Colours.TEXT_SECONDARY, false);
		}

		// The toggle, anchored to the bottom edge of the card.
		int toggleX = x + 6;
		// The toggle sits 22px above the card's bottom edge and is 16px tall, leaving a 6px margin
		// below it.
		int toggleY = y + height - 22;
		int toggleWidth = width - 12;
		int toggleHeight = 16;
		boolean toggleHovered = widgets.isHovered(toggleX, toggleY, toggleWidth, toggleHeight) && inView;
		boolean on = entry.isEnabled();
		String toggleLabel;
		int toggleColor;
		int toggleText;
		if (on) {
			toggleLabel = "Enabled";
			toggleColor = toggleHovered ? Colours.ENABLED_HOVER : Colours.ENABLED;
			toggleText = Colours.ENABLED_TEXT;
		} else {
			toggleLabel = "Disabled";
			toggleColor = toggleHovered ? Colours.DISABLED_HOVER : RenderUtil.withAlpha(Colours.SURFACE_DARK, 0.8f);
			toggleText = Colours.TEXT_SECONDARY;
		}
		RenderUtil.roundedRect(canvas, toggleX, toggleY, toggleWidth, toggleHeight, 5, toggleColor);
		canvas.text(toggleLabel, toggleX + (toggleWidth - canvas.textWidth(toggleLabel, true)) / 2,
				toggleY + 4, toggleText, true);
		if (clickable) {
			widgets.onClick(toggleX, toggleY, toggleWidth, toggleHeight, () -> {
				// Reads the current state again inside the callback, so the toggle flips whatever
				// state the module has when the click is handled.
				entry.module().setEnabled(!entry.isEnabled());
				ClientConfig.save();
			});
		}
		return hovered;
	}

	/** Renders the module's item, or its category icon when it has none. */
	private static void renderModuleIcon(Canvas canvas, ModuleIcon icon, int x, int y, int size) {
		// When no item is found, the category icon is drawn at two thirds of the size and inset by
		// a sixth; at size 24 that is a 16px icon offset by 4px.
		ItemStack stack = ModuleItems.itemFor(icon.id());
		if (stack == null) {
			canvas.icon(categoryIcon(icon.category()), x + size / 6, y + size / 6, size * 2 / 3, Colours.ACCENT);
			return;
		}
		canvas.push();
		canvas.translate(x, y);
		// Items render at 16px, so the scale is size / 16; a 24px icon is drawn at 1.5x and an
		// 18px one at 1.125x.
		canvas.scale(size / 16f);
		canvas.item(stack, 0, 0);
		canvas.pop();
	}

	private static String categoryIcon(Category category) {
		// A switch expression over the enum with no default, so a new Category value fails to
		// compile until it gets a case here.
		return switch (category) {
			case HUD -> "layout";
			case COMBAT -> "swords";
			case VIEW -> "eye";
			case UTILITY -> "wrench";
		};
	}

	private void clampScroll(int visibleHeight) {
		// Bounds the offset to between 0 and contentHeight minus the visible height; content 500
		// in a 300px view allows 0 to 200, while content 270 in a 300px view forces 0.
		scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - visibleHeight)));
	}

	// ------------------------------------------------------------ module page

	private void renderModuleDetail(Canvas canvas, int x, int y, int width, int height) {
		Module module = selectedModule;

		// The back button returns to the grid and closes any open picker; the same happens on key
		// code 41 in onKeyPress.
		widgets.iconButton(canvas, x - 4, y, 18, "chevron-left", Colours.TEXT_SECONDARY, () -> {
			selectedModule = null;
			closePicker();
		});

		renderModuleIcon(canvas, module.info, x + 18, y, 18);
		drawScaledTitle(canvas, module.info.name(), x + 42, y + 2);

		widgets.toggle(canvas, module.info.id(), x + width - 22, y + 4, module.isEnabled(), true, () -> {
			module.setEnabled(!module.isEnabled());
			ClientConfig.save();
		});

		int descY = y + 26;
		// The description wraps to the page width at 11px per line, and the scrolled body starts
		// 8px below its last line.
		for (String line : wrapText(canvas, module.info.description(), width)) {
			canvas.text(line, x, descY, Colours.TEXT_SECONDARY, false);
			descY += 11;
		}

		// The settings are scrolled, the title is not.
		int bodyTop = descY + 8;
		int bodyHeight = y + height - bodyTop;
		int measuredHeight = 0;

		canvas.enableScissor(x - 2, bodyTop, x + width + 2, bodyTop + bodyHeight);
		// The body is drawn shifted up by the scroll offset inside the scissor, while the title
		// and description above it stay fixed.
		int drawY = bodyTop - (int) scrollOffset;

		// HUD modules get an extra 26px row with a button that opens the HUD editor on this
		// element and returns to this screen.
		if (module instanceof HudElement element) {
			drawLabel(canvas, x, drawY, "Position");
			widgets.button(canvas, x + width - 110, drawY + 2, 110, 18, "Move on HUD",
					false, () -> ClientHelper.setScreen(new HudEditScreen(this, element)));
			drawY += 26;
			measuredHeight += 26;
		}

		int rowHeight = renderHotkeyRow(canvas, module, x, drawY, width);

		int settingY = drawY + rowHeight;
		measuredHeight += rowHeight;
		for (Setting<?> setting : module.settings()) {
			// Hidden settings take no space and do not count toward the measured height.
			if (!setting.isVisible()) {
				continue;
			}
			int height2 = renderSetting(canvas, setting, x, settingY, width);
			settingY += height2;
			measuredHeight += height2;
		}

		// The reset button and the 30px counted for it (6px gap, 18px button, 6px margin) close
		// the scrollable body.
		widgets.button(canvas, x, settingY + 6, 120, 18, "Reset to defaults", false, () -> {
			for (Setting<?> setting : module.settings()) {
				setting.reset();
			}
			ClientConfig.save();
		});
		measuredHeight += 30;

		canvas.disableScissor();

		// The height measured in this frame is used for clamping, so the scroll range follows
		// settings that appear or disappear.
		this.contentHeight = measuredHeight;
		clampScroll(bodyHeight);
	}

	/** The key that toggles the module, with a rebind button and the modules that share the key. */
	private int renderHotkeyRow(Canvas canvas, Module module, int x, int y, int width) {
		drawLabel(canvas, x, y, "Toggle hotkey");

		String key = Keybinds.keyOf(module.info.id());
		// Compared by reference; only the module whose button was clicked shows the capture
		// prompt.
		boolean listening = rebindingModule == module;
		String label = listening ? "Press a key… (Esc: none)" : KeyNames.label(key);
		int buttonWidth = Math.max(70, canvas.textWidth(label, true) + 16);
		int right = x + width;
		// The Clear button appears only for a bound key when not capturing, and moves the rebind
		// button 56px left (50px button plus a 6px gap).
		if (!key.isEmpty() && !listening) {
			widgets.button(canvas, right - 50, y + 3, 50, 18, "Clear", false,
					() -> Keybinds.bind(module.info.id(), ""));
			right -= 56;
		}
		widgets.button(canvas, right - buttonWidth, y + 3, buttonWidth, 18, label, listening,
				() -> rebindingModule = listening ? null : module);

		var conflicts = Keybinds.conflicts(module.info.id(), key);
		// Without conflicts the row is a fixed 24px with a divider at its bottom.
		if (conflicts.isEmpty()) {
			canvas.fill(x, y + 24, x + width, y + 25, RenderUtil.withAlpha(Colours.DIVIDER, 0.6f));
			return 24;
		}
		int lineY = y + 24;
		String text = "Also used by " + String.join(", ", conflicts);
		int lines = 0;
		for (String line : wrapText(canvas, text, width)) {
			canvas.text(line, x, lineY + lines * 11, Colours.WARNING, false);
			lines++;
		}
		canvas.fill(x, lineY + 2 + lines * 11, x + width, lineY + 3 + lines * 11,
				RenderUtil.withAlpha(Colours.DIVIDER, 0.6f));
		// Each warning line adds 11px to a 28px base; two lines of "Also used by" give 50.
		return 28 + lines * 11;
	}

	/** A heading drawn a bit larger than the body text, like a section header. */
	static int drawScaledTitle(Canvas canvas, String text, int x, int y) {
		canvas.push();
		canvas.translate(x, y);
		canvas.scale(1.3f);
		canvas.text(text, 0, 0, Colours.TEXT, true);
		canvas.pop();
		// Returns the drawn width at the 1.3 scale; text 100px wide at normal size reports 130.
		return Math.round(canvas.textWidth(text, true) * 1.3f);
	}

	/** A small rounded label, for switches and headers. */
	static void drawTag(Canvas canvas, String text, int x, int y) {
		// The pill is the text width plus 5px padding on each side, and 13px tall.
		RenderUtil.roundedRect(canvas, x, y, canvas.textWidth(text, false) + 10, 13, 6,
				RenderUtil.withAlpha(Colours.HOVER, 0.9f));
		canvas.text(text, x + 5, y + 3, Colours.TEXT_SECONDARY, false);
	}

	// ---------------------------------------------------------- color picker

	private void closePicker() {
		// The reference is cleared after close so that later checks such as the swatch's open test
		// see no picker.
		if (openPicker != null) {
			openPicker.close();
			openPicker = null;
		}
	}

	/** Click a square to light it, drag to draw. Returns the height added. */
	private int renderPixelGridSetting(Canvas canvas, PixelGridSetting setting,
			int x, int y, int width) {
		drawLabel(canvas, x, y, setting.label);

		// Each cell is 9px and is filled 8px wide, leaving a 1px gap; a grid of size 11 is 99px
		// square and is aligned to the right edge.
		int pixel = 9;
		int size = setting.size;
		int gridWidth = size * pixel;
		int gridX = x + width - gridWidth;
		int gridY = y + 26;
		RenderUtil.outlinedRect(canvas, gridX - 3, gridY - 3, gridWidth + 6, gridWidth + 6, 4,
				Colours.SURFACE_DARK, Colours.BORDER);

		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				boolean lit = setting.isLit(col, row);
				// The centre cell is size / 2 on both axes; for an even size such as 8 that is
				// cell (4, 4), just right of and below the true middle.
				boolean aimsHere = col == size / 2 && row == size / 2;
				int cellColor = lit ? Colours.ACCENT
						: aimsHere ? RenderUtil.withAlpha(Colours.ENABLED, 0.35f)
						: ((col + row) % 2 == 0 ? Colours.SURFACE : Colours.HOVER);
				canvas.fill(gridX + col * pixel, gridY + row * pixel,
						gridX + col * pixel + pixel - 1, gridY + row * pixel + pixel - 1, cellColor);
			}
		}

		// The cell under the pointer is found by dividing the offset from the grid corner by 9;
		// the first cell touched decides dragState, so a drag that starts on an unlit cell lights
		// every cell it passes until onMouseRelease resets it.
		widgets.onDrag(gridX, gridY, gridWidth, gridWidth, (mx, my) -> {
			int col = (int) ((mx - gridX) / pixel);
			int row = (int) ((my - gridY) / pixel);
			// Drag positions can leave the grid, so cells outside the range are ignored.
			if (col >= 0 && row >= 0 && col < size && row < size) {
				if (dragState == null) {
					dragState = !setting.isLit(col, row);
				}
				setting.setLit(col, row, dragState);
				ClientConfig.save();
			}
		});

		canvas.text("Click or drag to draw. The centre is", x, gridY + 2, Colours.TEXT_MUTED, false);
		canvas.text("where you aim.", x, gridY + 13, Colours.TEXT_MUTED, false);
		widgets.button(canvas, x, gridY + 30, 70, 18, "Clear", false, () -> {
			setting.clear();
			ClientConfig.save();
		});

		// The height is the 26px label band plus the grid plus a 10px margin.
		return 26 + gridWidth + 10;
	}

	private void drawLabel(Canvas canvas, int x, int y, String text) {
		canvas.text(text, x, y + 8, Colours.TEXT, false);
	}

	/**
	 * Draws one setting and returns the height it used.
	 */
	private int renderSetting(Canvas canvas, Setting<?> setting, int x, int y, int width) {
		// Hover covers the 24px row widened by 6px on each side, matching the highlight drawn
		// behind it.
		boolean hovered = widgets.isHovered(x - 6, y, width + 12, 24);
		if (hovered) {
			RenderUtil.roundedRect(canvas, x - 6, y, width + 12, 24, 5, RenderUtil.withAlpha(Colours.HOVER, 0.6f));
		}
		canvas.fill(x, y + 24, x + width, y + 25, RenderUtil.withAlpha(Colours.DIVIDER, 0.6f));

		drawLabel(canvas, x, y, setting.label);

		int widgetRight = x + width;
		// Most setting types use the standard 24px row; only an open colour picker and a pixel
		// grid return their own heights.
		if (setting instanceof BooleanSetting bool) {
			widgets.toggle(canvas, bool, widgetRight - 22, y + 5, bool.isOn(), true, () -> {
				bool.set(!bool.isOn());
				ClientConfig.save();
			});
		} else if (setting instanceof SliderSetting slider) {
			// The slider is at most 150px wide, or half the row when that is narrower, and ends
			// 44px before the edge to leave room for the value text.
			int sliderWidth = Math.min(150, width / 2);
			String value = slider.formatted();
			canvas.text(value, widgetRight - canvas.textWidth(value, true), y + 7, Colours.TEXT, true);
			// The slider works in fractions; with min 0 and max 10 a value of 2.5 is drawn at
			// 0.25, and dragging to 0.6 writes 6.0.
			widgets.slider(canvas, widgetRight - sliderWidth - 44, y + 5, sliderWidth,
					(slider.value() - slider.min) / (slider.max - slider.min), fraction -> {
						slider.set(slider.min + fraction * (slider.max - slider.min));
						ClientConfig.save();
					});
		} else if (setting instanceof ChoiceSetting choice) {
			// The width is summed per option (text plus 14px) with 4px extra so the control is
			// placed to end at the row's right edge.
			int choiceWidth = 4;
			for (String option : choice.options) {
				choiceWidth += canvas.textWidth(option, false) + 14;
			}
			widgets.choice(canvas, widgetRight - choiceWidth, y + 3, choice.options, choice.get(), (String value) -> {
				choice.set(value);
				ClientConfig.save();
			});
		} else if (setting instanceof ColorSetting color) {
			int swatchSize = 18;
			int swatchX = widgetRight - swatchSize;
			// The swatch counts as open only when the current picker belongs to this very setting.
			boolean open = openPicker != null && openPicker.setting() == color;
			RenderUtil.outlinedRect(canvas, swatchX, y + 4, swatchSize, 16, 4,
					color.rgb(), open ? Colours.BORDER_ACTIVE : Colours.BORDER_LIGHT);
			String hex = PickerPopup.toHex(color.rgb());
			canvas.text(hex, swatchX - 6 - canvas.textWidth(hex, false), y + 8, Colours.TEXT_SECONDARY, false);
			// The click area covers the hex text as well as the swatch, running 70px left of it
			// for 88px.
			widgets.onClick(swatchX - 70, y + 2, 88, 20, () -> {
				// A click on the open swatch closes its picker; on any other swatch the previous
				// picker is closed before a new one is made.
				if (open) {
					closePicker();
				} else {
					closePicker();
					openPicker = new PickerPopup(color, ClientConfig::save);
				}
			});
			if (open) {
				// The picker is drawn under the row, and the row reports 148px so the settings
				// below move down to make room.
				openPicker.render(canvas, widgets, widgetRight - 262, y + 28);
				return 148;
			}
		} else if (setting instanceof PixelGridSetting grid) {
			return renderPixelGridSetting(canvas, grid, x, y, width);
		} else if (setting instanceof TextSetting text) {
			// One field per setting is created on first render and filled with the stored value;
			// the map keeps it across frames.
			TextInputField field = settingWidgets.computeIfAbsent(text, t -> {
				TextInputField input = new TextInputField(t.label, t.maxLength);
				input.setText(t.get());
				return input;
			});
			// An unfocused field picks up changes made elsewhere, such as Reset to defaults, while
			// a focused one keeps what is being typed.
			if (!field.focused && !field.getText().equals(text.get())) {
				field.setText(text.get());
			}
			// The field is at most 260px wide and leaves at least 120px of the row for the label.
			int fieldWidth = Math.min(260, width - 120);
			field.render(canvas, widgets, widgetRight - fieldWidth, y + 2, fieldWidth, 20, null);
		} else if (setting instanceof KeybindSetting keybind) {
			String label = listeningKeybind == keybind ? "Press a key…" : KeyNames.label(keybind.key());
			int buttonWidth = Math.max(70, canvas.textWidth(label, true) + 16);
			widgets.button(canvas, widgetRight - buttonWidth, y + 3, buttonWidth, 18, label,
					listeningKeybind == keybind, () -> listeningKeybind = listeningKeybind == keybind ? null : keybind);
		}
		return 24;
	}

	// ---------------------------------------------------------------- profiles

	private void renderProfiles(Canvas canvas, int x, int y, int width, int height) {
		drawScaledTitle(canvas, "Profiles", x, y + 2);
		canvas.text("A profile keeps which modules are on, their settings and the HUD layout.",
				x, y + 22, Colours.TEXT_MUTED, false);

		int rowY = y + 40;
		for (String name : ClientConfig.profiles()) {
			// The active profile shows an "Active" label instead of the Use and delete controls.
			boolean active = name.equals(ClientConfig.activeProfile());
			RenderUtil.outlinedRect(canvas, x, rowY, width, 26, 5, Colours.SURFACE,
					active ? Colours.BORDER : Colours.DIVIDER);
			canvas.text(name, x + 10, rowY + 9, Colours.TEXT, true);

			int buttonEnd = x + width - 8;
			if (active) {
				String current = "Active";
				canvas.text(current, buttonEnd - canvas.textWidth(current, true), rowY + 9, Colours.ACTIVE_LABEL, true);
			} else {
				// 18px at the right end are kept for the trash icon.
				buttonEnd -= 18;
				// Deleting takes two clicks: the trash icon marks the profile pending, then its
				// row shows a "Delete?" button that does the removal.
				if (name.equals(pendingDeleteProfile)) {
					widgets.button(canvas, buttonEnd - 40, rowY + 4, 58, 18, "Delete?", false, () -> {
						ClientConfig.deleteProfile(name);
						pendingDeleteProfile = null;
						statusMessage = "Deleted " + name + ".";
					});
				} else {
					widgets.iconButton(canvas, buttonEnd, rowY + 4, 18, "trash", Colours.TEXT_MUTED,
							() -> pendingDeleteProfile = name);
				}
				// The Use button moves from 50 to 90px left of the trash area when the wider
				// "Delete?" button is shown.
				widgets.button(canvas, buttonEnd - (name.equals(pendingDeleteProfile) ? 90 : 50), rowY + 4, 44, 18, "Use", false, () -> {
					ClientConfig.switchProfile(name);
					statusMessage = "Switched to " + name + ".";
				});
			}
			rowY += 30;
		}

		rowY += 6;
		profileNameField.render(canvas, widgets, x, rowY, width - 150, 20, null);
		widgets.button(canvas, x + width - 144, rowY, 144, 20, "Copy current as new", true, () -> {
			// A blank name field falls back to the active profile's name plus " copy"; the
			// returned name is what the status line reports.
			String name = ClientConfig.copyProfile(profileNameField.getText().isBlank()
					? ClientConfig.activeProfile() + " copy" : profileNameField.getText());
			profileNameField.setText("");
			statusMessage = "Created " + name + ".";
		});

		rowY += 28;
		widgets.button(canvas, x, rowY, 150, 20, "Export to clipboard", false, () -> {
			minecraft.keyboardHandler.setClipboard(ClientConfig.exportProfile());
			statusMessage = "Copied " + ClientConfig.activeProfile() + " to the clipboard.";
		});
		widgets.button(canvas, x + 156, rowY, 160, 20, "Import from clipboard", false, () -> {
			// importProfile returns null when the clipboard is not a profile, and the status line
			// says so; a blank name field uses "Imported".
			String imported = ClientConfig.importProfile(minecraft.keyboardHandler.getClipboard(),
					profileNameField.getText().isBlank() ? "Imported" : profileNameField.getText());
			statusMessage = imported == null ? "The clipboard does not hold an Amethyst profile."
					: "Imported as " + imported + ".";
		});
		if (!statusMessage.isEmpty()) {
			canvas.text(statusMessage, x, rowY + 28, Colours.TEXT_SECONDARY, false);
		}
	}

	// ---------------------------------------------------------------- settings

	private void renderSettings(Canvas canvas, int x, int y, int width, int height) {
		drawScaledTitle(canvas, "Settings", x, y + 2);

		int rowY = y + 30;
		drawLabel(canvas, x, rowY, "Menu key");
		String label = listeningMenuKey ? "Press a key…" : KeyNames.label(ClientConfig.menuKey);
		int buttonWidth = Math.max(80, canvas.textWidth(label, true) + 16);
		// The button flips the capture flag, and onKeyPress stores the next key.
		widgets.button(canvas, x + width - buttonWidth, rowY + 3, buttonWidth, 18, label,
				listeningMenuKey, () -> listeningMenuKey = !listeningMenuKey);

		rowY += 26;
		drawLabel(canvas, x, rowY, "HUD text");
		String[] styles = {"Minecraft", "Amethyst"};
		int stylesWidth = 4;
		for (String style : styles) {
			stylesWidth += canvas.textWidth(style, false) + 14;
		}
		widgets.choice(canvas, x + width - stylesWidth, rowY + 3, styles,
				ClientConfig.amethystHudText ? "Amethyst" : "Minecraft", (String chosen) -> {
					ClientConfig.amethystHudText = chosen.equals("Amethyst");
					ClientConfig.save();
				});

		rowY += 26;
		drawLabel(canvas, x, rowY, "Title screen background");
		BackgroundRegistry.Background current = BackgroundRegistry.find(ClientConfig.titleBackground);
		// A background id that the registry cannot find is shown as Minecraft's own.
		String backgroundName = current == null ? "Minecraft's own" : current.name();
		int backgroundWidth = Math.max(110, canvas.textWidth(backgroundName + "  ›", false) + 16);
		widgets.button(canvas, x + width - backgroundWidth, rowY + 3, backgroundWidth, 18,
				backgroundName + "  ›", false, () -> setSection(Section.BACKGROUNDS, null));

		rowY += 26;
		drawLabel(canvas, x, rowY, "Your name tag in third person (F5)");
		widgets.toggle(canvas, "own_name_tag", x + width - 22, rowY + 5, ClientConfig.ownNameTag, true, () -> {
			ClientConfig.ownNameTag = !ClientConfig.ownNameTag;
			ClientConfig.save();
		});

		rowY += 26;
		drawLabel(canvas, x, rowY, "Online features (badges, shared capes, upload)");
		widgets.toggle(canvas, "online", x + width - 22, rowY + 5, ClientConfig.onlineFeatures, true, () -> {
			ClientConfig.onlineFeatures = !ClientConfig.onlineFeatures;
			ClientConfig.save();
		});

		rowY += 26;
		drawLabel(canvas, x, rowY, "Amethyst badge next to Amethyst players");
		widgets.toggle(canvas, "badges", x + width - 22, rowY + 5, ClientConfig.badges, ClientConfig.onlineFeatures, () -> {
			ClientConfig.badges = !ClientConfig.badges;
			ClientConfig.save();
		});

		rowY += 26;
		canvas.text(BuildInfo.summary(), x, rowY + 4, Colours.TEXT_MUTED, false);

		rowY += 22;
		widgets.button(canvas, x, rowY, 140, 20, "Edit HUD layout", true,
				() -> ClientHelper.setScreen(HudEditScreen.createStandalone()));
	}

	/** Wraps text on spaces, to a maximum width. */
	private static List<String> wrapText(Canvas canvas, String text, int maxWidth) {
		// Greedy wrapping: words are added while the line fits, and a single word wider than
		// maxWidth still gets a line of its own. An empty text yields no lines, and runs of spaces
		// produce empty words that stay inside the line.
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			String candidate = line.isEmpty() ? word : line + " " + word;
			if (canvas.textWidth(candidate, false) > maxWidth && !line.isEmpty()) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(candidate);
			}
		}
		if (!line.isEmpty()) {
			lines.add(line.toString());
		}
		return lines;
	}

	// --------------------------------------------------------------------- events

	@Override
	protected boolean onMouseClick(double mouseX, double mouseY, int button, boolean doubleClick) {
		// While a capture is pending, mouse buttons above 1 are bound; buttons 0 and 1 fall
		// through so the menu can still be clicked, for example to cancel.
		if (listeningKeybind != null && button > 1) {
			listeningKeybind.set(KeyNames.mouseButton(button));
			listeningKeybind = null;
			ClientConfig.save();
			return true;
		}
		// The module hotkey capture works the same way but goes through Keybinds.bind instead of a
		// setting.
		if (rebindingModule != null && button > 1) {
			Keybinds.bind(rebindingModule.info.id(), KeyNames.mouseButton(button));
			rebindingModule = null;
			return true;
		}
		// Every click unfocuses all text fields before the tracker runs the clicked area's action.
		searchField.focused = false;
		profileNameField.focused = false;
		settingWidgets.values().forEach(field -> field.focused = false);
		cosmeticsPanel.searchField.focused = false;
		if (openPicker != null) {
			openPicker.textField().focused = false;
		}

		// Only the left button is passed to the tracker, with coordinates divided by the scale the
		// panel was drawn at.
		if (button == 0 && widgets.click(mouseX / uiScale, mouseY / uiScale)) {
			return true;
		}
		// Clicking outside of the widgets does not close the menu.
		return false;
	}

	@Override
	protected boolean onMouseDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Drags go to the tracker for any button, which is how the slider and the pixel grid
		// follow the mouse.
		return widgets.drag(mouseX / uiScale, mouseY / uiScale);
	}

	@Override
	protected boolean onMouseRelease(double mouseX, double mouseY, int button) {
		widgets.release();
		// Clearing dragState lets the next drag on a pixel grid choose its own value from the
		// first cell.
		dragState = null;
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		// The backgrounds panel scrolls itself; every other section moves the shared offset.
		if (section == Section.BACKGROUNDS) {
			backgroundsPanel.scroll(vertical);
			return true;
		}
		// 18px per wheel step, with scrolling up lowering the offset; the new value is clamped at
		// the next render.
		scrollOffset -= vertical * 18;
		return true;
	}

	@Override
	protected boolean onKeyPress(int keyCode, String keyName, boolean modifiers) {
		// Captures come first, so a pending rebind takes the key before any field or the menu key
		// sees it.
		if (listeningKeybind != null) {
			// Key code 41 clears the binding instead of binding that key.
			listeningKeybind.set(keyCode == 41 ? "" : keyName);
			listeningKeybind = null;
			ClientConfig.save();
			return true;
		}
		if (rebindingModule != null) {
			Keybinds.bind(rebindingModule.info.id(), keyCode == 41 ? "" : keyName);
			rebindingModule = null;
			return true;
		}

		if (listeningMenuKey) {
			// Key code 41 ends the menu key capture without changing the key.
			if (keyCode != 41) {
				ClientConfig.menuKey = keyName;
				ClientConfig.save();
			}
			listeningMenuKey = false;
			return true;
		}

		// The open picker's hex field gets the key before the other fields, and applyText writes
		// its text back to the colour.
		if (openPicker != null && openPicker.textField().handleKey(keyCode, modifiers, minecraft.keyboardHandler::getClipboard)) {
			openPicker.applyText();
			return true;
		}

		// The first text setting field that handles the key has its text stored in the setting and
		// saved.
		for (var entry : settingWidgets.entrySet()) {
			if (entry.getValue().handleKey(keyCode, modifiers, minecraft.keyboardHandler::getClipboard)) {
				entry.getKey().set(entry.getValue().getText());
				ClientConfig.save();
				return true;
			}
		}

		// Keys reach the focused field before they can close the menu.
		if (searchField.handleKey(keyCode, modifiers, minecraft.keyboardHandler::getClipboard)
				|| profileNameField.handleKey(keyCode, modifiers, minecraft.keyboardHandler::getClipboard)
				|| cosmeticsPanel.searchField.handleKey(keyCode, modifiers, minecraft.keyboardHandler::getClipboard)) {
			return true;
		}

		// Key code 41 on a module page returns to the grid rather than closing the menu.
		if (keyCode == 41 && selectedModule != null) {
			selectedModule = null;
			closePicker();
			return true;
		}
		// The menu key closes the menu only while none of the checked text fields are focused, so
		// it can still be typed into them.
		if (keyName.equals(ClientConfig.menuKey) && !searchField.focused && !profileNameField.focused
				&& !cosmeticsPanel.searchField.focused
				&& settingWidgets.values().stream().noneMatch(field -> field.focused)) {
			onClose();
			return true;
		}
		// Typing while the modules are listed goes into the search box.
		if (section == Section.MODULES && selectedModule == null && !searchField.focused
				&& !modifiers && keyName.matches("key\\.keyboard\\.[a-z]")) {
			searchField.focused = true;
		}
		return false;
	}

	@Override
	protected boolean onCharTyped(int codePoint) {
		// The picker takes the text first.
		if (openPicker != null && openPicker.textField().charTyped(codePoint)) {
			openPicker.applyText();
			return true;
		}
		// Text settings are tried in turn, and the first one that accepts the character writes its
		// text to the setting and saves.
		for (var entry : settingWidgets.entrySet()) {
			if (entry.getValue().charTyped(codePoint)) {
				entry.getKey().set(entry.getValue().getText());
				ClientConfig.save();
				return true;
			}
		}
		// The search and profile name fields are tried last, in this order, with the first that
		// accepts the character stopping the chain.
		return searchField.charTyped(codePoint) || profileNameField.charTyped(codePoint)
				|| cosmeticsPanel.searchField.charTyped(codePoint);
	}

	/** Opens the HUD editor. */
	public static void openHudEditor() {
		// Static, so it can be called without an instance of this menu.
		ClientHelper.setScreen(HudEditScreen.createStandalone());
	}
}
