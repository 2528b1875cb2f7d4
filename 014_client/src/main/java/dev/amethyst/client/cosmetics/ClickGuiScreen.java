/*
 * Builds and drives the mod's menu screen. Each frame, render reads the GUI scale and scaled size
 * from HudRenderer, then renderLayout draws the panel, the sidebar and the page picked by the tab
 * field, registering clickable areas with the shared ButtonList as it draws. Mouse handlers divide
 * raw coordinates by the stored guiScale before passing them to that ButtonList, so clicks are
 * tested in the same space the widgets were drawn in. Key input goes first to a pending key
 * capture, then the colour picker, the text-setting fields and the other inputs. Setting changes
 * are saved through ClientController as they happen, and closing flushes it.
 */
package dev.amethyst.client.cosmetics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;

import dev.amethyst.client.account.PanoramaCache;
import dev.amethyst.client.config.ClientController;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.GridSetting;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.config.setting.TextSetting;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.info.ClientInfo;
import dev.amethyst.client.map.Minimap;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.module.ModuleRegistry.ModuleEntry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.util.AbstractAmethystScreen;
import dev.amethyst.client.util.ClientHelper;

/**
 * The mod's menu screen: a sidebar with the module categories, Cosmetics,
 * Profiles and Settings, and a content area for the chosen page.
 *
 * <p>All drawing goes through {@link DrawContext} and HudRenderer's scaling,
 * so the layout follows the user's chosen GUI scale.</p>
 */
public final class ClickGuiScreen extends AbstractAmethystScreen {
    /**
     * Sidebar width in scaled units: the divider is drawn at this offset, the content area starts
     * 14 past it, and sidebar buttons are 16 narrower to leave 8 on each side.
     */
    private static final int SIDEBAR_WIDTH = 132;

    /**
     * BACKGROUNDS is only reached from the Settings page, and the sidebar keeps Settings
     * highlighted while it is shown.
     */
    private enum Tab { MODULES, COSMETICS, PROFILES, SETTINGS, BACKGROUNDS }

    /**
     * One ButtonList shared with the cosmetics and backgrounds panels, so their hit areas and this
     * screen's are tested by the same click, drag and hover calls.
     */
    private final ButtonList widgets = new ButtonList();
    private final InputField searchField = new InputField("Search modules", 32);
    private final InputField profileNameField = new InputField("New profile name", 32);
    /**
     * Chooses which page renderLayout draws; the public open methods set it directly, while
     * sidebar clicks go through switchTab.
     */
    private Tab tab = Tab.MODULES;
    private final CapeScreen cosmeticsPanel = new CapeScreen(widgets);
    /**
     * The backgrounds panel is given a callback that returns to the Settings tab through
     * switchTab, which also resets scroll and selection.
     */
    private final BackgroundsPanel backgroundsPanel = new BackgroundsPanel(widgets, () -> switchTab(Tab.SETTINGS, null));
    /**
     * Null means the module grid shows every category.
     */
    private Category category;
    /**
     * When non-null on the MODULES tab, that module's settings page replaces the module grid.
     */
    private Module selectedModule;
    /**
     * scrollTarget is where wheel input sends the view. scrollOffset eases toward it in
     * getAnimatedScroll. contentHeight is written by whichever page drew last. maxScroll comes
     * from clampScroll. The scroll fields are shared by all pages and reset by switchTab.
     */
    private double scrollTarget;
    private double scrollOffset;
    private int contentHeight;
    private double maxScroll;
    /**
     * Keys are "moduleId:groupId". A missing key means the default applies: only the first group
     * of a module starts open.
     */
    private final Map<String, Boolean> expandedGroups = new HashMap<>();
    /**
     * While set, the next key or extra mouse button becomes this setting's key.
     */
    private KeybindSetting pendingKeybind;
    /**
     * While set, the next key or extra mouse button becomes this module's toggle hotkey through
     * ModuleBindings.
     */
    private Module pendingHotkeyModule;
    /**
     * One input field per TextSetting, created on first draw and reused, so focus and caret
     * survive between frames.
     */
    private final Map<TextSetting, InputField> textFields = new HashMap<>();
    /**
     * While true, the next key typed becomes ClientController.menuKey.
     */
    private boolean menuKeyListening;
    /**
     * At most one picker is open; closePicker runs its close before it is dropped or replaced.
     */
    private ColorPicker colorPicker;
    /**
     * Paint value for the current grid drag, chosen at the first cell touched and cleared on mouse
     * release.
     */
    private Boolean dragValue;
    /**
     * Feedback line on the Profiles page, cleared by switchTab.
     */
    private String statusMessage = "";
    /**
     * Name of the profile whose trash icon was clicked. Its row then shows a "Delete?" button that
     * confirms the deletion.
     */
    private String pendingDelete;
    /** Held from render so input coordinates can be brought into the scaled space. */
    private float guiScale = 1f;
    /** Logical (GUI-scaled) screen size from the current frame, for HUD-style layout. */
    private int screenWidth;
    private int screenHeight;

    public ClickGuiScreen() { super(class_2561.method_43470("Amethyst")); }

    /** Opens the menu with one module's settings already shown. */
    public ClickGuiScreen(Module module) {
        this();
        // The tab stays MODULES, so the first frame draws this module's settings page instead of
        // the grid.
        selectedModule = module;
    }

    /** Opens the Profiles page. */
    public ClickGuiScreen openProfiles() {
        // Returns this so a caller can create and configure the screen in one expression.
        tab = Tab.PROFILES;
        return this;
    }

    /**
     * Opens the colour picker for the selected module's colour setting with
     * the given id.
     */
    public ClickGuiScreen openModuleByName(String name) {
        // Scans the selected module's settings for one whose id equals name. Only a ColorSetting
        // match opens a picker; any other match does nothing. The picker gets an empty callback
        // here, while the one opened from a settings row passes ClientController::save.
        for (Setting setting : selectedModule.getSettings()) {
            if (!setting.id.equals(name)) {
                continue;
            }
            if (setting instanceof ColorSetting color) {
                colorPicker = new ColorPicker(color, () -> {});
            }
        }
        return this;
    }

    /** The scroll position over the maximum scroll, as "3/7". */
    public String getPageLabel() {
        // Both values are truncated to int; for example, a scrollTarget of 36.7 over a maxScroll
        // of 120.4 gives "36/120".
        return (int) scrollTarget + "/" + (int) maxScroll;
    }

    /** Opens the cosmetics page. */
    public ClickGuiScreen openCosmetics() {
        tab = Tab.COSMETICS;
        // Both cosmetics openers share the tab and differ only in the mode they set on the panel.
        cosmeticsPanel.setSharedCapeMode(false);
        return this;
    }

    /** Opens the cosmetics page in shared-cape mode. */
    public ClickGuiScreen openCosmeticsAll() {
        tab = Tab.COSMETICS;
        cosmeticsPanel.setSharedCapeMode(true);
        return this;
    }

    /** Opens the background browser. */
    public ClickGuiScreen openBackgrounds() {
        tab = Tab.BACKGROUNDS;
        return this;
    }

