/*
 * Draws a centred overlay panel with a sidebar of tabs and a content area. Depending on the tab,
 * the content area shows the module grid, one module's settings page, the cosmetics, friends,
 * music and background panels, profiles, or client settings. Each frame, renderContent reads the
 * canvas scale and size, gives the scaled mouse position to the shared Widgets instance, and
 * redraws everything, and each draw call registers its buttons, toggles and hit areas with that
 * instance. Mouse events are divided by the same scale and sent through Widgets, so a click acts
 * on the layout drawn in the last frame. Key and character events go first to any pending key
 * capture, then to the text fields in a fixed order, and only then to Esc, the menu key and
 * type-to-search. Settings changes call SettingsManager.markDirty, and method_25432 writes them
 * out through saveIfDirty.
 */
package dev.amethyst.client.background;

import com.google.gson.JsonObject;

import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ButtonSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.FilterListSetting;
import dev.amethyst.client.config.SettingTypes.GridSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.config.SettingTypes.TextSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.helper.OverlayScreen;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.map.ServerLimits;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.online.AmethystOnline;
import dev.amethyst.client.panorama.BackgroundRegistry;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;

/**
 * Rebuilds all widgets on every frame, so the fields below hold only what has to survive between
 * frames: the tab, the selection, the scroll, any key capture in progress, the open colour picker
 * and the status text.
 */
public final class AmethystScreen extends OverlayScreen {
    /**
     * Sidebar width in canvas units; the divider is drawn at this x offset and the content area
     * starts 14 units past it.
     */
    private static final int SIDEBAR_WIDTH = 156;

    /**
     * BACKGROUNDS has no sidebar row of its own; it is reached from the Settings page, and the
     * Settings row stays highlighted while it is open.
     */
    private enum Tab { MODULES, COSMETICS, FRIENDS, MUSIC, PROFILES, SETTINGS, BACKGROUNDS }

    /**
     * Collects every clickable region registered during drawing; clicks, drags and releases are
     * resolved against it.
     */
    private final Widgets widgets = new Widgets();
    private final TextField searchField = new TextField("Search modules", 32);
    private final TextField profileNameField = new TextField("New profile name", 32);

    private Tab tab = Tab.MODULES;
    private final CosmeticsPanel cosmeticsPanel = new CosmeticsPanel(widgets);
    private final Friends friendsPanel = new Friends(widgets);
    private final MusicPanel musicPanel = new MusicPanel(widgets);
    /**
     * The picker's back action goes through switchTab, so returning to Settings also clears the
     * category filter, the scroll and the search text.
     */
    private final BackgroundPicker backgroundsPanel = new BackgroundPicker(widgets, () -> switchTab(Tab.SETTINGS, null));
    /**
     * Used by filterModules only while the search text is empty; a non-empty search always covers
     * every category.
     */
    private ModuleCategory filterCategory = null; // null = all
    private Module selectedModule = null;
    /**
     * The wheel moves scrollTarget at once, and smoothScroll eases scrollCurrent toward it; the
     * grid and the settings page share both values, which is why they are reset when the view
     * changes.
     */
    private double scrollTarget = 0;
    private double scrollCurrent = 0;
    /**
     * Set by whichever list was drawn last; clampScroll derives maxScroll from it.
     */
    private int contentHeight = 0;
    private double maxScroll = 0;

    /**
     * Keyed by "moduleId:sectionId". A key that is absent means the default: only the first
     * visible section of a module starts open.
     */
    private final Map<String, Boolean> groupExpanded = new HashMap<>();

    /**
     * While non-null, the next key or extra mouse button is written into this setting instead of
     * being handled normally.
     */
    private StringSetting listeningKeybind = null;
    private Module listeningModule = null;
    /**
     * One field per TextSetting, created the first time the setting is drawn, so caret and focus
     * survive from frame to frame.
     */
    private final Map<TextSetting, TextField> textFields = new HashMap<>();
    private boolean menuKeyListening = false;
    /**
     * The single open colour picker; closeEditor records its colour as recent before dropping it.
     */
    private ColorPicker activeEditor = null;
    /**
     * The value painted for the whole of a pixel-grid drag. It is chosen at the first cell touched
     * and cleared on mouse release, so dragging back over a cell does not flip it again.
     */
    private Boolean pixelDragValue = null;
    private boolean eraseMode = false;
    private String statusMessage = "";
    /**
     * First click on a profile's trash icon stores the name here; only the "Delete?" button that
     * then appears deletes it.
     */
    private String pendingDeleteProfile = null;

    /**
     * Taken from the canvas each frame. Until the first frame, the scale is 1 and the sizes are 0.
     */
    private float guiScale = 1F;
    private int screenWidth;
    private int screenHeight;

    public AmethystScreen() {
        super(class_2561.method_43470("Amethyst"));
    }

    /**
     * Opens a picker for the selected module's ColorSetting with the given id; the last match
     * wins. A module must already be selected, for example through the Module constructor. The
     * change callback does nothing, unlike the pickers opened in drawSetting, which mark settings
     * dirty.
     */
    public AmethystScreen openEditor(String component) {
        for (Setting<?> c : selectedModule.getComponents()) {
            if (c.id.equals(component) && c instanceof ColorSetting cs) {
                activeEditor = new ColorPicker(cs, () -> {});
            }
        }
        return this;
    }

    /**
     * Sets every section of the selected module explicitly: listed ids open, all others closed.
     * This overrides the first-group default in drawModuleSettings.
     */
    public AmethystScreen setExpandedGroups(String... groups) {
        for (Setting<?> c : selectedModule.getComponents()) {
            if (c instanceof SectionSetting) {
                groupExpanded.put(selectedModule.info.id() + ":" + c.id,
                    List.of(groups).contains(c.id));
            }
        }
        return this;
    }

    /**
     * Both values are truncated, so a target of 37.6 with a maximum of 120.0 reads "37/120".
     */
    public String getScrollLabel() {
        return (int) scrollTarget + "/" + (int) maxScroll;
    }

    /**
     * These set the tab directly rather than through switchTab, so the category filter, the search
     * text and the selected module are left as they were.
     */
    public AmethystScreen openCosmetics()   { tab = Tab.COSMETICS;   cosmeticsPanel.setSharedCapeMode(false); return this; }
    public AmethystScreen openHiddenCosmetics() { tab = Tab.COSMETICS; cosmeticsPanel.setSharedCapeMode(true); return this; }
    public AmethystScreen openBackgrounds() { tab = Tab.BACKGROUNDS; return this; }
    public AmethystScreen openSettings()    { tab = Tab.SETTINGS;    return this; }

    public AmethystScreen openProfiles() {
        tab = Tab.PROFILES;
        return this;
    }

