/*
 * Builds a three-level vanilla-style menu: a grid of category buttons, a paged two-column list of
 * one category's modules, and a paged page of one module's settings. The init hook picks the level
 * from which of category and module is set. Each level opens the next as a new screen with the
 * current one as parent, and closing returns to that parent. Every widget action writes module or
 * setting state, then saves through ClientController. Actions whose effect reaches beyond their
 * own label rebuild this same instance with method_41843, so the page index survives. Cosmetics,
 * profiles, client settings and key editing are handed off to ClickGuiScreen.
 */
package dev.amethyst.client.cosmetics;

import java.util.ArrayList;
import java.util.List;

import dev.amethyst.client.config.ClientController;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.CategoryOption;
import dev.amethyst.client.config.settings.KeybindSetting;
import dev.amethyst.client.config.settings.ModeSetting;
import dev.amethyst.client.config.settings.SliderSetting;
import dev.amethyst.client.config.settings.TextSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.util.ClientHelper;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_7842;
import net.minecraft.class_7919;

/**
 * The Minecraft-style alternative menu: stock {@link class_4185} buttons in
 * the vanilla options-page layout, standing in for {@link ClickGuiScreen}. Shares module state
 * and persistence with the Amethyst menu, so the two can be switched at any time.
 */
public final class MenuScreen extends class_437 {
    /**
     * Vertical step between rows: a 20-pixel button plus a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Top y of the first content row, below the title drawn at y 15; pageCapacity subtracts it as
     * well.
     */
    private static final int MARGIN = 40;

    private final class_437 parent;
    private final Category category;
    private final Module module;
    /**
     * Zero-based page index. It lives on this instance across rebuilds and is clamped to the last
     * page on every build, so a window that gets shorter cannot leave it past the end.
     */
    private int page;

    /** category == null, module == null is the category grid; category != null the module list;
     * module != null that module's settings. */
    private MenuScreen(class_437 parent, Category category, Module module) {
        // The title prefers the module's name, then the category's name, then the fixed menu name,
        // matching the three levels.
        super(class_2561.method_43470(module != null ? module.meta.getName()
                : category != null ? category.displayName : "Amethyst"));
        this.parent = parent;
        this.category = category;
        this.module = module;
    }

    /**
     * Only the exact string "minecraft" selects this menu; any other value, null included, gives
     * ClickGuiScreen.
     */
    public static boolean isMinecraftStyle() {
        return "minecraft".equals(ClientController.menuStyle);
    }

    /** The menu to open, honouring the style setting. */
    public static class_437 create(class_437 parent) {
        return isMinecraftStyle() ? new MenuScreen(parent, null, null) : new ClickGuiScreen();
    }

    public static class_437 createFor(class_437 parent, Module module) {
        // Opens straight at a module's settings page; category stays null because the settings
        // page never reads it.
        return isMinecraftStyle() ? new MenuScreen(parent, null, module) : new ClickGuiScreen(module);
    }

    @Override
    protected void method_25426() {
        // Module wins over category, so a screen given both would show that module's settings.
        if (module != null) buildSettingsPage();
        else if (category != null) buildModuleList();
        else buildMainMenu();
    }

    @Override
    public void method_25419() {
        // Closing always returns to the opening screen, which may be the MenuScreen one level up.
        ClientHelper.setScreen(parent);
    }

    /**
     * Two 150-wide columns with a 10-pixel gap span 310 pixels centred on the screen: for a width
     * of 400 the left x is 45 and the right x is 205.
     */
    private int leftColumnX() { return field_22789 / 2 - 155; }
    private int rightColumnX() { return field_22789 / 2 + 5; }

    private void addTitle(class_2561 title) {
        int width = field_22793.method_27525(title);
        // Centres the title at y 15 from its rendered pixel width, in a widget 9 pixels tall.
        method_37063(new class_7842((field_22789 - width) / 2, 15, width, 9, title, field_22793));
    }

