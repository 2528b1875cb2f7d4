/*
 * Builds Amethyst's settings menu out of vanilla buttons, sliders and text boxes, as one of three
 * pages picked in init: the main menu when both category and module are null, one category's
 * module list, or one module's settings. Drill-down buttons open a new instance with this screen
 * as parent, and onClose returns to that parent. Every value change is written straight to its
 * module or setting and followed by ConfigManager.save(). Changes that affect layout or labels
 * call rebuildWidgets(), which runs init again. The page field lives across those rebuilds and is
 * clamped to the current page count on each build.
 */
package dev.amethyst.client.background;

import java.util.ArrayList;
import java.util.List;

import dev.amethyst.client.util.ChatMessenger;
import dev.amethyst.client.config.ConfigManager;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.config.setting.SettingGroup;
import dev.amethyst.client.config.setting.TextSetting;
import dev.amethyst.client.hud.HudEditorScreen;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.module.BindingStore;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleManager;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Amethyst's settings menu built from vanilla widgets, used when the menu style is {@code minecraft}.
 * It shows the main menu, the modules of one category, or the settings of one module.
 */
public final class AmethystMenuScreen extends Screen {
    /**
     * Vertical distance between rows: a 20-pixel button plus a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 24;

    /** Top of the content area, leaving room between the centered title (drawn at y=15) and the first row. */
    private static final int TOP_Y = 40;

    /**
     * Screen that onClose goes back to.
     */
    private final Screen parent;
    private final ModuleCategory category;
    private final Module module;
    /**
     * Current page index. It is not reset by rebuildWidgets, so the arrows change it and the next
     * init builds that page.
     */
    private int page;

    private AmethystMenuScreen(Screen parent, ModuleCategory category, Module module) {
        // Title is the module's name when a module is given, otherwise the category's display
        // name, otherwise "Amethyst".
        super(Component.literal(module != null ? module.info.name() : category != null ? category.displayName : "Amethyst"));
        this.parent = parent;
        this.category = category;
        this.module = module;
    }

    /** Whether the menu style is set to {@code minecraft}. */
    public static boolean usesVanillaStyle() {
        // The constant comes first, so a null menuStyle gives false and does not throw.
        return "minecraft".equals(ConfigManager.menuStyle);
    }

    /** The main settings menu: this screen, or the Amethyst menu, per the menu style. */
    public static Screen createMenu(Screen parent) {
        // With the vanilla style the menu opens on its main page, because both category and module
        // are null.
        return usesVanillaStyle() ? new AmethystMenuScreen(parent, null, null) : new AmethystScreen();
    }

    /** A module's settings page: this screen, or the Amethyst menu, per the menu style. */
    public static Screen createModuleMenu(Screen parent, Module module) {
        return usesVanillaStyle() ? new AmethystMenuScreen(parent, null, module) : new AmethystScreen(module);
    }

    @Override
    protected void init() {
        // A module takes precedence over a category, so a module page ignores any category.
        if (module != null) {
            buildModulePage();
        } else if (category != null) {
            buildCategoryPage();
        } else {
            buildMainMenu();
        }
    }

    @Override
    public void onClose() {
        ChatMessenger.openScreen(parent);
    }

    // Two columns centered around the screen's midline
    private int leftColumnX() {
        // The two 150-pixel columns span width/2-155 to width/2+155, with a 10-pixel gap between
        // them at the midline.
        return width / 2 - 155;
    }

    private int rightColumnX() {
        return width / 2 + 5;
    }

    private void addTitle(Component title) {
        int titleWidth = font.width(title);
        // Centered horizontally at y=15. The height of 9 is a single line of text.
        addRenderableWidget(new StringWidget((width - titleWidth) / 2, 15, titleWidth, 9, title, font));
    }

    private Button addButton(String label, int x, int y, int w, Button.OnPress action) {
        // Every button is 20 pixels high; only the width varies.
        return addRenderableWidget(Button.builder(Component.literal(label), action).bounds(x, y, w, 20).build());
    }