    /** Opens the settings page. */
    public ClickGuiScreen openSettings() {
        tab = Tab.SETTINGS;
        return this;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected boolean drawsBackdrop() {
        return true;
    }

    @Override
    public void method_25432() {
        // Runs closePicker first so the open picker's close is called, then notifies ScreenHooks,
        // then flushes ClientController so pending changes are written.
        closePicker();
        ScreenHooks.onScreenClosed(this);
        ClientController.flush();
    }

    private int panelWidth() {
        // Keeps a 20-unit margin on each side and caps the width at 720; for example, a scaled
        // width of 480 gives 440 and 900 gives 720.
        return Math.min(screenWidth - 40, 720);
    }

    private int panelHeight() {
        // The same rule vertically: 20 units each side, capped at 420.
        return Math.min(screenHeight - 40, 420);
    }

    @Override
    protected void render(DrawContext context, int mouseX, int mouseY, float delta) {
        ScreenHooks.beginRender();
        // This fill runs on the unscaled context, before HudRenderer.of, and covers field_22789 by
        // field_22790.
        context.fill(0, 0, field_22789, field_22790, Colors.background);
        HudRenderer hud = HudRenderer.of(context);
        // guiScale and the scaled size are kept in fields, because the mouse handlers and
        // panelWidth/panelHeight read them outside render.
        guiScale = hud.guiScale();
        screenWidth = hud.scaledWidth();
        screenHeight = hud.scaledHeight();
        // The layout works in the logical (GUI-scaled) space HUD elements use.
        widgets.updateHover(mouseX / guiScale, mouseY / guiScale);
        renderLayout(hud);
        hud.finish();
    }

    private void renderLayout(DrawContext context) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // Centres the panel; for example, a scaled width of 480 with a 440 panel gives panelX 20.
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;

        Draw.roundRect(context, panelX, panelY, panelWidth, panelHeight, 10, Draw.withAlpha(Colors.panel, 0.86f), Draw.withAlpha(Colors.outline, 0.8));
        // One-unit vertical line at the sidebar edge, inset by one at top and bottom.
        context.fill(panelX + SIDEBAR_WIDTH, panelY + 1, panelX + SIDEBAR_WIDTH + 1,
            panelY + panelHeight - 1, Draw.withAlpha(Colors.divider, 0.8));

        renderSidebar(context, panelX, panelY, panelHeight);

        int contentX = panelX + SIDEBAR_WIDTH + 14;
        int contentY = panelY + 12;
        // Leaves 14 units on each side of the content; a 720-wide panel gives a content width of
        // 720 - 132 - 28 = 560. bodyHeight leaves 12 at the top and bottom.
        int contentWidth = panelWidth - SIDEBAR_WIDTH - 28;
        int bodyHeight = panelHeight - 24;

        switch (tab) {
            case MODULES -> {
                // A selected module takes over the MODULES page until the back button, Escape or
                // switchTab clears it.
                if (selectedModule != null) {
                    renderModuleSettings(context, contentX, contentY, contentWidth, bodyHeight);
                } else {
                    renderModules(context, contentX, contentY, contentWidth, bodyHeight);
                }
            }
            case COSMETICS -> cosmeticsPanel.render(context, contentX, contentY, contentWidth, bodyHeight);
            case PROFILES -> renderProfiles(context, contentX, contentY, contentWidth, bodyHeight);
            case SETTINGS -> renderSettings(context, contentX, contentY, contentWidth, bodyHeight);
            case BACKGROUNDS -> backgroundsPanel.render(context, contentX, contentY, contentWidth, bodyHeight);
            default -> { }
        }
    }

    private void renderSidebar(DrawContext context, int panelX, int panelY, int panelHeight) {
        context.drawTexture("minecraft:textures/block/amethyst_cluster.png", panelX + 12, panelY + 12, 18);
        context.drawText("Amethyst", panelX + 36, panelY + 18, Colors.textPrimary, true);

        int buttonY = panelY + 46;
        // Each sidebar button returns the y for the next one, so the list grows in call order
        // without fixed positions.
        buttonY = renderSidebarButton(context, panelX, buttonY, "grid", "All modules",
            tab == Tab.MODULES && category == null, () -> switchTab(Tab.MODULES, null));
        // One button per Category, in the enum's declaration order. The module filter follows the
        // clicked entry.
        for (Category entry : Category.values()) {
            buttonY = renderSidebarButton(context, panelX, buttonY, getCategoryIcon(entry), entry.label,
                tab == Tab.MODULES && category == entry, () -> switchTab(Tab.MODULES, entry));
        }
        // Thin divider under the category list, followed by a 10-unit gap before the other pages.
        context.fill(panelX + 14, buttonY + 4, panelX + SIDEBAR_WIDTH - 14, buttonY + 5, Colors.divider);
        buttonY += 10;
        buttonY = renderSidebarButton(context, panelX, buttonY, "shirt", "Cosmetics",
            tab == Tab.COSMETICS, () -> switchTab(Tab.COSMETICS, null));
        buttonY = renderSidebarButton(context, panelX, buttonY, "user", "Profiles",
            tab == Tab.PROFILES, () -> switchTab(Tab.PROFILES, null));
        // Settings stays highlighted while the backgrounds browser is open, since that page is
        // entered from Settings.
        renderSidebarButton(context, panelX, buttonY, "settings", "Settings",
            tab == Tab.SETTINGS || tab == Tab.BACKGROUNDS, () -> switchTab(Tab.SETTINGS, null));

        // Pinned 30 units above the panel bottom, independent of how many buttons sit above it.
        widgets.button(context, panelX + 8, panelY + panelHeight - 30, SIDEBAR_WIDTH - 16, 20,
            "Edit HUD", true, () -> ClientHelper.setScreen(HudEditScreen.createStandalone()));
    }

    private int renderSidebarButton(DrawContext context, int panelX, int buttonY,
                             String icon, String label, boolean selected, Runnable action) {
        int buttonX = panelX + 8;
        int buttonWidth = SIDEBAR_WIDTH - 16;
        int buttonHeight = 22;
        // Hover uses the cursor position the ButtonList got from render, already in scaled units.
        boolean hovered = widgets.isHovered(buttonX, buttonY, buttonWidth, buttonHeight);
        if (selected || hovered) {
            Draw.roundRect(context, buttonX, buttonY, buttonWidth, buttonHeight, 5,
                selected ? Colors.selectedFill : Draw.withAlpha(Colors.hover, 0.70f));
        }
        // Selected wins over hovered; for example, a selected button that is also hovered stays
        // accent-coloured.
        int textColor = selected ? Colors.accent : hovered ? Colors.textPrimary : Colors.textSecondary;
        context.drawIcon(icon, buttonX + 7, buttonY + 6, 10, textColor);
        context.drawText(label, buttonX + 23, buttonY + 7, textColor, selected);
        // The hotspot covers the whole 22-unit button, and the action runs when a left click lands
        // on it.
        widgets.hotspot(buttonX, buttonY, buttonWidth, buttonHeight, action);
        // Adds the height and a 3-unit gap; a button at y 46 returns 71.
        return buttonY + buttonHeight + 3;
    }

    /**
     * Switching pages clears the selected module, both scroll values, the picker, the status line
     * and a pending delete, so each page opens at the top in a neutral state.
     */
    private void switchTab(Tab newTab, Category newCategory) {
        tab = newTab;
        category = newCategory;
        selectedModule = null;
        scrollTarget = 0;
        scrollOffset = 0;
        closePicker();
        statusMessage = "";
        pendingDelete = null;
    }