    /**
     * The tab defaults to MODULES, so a screen built this way opens straight onto this module's
     * settings page.
     */
    public AmethystScreen(Module module) {
        this();
        selectedModule = module;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected boolean hasOverlay() {
        return true;
    }

    /**
     * Closes any picker so its colour is kept as recent, drops the Interpolator state held for
     * this screen, and writes settings only if something marked them dirty.
     */
    @Override
    public void method_25432() {
        closeEditor();
        Interpolator.forget(this);
        SettingsManager.saveIfDirty();
    }

    // ---- Layout ----

    private int getPanelWidth()  { return Math.min(screenWidth - 40, 720); }
    /**
     * The panel keeps a 20-unit margin on each side and is capped at 720×420; a 500×300 canvas
     * gives a 460×260 panel.
     */
    private int getPanelHeight() { return Math.min(screenHeight - 40, 420); }

    @Override
    protected void renderContent(DrawContext ctx, int mouseX, int mouseY, float delta) {
        // Advances shared animations once per frame, before anything reads them.
        Interpolator.tick();
        // The full-screen tint spans field_22789 × field_22790 and is drawn before the canvas
        // begins, so it is not affected by the canvas scale.
        ctx.fill(0, 0, field_22789, field_22790, Theme.glow);
        Canvas canvas = Canvas.begin(ctx);
        guiScale = canvas.scale();
        screenWidth = canvas.width();
        screenHeight = canvas.height();
        // Converts the mouse to canvas units: a mouse x of 300 at scale 1.5 becomes 200.
        widgets.setMouse(mouseX / guiScale, mouseY / guiScale);
        drawBody(canvas);
        canvas.end();
    }

    /**
     * Centres the panel and places the content to the right of the sidebar. A 800×480 canvas gives
     * a 720×420 panel at (40, 30), with content at x 210 and a content width of 720 − 156 − 28 =
     * 536.
     */
    private void drawBody(DrawContext ctx) {
        int pw = getPanelWidth();
        int ph = getPanelHeight();
        int px = (screenWidth - pw) / 2;
        int py = (screenHeight - ph) / 2;

        Draw.roundRect(ctx, px, py, pw, ph, 10, Draw.fade(Theme.bgPanel, 0.86F), Draw.fade(Theme.borderSubtle, 0.80F));
        // Sidebar divider
        ctx.fill(px + SIDEBAR_WIDTH, py + 1, px + SIDEBAR_WIDTH + 1, py + ph - 1, Draw.fade(Theme.bgSelected, 0.80F));

        drawSidebar(ctx, px, py, ph);

        int cx = px + SIDEBAR_WIDTH + 14;
        int cy = py + 12;
        int cw = pw - SIDEBAR_WIDTH - 28;
        int ch = ph - 24;
        // The Modules tab shows a single module's settings page when one is selected and the
        // filtered grid otherwise.
        switch (tab) {
            case MODULES -> {
                if (selectedModule != null) drawModuleSettings(ctx, cx, cy, cw, ch);
                else drawModuleList(ctx, cx, cy, cw, ch);
            }
            case COSMETICS   -> cosmeticsPanel.render(ctx, cx, cy, cw, ch);
            case FRIENDS     -> friendsPanel.render(ctx, cx, cy, cw, ch);
            case MUSIC       -> musicPanel.render(ctx, cx, cy, cw, ch);
            case PROFILES    -> drawProfiles(ctx, cx, cy, cw, ch);
            case SETTINGS    -> drawSettings(ctx, cx, cy, cw, ch);
            case BACKGROUNDS -> backgroundsPanel.render(ctx, cx, cy, cw, ch);
        }
    }

    private void drawSidebar(DrawContext ctx, int px, int py, int ph) {
        ctx.drawTexture("minecraft:textures/block/amethyst_cluster.png", px + 12, py + 12, 18);
        ctx.drawText("Amethyst", px + 36, py + 18, Theme.textPrimary, true);

        searchField.render(ctx, widgets, px + 8, py + 40, SIDEBAR_WIDTH - 16, 18, "search");

        // Category rows are highlighted only on the Modules tab with an empty search, so typing a
        // search takes the highlight off all of them.
        boolean allSelected = tab == Tab.MODULES && searchField.getText().isBlank();
        // Six fixed rows (All modules, Cosmetics, Friends, Music, Profiles, Settings) plus one row
        // for each category that has at least one module.
        int visibleItems = 6 + (int) Arrays.stream(ModuleCategory.values()).filter(cat -> ModuleRegistry.getEntries().stream().anyMatch(e -> e.info.category() == cat)).count();
        // Row height is clamped to 16..22. With a 420-high panel and 10 rows, (420 − 110) / 10 =
        // 31 gives 22; with a 250-high panel, 140 / 10 = 14 gives 16.
        rowHeight = Math.max(16, Math.min(22, (ph - 110) / visibleItems));
        int y = py + 66;
        y = drawSidebarRow(ctx, px, y, "grid", "All modules", ModuleRegistry.getEntries().size(), allSelected && filterCategory == null, () -> switchTab(Tab.MODULES, null));
        for (ModuleCategory cat : ModuleCategory.values()) {
            int count = (int) ModuleRegistry.getEntries().stream().filter(e -> e.info.category() == cat).count();
            // Empty categories get no row, using the same test that produced the count of rows
            // above.
            if (count == 0) continue;
            y = drawSidebarRow(ctx, px, y, cat.icon, cat.label, count, allSelected && filterCategory == cat, () -> switchTab(Tab.MODULES, cat));
        }
        // A separator between the module rows and the other sections.
        ctx.fill(px + 14, y + 3, px + SIDEBAR_WIDTH - 14, y + 4, Theme.bgSelected);
        y += 8;
        y = drawSidebarRow(ctx, px, y, "shirt", "Cosmetics", 0, tab == Tab.COSMETICS, () -> switchTab(Tab.COSMETICS, null));
        y = drawSidebarRow(ctx, px, y, "mod_friends", "Friends", 0, tab == Tab.FRIENDS, () -> switchTab(Tab.FRIENDS, null));
        y = drawSidebarRow(ctx, px, y, "mod_music", "Music", 0, tab == Tab.MUSIC, () -> switchTab(Tab.MUSIC, null));
        y = drawSidebarRow(ctx, px, y, "user", "Profiles", 0, tab == Tab.PROFILES, () -> switchTab(Tab.PROFILES, null));
        // The Settings row is last, so its returned y is not needed.
        drawSidebarRow(ctx, px, y, "settings", "Settings", 0, tab == Tab.SETTINGS || tab == Tab.BACKGROUNDS, () -> switchTab(Tab.SETTINGS, null));

        // Anchored to the bottom of the panel, independent of how many rows were drawn.
        widgets.button(ctx, px + 8, py + ph - 30, SIDEBAR_WIDTH - 16, 20, "Edit HUD",
                true, () -> ClientHooks.setScreen(HudEditScreen.openAmethyst()));
    }

    /**
     * Draws each row rowHeight − 2 high, leaving a 2-unit gap, and returns the y for the next row.
     * A count of 0 means no badge.
     */
    private int drawSidebarRow(DrawContext ctx, int px, int y, String icon, String label, int count, boolean active, Runnable action) {
        int x = px + 8;
        int w = SIDEBAR_WIDTH - 16;
        int h = rowHeight - 2;
        boolean hover = widgets.hovered(x, y, w, h);

        if (active || hover) {
            Draw.roundRect(ctx, x, y, w, h, 5, active ? Theme.overlay : Draw.fade(Theme.bgHover, 0.70F));
        }
        int fg = active ? Theme.accentDim : (hover ? Theme.textPrimary : Theme.textSecondary);
        ctx.drawIcon(icon, x + 7, y + (h - 10) / 2, 10, fg);

        String badge = count > 0 ? String.valueOf(count) : "";
        // The label's width shrinks by the badge width plus 6. With a row width of 140 and a
        // 12-wide badge, the label may use 140 − 30 − 18 = 92.
        ctx.drawText(Widgets.fitText(ctx, label, w - 30 - (badge.isEmpty() ? 0 : ctx.textWidth(badge, false) + 6), active),
                x + 23, y + (h - 8) / 2, fg, active);

        if (!badge.isEmpty()) {
            ctx.drawText(badge, x + w - 6 - ctx.textWidth(badge, false), y + (h - 8) / 2, active ? Theme.accentDim : Theme.textMuted, false);
        }

        // The hit area covers the whole row, icon and badge included.
        widgets.hitArea(x, y, w, h, action);
        return y + rowHeight;
    }

    /**
     * Recomputed in drawSidebar every frame; 22 applies only until the first frame.
     */
    private int rowHeight = 22;
    private static final int CARD_HEIGHT = 60;

    /**
     * Any tab change drops the selected module, the scroll, the open picker, the status line, any
     * armed profile delete and the search text.
     */
    private void switchTab(Tab t, ModuleCategory cat) {
        tab = t;
        filterCategory = cat;
        selectedModule = null;
        scrollTarget = 0;
        scrollCurrent = 0;
        closeEditor();
        statusMessage = "";
        pendingDeleteProfile = null;
        searchField.setText("");
    }

    // ---- Module grid ----

    private List<ModuleRegistry.Entry> filterModules() {
        // Matches the query against the name or the description, case-insensitively under
        // Locale.ROOT. The sort by category enum order is stable, so modules keep their registry
        // order within a category.
        String q = searchField.getText().trim().toLowerCase(Locale.ROOT);
        List<ModuleRegistry.Entry> out = new ArrayList<>();
        for (ModuleRegistry.Entry e : ModuleRegistry.getEntries()) {
            if (q.isEmpty()) {
                // The category filter applies only when there is no query.
                if (filterCategory != null && e.info.category() != filterCategory) continue;
            } else if (!e.info.name().toLowerCase(Locale.ROOT).contains(q)
                    && !e.info.description().toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(e);
        }
        out.sort(Comparator.comparing(e -> e.info.category()));
        return out;
    }

    private void drawModuleList(DrawContext ctx, int cx, int cy, int cw, int ch) {
        String search = searchField.getText().trim();
        String title = !search.isEmpty() ? "Search" : (filterCategory == null ? "All modules" : filterCategory.label);

        var list = filterModules();
        // The "on" count covers only the modules that pass the current filter.
        long on = list.stream().filter(ModuleRegistry.Entry::isEnabled).count();

        // The count tag is placed right after the scaled title, using its returned width.
        int titleW = drawScaledText(ctx, title, cx, cy + 2);
        drawTag(ctx, on + " / " + list.size() + " on", cx + titleW + 8, cy + 3);

        int gridY = cy + 28;
        int gridH = ch - 28;
        // Three columns from 500 units upward, two below that. At a width of 536, each cell is
        // (536 − 16) / 3 = 173 wide.
        int cols = cw >= 500 ? 3 : 2;
        int gap = 8;
        int cellW = (cw - gap * (cols - 1)) / cols;
        int cellH = CARD_HEIGHT;

        // Rounds up to whole rows: 7 modules in 3 columns make 3 rows, so contentHeight = 3 × 68 −
        // 8 = 196.
        int rows = (list.size() + cols - 1) / cols;
        contentHeight = rows * (cellH + gap) - gap;
        // Clamping before easing keeps a shrinking list, such as a narrowing search, from leaving
        // the scroll past its end.
        clampScroll(gridH);
        int scroll = smoothScroll();

        // The same vertical band clips drawing and is handed to widgets for the cards drawn inside
        // it.
        ctx.clip(cx - 2, gridY, cx + cw + 2, gridY + gridH);
        widgets.beginClip(gridY, gridY + gridH);
        for (int i = 0; i < list.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int x = cx + col * (cellW + gap);
            int y = gridY + row * (cellH + gap) - scroll;
            // Cards lying wholly above or below the visible band are neither drawn nor registered.
            if (y + cellH < gridY || y > gridY + gridH) continue;
            drawModuleCard(ctx, list.get(i), x, y, cellW, cellH);
        }
        widgets.endClip();
        ctx.resetClip();

        if (list.isEmpty()) {
            ctx.drawText("No module matches “" + search + "”.", cx, gridY + 4, Theme.textSecondary, false);
        }
    }

    /**
     * Clicking anywhere on the card opens that module's settings page at the top. The enable
     * toggle is drawn on the card as well and flips only the module's enabled state.
     */
    private void drawModuleCard(DrawContext ctx, ModuleRegistry.Entry e, int x, int y, int w, int h) {
        boolean hover = widgets.hovered(x, y, w, h);
        boolean enabled = e.isEnabled();
        Draw.roundRect(ctx, x, y, w, h, 8,
                Draw.fade(hover ? Theme.bgHover : Theme.bgRaised, 0.72F + (hover ? 0.10F : 0F)),
                hover ? Theme.borderStrong : Draw.fade(Theme.borderSubtle, 0.70F));
        widgets.hitArea(x, y, w, h, () -> {
            selectedModule = e.getModule();
            scrollTarget = 0;
            scrollCurrent = 0;
        });

        int pad = 10;
        ctx.drawIcon("mod_" + e.info.id(), x + pad, y + pad, 14, enabled ? Theme.accentDim : Theme.textMuted);

        // The toggle is 22 wide at the right edge; names and the binding pill must end 8 units
        // before it.
        int toggleX = x + w - pad - 22;
        int labelMax = toggleX - 8;

        // Binding, right aligned
        String binding = ModuleBindings.getBinding(e.info.id());
        // Shows the binding as a pill no wider than a third of the card, and moves the name's
        // limit to the left of it.
        if (!binding.isEmpty()) {
            String shown = Widgets.fitText(ctx, HeldKeys.displayName(binding), w / 3, false);
            int bw = ctx.textWidth(shown, false) + 8;
            int bx = labelMax - bw;
            Draw.roundRect(ctx, bx, y + pad + 1, bw, 12, 4, Draw.fade(Theme.bgDeep, 0.85F));
            ctx.drawText(shown, bx + 4, y + pad + 3, Theme.textSecondary, false);
            labelMax = bx - 6;
        }

        ctx.drawText(Widgets.fitText(ctx, e.info.name(), labelMax - (x + pad + 20), true),
                x + pad + 20, y + pad + 3, enabled ? Theme.textPrimary : Theme.textSecondary, true);

        widgets.toggle(ctx, e.info.id(), toggleX, y + pad + 1, enabled, true, () -> {
            e.getModule().setEnabled(!e.isEnabled());
            SettingsManager.markDirty();
        });

        // Only two description lines fit in the 60-high card; the wrap uses the card's inner
        // width.
        List<String> lines = wrapText(ctx, e.info.description(), w - pad * 2);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // The second line also takes the rest of the text, fitted to the width
            String shown = (i == 1 && lines.size() > 2)
                    ? Widgets.fitText(ctx, lines.get(1) + " " + lines.get(2), w - pad * 2, false)
                    : lines.get(i);
            ctx.drawText(shown, x + pad, y + pad + 21 + i * 11, Theme.textMuted, false);
        }
    }

    private static void drawModuleIcon(DrawContext ctx, ModuleInfo info, int x, int y, int size) {
        ctx.drawIcon("mod_" + info.id(), x, y, size, Theme.textPrimary);
    }

    /**
     * With contentHeight 196 and a 300-high view, the maximum is 0, which pins both scroll values
     * to 0.
     */
    private void clampScroll(int viewH) {
        maxScroll = Math.max(0, contentHeight - viewH);
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scrollCurrent = Math.max(0, Math.min(scrollCurrent, maxScroll));
    }

    /**
     * Covers 45% of the remaining distance each frame and snaps once it is within 0.5. Going from
     * 0 toward 100 gives 45, 69.75, 83.4 and so on, so the speed follows the frame rate.
     */
    private int smoothScroll() {
        scrollCurrent += (scrollTarget - scrollCurrent) * 0.45;
        if (Math.abs(scrollTarget - scrollCurrent) < 0.5) scrollCurrent = scrollTarget;
        return (int) Math.round(scrollCurrent);
    }

    // ---- Module settings view ----

    private void drawModuleSettings(DrawContext ctx, int cx, int cy, int cw, int ch) {
        // A local copy, so the lambdas registered below act on this module even if selectedModule
        // changes before they run.
        Module module = selectedModule;

        // The back button leaves the module page but keeps the current tab and category.
        widgets.iconButton(ctx, cx - 4, cy, 18, "chevron-left", Theme.textSecondary, () -> {
            selectedModule = null;
            closeEditor();
        });
        drawModuleIcon(ctx, module.info, cx + 18, cy, 18);
        drawScaledText(ctx, module.info.name(), cx + 42, cy + 2);
        widgets.toggle(ctx, module.info.id(), cx + cw - 22, cy + 4, module.isEnabled(), true, () -> {
            module.setEnabled(!module.isEnabled());
            SettingsManager.markDirty();
        });

        // Only modules that are HudElement2 instances get a button that opens the HUD editor on
        // them.
        if (module instanceof HudElement2 hm) {
            widgets.button(ctx, cx + cw - 128, cy + 2, 96, 18, "Move on HUD", false,
                    () -> ClientHooks.setScreen(new HudEditScreen(this, hm)));
        }

        int infoY = cy + 26;
        List<String> lines = wrapText(ctx, module.info.description(), cw);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            String shown = (i == 1 && lines.size() > 2)
                    ? Widgets.fitText(ctx, lines.get(1) + " " + lines.get(2), cw, false)
                    : lines.get(i);
            ctx.drawText(shown, cx, infoY, Theme.textSecondary, false);
            infoY += 11;
        }
        // The minimap page also shows the current server restriction message when there is one.
        if (module.info.id().equals("minimap") && !ServerLimits.getRestrictionMessage().isEmpty()) {
            ctx.drawText(ServerLimits.getRestrictionMessage(), cx, infoY, Theme.textHighlight, false);
            infoY += 11;
        }
        infoY += 6;

        // clampScroll here uses the previous frame's contentHeight; the true height is known only
        // after the loop, at the end.
        int listY = infoY;
        int listH = cy + ch - listY;
        clampScroll(listH);
        // Adds up the height of everything drawn, separately from y, so it equals the total height
        // whatever the scroll.
        int top = 0;
        ctx.clip(cx - 2, listY, cx + cw + 2, listY + listH);
        widgets.beginClip(listY, listY + listH);
        int y = listY - smoothScroll();

        int top0 = drawHotkeyRow(ctx, module, cx, y, cw);
        y += top0;
        top += top0;

        // Settings placed before any section are always shown. firstGroup makes only the first
        // visible section default to open.
        boolean groupOpen = true;
        boolean firstGroup = true;
        int halfW = (cw - 16) / 2;
        // Holds a boolean that is waiting for a second short boolean to share its row.
        BooleanSetting pendingBool = null;

        List<Setting<?>> comps = module.getComponents();
        for (int idx = 0; idx < comps.size(); idx++) {
            Setting<?> setting = comps.get(idx);
            if (setting instanceof SectionSetting sec) {
                // Flushes any waiting boolean before a header, so a pair never spans two sections.
                if (pendingBool != null) {
                    top += drawBoolPair(ctx, pendingBool, null, cx, y, halfW);
                    y += 24;
                    pendingBool = null;
                }
                // A hidden section, or one with no visible children, draws no header and hides
                // everything up to the next section.
                if (!sec.isVisible() || countEnabledChildren(comps, idx) == 0) {
                    groupOpen = false;
                    continue;
                }
                String key = module.info.id() + ":" + sec.id;
                Boolean stored = groupExpanded.get(key);
                // A stored choice wins; otherwise only the first visible section opens.
                boolean expanded = stored != null ? stored : firstGroup;
                firstGroup = false;
                groupOpen = expanded;
                int h = drawGroupHeader(ctx, sec, key, expanded, cx, y, cw, comps, idx);
                y += h;
                top += h;
                continue;
            }
            if (!groupOpen || !setting.isVisible()) continue;
            // Pairing needs a content width of at least 330 and a name no wider than halfW − 30.
            if (setting instanceof BooleanSetting bool && cw >= 330
                    && ctx.textWidth(bool.displayName, false) <= halfW - 30) {
                // Two short toggles share one row; only short names are paired
                if (pendingBool == null) {
                    pendingBool = bool;
                    continue;
                }
                top += drawBoolPair(ctx, pendingBool, bool, cx, y, halfW);
                y += 24;
                pendingBool = null;
                continue;
            }
            // Any other setting first draws the waiting boolean on its own row, so the on-screen
            // order matches the list order.
            if (pendingBool != null) {
                top += drawBoolPair(ctx, pendingBool, null, cx, y, halfW);
                y += 24;
                pendingBool = null;
            }
            // drawSetting returns its own height, which varies with stacking, pickers and the
            // special layouts.
            int h = drawSetting(ctx, setting, cx, y, cw);
            y += h;
            top += h;
        }
        // A boolean still waiting at the end gets a row to itself.
        if (pendingBool != null) { // the trailing half-empty row
            top += drawBoolPair(ctx, pendingBool, null, cx, y, halfW);
            y += 24;
        }

        y += 6;
        widgets.button(ctx, cx, y, 120, 18, "Reset to defaults", false, () -> {
            for (Setting<?> c : module.getComponents()) c.reset();
            SettingsManager.markDirty();
        });
        // 30 covers the 6-unit gap, the 18-high button and 6 units below it.
        top += 30;

        widgets.endClip();
        ctx.resetClip();
        // Records the real height for the next frame's clamp, and clamps again now in case the
        // content shrank.
        contentHeight = top;
        clampScroll(listH);
    }

