/*
 * Builds a settings menu out of the game's own widget classes, at one of three levels picked from
 * the constructor arguments: a root page of category buttons and shortcuts, a category's module
 * list, or one module's settings. Going deeper creates a new ConfigScreen with this one as parent
 * and opens it through ScreenManager, and method_25419 reopens that parent, so the levels form a
 * back stack. Every edit writes to the module or setting and then calls ProfileManager.markDirty.
 * The page field lives on the instance; each list builder computes a page count from the window
 * height and clamps page to it.
 */
package dev.amethyst.client.gui;

import dev.amethyst.client.core.ScreenManager;
import dev.amethyst.client.config.ProfileManager;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.Settings;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleRegistry;
import java.util.ArrayList;
import java.util.List;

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
 * Amethyst configuration UI built from vanilla Minecraft widgets, used when the menu style is
 * "minecraft"; otherwise {@link MenuScreen} is opened instead.
 */
public final class ConfigScreen extends class_437 {
    /**
     * Vertical step from one row to the next: every widget here is 20 pixels tall, leaving a
     * 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Top y of the first content row; pageSize subtracts it along with another 40 pixels kept free
     * at the bottom.
     */
    private static final int MARGIN = 40;

    /**
     * Reopened by method_25419; sub-pages are created with this screen as parent, so closing walks
     * back one level at a time.
     */
    private final class_437 parent;
    private final Category category;
    private final Module module;
    /**
     * Zero-based page index, changed by the arrow buttons before method_41843 is called and
     * clamped by whichever builder runs.
     */
    private int page;

    /**
     * The title follows the same precedence method_25426 uses: module first, then category, and
     * the literal "Amethyst" when both are null.
     */
    private ConfigScreen(class_437 parent, Category category, Module module) {
        super(class_2561.method_43470(module != null ? module.info.name() : category != null ? category.displayName : "Amethyst"));
        this.parent = parent;
        this.category = category;
        this.module = module;
    }

    public static boolean isMinecraftStyle() {
        return "minecraft".equals(ProfileManager.menuStyle);
    }

    /**
     * With any other menu style a MenuScreen is returned and parent is not passed on.
     */
    public static class_437 openMenu(class_437 parent) {
        return isMinecraftStyle() ? new ConfigScreen(parent, null, null) : new MenuScreen();
    }

    /**
     * Goes straight to the module's settings without the root and category levels, so closing
     * returns to parent rather than to a category list.
     */
    public static class_437 openModule(class_437 parent, Module module) {
        return isMinecraftStyle() ? new ConfigScreen(parent, null, module) : new MenuScreen(module);
    }

    /**
     * Chooses the builder by which field is set, checking module before category.
     */
    @Override
    protected void method_25426() {
        if (module != null) {
            buildModuleSettings();
        } else if (category != null) {
            buildModuleList();
        } else {
            buildRootMenu();
        }
    }

    @Override
    public void method_25419() {
        ScreenManager.open(parent);
    }

    /**
     * Two 150-pixel columns with a 10-pixel gap, 310 wide in all and centred: with a width of 400
     * the left column starts at 45 and the right at 205.
     */
    private int leftColumnX() {
        return field_22789 / 2 - 155;
    }

    private int rightColumnX() {
        return field_22789 / 2 + 5;
    }

    /**
     * Centres the text horizontally at y 15, using the width measured by field_22793.
     */
    private void addTitle(class_2561 title) {
        int width = field_22793.method_27525(title);
        method_37063(new class_7842((field_22789 - width) / 2, 15, width, 9, title, field_22793));
    }