    private List<ModuleEntry> filteredModules() {
        // The query is trimmed and lowercased with the ROOT locale. An empty query keeps every
        // entry that passes the category filter.
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        List<ModuleEntry> result = new ArrayList<>();
        for (ModuleEntry entry : ModuleRegistry.getEntries()) {
            if (category != null && entry.info.getCategory() != category) {
                continue;
            }
            // A module matches if either its name or its description contains the query,
            // case-insensitively; "map" matches any module with "map" in either.
            if (!query.isEmpty()
                && !entry.info.getName().toLowerCase(Locale.ROOT).contains(query)
                && !entry.info.getDescription().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }

    private void renderModules(DrawContext context, int contentX, int contentY, int contentWidth, int contentHeight) {
        String title = category == null ? "All modules" : category.label;
        List<ModuleEntry> entries = filteredModules();
        // The count covers only the filtered entries, so the tag reflects the current category and
        // search.
        long enabledCount = entries.stream().filter(ModuleEntry::isEnabled).count();

        // renderHeading returns the scaled heading width, which places the tag 8 units after it.
        int headerWidth = renderHeading(context, title, contentX, contentY + 2);
        renderTag(context, enabledCount + " / " + entries.size() + " on", contentX + headerWidth + 8, contentY + 3);

        int searchWidth = 160;
        searchField.render(context, widgets, contentX + contentWidth - searchWidth, contentY, searchWidth, 18, "search");

        int gridTop = contentY + 28;
        int footerHeight = 18;
        // The grid sits between the 28-unit header and an 18-unit footer; a body height of 396
        // gives a grid height of 350.
        int gridHeight = contentHeight - (gridTop - contentY) - footerHeight;
        // Column count steps down with width; for example, 560 gives 4 columns, 400 gives 3 and
        // 300 gives 2.
        int columns = contentWidth >= 520 ? 4 : contentWidth >= 380 ? 3 : 2;
        int gap = 8;
        // Splits the width minus the gaps evenly; 560 wide with 4 columns gives (560 - 24) / 4 =
        // 134 per card.
        int cardWidth = (contentWidth - gap * (columns - 1)) / columns;
        int cardHeight = 82;
        // Ceiling division: 9 entries in 4 columns need 3 rows.
        int rows = (entries.size() + columns - 1) / columns;

        // Each row counts a trailing gap, so 3 rows give 3 × 90 = 270.
        this.contentHeight = rows * (cardHeight + gap);
        // Clamping before reading the animated scroll keeps the view inside the list when a search
        // shrinks it.
        clampScroll(gridHeight);
        int scroll = getAnimatedScroll();

        ModuleEntry hoveredEntry = null;
        // The clip is widened by 2 on each side so card outlines at the edges are not cut.
        context.enableScissor(contentX - 2, gridTop, contentX + contentWidth + 2, gridTop + gridHeight);
        for (int index = 0; index < entries.size(); index++) {
            int cardX = contentX + (index % columns) * (cardWidth + gap);
            int cardY = gridTop + (index / columns) * (cardHeight + gap) - scroll;
            // Cards entirely above or below the grid are skipped. Partly visible ones are drawn
            // and clipped by the scissor.
            if (cardY + cardHeight < gridTop || cardY > gridTop + gridHeight) {
                continue;
            }
            // The last hovered card drawn supplies the footer description.
            if (renderModuleCard(context, entries.get(index), cardX, cardY, cardWidth, cardHeight, gridTop, gridHeight)) {
                hoveredEntry = entries.get(index);
            }
        }
        context.disableScissor();

        if (entries.isEmpty()) {
            context.drawText("No module matches “" + searchField.getText() + "”.",
                contentX, gridTop + 4, Colors.textSecondary, false);
        }

        // Footer: the description of the hovered module.
        int footerY = gridTop + gridHeight + 7;
        if (hoveredEntry != null) {
            // The description is cut to one line of the content width.
            String description = ButtonList.fitText(context, hoveredEntry.info.getDescription(), contentWidth, false);
            context.drawText(description, contentX, footerY, Colors.textSecondary, false);
        } else {
            context.drawText("Click a module for its settings.", contentX, footerY, Colors.textMuted, false);
        }
    }

    private boolean renderModuleCard(DrawContext context, ModuleEntry entry, int cardX, int cardY, int cardWidth, int cardHeight, int gridTop, int gridHeight) {
        // Hover and clicks only count where the card lies inside the scroll area.
        boolean scrollArea = widgets.mouseY >= gridTop && widgets.mouseY < gridTop + gridHeight;
        boolean hovered = widgets.isHovered(cardX, cardY, cardWidth, cardHeight) && scrollArea;
        int fill = hovered ? Colors.hover : Colors.fill;
        Draw.roundRect(context, cardX, cardY, cardWidth, cardHeight, 8,
            Draw.withAlpha(fill, 0.72f + (hovered ? 0.10f : 0f)),
            hovered ? Colors.selectedOutline : Draw.withAlpha(Colors.outline, 0.70f));

        // A one-unit tolerance at the bottom lets a card flush with the grid edge still count as
        // fully visible.
        boolean fullyVisible = cardY >= gridTop && cardY + cardHeight <= gridTop + gridHeight + 1;
        if (fullyVisible) {
            // The card opens the settings page; the clickable toggle pill is the state.
            widgets.hotspot(cardX, cardY, cardWidth, cardHeight - 24, () -> {
                selectedModule = entry.getModule();
                // The settings page starts at the top instead of inheriting the grid's scroll.
                scrollTarget = 0;
                scrollOffset = 0;
            });
        }

        // Centres a 30-unit icon by starting 15 left of the card's middle.
        renderModuleIcon(context, entry.info, cardX + cardWidth / 2 - 15, cardY + 7, 30);
        if (hovered) {
            context.drawIcon("settings", cardX + cardWidth - 16, cardY + 6, 10, Colors.textMuted);
        }

        String name = ButtonList.fitText(context, entry.info.getName(), cardWidth - 12, true);
        context.drawText(name, cardX + (cardWidth - context.textWidth(name, true)) / 2, cardY + 42, Colors.textPrimary, true);

        // Hotkey tag in the card's top corner.
        String bind = ModuleBindings.getValue(entry.info.getId());
        if (!bind.isEmpty()) {
            // The tag label is cut to half the card width so it cannot run across the card.
            String label = ButtonList.fitText(context, FeatureGate.label(bind), cardWidth / 2, false);
            Draw.roundRect(context, cardX + 5, cardY + 5, context.textWidth(label, false) + 8, 12,
                4, Draw.withAlpha(Colors.surface, 0.85f));
            context.drawText(label, cardX + 9, cardY + 7, Colors.textSecondary, false);
        }

        // The state is a clickable pill.
        int pillX = cardX + 6;
        int pillY = cardY + cardHeight - 22;
        int pillWidth = cardWidth - 12;
        int pillHeight = 16;
        boolean enabled = entry.isEnabled();
        boolean pillHovered = widgets.isHovered(pillX, pillY, pillWidth, pillHeight) && scrollArea;
        String label;
        int pillFill;
        int pillText;
        // The pill shows the state at draw time; its colours switch with hover only inside the
        // scroll area.
        if (enabled) {
            label = "Enabled";
            pillFill = pillHovered ? Colors.onHover : Colors.onFill;
            pillText = Colors.onText;
        } else {
            label = "Disabled";
            pillFill = pillHovered ? Colors.offHover : Draw.withAlpha(Colors.surface, 0.80f);
            pillText = Colors.textSecondary;
        }
        Draw.roundRect(context, pillX, pillY, pillWidth, pillHeight, 5, pillFill);
        context.drawText(label, pillX + (pillWidth - context.textWidth(label, true)) / 2,
            pillY + 4, pillText, true);
        if (fullyVisible) {
            // Clicking the pill flips the module and saves. The module runs through
            // entry.getModule(), not the card's settings area.
            widgets.hotspot(pillX, pillY, pillWidth, pillHeight, () -> {
                entry.getModule().setEnabled(!entry.isEnabled());
                ClientController.save();
            });
        }
        // Reports card hover, which includes the pill area since the pill lies inside the card.
        return hovered;
    }

    /**
     * Draws the header, description and hotkey row, then the setting list in a clipped, scrollable
     * area. It pairs short boolean settings two per row and records the list's height for
     * scrolling.
     */
    private void renderModuleSettings(DrawContext context, int contentX, int contentY, int contentWidth, int contentHeight) {
        Module module = selectedModule;
        // The back button clears the selection and closes any picker, but keeps the scroll values
        // for the grid to clamp.
        widgets.iconButton(context, contentX - 4, contentY, 18, "chevron-left", Colors.textSecondary, () -> {
            selectedModule = null;
            closePicker();
        });
        renderModuleIcon(context, module.info, contentX + 18, contentY, 18);
        renderHeading(context, module.info.getName(), contentX + 42, contentY + 2);
        widgets.toggle(context, module.info.getId(), contentX + contentWidth - 22, contentY + 4, module.isEnabled(), true,
            () -> { module.setEnabled(!module.isEnabled()); ClientController.save(); });

        // HUD elements can be moved in the HUD editor.
        if (module instanceof HudElement hudElement) {
            widgets.button(context, contentX + contentWidth - 128, contentY + 2, 96, 18,
                "Move on HUD", false, () -> ClientHelper.setScreen(new HudEditScreen(this, hudElement)));
        }

        int y = contentY + 26;
        List<String> description = wrapText(context, module.info.getDescription(), contentWidth);
        // At most two description lines are drawn. With three or more wrapped lines, the second
        // shows lines two and three joined and cut to width; for four lines, the fourth is
        // dropped.
        for (int line = 0; line < Math.min(2, description.size()); line++) {
            String text = line == 1 && description.size() > 2
                ? ButtonList.fitText(context, description.get(1) + " " + description.get(2), contentWidth, false)
                : description.get(line);
            context.drawText(text, contentX, y, Colors.textSecondary, false);
            y += 11;
        }
        // The minimap gets an extra line for its restriction message, which pushes the list down
        // by 11.
        if (module.info.getId().equals("minimap") && !Minimap.getRestrictionMessage().isEmpty()) {
            context.drawText(Minimap.getRestrictionMessage(), contentX, y, Colors.infoText, false);
            y += 11;
        }
        y += 6;

        int areaTop = y;
        // The list area runs from below the description to the bottom of the body.
        int areaHeight = contentY + contentHeight - areaTop;
        // This clamp uses the height measured last frame, because the list has not been measured
        // yet.
        clampScroll(areaHeight);
        int rowY = areaTop - getAnimatedScroll();
        int listHeight = 0;
        context.enableScissor(contentX - 2, areaTop, contentX + contentWidth + 2, areaTop + areaHeight);
        // The ButtonList gets the clipped area's top and bottom; endFrame after the list closes
        // this range.
        widgets.setVisibleRange(areaTop, areaTop + areaHeight);

        int hotkeyHeight = renderHotkeyRow(context, module, contentX, rowY, contentWidth);
        rowY += hotkeyHeight;
        listHeight += hotkeyHeight;

        // Only the first group starts expanded unless the user toggled it.
        boolean groupOpen = true;
        // Starting expanded means settings placed before any CategoryOption are always shown.
        boolean groupExpanded = true;
        // Two columns with a 16-unit gap; a content width of 560 gives 272 per column.
        int halfWidth = (contentWidth - 16) / 2;
        // Holds a left-column boolean until a second pairable boolean arrives, or something else
        // forces it out alone.
        BooleanSetting pendingPair = null;

        List<Setting<?>> settings = module.getSettings();
        for (int index = 0; index < settings.size(); index++) {
            Setting<?> setting = settings.get(index);

            if (setting instanceof CategoryOption group) {
                // A waiting boolean is flushed before a group header, so pairs never span two
                // groups.
                if (pendingPair != null) {
                    int pairHeight = renderBooleanPair(context, pendingPair, null, contentX, rowY, halfWidth);
                    rowY += 24;
                    listHeight += pairHeight;
                    pendingPair = null;
                }
                // The key includes the module id, so groups with the same id in different modules
                // expand independently.
                String key = module.info.getId() + ":" + group.id;
                Boolean stored = expandedGroups.get(key);
                // A stored toggle wins. Otherwise only the first CategoryOption opens, because
                // groupOpen turns false after it.
                groupExpanded = stored != null ? stored : groupOpen;
                groupOpen = false;
                // The header is drawn even when its group is collapsed, so it can be reopened.
                int groupHeight = renderGroupHeader(context, group, key, groupExpanded, contentX, rowY, contentWidth, settings, index);
                rowY += groupHeight;
                listHeight += groupHeight;
                continue;
            }
            // Collapsed or hidden settings add no height and do not break a pending pair.
            if (!groupExpanded || !setting.isVisible()) {
                continue;
            }

            int rowHeight;
            // A boolean pairs only when the content is at least 330 wide and its label fits in
            // halfWidth - 30. At 300 wide, every boolean takes a full row through renderSetting.
            if (setting instanceof BooleanSetting bool
                && contentWidth >= 330 && context.textWidth(bool.label, false) <= halfWidth - 30) {
                if (pendingPair == null) {
                    pendingPair = bool;
                    continue;
                }
                // The pair is complete: draw it side by side.
                rowHeight = renderBooleanPair(context, pendingPair, bool, contentX, rowY, halfWidth);
                rowY += 24;
                listHeight += rowHeight;
                pendingPair = null;
                continue;
            }
            // Any non-pairable setting first flushes a waiting boolean onto its own row, so the
            // order stays the same.
            if (pendingPair != null) {
                int pairHeight = renderBooleanPair(context, pendingPair, null, contentX, rowY, halfWidth);
                rowY += 24;
                listHeight += pairHeight;
                pendingPair = null;
            }
            rowHeight = renderSetting(context, setting, contentX, rowY, contentWidth);
            rowY += rowHeight;
            listHeight += rowHeight;
        }
        // A final unpaired boolean still needs its row after the loop.
        if (pendingPair != null) {
            int pairHeight = renderBooleanPair(context, pendingPair, null, contentX, rowY, halfWidth);
            rowY += 24;
            listHeight += pairHeight;
        }

        // Resets every setting of the module, hidden or collapsed ones included, then saves once.
        widgets.button(context, contentX, rowY + 6, 120, 18, "Reset to defaults", false, () -> {
            for (Setting<?> setting : module.getSettings()) {
                setting.reset();
            }
            ClientController.save();
        });
        // 30 covers the button's 6-unit offset, its 18-unit height and a small margin below.
        listHeight += 30;
        widgets.endFrame();
        context.disableScissor();

        // The measured height replaces last frame's, and the second clamp sets maxScroll for this
        // frame's list.
        this.contentHeight = listHeight;
        clampScroll(areaHeight);
    }

    /**
     * Counts the visible settings up to the next CategoryOption. For example, three settings with
     * one hidden show "2". The hit area toggles the stored state.
     */
    private int renderGroupHeader(DrawContext context, CategoryOption group, String key, boolean expanded, int contentX, int rowY, int contentWidth, List<Setting<?>> settings, int index) {
        int count = 0;
        for (int next = index + 1; next < settings.size(); next++) {
            if (settings.get(next) instanceof CategoryOption) {
                break;
            }
            if (settings.get(next).isVisible()) {
                count++;
            }
        }
        Draw.roundRect(context, contentX - 6, rowY + 4, contentWidth + 12, 20, 5,
            Draw.withAlpha(widgets.isHovered(contentX - 6, rowY + 4, contentWidth + 12, 20) ? Colors.hover : Colors.fill, 0.85f));
        context.drawIcon(expanded ? "chevron-down" : "chevron-left", contentX - 1, rowY + 9, 10,
            expanded ? Colors.accent : Colors.textSecondary);
        context.drawText(group.label, contentX + 14, rowY + 10, Colors.textPrimary, true);
        String countText = String.valueOf(count);
        context.drawText(countText, contentX + contentWidth - context.textWidth(countText, false), rowY + 10, Colors.textMuted, false);
        // The stored value is the opposite of the state this frame drew, so a click always flips
        // what the user sees.
        widgets.hotspot(contentX - 6, rowY + 4, contentWidth + 12, 20, () -> expandedGroups.put(key, !expanded));
        // 28 is the 4-unit offset, the 20-unit bar and 4 units of space below.
        return 28;
    }

    /**
     * Draws two boolean settings side by side, with a divider below. A null right setting
     * draws only the left one (the leftover odd toggle of a group).
     */
    private int renderBooleanPair(DrawContext context, BooleanSetting left, BooleanSetting right, int contentX, int y, int halfWidth) {
        renderBooleanRow(context, left, contentX, y, halfWidth);
        if (right != null) {
            renderBooleanRow(context, right, contentX + halfWidth + 16, y, halfWidth);
        }
        // The divider spans both columns and the gap, even when only the left half is drawn.
        context.fill(contentX, y + 24, contentX + halfWidth * 2 + 16, y + 25, Draw.withAlpha(Colors.divider, 0.60f));
        // Always one 24-unit row; callers add 24 to rowY themselves.
        return 24;
    }

    private void renderBooleanRow(DrawContext context, BooleanSetting setting, int contentX, int rowY, int halfWidth) {
        if (widgets.isHovered(contentX - 4, rowY, halfWidth + 8, 24)) {
            Draw.roundRect(context, contentX - 4, rowY, halfWidth + 8, 24, 5, Draw.withAlpha(Colors.hover, 0.60f));
        }
        // The label is cut to leave 30 units for the toggle at the column's right.
        String label = ButtonList.fitText(context, setting.label, halfWidth - 30, false);
        context.drawText(label, contentX, rowY + 8, Colors.textPrimary, false);
        // The toggle is keyed by the setting object, so two toggles with the same label stay
        // distinct.
        widgets.toggle(context, setting, contentX + halfWidth - 22, rowY + 5, setting.isOn(), true,
            () -> { setting.setValue(!setting.isOn()); ClientController.save(); });
        // The label's hit area ends at halfWidth - 30 from contentX, clear of the toggle at
        // halfWidth - 22, so one click is not caught by both.
        widgets.hotspot(contentX - 4, rowY, halfWidth - 26, 24,
            () -> { setting.setValue(!setting.isOn()); ClientController.save(); });
    }

    /** Draws the module's toggle hotkey row and returns its height. */
    private int renderHotkeyRow(DrawContext context, Module module, int contentX, int rowY, int contentWidth) {
        renderLabel(context, contentX, rowY, "Toggle hotkey");
        String key = ModuleBindings.getValue(module.info.getId());
        // The row reads as listening only when this module is the one awaiting a key.
        boolean listening = pendingHotkeyModule == module;
        String valueText = listening ? "Press a key… (Esc: none)" : FeatureGate.label(key);
        // The value button is at least 70 wide and grows with its text.
        int valueWidth = Math.max(70, context.textWidth(valueText, true) + 16);
        int controlX = contentX + contentWidth;
        // Clear appears only for a bound key while not listening, and moves the value button 56
        // units left.
        if (!key.isEmpty() && !listening) {
            widgets.button(context, controlX - 50, rowY + 3, 50, 18, "Clear", false,
                () -> ModuleBindings.setBinding(module.info.getId(), ""));
            controlX -= 56;
        }
        widgets.button(context, controlX - valueWidth, rowY + 3, valueWidth, 18, valueText,
            listening, () -> pendingHotkeyModule = listening ? null : module);

        // Other modules bound to the same key are listed. With none, the row is a plain 24 units.
        List<String> conflicts = ModuleBindings.findConflicts(module.info.getId(), key);
        if (conflicts.isEmpty()) {
            context.fill(contentX, rowY + 24, contentX + contentWidth, rowY + 25, Draw.withAlpha(Colors.divider, 0.60f));
            return 24;
        }
        // Other modules bound to the same key are listed below the row.
        String note = "Also used by " + String.join(", ", conflicts);
        int height = 24;
        int line = 0;
        for (String text : wrapText(context, note, contentWidth)) {
            context.drawText(text, contentX, rowY + 24 + line * 11, Colors.infoText, false);
            line += 1;
        }
        context.fill(contentX, rowY + 26 + line * 11, contentX + contentWidth, rowY + 27 + line * 11,
            Draw.withAlpha(Colors.divider, 0.60f));
        // Each wrapped note line adds 11, plus 4 of spacing; a two-line note gives 24 + 22 + 4 =
        // 50.
        return height + line * 11 + 4;
    }

    /**
     * Draws at 1.3× scale inside a push/pop, so the scale does not leak into later drawing.
     * Returns the scaled width rounded; text 60 wide gives 78.
     */
    static int renderHeading(DrawContext context, String text, int x, int y) {
        context.pushMatrix();
        context.translate(x, y);
        context.scale(1.3f);
        context.drawText(text, 0, 0, Colors.textPrimary, true);
        context.popMatrix();
        return Math.round(context.textWidth(text, true) * 1.3f);
    }

    /**
     * The pill is the text width plus 10, with the text inset 5 on the left.
     */
    static void renderTag(DrawContext context, String text, int x, int y) {
        Draw.roundRect(context, x, y, context.textWidth(text, false) + 10, 13, 6,
            Draw.withAlpha(Colors.hover, 0.90f));
        context.drawText(text, x + 5, y + 3, Colors.textSecondary, false);
    }

    /** Closes the open colour picker, if any. */
    private void closePicker() {
        // Calls close before dropping the reference, so the picker can finish its own work.
        if (colorPicker != null) {
            colorPicker.close();
            colorPicker = null;
        }
    }

    /**
     * Returns the row's height: 24 for most settings, 148 with an open colour picker, and the grid
     * editor's own height for a GridSetting.
     */
    private int renderSetting(DrawContext context, Setting<?> setting, int contentX, int rowY, int contentWidth) {
        if (widgets.isHovered(contentX - 6, rowY, contentWidth + 12, 24)) {
            Draw.roundRect(context, contentX - 6, rowY, contentWidth + 12, 24, 5, Draw.withAlpha(Colors.hover, 0.60f));
        }
        context.fill(contentX, rowY + 24, contentX + contentWidth, rowY + 25, Draw.withAlpha(Colors.divider, 0.60f));
        renderLabel(context, contentX, rowY, setting.label);
        int controlX = contentX + contentWidth;

        if (setting instanceof BooleanSetting bool) {
            widgets.toggle(context, bool, controlX - 22, rowY + 5, bool.isOn(), true,
                () -> { bool.setValue(!bool.isOn()); ClientController.save(); });
        } else if (setting instanceof SliderSetting slider) {
            // The slider is at most 150 wide, or half the content width if that is smaller. The
            // value text sits right of it in a 44-unit space.
            int sliderWidth = Math.min(150, contentWidth / 2);
            String valueText = slider.formatValue();
            context.drawText(valueText, controlX - context.textWidth(valueText, true), rowY + 7, Colors.textPrimary, true);
            // The slider works in fractions: min 0, max 20 and value 5 give 0.25. The callback
            // maps a fraction back, so 0.5 stores 10.
            widgets.slider(context, controlX - sliderWidth - 44, rowY + 5, sliderWidth,
                (slider.getNumber() - slider.min) / (slider.max - slider.min),
                fraction -> { slider.setValue(slider.min + fraction * (slider.max - slider.min)); ClientController.save(); });
        } else if (setting instanceof ModeSetting mode) {
            // Width is 4 plus each option's text width and 14 of padding, so the selector hugs the
            // right edge.
            int selectorWidth = 4;
            for (String option : mode.options) {
                selectorWidth += context.textWidth(option, false) + 14;
            }
            widgets.selector(context, controlX - selectorWidth, rowY + 3, mode.options, mode.getValue(),
                value -> { mode.setValue(value); ClientController.save(); });
        } else if (setting instanceof ColorSetting color) {
            int swatchX = controlX - 18;
            // The row is open when the picker holds this exact setting object.
            boolean open = colorPicker != null && colorPicker.getSetting() == color;
            Draw.roundRect(context, swatchX, rowY + 4, 18, 16, 4, color.getColor(),
                open ? Colors.pickerSelected : Colors.selectedOutline);
            String hexText = ColorPicker.formatHex(color.getColor());
            context.drawText(hexText, swatchX - 6 - context.textWidth(hexText, false), rowY + 8, Colors.textSecondary, false);
            // One 88-unit hit area covers the hex text and the swatch.
            widgets.hotspot(swatchX - 70, rowY + 2, 88, 20, () -> {
                // A click on the open row closes it. A click elsewhere closes any other picker
                // first, so only one is ever open, then opens a new one that saves on change.
                if (open) {
                    closePicker();
                } else {
                    closePicker();
                    colorPicker = new ColorPicker(color, ClientController::save);
                }
            });
            if (open) {
                // The picker is drawn 262 units left of the right edge, under the row, and the row
                // reports 124 extra units so the rows below move down.
                colorPicker.render(context, widgets, controlX - 262, rowY + 28);
                return 24 + 124;
            }
        } else if (setting instanceof GridSetting grid) {
            return renderGridSetting(context, grid, contentX, rowY, contentWidth);
        } else if (setting instanceof TextSetting text) {
            // One field per setting; it follows the setting's value while not focused.
            InputField field = textFields.computeIfAbsent(text, entry -> {
                InputField created = new InputField(entry.label, entry.maxLength);
                created.setText(entry.getValue());
                return created;
            });
            // The field follows the stored value only while unfocused, so outside changes show up
            // without overwriting typing in progress.
            if (!field.focused && !field.getText().equals(text.getValue())) {
                field.setText(text.getValue());
            }
            // The field is capped at 260 and leaves at least 120 units for the label.
            int fieldWidth = Math.min(260, contentWidth - 120);
            field.render(context, widgets, controlX - fieldWidth, rowY + 2, fieldWidth, 20, null);
        } else if (setting instanceof KeybindSetting keybind) {
            String valueText = pendingKeybind == keybind ? "Press a key…" : FeatureGate.label(keybind.getKey());
            int valueWidth = Math.max(70, context.textWidth(valueText, true) + 16);
            // Clicking toggles capture for this setting; clicking again while it waits cancels.
            widgets.button(context, controlX - valueWidth, rowY + 3, valueWidth, 18, valueText, pendingKeybind == keybind,
                () -> pendingKeybind = pendingKeybind == keybind ? null : keybind);
        }
        return 24;
    }

    /**
     * A pixel matrix to draw in, with the centre cell marked. Click or drag
     * paints cells on and off. Returns the height the editor takes.
     */
    private int renderGridSetting(DrawContext context, GridSetting grid, int contentX, int rowY, int contentWidth) {
        renderLabel(context, contentX, rowY, grid.label);
        int cellSize = 9;
        int matrix = grid.size;
        // The matrix is size × 9 units; a 15-cell grid is 135 wide.
        int matrixSize = matrix * cellSize;
        int gridX = contentX + contentWidth - matrixSize;
        int gridY = rowY + 26;
        // The centre cell is size / 2: 7 for a 15-cell grid, 8 for a 16-cell grid.
        int midCell = matrix / 2;

        Draw.roundRect(context, gridX - 3, gridY - 3, matrixSize + 6, matrixSize + 6, 4, Colors.surface, Colors.outline);
        for (int cellY = 0; cellY < matrix; cellY++) {
            for (int cellX = 0; cellX < matrix; cellX++) {
                boolean filled = grid.get(cellX, cellY);
                boolean centre = cellX == midCell && cellY == midCell;
                // Filled cells win, then the centre marker, then a two-tone checker.
                int color = filled ? Colors.accent
                    : centre ? Draw.withAlpha(Colors.onFill, 0.35f)
                    : (cellX + cellY) % 2 == 0 ? Colors.fill : Colors.hover;
                // Grid lines between cells.
                context.fill(gridX + cellX * cellSize, gridY + cellY * cellSize,
                    gridX + cellX * cellSize + cellSize - 1, gridY + cellY * cellSize + cellSize - 1, color);
            }
        }
        // The drag area receives scaled coordinates and turns them into cell indices. Points
        // outside the matrix, such as a drag past its edge, are ignored.
        widgets.dragArea(gridX, gridY, matrixSize, matrixSize, (mouseX, mouseY) -> {
            int cellX = (int) ((mouseX - gridX) / cellSize);
            int cellY = (int) ((mouseY - gridY) / cellSize);
            if (cellX < 0 || cellY < 0 || cellX >= matrix || cellY >= matrix) {
                return;
            }
            // The first cell of a stroke sets the paint value: starting on an empty cell draws,
            // starting on a filled one erases, until release clears dragValue.
            if (dragValue == null) {
                dragValue = !grid.get(cellX, cellY);
            }
            grid.set(cellX, cellY, dragValue);
            // Saves after each painted cell, so a drag saves many times.
            ClientController.save();
        });

        context.drawText("Click or drag to draw. The centre is", contentX, gridY + 2, Colors.textMuted, false);
        context.drawText("where you aim.", contentX, gridY + 13, Colors.textMuted, false);
        widgets.button(context, contentX, gridY + 30, 70, 18, "Clear", false, () -> {
            grid.clear();
            ClientController.save();
        });
        // 26 for the label row, the matrix, and 10 below; a 135-unit matrix gives 171.
        return 26 + matrixSize + 10;
    }

    private void renderLabel(DrawContext context, int contentX, int rowY, String text) {
        context.drawText(text, contentX, rowY + 8, Colors.textPrimary, false);
    }

    /** Draws a module's icon, looked up by its id. */
    private static void renderModuleIcon(DrawContext context, ModuleInfo info, int x, int y, int size) {
        // Icons are looked up as "mod_" plus the module id.
        context.drawIcon("mod_" + info.getId(), x, y, size, Colors.textPrimary);
    }

    private static String getCategoryIcon(Category category) {
        // A switch expression must cover every constant, so a new Category needs a case here to
        // compile.
        return switch (category) {
            case HUD -> "layout";
            case COMBAT -> "swords";
            case VIEW -> "eye";
            case UTILITY -> "wrench";
        };
    }

    /**
     * For example, a content height of 270 in a view of 350 gives maxScroll 0. A height of 500
     * gives 150, and a target of 200 is pulled down to 150.
     */
    private void clampScroll(int visibleHeight) {
        maxScroll = Math.max(0, contentHeight - visibleHeight);
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    private int getAnimatedScroll() {
        // Moves 45% of the remaining distance per frame. A target of 100 from 0 gives 45, then
        // about 69.8, and snaps once within 0.5.
        scrollOffset += (scrollTarget - scrollOffset) * 0.45;
        if (Math.abs(scrollTarget - scrollOffset) < 0.5) {
            scrollOffset = scrollTarget;
        }
        return (int) Math.round(scrollOffset);
    }

    /**
     * Lists profiles with Use and two-step Delete buttons. It also offers a name field for
     * creating copies and export/import through field_22787.field_1774.
     */
    private void renderProfiles(DrawContext context, int contentX, int contentY, int contentWidth, int contentHeight) {
        renderHeading(context, "Profiles", contentX, contentY + 2);
        context.drawText("A profile keeps which modules are on, their settings and the HUD layout.",
            contentX, contentY + 22, Colors.textMuted, false);
        int rowY = contentY + 40;
        for (String profile : ClientController.listProfiles()) {
            // The active profile shows a label instead of buttons, so it can be neither used again
            // nor deleted here.
            boolean active = profile.equals(ClientController.activeProfile());
            Draw.roundRect(context, contentX, rowY, contentWidth, 26, 5, Colors.fill, active ? Colors.outline : Colors.divider);
            context.drawText(profile, contentX + 10, rowY + 9, Colors.textPrimary, true);
            int controlX = contentX + contentWidth - 8;
            if (active) {
                String activeLabel = "Active";
                context.drawText(activeLabel, controlX - context.textWidth(activeLabel, true), rowY + 9, Colors.activeText, true);
            } else {
                // Reserves 18 units at the right for the trash icon or the confirm button.
                controlX -= 18;
                // Deleting takes two clicks: the trash icon marks the profile, then "Delete?"
                // removes it. switchTab clears the mark.
                if (profile.equals(pendingDelete)) {
                    widgets.button(context, controlX - 40, rowY + 4, 58, 18, "Delete?", false, () -> {
                        ClientController.deleteProfile(profile);
                        pendingDelete = null;
                        statusMessage = "Deleted " + profile + ".";
                    });
                } else {
                    widgets.iconButton(context, controlX, rowY + 4, 18, "trash", Colors.textMuted, () -> pendingDelete = profile);
                }
                // The Use button moves further left while the wider "Delete?" button is shown.
                widgets.button(context, profile.equals(pendingDelete) ? controlX - 90 : controlX - 50, rowY + 4, 44, 18, "Use", false, () -> {
                    ClientController.switchProfile(profile);
                    statusMessage = "Switched to " + profile + ".";
                });
            }
            rowY += 30;
        }
        rowY += 6;
        profileNameField.render(context, widgets, contentX, rowY, contentWidth - 150, 20, null);
        widgets.button(context, contentX + contentWidth - 144, rowY, 144, 20, "Copy current as new", true, () -> {
            // A blank name falls back to the active profile's name plus " copy". The status shows
            // the name createProfile returns, which may differ from the one asked for.
            String name = profileNameField.getText().isBlank() ? ClientController.activeProfile() + " copy" : profileNameField.getText();
            String created = ClientController.createProfile(name);
            profileNameField.setText("");
            statusMessage = "Created " + created + ".";
        });
        rowY += 28;
        widgets.button(context, contentX, rowY, 150, 20, "Export to clipboard", false, () -> {
            // Passes exportProfile's text to method_1455 and names the active profile in the
            // status line.
            field_22787.field_1774.method_1455(ClientController.exportProfile());
            statusMessage = "Copied " + ClientController.activeProfile() + " to the clipboard.";
        });
        widgets.button(context, contentX + 156, rowY, 160, 20, "Import from clipboard", false, () -> {
            // The import name comes from the field, or "Imported" when it is blank. A null result
            // is reported as not being a profile.
            String imported = ClientController.importProfile(field_22787.field_1774.method_1460(),
                profileNameField.getText().isBlank() ? "Imported" : profileNameField.getText());
            statusMessage = imported == null ? "The clipboard does not hold an Amethyst profile." : "Imported as " + imported + ".";
        });
        if (!statusMessage.isEmpty()) {
            context.drawText(statusMessage, contentX, rowY + 28, Colors.textSecondary, false);
        }
    }

    private void renderSettings(DrawContext context, int contentX, int contentY, int contentWidth, int contentHeight) {
        renderHeading(context, "Settings", contentX, contentY + 2);
        int rowY = contentY + 30;

        renderLabel(context, contentX, rowY, "Menu key");
        // While listening, the button shows a prompt; handleKeyTyped stores the next key.
        String keyLabel = menuKeyListening ? "Press a key…" : FeatureGate.label(ClientController.menuKey);
        int keyWidth = Math.max(80, context.textWidth(keyLabel, true) + 16);
        widgets.button(context, contentX + contentWidth - keyWidth, rowY + 3, keyWidth, 18, keyLabel, menuKeyListening,
            () -> menuKeyListening = !menuKeyListening);
        rowY += 26;

        renderLabel(context, contentX, rowY, "HUD text");
        // The two-option selector maps onto the boolean amethystHudText, with "Amethyst" meaning
        // true.
        String[] hudStyles = {"Minecraft", "Amethyst"};
        int selectorWidth = 4;
        for (String style : hudStyles) {
            selectorWidth += context.textWidth(style, false) + 14;
        }
        widgets.selector(context, contentX + contentWidth - selectorWidth, rowY + 3, hudStyles,
            ClientController.amethystHudText ? "Amethyst" : "Minecraft",
            value -> { ClientController.amethystHudText = value.equals("Amethyst"); ClientController.save(); });
        rowY += 26;

        renderLabel(context, contentX, rowY, "Title screen background");
        PanoramaCache.Background background = PanoramaCache.findBackground(ClientController.titleBackground);
        // No matching background shows the label "Minecraft's own"; the button opens the
        // backgrounds browser through switchTab.
        String backgroundLabel = background == null ? "Minecraft's own" : background.getName();
        int backgroundWidth = Math.max(110, context.textWidth(backgroundLabel + "  ›", false) + 16);
        widgets.button(context, contentX + contentWidth - backgroundWidth, rowY + 3, backgroundWidth, 18,
            backgroundLabel + "  ›", false, () -> switchTab(Tab.BACKGROUNDS, null));
        rowY += 26;

        renderLabel(context, contentX, rowY, "Menu style");
        String[] styles = {"Amethyst", "Minecraft (beta)"};
        int styleWidth = 4;
        for (String style : styles) {
            styleWidth += context.textWidth(style, false) + 14;
        }
        widgets.selector(context, contentX + contentWidth - styleWidth, rowY + 3, styles,
            MenuScreen.isMinecraftStyle() ? styles[1] : styles[0],
            value -> {
                // The choice is stored as a lowercase string and saved before the screen check
                // below.
                ClientController.menuStyle = value.equals(styles[1]) ? "minecraft" : "amethyst";
                ClientController.save();
                // Swap the live menu on the spot, too.
                if (MenuScreen.isMinecraftStyle()) {
                    ClientHelper.setScreen(MenuScreen.create(HudEditScreen.createStandalone()));
                }
            });
        rowY += 26;

        renderLabel(context, contentX, rowY, "Your name tag in third person (F5)");
        widgets.toggle(context, "own_name_tag", contentX + contentWidth - 22, rowY + 5, ClientController.ownNameTag, true,
            () -> { ClientController.ownNameTag = !ClientController.ownNameTag; ClientController.save(); });
        rowY += 26;

        renderLabel(context, contentX, rowY, "Online features (badges, shared capes, upload)");
        widgets.toggle(context, "online", contentX + contentWidth - 22, rowY + 5, ClientController.onlineFeatures, true,
            () -> { ClientController.onlineFeatures = !ClientController.onlineFeatures; ClientController.save(); });
        rowY += 26;

        renderLabel(context, contentX, rowY, "Amethyst badge next to Amethyst players");
        // This toggle passes onlineFeatures as its fifth argument, where the other toggles pass
        // true.
        widgets.toggle(context, "badges", contentX + contentWidth - 22, rowY + 5, ClientController.badges, ClientController.onlineFeatures,
            () -> { ClientController.badges = !ClientController.badges; ClientController.save(); });
        rowY += 26;

        context.drawText(ClientInfo.getInfoLine(), contentX, rowY + 4, Colors.textMuted, false);
        rowY += 22;
        widgets.button(context, contentX, rowY, 140, 20, "Edit HUD layout", true,
            () -> ClientHelper.setScreen(HudEditScreen.createStandalone()));
    }

    /**
     * Greedy word wrap on single spaces. A word wider than maxWidth stays alone on its line,
     * unbroken. Empty text returns an empty list. For example, "a bb ccc" at a width fitting "a
     * bb" gives "a bb" and "ccc".
     */
    private static List<String> wrapText(DrawContext context, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (context.textWidth(candidate, false) > maxWidth && !line.isEmpty()) {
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

    /**
     * Buttons above 1 go to a waiting key capture first; left and right clicks cannot be bound.
     * Any other click clears input focus, and only the left button reaches the widgets.
     */
    @Override
    protected boolean mouseClicked(double mouseX, double mouseY, int input, boolean doubled) {
        // While a key is awaited, mouse buttons other than left and right can be bound.
        int button = input;
        if (pendingKeybind != null && button > 1) {
            pendingKeybind.setKey(FeatureGate.keyName(button));
            pendingKeybind = null;
            ClientController.save();
            return true;
        }
        // The same for a module's toggle hotkey.
        if (pendingHotkeyModule != null && button > 1) {
            ModuleBindings.setBinding(pendingHotkeyModule.info.getId(), FeatureGate.keyName(button));
            pendingHotkeyModule = null;
            return true;
        }

        // Every input loses focus on any click that gets past the capture checks, including those
        // on the cosmetics panel and the colour picker.
        searchField.focused = false;
        profileNameField.focused = false;
        textFields.values().forEach(field -> field.focused = false);
        cosmeticsPanel.linkField.focused = false;
        if (colorPicker != null) {
            colorPicker.getInput().focused = false;
        }

        // Widgets are hit-tested in the logical space they were drawn in, so bring the cursor back into it.
        if (button == 0 && widgets.click(mouseX / guiScale, mouseY / guiScale)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return widgets.drag(mouseX / guiScale, mouseY / guiScale);
    }

    @Override
    protected boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends the widget drag and clears dragValue, so the next grid stroke picks its
        // paint value anew.
        widgets.release();
        dragValue = null;
        return false;
    }

    /**
     * The backgrounds page scrolls its own panel. Other pages move scrollTarget by 24 units per
     * step, within the maxScroll measured last frame; a vertical of -1 adds 24.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (tab == Tab.BACKGROUNDS) {
            backgroundsPanel.scroll(vertical);
            return true;
        }
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - vertical * 24));
        return true;
    }

    /**
     * Order matters: key captures take the key first, then the colour picker, text-setting fields,
     * other fields, Escape-back, the menu key, and finally search auto-focus.
     */
    @Override
    protected boolean handleKeyTyped(int keyCode, String key, boolean shift) {
        String keyName = key;
        if (pendingKeybind != null) {
            // Key code 256, the one the hotkey prompt offers as "Esc: none", stores an empty
            // binding; any other key stores its name.
            pendingKeybind.setKey(keyCode == 256 ? "" : keyName);
            pendingKeybind = null;
            ClientController.save();
            return true;
        }
        if (pendingHotkeyModule != null) {
            ModuleBindings.setBinding(pendingHotkeyModule.info.getId(), keyCode == 256 ? "" : keyName);
            pendingHotkeyModule = null;
            return true;
        }
        if (menuKeyListening) {
            // Here 256 cancels listening and keeps the old menu key.
            if (keyCode != 256) {
                ClientController.menuKey = keyName;
                ClientController.save();
            }
            menuKeyListening = false;
            return true;
        }
        // A key the picker's input handles is committed at once, so the colour follows the typing.
        if (colorPicker != null && colorPicker.getInput().handleKeyTyped(keyCode, shift, field_22787.field_1774::method_1460)) {
            colorPicker.commit();
            return true;
        }
        for (Map.Entry<TextSetting, InputField> entry : textFields.entrySet()) {
            if (entry.getValue().handleKeyTyped(keyCode, shift, field_22787.field_1774::method_1460)) {
                // A handled key copies the field's text into its setting and saves, so text
                // settings save per keystroke.
                entry.getKey().setValue(entry.getValue().getText());
                ClientController.save();
                return true;
            }
        }
        if (searchField.handleKeyTyped(keyCode, shift, field_22787.field_1774::method_1460)
            || profileNameField.handleKeyTyped(keyCode, shift, field_22787.field_1774::method_1460)
            || cosmeticsPanel.linkField.handleKeyTyped(keyCode, shift, field_22787.field_1774::method_1460)) {
            return true;
        }
        // With a module open, 256 returns to the grid instead of reaching later checks.
        if (keyCode == 256 && selectedModule != null) {
            selectedModule = null;
            return true;
        }
        // The menu key calls method_25419 only when no input field is focused, so typing that
        // letter into a field does not trigger it.
        if (keyName.equals(ClientController.menuKey) && !searchField.focused && !profileNameField.focused && !cosmeticsPanel.linkField.focused
            && textFields.values().stream().noneMatch(input -> input.focused)) {
            method_25419();
            return true;
        }
        // Typing a letter on the modules page focuses the search field.
        if (tab == Tab.MODULES && selectedModule == null && !searchField.focused && !shift
            && keyName.matches("key\\.keyboard\\.[a-z]")) {
            searchField.focused = true;
        }
        return false;
    }

    /**
     * Forwards the key to the picker input, then text-setting fields, then the other fields,
     * stopping at the first that handles it. Picker and text-setting changes are committed or
     * saved right away.
     */
    @Override
    protected boolean handleKeyPressed(int keyCode) {
        if (colorPicker != null && colorPicker.getInput().handleKeyPressed(keyCode)) {
            colorPicker.commit();
            return true;
        }
        for (Map.Entry<TextSetting, InputField> entry : textFields.entrySet()) {
            if (entry.getValue().handleKeyPressed(keyCode)) {
                entry.getKey().setValue(entry.getValue().getText());
                ClientController.save();
                return true;
            }
        }
        return searchField.handleKeyPressed(keyCode)
            || profileNameField.handleKeyPressed(keyCode)
            || cosmeticsPanel.linkField.handleKeyPressed(keyCode);
    }

    /**
     * Sets the current screen to HudEditScreen.createStandalone().
     */
    public static void openClickGui() {
        ClientHelper.setScreen(HudEditScreen.createStandalone());
    }
}