    private void buildMainMenu() {
        addTitle(Component.literal("Amethyst"));

        ModuleCategory[] categories = ModuleCategory.values();
        int y = TOP_Y;
        for (int i = 0; i < categories.length; i++) {
            ModuleCategory entryCategory = categories[i];
            // Categories fill the grid left to right, two per row. Index 3, for example, goes to
            // the right column of the second row (y = TOP_Y + 24).
            addButton(entryCategory.displayName + "...", (i % 2 == 0) ? leftColumnX() : rightColumnX(), y + (i / 2) * ROW_HEIGHT, 150, b -> ChatMessenger.openScreen(new AmethystMenuScreen(this, entryCategory, null)));
        }
        // Moves past the category grid using the number of rows rounded up, plus 12 pixels of
        // space. With 5 categories that is 3 rows: 3*24+12 = 84, so the next row starts at y=124.
        y += ((categories.length + 1) / 2) * ROW_HEIGHT + 12;
        addButton("Edit HUD Layout...", leftColumnX(), y, 150, b -> ChatMessenger.openScreen(HudEditorScreen.create()));
        addButton("Cosmetics...", rightColumnX(), y, 150, b -> ChatMessenger.openScreen(new AmethystScreen().cosmeticsScreen()));
        y += ROW_HEIGHT;
        addButton("Profiles...", leftColumnX(), y, 150, b -> ChatMessenger.openScreen(new AmethystScreen().profilesScreen()));
        addButton("Amethyst Settings...", rightColumnX(), y, 150, b -> ChatMessenger.openScreen(new AmethystScreen().settingsScreen()));

        y += ROW_HEIGHT;
        // Shown only while the style is minecraft, so the label names the current style. Clicking
        // it stores "amethyst", saves, and opens the Amethyst menu at once, so later createMenu
        // calls return AmethystScreen.
        addButton("Menu Style: Minecraft (beta)", leftColumnX(), y, 310, b -> {
            ConfigManager.menuStyle = "amethyst";
            ConfigManager.save();
            ChatMessenger.openScreen(new AmethystScreen());
        }).setTooltip(Tooltip.create(Component.literal("Switch back to the Amethyst menu.")));

        addDoneButton();
    }

    private void buildCategoryPage() {
        // Keeps only the entries whose category is the one this page is for, then sorts them by
        // name ignoring case.
        List<ModuleManager.ModuleEntry> entries = new ArrayList<>();
        for (ModuleManager.ModuleEntry entry : ModuleManager.getEntries()) {
            if (entry.info.category() == category) {
                entries.add(entry);
            }
        }

        entries.sort((first, second) -> first.info.name().compareToIgnoreCase(second.info.name()));

        // Two columns per row. With a height of 240, rowsPerPage is 6, so 12 modules fit on a
        // page. The result is never below 2.
        int perPage = Math.max(2, rowsPerPage() * 2);
        // Ceiling division with a floor of 1. For example, 25 entries at 12 per page gives 3
        // pages, and no entries still gives 1 page.
        int pageCount = Math.max(1, (entries.size() + perPage - 1) / perPage);
        // Clamps a page index left over from a taller screen or a longer list, so the loop below
        // never starts past the end.
        page = Math.min(page, pageCount - 1);

        addTitle(Component.literal(category.displayName + (pageCount > 1 ? "  (" + (page + 1) + "/" + pageCount + ")" : "")));

        int slot = 0;
        for (int index = page * perPage; index < entries.size() && slot < perPage; index++, slot++) {
            ModuleManager.ModuleEntry entry = entries.get(index);
            int x = (slot % 2 == 0) ? leftColumnX() : rightColumnX();
            int y = TOP_Y + (slot / 2) * ROW_HEIGHT;
            // The 126-pixel toggle and the 20-pixel "..." button at x+130 together fill a
            // 150-pixel column. The toggle only relabels itself and does not rebuild the page.
            addButton(toggleLabel(entry.info.name(), entry.isEnabled()), x, y, 126, b -> {
                entry.module().setEnabled(!entry.isEnabled());
                ConfigManager.save();
                b.setMessage(Component.literal(toggleLabel(entry.info.name(), entry.isEnabled())));
            }).setTooltip(Tooltip.create(Component.literal(entry.info.description())));

            addButton("...", x + 130, y, 20, b -> ChatMessenger.openScreen(new AmethystMenuScreen(this, null, entry.module())))
                    .setTooltip(Tooltip.create(Component.literal(entry.info.name() + " settings")));
        }

        addPageButtons(pageCount);
    }