    /**
     * Every button is 20 pixels tall; the added widget is returned so callers can attach a tooltip
     * or set its active flag.
     */
    private class_4185 addButton(String text, int x, int y, int width, class_4185.class_4241 action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(text), action)
                .method_46434(x, y, width, 20)
                .method_46431());
    }

    private void buildMainMenu() {
        addTitle(class_2561.method_43470("Amethyst"));
        Category[] categories = Category.values();
        int y = MARGIN;
        // Categories fill the grid left to right: index i goes to column i % 2 and row i / 2, so
        // five categories take three rows.
        for (int i = 0; i < categories.length; i++) {
            final Category category = categories[i];
            addButton(category.displayName + "...", i % 2 == 0 ? leftColumnX() : rightColumnX(),
                    y + (i / 2) * ROW_HEIGHT, 150,
                    button -> ClientHelper.setScreen(new MenuScreen(this, category, null)));
        }
        // Skips the category rows, rounding an odd count up, plus 12 extra pixels: with five
        // categories y grows by 3 * 24 + 12 = 84.
        y += ((categories.length + 1) / 2) * ROW_HEIGHT + 12;
        addButton("Edit HUD Layout...", leftColumnX(), y, 150,
                button -> ClientHelper.setScreen(HudEditScreen.createStandalone()));
        addButton("Cosmetics...", rightColumnX(), y, 150,
                button -> ClientHelper.setScreen(new ClickGuiScreen().openCosmetics()));
        y += ROW_HEIGHT;
        addButton("Profiles...", leftColumnX(), y, 150,
                button -> ClientHelper.setScreen(new ClickGuiScreen().openProfiles()));
        addButton("Amethyst Settings...", rightColumnX(), y, 150,
                button -> ClientHelper.setScreen(new ClickGuiScreen().openSettings()));
        y += ROW_HEIGHT;
        // The label shows the current style. Clicking saves the switch back to the Amethyst style
        // before opening ClickGuiScreen, so later create calls also pick it.
        addButton("Menu Style: Minecraft (beta)", leftColumnX(), y, 310, button -> {
            ClientController.menuStyle = "amethyst";
            ClientController.saveSettings();
            ClientHelper.setScreen(new ClickGuiScreen());
        }).method_47400(class_7919.method_47407(class_2561.method_43470("Switch back to the Amethyst menu.")));
        addDoneButton();
    }

    private void buildModuleList() {
        List<ModuleRegistry.ModuleEntry> modules = new ArrayList<>();
        // Keeps only this category's modules and sorts them by name ignoring case, so their order
        // does not depend on registry order.
        for (ModuleRegistry.ModuleEntry entry : ModuleRegistry.entries()) {
            if (entry.module.getCategory() == category) modules.add(entry);
        }
        modules.sort((a, b) -> a.module.getName().compareToIgnoreCase(b.module.getName()));

        // A row holds two modules, so a page holds twice the row capacity, and never fewer than 2.
        int pageSize = Math.max(2, pageCapacity() * 2);
        // Ceiling division with a floor of one page, so an empty category still gets a page: 7
        // modules at 6 per page give (7 + 5) / 6 = 2 pages.
        int pageCount = Math.max(1, (modules.size() + pageSize - 1) / pageSize);
        // Clamps a page left over from a taller window or an earlier rebuild.
        page = Math.min(page, pageCount - 1);
        addTitle(class_2561.method_43470(category.displayName
                + (pageCount > 1 ? "  (" + (page + 1) + "/" + pageCount + ")" : "")));

        // Walks from the page's first module until the page or the list runs out; shown is the
        // slot within the page and picks column and row.
        for (int i = page * pageSize, shown = 0; i < modules.size() && shown < pageSize; i++, shown++) {
            final ModuleRegistry.ModuleEntry entry = modules.get(i);
            int x = shown % 2 == 0 ? leftColumnX() : rightColumnX();
            int y = MARGIN + (shown / 2) * ROW_HEIGHT;
            // The toggle is 126 wide so that it, a 4-pixel gap and the 20-pixel settings button
            // fill the 150-pixel column. After a click only this button's label is refreshed, with
            // no rebuild.
            addButton(formatToggle(entry.module.getName(), entry.enabled()), x, y, 126, button -> {
                entry.module().setEnabled(!entry.enabled());
                ClientController.saveSettings();
                button.method_25355(class_2561.method_43470(
                        formatToggle(entry.module.getName(), entry.enabled())));
            }).method_47400(class_7919.method_47407(class_2561.method_43470(entry.module.getDescription())));
            // Opens the module's settings with this list as parent, so Done returns to the same
            // category and page.
            addButton("...", x + 130, y, 20, button -> ClientHelper.setScreen(new MenuScreen(this, null, entry.module())))
                    .method_47400(class_7919.method_47407(class_2561.method_43470(entry.module.getName() + " settings")));
        }
        addPageControls(pageCount);
    }

    // ------------------------------------------------------------- settings

    private record Row(Setting<?> setting, boolean fullWidth, String label) {}

    /**
     * Gathers rows, packs them into display lines, pages those lines, then places the fixed header
     * of toggle, key and reset buttons above the current page.
     */
    private void buildSettingsPage() {
        List<Row> rows = new ArrayList<>();
        for (Setting<?> setting : module.getSettings()) {
            // A CategoryOption becomes a full-width heading whatever its visibility, while other
            // settings are skipped when not visible. Text settings take the full width to fit
            // their label.
            if (setting instanceof CategoryOption category) {
                rows.add(new Row(null, true, category.name));
            } else if (setting.isVisible()) {
                rows.add(new Row(setting, setting instanceof TextSetting, null));
            }
        }
        List<List<Row>> lines = new ArrayList<>();
        List<Row> pair = null;
        // Packs rows into lines: a full-width row stands alone and ends any open pair, and other
        // rows pair up left then right. Toggle, slider, heading, toggle gives [toggle, slider],
        // [heading], [toggle].
        for (Row row : rows) {
            if (row.fullWidth) {
                lines.add(List.of(row));
                pair = null;
            } else if (pair == null) {
                pair = new ArrayList<>(List.of(row));
                lines.add(pair);
            } else {
                pair.add(row);
                pair = null;
            }
        }

        // Two rows of capacity are held back for the header buttons, leaving at least 1 line per
        // page.
        int pageSize = Math.max(1, pageCapacity() - 2);
        int pageCount = Math.max(1, (lines.size() + pageSize - 1) / pageSize);
        page = Math.min(page, pageCount - 1);
        addTitle(class_2561.method_43470(module.meta.getName()
                + (pageCount > 1 ? "  (" + (page + 1) + "/" + pageCount + ")" : "")));

        int y = MARGIN;
        addButton(formatToggle("Enabled", module.isEnabled()), leftColumnX(), y, 150, button -> {
            module.setEnabled(!module.isEnabled());
            ClientController.saveSettings();
            button.method_25355(class_2561.method_43470(formatToggle("Enabled", module.isEnabled())));
        });
        // The toggle key is looked up by module id; an empty string shows as None. Changing it is
        // left to ClickGuiScreen.
        String looper = ModuleBindings.getValue(module.meta.getId());
        addButton("Toggle Key: " + (looper.isEmpty() ? "None" : FeatureGate.formatKey(looper)) + "...",
                rightColumnX(), y, 150, button -> ClientHelper.setScreen(new ClickGuiScreen(module)));
        y += ROW_HEIGHT;
        // Only HUD elements get a move button; the reset button then moves to the right column,
        // and otherwise it takes the left one.
        if (module instanceof HudElement2) {
            addButton("Move on HUD...", leftColumnX(), y, 150,
                    button -> ClientHelper.setScreen(new HudEditScreen(this, (HudElement2) module)));
        }
        addButton("Reset to Defaults", module instanceof HudElement2 ? rightColumnX() : leftColumnX(), y, 150, button -> {
            // Resets every setting of the module, then rebuilds so all widgets show the restored
            // values.
            for (Setting<?> setting : module.getSettings()) setting.reset();
            ClientController.saveSettings();
            method_41843();
        });
        // Settings start 30 pixels below the header row, 6 more than a normal row step.
        y += 30;

        // Draws only the current page's lines, from page * pageSize up to the next page's first
        // line.
        for (int i = page * pageSize; i < lines.size() && i < (page + 1) * pageSize; i++) {
            List<Row> line = lines.get(i);
            for (int j = 0; j < line.size(); j++) {
                Row row = line.get(j);
                if (row.label != null) {
                    class_5250 heading = class_2561.method_43470(row.label).method_27692(class_124.field_1067);
                    int width = field_22793.method_27525(heading);
                    // A heading is centred, styled text lowered 6 pixels within its row.
                    method_37063(new class_7842((field_22789 - width) / 2, y + 6, width, 9, heading, field_22793));
                } else {
                    // A pair's first row goes in the left column and its second in the right;
                    // full-width rows span 310 pixels from the left column.
                    addSettingWidget(row.setting,
                            row.fullWidth ? leftColumnX() : (j == 0 ? leftColumnX() : rightColumnX()),
                            y, row.fullWidth ? 310 : 150);
                }
            }
            y += ROW_HEIGHT;
        }
        addPageControls(pageCount);
    }

    /**
     * Picks a widget by setting type. Each one writes the value back to the setting and saves
     * straight away.
     */
    private void addSettingWidget(Setting<?> setting, int x, int y, int width) {
        if (setting instanceof BooleanSetting toggle) {
            addButton(formatToggle(setting.name, toggle.isOn()), x, y, width, button -> {
                // After writing, the screen is rebuilt so the label and the set of visible
                // settings are worked out again.
                toggle.setValue(Boolean.valueOf(!toggle.isOn()));
                ClientController.saveSettings();
                method_41843();
            });
        } else if (setting instanceof SliderSetting slider) {
            // The slider widget works on a 0 to 1 fraction: it starts at (value - min) / range, so
            // min 0, max 10 and value 2.5 start at 0.25. A zero or negative range starts at 0
            // rather than dividing by it.
            double range = slider.max - slider.min;
            method_37063(new class_357(x, y, width, 20,
                    class_2561.method_43470(slider.name + ": " + slider.formatValue()),
                    range <= 0 ? 0.0D : (slider.getDouble() - slider.min) / range) {
                @Override protected void method_25346() {
                    // The label reads back the setting's own formatted value instead of the raw
                    // fraction.
                    method_25355(class_2561.method_43470(slider.name + ": " + slider.formatValue()));
                }
                @Override protected void method_25344() {
                    // Maps the fraction back to the range: 0.25 on 0 to 10 stores 2.5. This runs
                    // on each value change, so dragging saves as it goes.
                    slider.setValue(Double.valueOf(slider.min + field_22753 * range));
                    ClientController.saveSettings();
                }
            });
        } else if (setting instanceof ModeSetting modes) {
            // Each click advances to the next mode; the tooltip lists all the options.
            addButton(setting.name + ": " + modes.getValue(), x, y, width, button -> {
                modes.cycle();
                ClientController.saveSettings();
                method_41843();
            }).method_47400(class_7919.method_47407(class_2561.method_43470(String.join(", ", modes.options))));
        } else if (setting instanceof TextSetting text) {
            // The label is its text width plus 4, capped at 140, and the text field takes the rest
            // of the width after a 4-pixel gap.
            int labelWidth = Math.min(140, field_22793.method_1727(setting.name + ":") + 4);
            method_37063(new class_7842(x, y + 6, labelWidth, 9,
                    class_2561.method_43470(setting.name + ":"), field_22793));
            class_342 field = new class_342(field_22793, x + labelWidth + 4, y,
                    width - labelWidth - 4, 20, class_2561.method_43470(setting.name));
            // The length limit is set before the stored text is filled in, so a longer stored
            // value is cut to the limit.
            field.method_1880(text.maxLength);
            field.method_1852(text.getValue());
            // The listener is attached after the initial text, so filling the field does not write
            // back and save the unchanged value.
            field.method_1863(value -> {
                text.setValue(value);
                ClientController.saveSettings();
            });
            method_37063(field);
        } else {
            // Other setting types are edited in the Amethyst editor; open it for this module.
            String summary = setting instanceof KeybindSetting bind
                    ? (bind.getKey().isEmpty() ? "None" : FeatureGate.formatKey(bind.getKey())) : null;
            // Keybinds show their key or None, and any other type shows only its name; both open
            // ClickGuiScreen on this module.
            addButton(setting.name + (summary != null ? ": " + summary : "") + "...", x, y, width,
                    button -> ClientHelper.setScreen(new ClickGuiScreen(module)))
                    .method_47400(class_7919.method_47407(class_2561.method_43470(
                            "Opens the Amethyst editor for this setting.")));
        }
    }

    // ---------------------------------------------------------------- paging

    /** Rows of buttons that fit between the title and the bottom controls. */
    private int pageCapacity() {
        // Rows that fit between MARGIN and 40 pixels kept for the bottom controls: a height of 280
        // gives (280 - 40 - 40) / 24 = 8, and never fewer than 1.
        return Math.max(1, (field_22790 - MARGIN - 40) / ROW_HEIGHT);
    }

    private void addPageControls(int pageCount) {
        // Page arrows share the Done button's row and sit just outside its 200-pixel span on
        // either side.
        int y = field_22790 - 27;
        if (pageCount > 1) {
            // Each arrow is inactive on the page where it would leave the range, so page stays
            // between 0 and pageCount - 1.
            addButton("<", field_22789 / 2 - 126, y, 20, button -> {
                page--;
                method_41843();
            }).field_22763 = page > 0;
            addButton(">", field_22789 / 2 + 106, y, 20, button -> {
                page++;
                method_41843();
            }).field_22763 = page < pageCount - 1;
        }
        addDoneButton();
    }

    private void addDoneButton() {
        // Done goes through method_25419, so it returns to the parent like any other close.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 27, 200, 20)
                .method_46431());
    }

    private static String formatToggle(String name, boolean on) {
        return name + ": " + (on ? "ON" : "OFF");
    }
}
