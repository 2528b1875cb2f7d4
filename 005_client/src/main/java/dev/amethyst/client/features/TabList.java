package dev.amethyst.client.features;

import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.config.Settings.DoubleSetting;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * Tab list: shows ping as a number next to each name, and can be resized or made
 * see-through.
 */
public final class TabList extends ScalableModule {

    public static final ModuleInfo INFO = new ModuleInfo(
            "tab_list", "Tab list",
            "Shows ping in milliseconds in the player list, and can resize or fade it.",
            Category.UTILITY, false, false);

    private final BooleanSetting numericPing = registerSetting(
            new BooleanSetting("numeric_ping", "Ping as a number", true));

    /**
     * At 100 no opacity layer is pushed (see runScaled). Values from 0 to 95 fade the list.
     */
    private final DoubleSetting opacity = (DoubleSetting) registerSetting(
            new DoubleSetting("opacity", "Opacity", 100, 0, 100, 5, "%"))
            .visibleWhen(() -> !hide.getValue());

    @Override
    protected DoubleSetting getOpacitySetting() {
        return opacity;
    }

    public TabList() {
        // Anchor 0 scales around the top centre of the screen.
        super(INFO, 0);
    }

    /**
     * Draws the tab list with this module's hide, size and opacity settings.
     */
    public static void renderTabList(DrawContext context, Runnable runnable) {
        ScalableModule.runScaled(INFO.getId(), context, runnable);
    }

    /** Whether ping should be drawn as a number. False when the module is off. */
    public static boolean isNumericPing() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // Assumes the module registered under this id is a TabList.
        return entry != null && entry.peekModule() != null && entry.peekModule().isActive()
                && ((TabList) entry.peekModule()).numericPing.getValue();
    }

    /**
     * Colour for a ping value, green for low to red for high.
     */
    public static int getPingColor(int ping) {
        // Bands are under 80, 80-159, 160-299, and 300 and up. Negative values fall in the first
        // band.
        if (ping < 80) return 0xFF46C784;
        if (ping < 160) return 0xFFF0E05B;

        if (ping < 300) return 0xFFE3A24A;

        return 0xFFEC5A52;
    }

}