    /**
     * Counts visible settings from just after the section up to the next section or the end. For
     * [section, visible, hidden, section] at index 0 the result is 1.
     */
    private static int countEnabledChildren(List<Setting<?>> comps, int sectionIndex) {
        int count = 0;
        for (int i = sectionIndex + 1; i < comps.size(); i++) {
            if (comps.get(i) instanceof SectionSetting) break;
            if (comps.get(i).isVisible()) count++;
        }
        return count;
    }

    /**
     * Draws a 28-high header whose 20-high bar is inset by 4 and widened by 6 on each side. The
     * badge is the visible-child count, and a click stores the opposite of the current state in
     * groupExpanded.
     */
    private int drawGroupHeader(DrawContext ctx, SectionSetting sec,
                                String key, boolean expanded, int cx, int y, int cw,
                                List<Setting<?>> comps, int idx) {
        int kids = countEnabledChildren(comps, idx);
        int x = cx - 6;
        int w = cw + 12;
        Draw.roundRect(ctx, x, y + 4, w, 20, 5,
                Draw.fade(widgets.hovered(x, y + 4, w, 20) ? Theme.bgHover : Theme.bgRaised, 0.85F));
        ctx.drawIcon(expanded ? "chevron-down" : "chevron-left", x + 5, y + 9, 10,
                expanded ? Theme.accentDim : Theme.textSecondary);
        ctx.drawText(sec.displayName, x + 20, y + 10, Theme.textPrimary, true);
        String badge = String.valueOf(kids);
        ctx.drawText(badge, cx + cw - ctx.textWidth(badge, false), y + 10, Theme.textMuted, false);
        widgets.hitArea(x, y + 4, w, 20, () -> groupExpanded.put(key, !expanded));
        return 28;
    }