    /** Module page: enable toggle, toggle key, HUD move and reset buttons, then the settings two to a row. */
    private void buildModulePage() {
        // Group markers become full-width headers titled with the group name. Settings whose
        // isVisible() is false are skipped. Text settings are full width so the label and box have
        // room.
        List<Row> rowList = new ArrayList<>();
        for (Setting<?> setting : module.getSettings()) {
            if (setting instanceof SettingGroup group) {
                rowList.add(new Row(null, true, group.name));
            } else if (setting.isVisible()) {
                rowList.add(new Row(setting, setting instanceof TextSetting, null));
            }
        }

        // Pair half-width settings into rows; full-width ones get a row of their own
        List<List<Row>> pages = new ArrayList<>();
        // Holds a one-cell visual row that is still waiting for its partner. A full-width entry
        // closes it, so a half-width setting placed just before a header stays alone on its row.
        List<Row> pending = null;
        for (Row row : rowList) {
            if (row.fullWidth) {
                pages.add(List.of(row));
                pending = null;
            } else if (pending == null) {
                pending = new ArrayList<>(List.of(row));
                pages.add(pending);
            } else {
                pending.add(row);
                pending = null;
            }
        }

        // Two rows go to the fixed buttons above the settings
        int perPage = Math.max(1, rowsPerPage() - 2);
        int pageCount = Math.max(1, (pages.size() + perPage - 1) / perPage);
        page = Math.min(page, pageCount - 1);

        addTitle(Component.literal(module.info.name() + (pageCount > 1 ? "  (" + (page + 1) + "/" + pageCount + ")" : "")));

        int y = TOP_Y;
        addButton(toggleLabel("Enabled", module.isEnabled()), leftColumnX(), y, 150, b -> {
            module.setEnabled(!module.isEnabled());
            ConfigManager.save();
            b.setMessage(Component.literal(toggleLabel("Enabled", module.isEnabled())));
        });

        // BindingStore looks up the module's id. The button opens the Amethyst editor for the
        // module instead of capturing a key here.
        final String currentBinding = BindingStore.getBinding(module.info.id());
        String keyLabel = "Toggle Key: " + (currentBinding.isEmpty() ? "None" : ClickHistory.formatKey(currentBinding));
        addButton(keyLabel + "...", rightColumnX(), y, 150, b -> ChatMessenger.openScreen(new AmethystScreen(module)));

        y += ROW_HEIGHT;
        if (module instanceof HudElement hud) {
            addButton("Move on HUD...", leftColumnX(), y, 150, b -> ChatMessenger.openScreen(new HudEditorScreen(this, hud)));
        }

        // The reset button takes the left slot when no HUD move button is there.
        addButton("Reset to Defaults", module instanceof HudElement ? rightColumnX() : leftColumnX(), y, 150, b -> {
            for (Setting<?> setting : module.getSettings()) {
                setting.reset();
            }

            ConfigManager.save();
            // Rebuilds the page so every widget shows the values restored by reset().
            rebuildWidgets();
        });

        // The extra 6 pixels separate the fixed buttons from the settings.
        y += ROW_HEIGHT + 6;
        // Shows only the visual rows whose index lies in [page*perPage, (page+1)*perPage).
        for (int i = page * perPage; i < pages.size() && i < (page + 1) * perPage; i++) {
            List<Row> row = pages.get(i);
            for (int c = 0; c < row.size(); c++) {
                Row cell = row.get(c);
                if (cell.title != null) {
                    // Bold centered section header
                    MutableComponent title = Component.literal(cell.title).withStyle(ChatFormatting.BOLD);
                    int w = font.width(title);
                    addRenderableWidget(new StringWidget((width - w) / 2, y + 6, w, 9, title, font));
                } else {
                    // The second cell of a pair (c == 1) goes in the right column. Full-width
                    // cells span both columns, 310 pixels.
                    addSettingWidget(cell.module, cell.fullWidth ? leftColumnX() : (c == 0 ? leftColumnX() : rightColumnX()), y, cell.fullWidth ? 310 : 150);
                }
            }

            y += ROW_HEIGHT;
        }

        addPageButtons(pageCount);
    }