    /**
     * Returns the widget so callers can attach a tooltip with method_47400 or set field_22763 on
     * it.
     */
    private class_4185 addButton(String label, int x, int y, int width, class_4185.class_4241 press) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), press)
                .method_46434(x, y, width, 20)
                .method_46431());
    }

    private void buildRootMenu() {
        addTitle(class_2561.method_43470("Amethyst"));
        Category[] categories = Category.values();
        int y = MARGIN;
        for (int i = 0; i < categories.length; i++) {
            Category current = categories[i];
            // Categories fill the two columns left to right, so index i lands in row i / 2; with
            // five categories the fifth sits alone in the left column of the third row.
            addButton(current.displayName + "...", i % 2 == 0 ? leftColumnX() : rightColumnX(), y + (i / 2) * ROW_HEIGHT, 150,
                    b -> ScreenManager.open(new ConfigScreen(this, current, null)));
        }
        // Moves past ceil(n / 2) category rows plus a 12-pixel gap: five categories take y from 40
        // to 40 + 3 × 24 + 12 = 124.
        y += ((categories.length + 1) / 2) * ROW_HEIGHT + 12;
        addButton("Edit HUD Layout...", leftColumnX(), y, 150, b -> ScreenManager.open(HudEditScreen.createMenu()));
        addButton("Cosmetics...", rightColumnX(), y, 150, b -> ScreenManager.open(new MenuScreen().showCosmetics()));
        y += ROW_HEIGHT;
        addButton("Profiles...", leftColumnX(), y, 150, b -> ScreenManager.open(new MenuScreen().showProfiles()));
        addButton("Amethyst Settings...", rightColumnX(), y, 150, b -> ScreenManager.open(new MenuScreen().showSettings()));
        y += ROW_HEIGHT;
        // This screen is only opened for the "minecraft" style, so the button stores "amethyst",
        // marks the profile dirty and opens the other menu straight away.
        addButton("Menu Style: Minecraft (beta)", leftColumnX(), y, 310, b -> {
            ProfileManager.menuStyle = "amethyst";
            ProfileManager.markDirty();
            ScreenManager.open(new MenuScreen());
        }).method_47400(class_7919.method_47407(class_2561.method_43470("Switch back to the Amethyst menu.")));
        addDoneButton();
    }

    /**
     * Keeps only registry entries whose category equals this screen's; the list is gathered again
     * on every build.
     */
    private void buildModuleList() {
        List<ModuleRegistry.Entry> modules = new ArrayList<>();
        for (ModuleRegistry.Entry entry : ModuleRegistry.getEntries()) {
            if (entry.info.category() == category) {
                modules.add(entry);
            }
        }
        modules.sort((a, b) -> a.info.name().compareToIgnoreCase(b.info.name()));
        // Two modules per row, so a page holds twice the row count, at least 2: with pageSize 6
        // that is 12, and 25 modules give ceil(25 / 12) = 3 pages.
        int perPage = Math.max(2, pageSize() * 2);
        int pageCount = Math.max(1, (modules.size() + perPage - 1) / perPage);
        // Pulls page back into range when the list or window has shrunk; pageCount is at least 1,
        // so an empty category still shows page 1 of 1.
        page = Math.min(page, pageCount - 1);
        addTitle(class_2561.method_43470(category.displayName + (pageCount > 1 ? "  (" + (page + 1) + "/" + pageCount + ")" : "")));
        // i walks the sorted list from the page's first entry while slot counts positions on this
        // page, switching column every slot and moving down a row every two.
        for (int i = page * perPage, slot = 0; i < modules.size() && slot < perPage; i++, slot++) {
            ModuleRegistry.Entry entry = modules.get(i);
            int x = slot % 2 == 0 ? leftColumnX() : rightColumnX();
            int y = MARGIN + (slot / 2) * ROW_HEIGHT;
            // The 126-pixel toggle, a 4-pixel gap and the 20-pixel settings button fill one
            // 150-pixel column. The label is read back from isModuleEnabled after the toggle, so
            // it shows the state the module reached.
            addButton(formatOnOff(entry.info.name(), entry.isModuleEnabled()), x, y, 126, b -> {
                entry.getModule().setEnabled(!entry.isModuleEnabled());
                ProfileManager.markDirty();
                b.method_25355(class_2561.method_43470(formatOnOff(entry.info.name(), entry.isModuleEnabled())));
            }).method_47400(class_7919.method_47407(class_2561.method_43470(entry.info.description())));
            // Opens the module's settings with this list as parent, so closing comes back to the
            // same list.
            addButton("...", x + 130, y, 20, b -> ScreenManager.open(new ConfigScreen(this, null, entry.getModule())))
                    .method_47400(class_7919.method_47407(class_2561.method_43470(entry.info.name() + " settings")));
        }
        addPagination(pageCount);
    }

    /** One settings row entry: a setting, or a section header's text; {@code isHeader} rows span both columns. */
    private record SettingRow(Setting<?> setting, boolean isHeader, String headerText) {}

    /**
     * Builds rows first, then groups them: a section header, and any TextSetting (flagged as a
     * header row so it spans both columns), gets a group of its own, while other visible settings
     * are paired two to a group. Each group takes one row on screen.
     */
    private void buildModuleSettings() {
        List<SettingRow> rows = new ArrayList<>();
        for (Setting<?> setting : module.getSettings()) {
            // Headers are kept whatever their settings' visibility; other settings are dropped
            // while isVisible is false.
            if (setting instanceof Settings.SectionHeader header) {
                rows.add(new SettingRow(null, true, header.name));
            } else if (setting.isVisible()) {
                rows.add(new SettingRow(setting, setting instanceof Settings.TextSetting, null));
            }
        }
        // pairs is the group still waiting for a second setting, and a header-style row closes it.
        // Example: header H, settings A, B, C and text setting T give the groups [H], [A, B], [C],
        // [T].
        List<List<SettingRow>> pages = new ArrayList<>();
        List<SettingRow> pairs = null;
        for (SettingRow row : rows) {
            if (row.isHeader()) {
                pages.add(List.of(row));
                pairs = null;
            } else if (pairs == null) {
                pairs = new ArrayList<>(List.of(row));
                pages.add(pairs);
            } else {
                pairs.add(row);
                pairs = null;
            }
        }
        // Two rows go to the fixed Enabled/Toggle Key and Move/Reset rows, leaving at least one
        // group per page: with pageSize 6, four groups fit.
        int perPage = Math.max(1, pageSize() - 2);
        int pageCount = Math.max(1, (pages.size() + perPage - 1) / perPage);
        page = Math.min(page, pageCount - 1);
        addTitle(class_2561.method_43470(module.info.name() + (pageCount > 1 ? "  (" + (page + 1) + "/" + pageCount + ")" : "")));
        int y = MARGIN;
        addButton(formatOnOff("Enabled", module.isEnabled()), leftColumnX(), y, 150, b -> {
            module.setEnabled(!module.isEnabled());
            ProfileManager.markDirty();
            b.method_25355(class_2561.method_43470(formatOnOff("Enabled", module.isEnabled())));
        });
        // An empty binding shows as None; the key itself is changed in the MenuScreen editor for
        // this module.
        String binding = ModuleBindings.getBinding(module.info.id());
        addButton("Toggle Key: " + (binding.isEmpty() ? "None" : ClickRecorder.keyName(binding)) + "...", rightColumnX(), y, 150,
                b -> ScreenManager.open(new MenuScreen(module)));
        y += ROW_HEIGHT;
        if (module instanceof HudModule hud) {
            addButton("Move on HUD...", leftColumnX(), y, 150, b -> ScreenManager.open(new HudEditScreen(this, hud)));
        }
        // HUD modules put Move on HUD in the left slot, so Reset moves to the right; other modules
        // get Reset on the left. The reset covers every setting, hidden ones included.
        addButton("Reset to Defaults", module instanceof HudModule ? rightColumnX() : leftColumnX(), y, 150, b -> {
            for (Setting<?> setting : module.getSettings()) {
                setting.reset();
            }
            ProfileManager.markDirty();
            method_41843();
        });
        // A 6-pixel gap separates the fixed controls from the settings rows.
        y += ROW_HEIGHT + 6;
        // Shows groups from page × perPage up to, but not including, (page + 1) × perPage.
        for (int i = page * perPage; i < pages.size() && i < (page + 1) * perPage; i++) {
            List<SettingRow> group = pages.get(i);
            for (int col = 0; col < group.size(); col++) {
                SettingRow row = group.get(col);
                // Only section headers carry headerText; they are added as centred text with
                // field_1067 formatting rather than as a control, 6 pixels down within the row.
                if (row.headerText() != null) {
                    class_5250 header = class_2561.method_43470(row.headerText()).method_27692(class_124.field_1067);
                    int headerWidth = field_22793.method_27525(header);
                    method_37063(new class_7842((field_22789 - headerWidth) / 2, y + 6, headerWidth, 9, header, field_22793));
                    continue;
                }
                // A text-setting row spans the full 310 pixels from the left column; paired
                // settings are 150 wide, the first on the left and the second on the right.
                int width = row.isHeader() ? 310 : 150;
                int x = row.isHeader() ? leftColumnX() : (col == 0 ? leftColumnX() : rightColumnX());
                addSettingWidget(row.setting(), x, y, width);
            }
            y += ROW_HEIGHT;
        }
        addPagination(pageCount);
    }

    /**
     * Picks the widget by the setting's type; each matched branch returns, so any other type falls
     * through to a button that opens the MenuScreen editor.
     */
    private void addSettingWidget(Setting<?> setting, int x, int y, int width) {
        if (setting instanceof Settings.BooleanSetting boolSetting) {
            addButton(formatOnOff(setting.name, boolSetting.getValue()), x, y, width, b -> {
                boolSetting.set(!boolSetting.getValue());
                ProfileManager.markDirty();
                method_41843();
            });
            return;
        }
        if (setting instanceof Settings.DoubleSetting doubleSetting) {
            double range = doubleSetting.max - doubleSetting.min;
            // The slider starts at the value's share of the range, e.g. min 0, max 10 and value
            // 2.5 give 0.25; an empty or inverted range starts at 0 so nothing is divided by zero.
            method_37063(new class_357(x, y, width, 20, class_2561.method_43470(doubleSetting.name + ": " + doubleSetting.formatValue()),
                    range <= 0 ? 0.0 : (doubleSetting.getDoubleValue() - doubleSetting.min) / range) {
                @Override
                protected void method_25346() {
                    method_25355(class_2561.method_43470(doubleSetting.name + ": " + doubleSetting.formatValue()));
                }

                // Maps field_22753 back onto the range: with min 0 and max 10, 0.5 sets the value
                // to 5.
                @Override
                protected void method_25344() {
                    doubleSetting.set(doubleSetting.min + field_22753 * range);
                    ProfileManager.markDirty();
                }
            });
            return;
        }
        if (setting instanceof Settings.ChoiceSetting choiceSetting) {
            addButton(setting.name + ": " + choiceSetting.get(), x, y, width, b -> {
                choiceSetting.cycle();
                ProfileManager.markDirty();
                method_41843();
            }).method_47400(class_7919.method_47407(class_2561.method_43470(String.join(", ", choiceSetting.options))));
            return;
        }
        if (setting instanceof Settings.TextSetting textSetting) {
            // The label gets its text width plus 4, capped at 140, and the box fills the rest
            // after another 4-pixel gap: in a 310-wide row with a 60-pixel label the box starts at
            // x + 64 and is 246 wide.
            int labelWidth = Math.min(140, field_22793.method_1727(setting.name + ":") + 4);
            method_37063(new class_7842(x, y + 6, labelWidth, 9, class_2561.method_43470(setting.name + ":"), field_22793));
            class_342 editBox = new class_342(field_22793, x + labelWidth + 4, y, width - labelWidth - 4, 20, class_2561.method_43470(setting.name));
            editBox.method_1880(textSetting.maxLength);
            editBox.method_1852(textSetting.get());
            editBox.method_1863(value -> {
                textSetting.set(value);
                ProfileManager.markDirty();
            });
            method_37063(editBox);
            return;
        }
        // Only a StringSetting shows a value, passed through ClickRecorder.keyName or shown as
        // None when empty; other types show just their name.
        String stringValue = setting instanceof Settings.StringSetting stringSetting
                ? (stringSetting.getValue().isEmpty() ? "None" : ClickRecorder.keyName(stringSetting.getValue())) : null;
        addButton(setting.name + (stringValue != null ? ": " + stringValue : "") + "...", x, y, width,
                b -> ScreenManager.open(new MenuScreen(module)))
                .method_47400(class_7919.method_47407(class_2561.method_43470("Opens the Amethyst editor for this setting.")));
    }

    /**
     * Rows that fit between the top margin and 40 pixels kept at the bottom, at least 1: a height
     * of 240 gives (240 − 80) / 24 = 6.
     */
    private int pageSize() {
        return Math.max(1, (field_22790 - MARGIN - 40) / ROW_HEIGHT);
    }

    /**
     * The arrows flank the 200-wide Done button with a 6-pixel gap on each side: "<" ends at
     * centre − 106 and ">" starts at centre + 106. field_22763 is false for "<" on the first page
     * and for ">" on the last.
     */
    private void addPagination(int pageCount) {
        int y = field_22790 - 27;
        if (pageCount > 1) {
            addButton("<", field_22789 / 2 - 126, y, 20, b -> {
                page--;
                method_41843();
            }).field_22763 = page > 0;
            addButton(">", field_22789 / 2 + 106, y, 20, b -> {
                page++;
                method_41843();
            }).field_22763 = page < pageCount - 1;
        }
        addDoneButton();
    }

    /**
     * Done calls method_25419, which opens the parent screen again.
     */
    private void addDoneButton() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 27, 200, 20)
                .method_46431());
    }

    /**
     * Shared label format, e.g. "Enabled: ON".
     */
    private static String formatOnOff(String name, boolean value) {
        return name + ": " + (value ? "ON" : "OFF");
    }
}