    /**
     * The second toggle starts at cx + halfW + 16, and b may be null for a lone boolean. Callers
     * advance y by the same 24 that this returns.
     */
    private int drawBoolPair(DrawContext ctx, BooleanSetting a,
                             BooleanSetting b, int cx, int y, int halfW) {
        drawBoolSetting(ctx, a, cx, y, halfW);
        if (b != null) drawBoolSetting(ctx, b, cx + halfW + 16, y, halfW);
        ctx.fill(cx, y + 24, cx + halfW * 2 + 16, y + 25, Draw.fade(Theme.bgSelected, 0.60F));
        return 24;
    }

    /**
     * Both the toggle and the label flip the value. The label's hit area ends at x + w − 30 and
     * the toggle starts at x + w − 22, so the two do not overlap.
     */
    private void drawBoolSetting(DrawContext ctx, BooleanSetting s, int x, int y, int w) {
        if (widgets.hovered(x - 4, y, w + 8, 24)) Draw.roundRect(ctx, x - 4, y, w + 8, 24, 5, Draw.fade(Theme.bgHover, 0.6F));
        ctx.drawText(Widgets.fitText(ctx, s.displayName, w - 30, false), x, y + 8, Theme.textPrimary, false);
        widgets.toggle(ctx, s, x + w - 22, y + 5, s.booleanValue(), true, () -> { s.setValue(!s.booleanValue()); SettingsManager.markDirty(); });
        widgets.hitArea(x - 4, y, w - 26, 24, () -> { s.setValue(!s.booleanValue()); SettingsManager.markDirty(); });
    }

    /** Keybind row at the top of the settings page, with its conflicts spelled out. */
    private int drawHotkeyRow(DrawContext ctx, Module module, int cx, int y, int cw) {
        drawSectionLabel(ctx, cx, y, "Toggle hotkey");
        String current = ModuleBindings.getBinding(module.info.id());
        // Capture is shown only on the page of the module it was started for.
        boolean listening = listeningModule == module;
        String label = listening ? "Press a key… (Esc: none)" : HeldKeys.displayName(current);
        int bw = Math.max(70, ctx.textWidth(label, true) + 16);
        int right = cx + cw;
        // Clear appears only when a binding exists and no capture is running; it moves the main
        // button 56 units left.
        if (!current.isEmpty() && !listening) {
            widgets.button(ctx, right - 50, y + 3, 50, 18, "Clear", false, () -> ModuleBindings.setBinding(module.info.id(), ""));
            right -= 56;
        }
        // Clicking starts or cancels capture; onKeyPress and onMouseClick then store the binding.
        widgets.button(ctx, right - bw, y + 3, bw, 18, label, listening,
                () -> listeningModule = listening ? null : module);

        // Without conflicts the row is 24 high; otherwise 28 + 11 per wrapped line, so two lines
        // of conflicts give 50.
        List<String> conflicts = ModuleBindings.findConflicts(module.info.id(), current);
        if (conflicts.isEmpty()) {
            ctx.fill(cx, y + 24, cx + cw, y + 25, Draw.fade(Theme.bgSelected, 0.60F));
            return 24;
        }
        String note = "Also used by " + String.join(", ", conflicts);
        int lines = 0;
        for (String l : wrapText(ctx, note, cw)) {
            ctx.drawText(l, cx, y + 24 + lines * 11, Theme.textHighlight, false);
            lines++;
        }
        ctx.fill(cx, y + 26 + lines * 11, cx + cw, y + 27 + lines * 11, Draw.fade(Theme.bgSelected, 0.60F));
        return 28 + lines * 11;
    }

    /** Draws a scaled text line at (x, y) for larger labels; returns its drawn width. */
    public static int drawScaledText(DrawContext ctx, String text, int x, int y) {
        // push and pop confine the translate and scale to this text. The returned width is scaled
        // too, so a 50-wide text reports 65.
        ctx.push();
        ctx.translate(x, y);
        ctx.scale(1.3F);
        ctx.drawText(text, 0, 0, Theme.textPrimary, true);
        ctx.pop();
        return Math.round(ctx.textWidth(text, true) * 1.3F);
    }

    /** Small pill label, used for the module count. */
    static void drawTag(DrawContext ctx, String label, int x, int y) {
        // The pill is 10 wider than the text so there are 5 units of padding on each side.
        Draw.roundRect(ctx, x, y, ctx.textWidth(label, false) + 10, 13, 6, Draw.fade(Theme.bgHover, 0.90F));
        ctx.drawText(label, x + 5, y + 3, Theme.textSecondary, false);
    }