    /** Adds the vanilla widget for one setting at the given position. */
    private void addSettingWidget(Setting<?> setting, int x, int y, int w) {
        if (setting instanceof BooleanSetting bool) {
            addButton(toggleLabel(setting.name, bool.isOn()), x, y, w, b -> {
                bool.setValue(!bool.isOn());
                ConfigManager.save();
                // Rebuilds rather than relabeling, so buildModulePage runs the isVisible() filter
                // and the pairing again after the change.
                rebuildWidgets();
            });
        } else if (setting instanceof NumberSetting number) {
            double range = number.max - number.min;

            // The slider position is the value's fraction of [min, max]. With min 0, max 10 and
            // value 2.5 it starts at 0.25. A range of zero or less starts it at 0 to avoid
            // dividing by zero.
            addRenderableWidget(new AbstractSliderButton(x, y, w, 20, Component.literal(number.name + ": " + number.formatValue()), range <= 0 ? 0.0D : (number.getDouble() - number.min) / range) {
                @Override
                protected void updateMessage() {
                    this.setMessage(Component.literal(number.name + ": " + number.formatValue()));
                }

                @Override
                protected void applyValue() {
                    // Maps the slider fraction back into the range. With min 0 and max 10, a
                    // position of 0.25 stores 2.5. Every move saves the config.
                    number.setValue(Double.valueOf(number.min + this.value * range));
                    ConfigManager.save();
                }
            });
        } else if (setting instanceof ChoiceSetting choice) {
            // The tooltip lists all options, separated by commas.
            addButton(setting.name + ": " + choice.getValue(), x, y, w, b -> {
                choice.cycle();
                ConfigManager.save();
                rebuildWidgets();
            }).setTooltip(Tooltip.create(Component.literal(String.join(", ", choice.options))));
        } else if (setting instanceof TextSetting text) {
            // Label on the left, text box filling the rest of the width
            int labelWidth = Math.min(140, font.width(setting.name + ":") + 4);
            addRenderableWidget(new StringWidget(x, y + 6, labelWidth, 9, Component.literal(setting.name + ":"), font));
            EditBox box = new EditBox(font, x + labelWidth + 4, y, w - labelWidth - 4, 20, Component.literal(setting.name));
            box.setMaxLength(text.maxLength);
            box.setValue(text.getValue());
            // Every edit updates the setting and saves. There is no rebuild, so the box keeps
            // focus while the user types.
            box.setResponder(value -> {
                text.setValue(value);
                ConfigManager.save();
            });
            addRenderableWidget(box);
        } else {
            // Other settings open the Amethyst editor; keybinds show their current key
            String keyName = setting instanceof KeybindSetting key ? (key.getKey().isEmpty() ? "None" : ClickHistory.formatKey(key.getKey())) : null;
            addButton(setting.name + (keyName != null ? ": " + keyName : "") + "...", x, y, w, b -> ChatMessenger.openScreen(new AmethystScreen(module)))
                    .setTooltip(Tooltip.create(Component.literal("Opens the Amethyst editor for this setting.")));
        }
    }

    /** Number of button rows that fit between the top of the content and the footer. */
    private int rowsPerPage() {
        // Reserves TOP_Y at the top and 40 pixels at the bottom for the footer buttons. For
        // example, (240 - 40 - 40) / 24 = 6. The result is at least 1.
        return Math.max(1, (height - TOP_Y - 40) / ROW_HEIGHT);
    }

    /** Pagination arrows under the list (only when more than one page exists) plus the Done button. */
    private void addPageButtons(int pageCount) {
        // The arrows share the Done button's row and sit just outside its 200-pixel width: "<"
        // spans width/2-126 to -106, and ">" spans +106 to +126.
        int y = height - 27;
        if (pageCount > 1) {
            addButton("<", width / 2 - 126, y, 20, b -> {
                page--;
                rebuildWidgets();
            }).active = page > 0;
            addButton(">", width / 2 + 106, y, 20, b -> {
                page++;
                rebuildWidgets();
            }).active = page < pageCount - 1;
        }

        addDoneButton();
    }

    private void addDoneButton() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    private static String toggleLabel(String label, boolean enabled) {
        return label + ": " + (enabled ? "ON" : "OFF");
    }

    /** One cell on the page: a setting, or a full-width section header. */
    private record Row(Setting<?> module, boolean fullWidth, String title) {
    }
}