    private void closeEditor() {
        // Records the picker's colour as recent before dropping it; this does nothing when no
        // picker is open.
        if (activeEditor != null) { activeEditor.addRecent(); activeEditor = null; }
    }

    /**
     * Choices with a validator, grids and entity lists get their own layouts. Every other setting
     * gets a row with the label on the left and its control right-aligned at cx + cw.
     */
    private int drawSetting(DrawContext ctx, Setting<?> setting, int cx, int y, int cw) {
        if (setting instanceof ChoiceSetting cs && cs.validator != null) return drawChoiceOptions(ctx, cs, cx, y, cw);
        if (setting instanceof GridSetting g) return drawPixelEditor(ctx, g, cx, y, cw);
        if (setting instanceof FilterListSetting f) return drawEntitySetting(ctx, f, cx, y, cw);
        int baseH = 24;
        int dx = cx + cw;
        // The control may not start before the label's end plus 16.
        int labelEnd = cx + ctx.textWidth(setting.displayName, false) + 16;
        int controlW = measureSetting(ctx, setting, cw);

        // When the label and the control cannot share the row, the control
        // moves under the label
        boolean stacked = dx - controlW < labelEnd;
        // For example, with cx 210 and cw 300 the right edge is 510. A 120-wide label ends at 346,
        // and a 180-wide control would start at 330 < 346, so it stacks and the row becomes 46
        // high.
        int rowH = stacked ? baseH + 22 : baseH;

        // Hover highlight plus a faint rule under the row
        if (widgets.hovered(cx - 6, y, cw + 12, rowH)) Draw.roundRect(ctx, cx - 6, y, cw + 12, rowH, 5, Draw.fade(Theme.bgHover, 0.60F));
        ctx.fill(cx, y + rowH, cx + cw, y + rowH + 1, Draw.fade(Theme.bgSelected, 0.60F));
        drawSectionLabel(ctx, cx, y, Widgets.fitText(ctx, setting.displayName, cw, false));
        int cy = stacked ? y + 22 : y;
        int ctrlL = stacked ? cx : labelEnd;

        if (setting instanceof ButtonSetting b) {
            // The button is as wide as its text plus 20, but never wider than the space available.
            int bw = Math.min(dx - ctrlL, ctx.textWidth(b.description, true) + 20);
            widgets.button(ctx, dx - bw, cy + 3, bw, 18, b.description, false, b.action);
        } else if (setting instanceof BooleanSetting b) {
            widgets.toggle(ctx, b, dx - 22, cy + 5, b.booleanValue(), true, () -> { b.setValue(!b.booleanValue()); SettingsManager.markDirty(); });
        } else if (setting instanceof DoubleSetting d) {
            // The value text sits at the right edge. The track is at most 150 wide (the full width
            // when stacked), less the widest value text and a 10-unit gap. A position of t = 0.3
            // on a 0..10 slider sets 3.
            int valW = measureSlider(ctx, d);
            String sv = d.format();
            ctx.drawText(sv, dx - ctx.textWidth(sv, true), cy + 7, Theme.textPrimary, true);
            int trackW = Math.min(stacked ? cw : 150, dx - valW - 10 - ctrlL);
            widgets.slider(ctx, dx - valW - 10 - trackW, cy + 5, trackW, (d.doubleValue() - d.min) / (d.max - d.min),
                    t -> { d.setValue(d.min + t * (d.max - d.min)); SettingsManager.markDirty(); });
        } else if (setting instanceof ChoiceSetting c) {
            // A segmented choice when every label fits; otherwise a single button that cycles
            // through the options.
            int w = measureChoice(ctx, c);
            if (w <= dx - ctrlL) {
                String[] labels = c.displayOptions();
                widgets.choice(ctx, dx - w, cy + 3, labels, c.formatter.apply(c.getValue()), picked -> {
                    // The picked label's index selects the option to set. A label not
                    // found (-1) falls back to the first option.
                    int idx = Arrays.asList(labels).indexOf(picked);
                    c.setValue(c.options[Math.max(0, idx)]);
                    SettingsManager.markDirty();
                });
            } else {
                String v = c.formatter.apply(c.getValue());
                int bw = Math.min(dx - ctrlL, measureLabel(ctx, v));
                widgets.button(ctx, dx - bw, cy + 3, bw, 18, "‹  " + v + "  ›", false,
                        () -> { c.cycle(); SettingsManager.markDirty(); });
            }
        } else if (setting instanceof ColorSetting c) {
            int swatchX = dx - 18;
            // Compared by identity, so only the picker opened for this exact setting counts as
            // editing it.
            boolean editing = activeEditor != null && activeEditor.getSetting() == c;
            Draw.roundRect(ctx, swatchX, cy + 4, 18, 16, 4, c.intValue(), editing ? Theme.accentPressed : Theme.borderStrong);
            String hex = ColorPicker.toHex(c.intValue());
            ctx.drawText(hex, swatchX - 6 - ctx.textWidth(hex, false), cy + 8, Theme.textSecondary, false);
            // The hit area spans the hex text and the swatch: 88 wide, starting 70 left of the
            // swatch.
            widgets.hitArea(swatchX - 70, cy + 2, 88, 20, () -> {
                if (editing) closeEditor();
                else { closeEditor(); activeEditor = new ColorPicker(c, SettingsManager::markDirty); }
            });
            if (editing) {
                activeEditor.render(ctx, widgets, dx - (260 + 2), cy + 28);
                // With the picker open, the height is the stacking offset + 28 + 112 + 8: 148 for
                // an unstacked row and 170 for a stacked one, instead of rowH.
                return (cy - y) + 28 + 112 + 8;
            }
        } else if (setting instanceof TextSetting ts) {
            // Created the first time the setting is drawn, seeded with its current value.
            TextField field = textFields.computeIfAbsent(ts, key -> {
                TextField f = new TextField(key.displayName, key.maxLength);
                f.setText(key.getValue());
                return f;
            });
            // Resyncs from the setting only while the field is unfocused, so a reset shows up
            // without overwriting text being typed.
            if (!field.focused && !field.getText().equals(ts.getValue())) field.setText(ts.getValue());
            int fw = Math.min(260, dx - ctrlL);
            field.render(ctx, widgets, dx - fw, cy + 2, fw, 20, null);
        } else if (setting instanceof StringSetting ks) {
            // A StringSetting is shown as a key-capture button; a click toggles capture for this
            // setting.
            boolean listening = listeningKeybind == ks;
            String label = listening ? "Press a key…" : HeldKeys.displayName(ks.stringValue());
            int bw = Math.min(dx - ctrlL, Math.max(70, ctx.textWidth(label, true) + 16));
            widgets.button(ctx, dx - bw, cy + 3, bw, 18, label, listening,
                    () -> listeningKeybind = listeningKeybind == ks ? null : ks);
        }
        return rowH;
    }

    /**
     * Gives the width used to decide stacking. A choice counts as the narrower of its segmented
     * and cycling forms; unlisted types return 0 and so never stack.
     */
    private int measureSetting(DrawContext ctx, Setting<?> s, int cw) {
        if (s instanceof ButtonSetting b) return ctx.textWidth(b.description, true) + 20;
        if (s instanceof BooleanSetting) return 22;
        if (s instanceof DoubleSetting d) return measureSlider(ctx, d) + 10 + 80;
        if (s instanceof ChoiceSetting c) return Math.min(measureChoice(ctx, c), measureLabel(ctx, c.formatter.apply(c.getValue())));
        if (s instanceof ColorSetting c) return 24 + ctx.textWidth(ColorPicker.toHex(c.intValue()), false);
        if (s instanceof TextSetting) return 120;
        if (s instanceof StringSetting k) return Math.max(70, ctx.textWidth(listeningKeybind == k ? "Press a key…" : HeldKeys.displayName(k.stringValue()), true) + 16);
        return 0;
    }

    /**
     * Draws a grid of 26-unit cells, each showing an option's validator bits as a cs.mode ×
     * cs.mode pixel image read row by row. At a width of 300 there are 10 columns, and 12 options
     * then give a height of 26 + 2 × 30 + 4 = 90.
     */
    private int drawChoiceOptions(DrawContext ctx, ChoiceSetting cs, int cx, int y, int cw) {
        drawSectionLabel(ctx, cx, y, cs.displayName + ": " + cs.getValue());
        int cell = 26;
        int gap = 4;
        int gridSize = cs.mode;
        int cols = Math.max(1, (cw + gap) / (cell + gap));
        int startY = y + 26;

        for (int i = 0; i < cs.options.length; i++) {
            String opt = cs.options[i];
            int col = i % cols;
            int row = i / cols;
            int bx = cx + col * (cell + gap);
            int by = startY + row * (cell + gap);
            boolean sel = cs.matches(opt);
            boolean hover = widgets.hovered(bx, by, cell, cell);

            Draw.roundRect(ctx, bx, by, cell, cell, 4,
                    sel ? Draw.fade(Theme.accent, 0.35F) : (hover ? Theme.bgHover : Theme.bgRaised),
                    sel ? Theme.accentPressed : Theme.bgSelected);

            boolean[] bits = cs.validator.apply(opt);
            // Centres the image in its cell: a side of 9 gives an offset of (26 − 9) / 2 = 8.
            int ox = bx + (cell - gridSize) / 2;
            int oy = by + (cell - gridSize) / 2;
            for (int j = 0; j < bits.length; j++) {
                if (bits[j]) {
                    ctx.fill(ox + (j % gridSize), oy + (j / gridSize),
                            ox + (j % gridSize) + 1, oy + (j / gridSize) + 1,
                            sel ? Theme.accentDim : Theme.textPrimary);
                }
            }

            widgets.hitArea(bx, by, cell, cell, () -> { cs.setValue(opt); SettingsManager.markDirty(); });
        }
        return 26 + ((cs.options.length + cols - 1) / cols) * (cell + gap) + 4;
    }

    /**
     * Draws the grid right-aligned with 9 units per cell, in a checkerboard, with the centre cell
     * tinted. The help text and the Draw/Erase and Clear controls sit to its left.
     */
    private int drawPixelEditor(DrawContext ctx, GridSetting g, int cx, int y, int cw) {
        drawSectionLabel(ctx, cx, y, g.displayName);
        int px = 9;
        int size = g.size;
        int gridSize = size * px;
        int gx = cx + cw - gridSize;
        int gy = y + 26;

        Draw.roundRect(ctx, gx - 3, gy - 3, gridSize + 6, gridSize + 6, 4, Theme.bgDeep, Theme.borderSubtle);
        for (int cy = 0; cy < size; cy++) {
            for (int cxi = 0; cxi < size; cxi++) {
                boolean set = g.isSet(cxi, cy);
                boolean center = cxi == size / 2 && cy == size / 2;
                ctx.fill(gx + cxi * px, gy + cy * px, gx + cxi * px + px - 1, gy + cy * px + px - 1,
                        set ? Theme.accentDim : (center ? Draw.fade(Theme.accent, 0.35F)
                                : ((cxi + cy) % 2 == 0 ? Theme.bgRaised : Theme.bgHover)));
            }
        }

        widgets.dragArea(gx, gy, gridSize, gridSize, (mx, my) -> {
            // Maps the mouse to a cell: 40 units past gx is cell 4. Points outside the grid are
            // ignored.
            int cxi = (int) ((mx - gx) / px);
            int cyi = (int) ((my - gy) / px);
            if (cxi < 0 || cyi < 0 || cxi >= size || cyi >= size) return;
            // The first cell touched fixes the value for the whole drag: set in Draw mode, clear
            // in Erase mode.
            if (pixelDragValue == null) pixelDragValue = !eraseMode;
            g.setCell(cxi, cyi, pixelDragValue);
            SettingsManager.markDirty();
        });

        ctx.drawText(eraseMode ? "Click or drag to erase pixels." : "Click or drag to draw. The centre is",
                cx, gy + 2, Theme.textMuted, false);
        ctx.drawText(eraseMode ? "Switch back to Draw to add them." : "where you aim.",
                cx, gy + 13, Theme.textMuted, false);
        widgets.choice(ctx, cx, gy + 30, new String[]{"Draw", "Erase"}, eraseMode ? "Erase" : "Draw",
                v -> eraseMode = v.equals("Erase"));
        widgets.button(ctx, cx, gy + 54, 70, 18, "Clear all", false, () -> { g.clear(); SettingsManager.markDirty(); });
        // The height is the 26-unit label band, the grid and 10 units of spacing.
        return 26 + gridSize + 10;
    }

    /**
     * A single search field shared by every entity list drawn on the page.
     */
    private final TextField entitySearchField = new TextField("Add an entity: wind charge, arrow...", 40);

    /** Entity list: a row per entry with its colour and its show/hide choice,
     *  and a search to add more entities. */
    private int drawEntitySetting(DrawContext ctx, FilterListSetting list, int cx, int y, int cw) {
        // Rows are 26 apart, and an open picker adds 120 below its row.
        drawSectionLabel(ctx, cx, y, list.displayName);
        int row = y + 24;
        int dx = cx + cw;

        // Width of the Colour/Hidden choice
        String[] marks = {"Colour", "Hidden"};
        // Same width formula as measureOptions: 4, plus each label's width plus 14.
        int markW = 4; for (String m : marks) markW += ctx.textWidth(m, false) + 14;
        for (var entry : list.getEntries()) {
            if (widgets.hovered(cx - 6, row, cw + 12, 24)) Draw.roundRect(ctx, cx - 6, row, cw + 12, 24, 5, Draw.fade(Theme.bgHover, 0.60F));
            String name = EntityNameIndex.getDisplayName(entry.id);
            // The name leaves room for the choice, the swatch, the hex text and the delete button.
            ctx.drawText(Widgets.fitText(ctx, name, cw - markW - 140, false), cx + 8, row + 8,
                    entry.hidden ? Theme.textMuted : Theme.textPrimary, false);

            // Removing an entry first closes the picker if it is editing that entry's colour.
            widgets.iconButton(ctx, dx - 20, row + 3, 18, "x", Theme.textMuted, () -> {
                if (activeEditor != null && activeEditor.getSetting() == entry.color) closeEditor();
                list.removeEntry(entry);
                SettingsManager.markDirty();
            });

            int markX = dx - 26 - markW;
            widgets.choice(ctx, markX, row + 4, marks, entry.hidden ? "Hidden" : "Colour", v -> {
                list.setHidden(entry, v.equals("Hidden"));
                SettingsManager.markDirty();
            });

            boolean editing = activeEditor != null && activeEditor.getSetting() == entry.color;
            // Hidden entries show no colour swatch and cannot open a picker.
            if (!entry.hidden) {
                int swatchX = markX - 24;
                Draw.roundRect(ctx, swatchX, row + 4, 18, 16, 4, entry.color.intValue(),
                        editing ? Theme.accentPressed : Theme.borderStrong);
                String hex = ColorPicker.toHex(entry.color.intValue());
                ctx.drawText(hex, swatchX - 6 - ctx.textWidth(hex, false), row + 8, Theme.textSecondary, false);
                widgets.hitArea(swatchX - 70, row + 2, 88, 20, () -> {
                    // Close the open picker before opening one for this row
                    boolean was = activeEditor != null && activeEditor.getSetting() == entry.color;
                    closeEditor();
                    if (!was) activeEditor = new ColorPicker(entry.color, SettingsManager::markDirty);
                });
            }
            row += 26;
            if (editing && !entry.hidden) { activeEditor.render(ctx, widgets, dx - (260 + 2), row); row += 120; }
        }

        if (list.getEntries().isEmpty()) {
            ctx.drawText("None yet. Add an entity to give its hitbox its own colour, or to hide it.",
                    cx + 8, row + 4, Theme.textMuted, false);
            row += 18;
        }

        int sw = Math.min(280, cw);
        entitySearchField.render(ctx, widgets, cx, row + 2, sw, 20, "search");
        row += 28;

        if (!entitySearchField.getText().isBlank()) {
            // Shows at most 8 results as chips. A chip wraps to a new line when it would pass the
            // right edge and is not the first on its line.
            List<EntityNameIndex.EntityEntry> hits = EntityNameIndex.search(entitySearchField.getText(), list, 8);
            if (hits.isEmpty()) {
                ctx.drawText("No entity matches \"" + entitySearchField.getText().trim() + "\".",
                        cx + 2, row + 2, Theme.textMuted, false);
                row += 18;
            }
            int chipX = cx;
            for (EntityNameIndex.EntityEntry hit : hits) {
                String label = "+ " + hit.name();
                int cellW = ctx.textWidth(label, true) + 16;
                if (chipX > cx && chipX + cellW > cx + cw) { chipX = cx; row += 22; }
                widgets.button(ctx, chipX, row, cellW, 18, label, false, () -> {
                    list.addEntry(hit.id());
                    entitySearchField.setText("");
                    SettingsManager.markDirty();
                });
                chipX += cellW + 6;
            }
            if (!hits.isEmpty()) row += 24;
        }
        // A hairline ends the group
        ctx.fill(cx, row, cx + cw, row + 1, Draw.fade(Theme.bgSelected, 0.60F));
        // The group's height runs from its top to the hairline, plus 2.
        return row - y + 2;
    }

    private void drawSectionLabel(DrawContext ctx, int cx, int y, String label) {
        ctx.drawText(label, cx, y + 8, Theme.textPrimary, false);
    }

    // ---- Measuring helpers ----

    private static int measureSlider(DrawContext ctx, DoubleSetting d) {
        // Uses the widest of the current, minimum and maximum values, so the track does not shift
        // as the value changes.
        return Math.max(ctx.textWidth(d.format(), true),
                Math.max(ctx.textWidth(d.formatValue(d.min), true), ctx.textWidth(d.formatValue(d.max), true)));
    }

    /**
     * Labels 30 and 40 wide need 4 + 44 + 54 = 102.
     */
    private static int measureOptions(DrawContext ctx, String[] options) {
        int w = 4;
        for (String s : options) w += ctx.textWidth(s, false) + 14;
        return w;
    }

    /** Width a choice row needs for all its labels. */
    private static int measureChoice(DrawContext ctx, ChoiceSetting cs) {
        // The same formula as measureOptions, applied to the setting's display labels.
        int w = 4;
        for (String s : cs.displayOptions()) w += ctx.textWidth(s, false) + 14;
        return w;
    }

    /** Width a single-button choice row needs for its current label. */
    private static int measureLabel(DrawContext ctx, String label) {
        // At least 90 wide; the extra 34 makes room for the arrows and padding around the label.
        return Math.max(90, ctx.textWidth(label, true) + 34);
    }

    // ---- Profiles & settings ----

    private void drawProfiles(DrawContext ctx, int cx, int cy, int cw, int ch) {
        // Each profile takes a 26-high row, spaced 30 apart; the active profile gets an "Active"
        // tag instead of the Use and delete controls.
        drawScaledText(ctx, "Profiles", cx, cy + 2);
        ctx.drawText("A profile keeps which modules are on, their settings and the HUD layout.",
                cx, cy + 22, Theme.textMuted, false);

        int y = cy + 40;
        for (String profile : SettingsManager.listProfiles()) {
            boolean active = profile.equals(SettingsManager.getProfile());
            Draw.roundRect(ctx, cx, y, cw, 26, 5, Theme.bgRaised, active ? Theme.borderSubtle : Theme.bgSelected);
            ctx.drawText(profile, cx + 10, y + 9, Theme.textPrimary, true);
            int right = cx + cw - 8;
            if (active) {
                String tag = "Active";
                ctx.drawText(tag, right - ctx.textWidth(tag, true), y + 9, Theme.accentAlt, true);
            } else {
                // Deleting takes two clicks
                right -= 18;
                // The armed profile shows a wider "Delete?" button in place of the trash icon,
                // which is why Use moves 40 further left.
                if (profile.equals(pendingDeleteProfile)) {
                    widgets.button(ctx, right - 40, y + 4, 58, 18, "Delete?", false, () -> {
                        SettingsManager.deleteProfile(profile);
                        pendingDeleteProfile = null;
                        statusMessage = "Deleted " + profile + ".";
                    });
                } else {
                    widgets.iconButton(ctx, right, y + 4, 18, "trash", Theme.textMuted,
                            () -> pendingDeleteProfile = profile);
                }
                widgets.button(ctx, (profile.equals(pendingDeleteProfile) ? right - 40 : right) - 50, y + 4, 44, 18, "Use", false, () -> {
                    SettingsManager.switchProfile(profile);
                    statusMessage = "Switched to " + profile + ".";
                });
            }
            y += 30;
        }

        y += 6;
        profileNameField.render(ctx, widgets, cx, y, cw - 150, 20, null);
        // A blank name field falls back to "<current> copy"; the status line shows the name that
        // createProfile returns.
        widgets.button(ctx, cx + cw - 144, y, 144, 20, "Copy current as new", true, () -> {
            String name = SettingsManager.createProfile(profileNameField.getText().isBlank()
                    ? SettingsManager.getProfile() + " copy" : profileNameField.getText());
            profileNameField.setText("");
            statusMessage = "Created " + name + ".";
        });

        y += 28;
        widgets.button(ctx, cx, y, 150, 20, "Export to clipboard", false, () -> {
            // The current profile's exported config is passed to
            // field_22787.field_1774.method_1455.
            field_22787.field_1774.method_1455(SettingsManager.exportConfig());
            statusMessage = "Copied " + SettingsManager.getProfile() + " to the clipboard.";
        });
        widgets.button(ctx, cx + 156, y, 160, 20, "Import from clipboard", false, () -> {
            // Reads the text from field_22787.field_1774.method_1460. A null result from
            // importConfig means it was rejected; the name comes from the name field, or
            // "Imported" when that is blank.
            String imported = SettingsManager.importConfig(field_22787.field_1774.method_1460(),
                    profileNameField.getText().isBlank() ? "Imported" : profileNameField.getText());
            statusMessage = imported == null ? "The clipboard does not hold an Amethyst profile." : "Imported as " + imported + ".";
        });

        if (!statusMessage.isEmpty()) {
            ctx.drawText(statusMessage, cx, y + 28, Theme.textSecondary, false);
        }
    }

    /**
     * Draws rows 26 apart, each with its label on the left and its control right-aligned; choice
     * widths come from measureOptions.
     */
    private void drawSettings(DrawContext ctx, int cx, int cy, int cw, int ch) {
        drawScaledText(ctx, "Settings", cx, cy + 2);

        int y = cy + 30;
        drawSectionLabel(ctx, cx, y, "Menu key");
        // While this capture is on, the next key press becomes the menu key, or Esc leaves it
        // unchanged.
        String keyLabel = menuKeyListening ? "Press a key…" : HeldKeys.displayName(SettingsManager.menuKey);
        int bw = Math.max(80, ctx.textWidth(keyLabel, true) + 16);
        widgets.button(ctx, cx + cw - bw, y + 3, bw, 18, keyLabel, menuKeyListening,
                () -> menuKeyListening = !menuKeyListening);

        y += 26;
        drawSectionLabel(ctx, cx, y, "HUD text");
        String[] fontOptions = {"Minecraft", "Amethyst"};
        widgets.choice(ctx, cx + cw - measureOptions(ctx, fontOptions), y + 3, fontOptions,
                SettingsManager.hudUiFont ? "Amethyst" : "Minecraft", v -> {
            SettingsManager.hudUiFont = v.equals("Amethyst");
            SettingsManager.markDirty();
        });

        y += 26;
        drawSectionLabel(ctx, cx, y, "Theme");
        String[] themes = {"Dark", "OLED", "Light"};
        widgets.choice(ctx, cx + cw - measureOptions(ctx, themes), y + 3, themes,
                Theme.getTheme().equals("oled") ? "OLED" : Theme.getTheme().equals("light") ? "Light" : "Dark", v -> {
            // The lowercased label is the theme id: "OLED" becomes "oled".
            String chosen = v.toLowerCase(Locale.ROOT);
            applyTheme(chosen);
        });

        y += 26;
        drawSectionLabel(ctx, cx, y, "Amethyst menu design");
        String[] designs = {"Blend", "Classic", "Pill bar"};
        widgets.choice(ctx, cx + cw - measureOptions(ctx, designs), y + 3, designs,
                SettingsManager.hubDesign.equals("classic") ? "Classic"
                        : SettingsManager.hubDesign.equals("pill") ? "Pill bar" : "Blend", v -> {
            // Labels map to stored ids: Classic to "classic", Pill bar to "pill", and anything
            // else to "blend".
            SettingsManager.hubDesign = v.equals("Classic") ? "classic" : v.equals("Pill bar") ? "pill" : "blend";
            SettingsManager.markDirty();
        });

        y += 26;
        drawSectionLabel(ctx, cx, y, "Amethyst menu background");
        String[] backgrounds = {"Themed", "Default", "Transparent"};
        widgets.choice(ctx, cx + cw - measureOptions(ctx, backgrounds), y + 3, backgrounds,
                SettingsManager.hubBackground.equals("default") ? "Default"
                        : SettingsManager.hubBackground.equals("transparent") ? "Transparent" : "Themed", v -> {
            // Stores the lowercased label. "Themed" becomes "themed", which the display above maps
            // back to Themed through its fallback.
            SettingsManager.hubBackground = v.toLowerCase(Locale.ROOT);
            SettingsManager.markDirty();
        });

        y += 26;
        drawSectionLabel(ctx, cx, y, "Title screen background");
        BackgroundRegistry.Background bg = BackgroundRegistry.find(SettingsManager.panorama);
        // A panorama id that BackgroundRegistry does not find is shown as Minecraft's own.
        String bgLabel = bg == null ? "Minecraft's own" : bg.label();
        int btnW = Math.max(110, ctx.textWidth(bgLabel + "  ›", false) + 16);
        widgets.button(ctx, cx + cw - btnW, y + 3, btnW, 18, bgLabel + "  ›", false,
                () -> switchTab(Tab.BACKGROUNDS, null));

        y += 26;
        drawSectionLabel(ctx, cx, y, "Your name tag in third person (F5)");
        widgets.toggle(ctx, "own_name_tag", cx + cw - 22, y + 5, SettingsManager.ownNameTag, true, () -> {
            SettingsManager.ownNameTag = !SettingsManager.ownNameTag;
            SettingsManager.markDirty();
        });

        y += 26;
        drawSectionLabel(ctx, cx, y, "Online features (badges, shared capes, upload)");
        widgets.toggle(ctx, "online", cx + cw - 22, y + 5, SettingsManager.online, true, () -> {
            SettingsManager.online = !SettingsManager.online;
            SettingsManager.markDirty();
        });

        y += 26;
        drawSectionLabel(ctx, cx, y, "Amethyst badge next to Amethyst players");
        // The sixth argument, true for every other toggle, here follows the online setting.
        widgets.toggle(ctx, "badges", cx + cw - 22, y + 5, SettingsManager.badges,
                SettingsManager.online, () -> {
            SettingsManager.badges = !SettingsManager.badges;
            SettingsManager.markDirty();
        });

        y += 26;
        ctx.drawText(AmethystOnline.getStatus(), cx, y + 4, Theme.textMuted, false);

        y += 22;
        widgets.button(ctx, cx, y, 140, 20, "Edit HUD layout", true,
                () -> ClientHooks.setScreen(HudEditScreen.openAmethyst()));
    }

    /** Applies the theme here and, when the launcher is reachable, sends it there too. */
    private static void applyTheme(String theme) {
        // Applied locally first. A failed send to the launcher is swallowed by exceptionally, so
        // it never reaches this screen.
        Theme.setTheme(theme);
        if (LauncherLink.isAvailable()) {
            JsonObject msg = new JsonObject();
            msg.addProperty("cmd", "set_theme");
            msg.addProperty("theme", theme);
            LauncherLink.sendRequest(msg).exceptionally(e -> null);
        }
    }

    // ---- Text helpers ----

    private static List<String> wrapText(DrawContext ctx, String text, int maxWidth) {
        // Wraps greedily on single spaces. A word wider than the limit still gets a line of its
        // own, and empty text gives an empty list.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (ctx.textWidth(candidate, false) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * While a capture is running, mouse buttons above 1 become the binding; left and right click
     * carry on as normal clicks.
     */
    @Override
    protected boolean onMouseClick(double x, double y, int button, boolean doubled) {
        int btn = button;
        if (listeningKeybind != null && btn > 1) {
            listeningKeybind.setValue(HeldKeys.keyName(btn));
            listeningKeybind = null;
            SettingsManager.markDirty();
            return true;
        }
        if (listeningModule != null && btn > 1) {
            ModuleBindings.setBinding(listeningModule.info.id(), HeldKeys.keyName(btn));
            listeningModule = null;
            return true;
        }
        // Canvas coordinates, divided by the scale the canvas was drawn with
        double sx = x / guiScale, sy = y / guiScale;
        searchField.focused = false;
        profileNameField.focused = false;
        textFields.values().forEach(f -> f.focused = false);
        entitySearchField.focused = false;
        cosmeticsPanel.searchField.focused = false;
        friendsPanel.nameField.focused = false;
        musicPanel.searchField.focused = false;
        if (activeEditor != null) activeEditor.getHexField().focused = false;
        // Only the left button reaches the widgets.
        if (btn == 0 && widgets.click(sx, sy)) return true;
        return false;
    }

    @Override
    protected boolean onMouseDrag(double x, double y, int button, double dx, double dy) {
        // Drags use the same canvas-unit conversion as clicks.
        return widgets.drag(x / guiScale, y / guiScale);
    }

    @Override
    protected boolean onMouseRelease(double x, double y, int button) {
        widgets.release();
        // Clearing this lets the next drag pick its own draw or erase value.
        pixelDragValue = null;
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // The backgrounds and music panels scroll themselves. Elsewhere each wheel step moves the
        // target 24 units, clamped to 0..maxScroll.
        if (tab == Tab.BACKGROUNDS) { backgroundsPanel.scroll(sy); return true; }
        if (tab == Tab.MUSIC)        { musicPanel.scrollBy(sy); return true; }
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - sy * 24));
        return true;
    }

    /**
     * Handles keys in order: setting key capture, module hotkey capture, menu key capture, the
     * picker's hex field, the entity search, text settings, the other fields, then Esc, the menu
     * key and type-to-search. The first handler that takes the key ends the chain.
     */
    @Override
    protected boolean onKeyPress(int keyCode, String keyName, boolean ctrlDown) {
        if (listeningKeybind != null) {
            listeningKeybind.setValue(keyCode == 256 ? "" : keyName); // Esc clears
            listeningKeybind = null;
            SettingsManager.markDirty();
            return true;
        }
        if (listeningModule != null) {
            ModuleBindings.setBinding(listeningModule.info.id(), keyCode == 256 ? "" : keyName);
            listeningModule = null;
            return true;
        }
        if (menuKeyListening) {
            // Esc ends menu key capture without changing the key.
            if (keyCode != 256) {
                SettingsManager.menuKey = keyName;
                SettingsManager.markDirty();
            }
            menuKeyListening = false;
            return true;
        }

        // A key accepted by the hex field is applied to the colour at once.
        if (activeEditor != null && activeEditor.getHexField().keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) {
            activeEditor.applyHexInput();
            return true;
        }
        if (entitySearchField.keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) return true;
        // Text settings are updated on every accepted key, so edits take effect without a separate
        // confirm.
        for (Map.Entry<TextSetting, TextField> e : textFields.entrySet()) {
            if (e.getValue().keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) {
                e.getKey().setValue(e.getValue().getText());
                SettingsManager.markDirty();
                return true;
            }
        }

        if (searchField.keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) return true;
        if (profileNameField.keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) return true;
        if (cosmeticsPanel.searchField.keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) return true;
        if (friendsPanel.nameField.keyPressed(keyCode, ctrlDown, field_22787.field_1774::method_1460)) return true;
        if (musicPanel.handleKey(keyCode, ctrlDown, field_22787.field_1774::method_1460)) return true;

        if (keyCode == 256 && selectedModule != null) {
            selectedModule = null; // Esc goes back before it closes
            return true;
        }
        // The menu key closes; a letter that no field took starts a search
        if (keyName.equals(SettingsManager.menuKey)
                && !searchField.focused && !profileNameField.focused
                && !cosmeticsPanel.searchField.focused && !friendsPanel.nameField.focused
                && !musicPanel.searchField.focused && !entitySearchField.focused
                && textFields.values().stream().noneMatch(f -> f.focused)) {
            method_25419();
            return true;
        }
        // Only single lowercase letter key names match, and only on the module grid with the
        // search unfocused and Ctrl up.
        if (tab == Tab.MODULES && selectedModule == null && !searchField.focused && !ctrlDown
                && keyName.matches("key\\.keyboard\\.[a-z]")) {
            searchField.focused = true;
            return false; // the char event right behind this one fills the field
        }
        return false;
    }

    @Override
    protected boolean onCharTyped(int codePoint) {
        // Characters follow the same field priority as onKeyPress.
        if (activeEditor != null && activeEditor.getHexField().charTyped(codePoint)) {
            activeEditor.applyHexInput();
            return true;
        }
        if (entitySearchField.charTyped(codePoint)) return true;
        for (Map.Entry<TextSetting, TextField> e : textFields.entrySet()) {
            if (e.getValue().charTyped(codePoint)) {
                e.getKey().setValue(e.getValue().getText());
                SettingsManager.markDirty();
                return true;
            }
        }
        // Typing into the search returns to the module grid without going through switchTab, so
        // the typed text is kept.
        if (searchField.charTyped(codePoint)) {
            tab = Tab.MODULES;
            selectedModule = null;
            return true;
        }
        // The remaining fields are tried in order, and the first to accept the character wins.
        return profileNameField.charTyped(codePoint)
                || cosmeticsPanel.searchField.charTyped(codePoint)
                || friendsPanel.nameField.charTyped(codePoint)
                || musicPanel.searchField.charTyped(codePoint);
    }

    /** Opens the HUD editor. */
    public static void openHudEditor() {
        ClientHooks.setScreen(HudEditScreen.openAmethyst());
    }
}
