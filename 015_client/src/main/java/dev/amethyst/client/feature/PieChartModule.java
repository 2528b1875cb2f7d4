package dev.amethyst.client.feature;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.helper.ClientHooks;

/**
 * Opens the vanilla profiler pie chart with one key. The module switches itself
 * off when there is no world or the chart is no longer shown.
 */
public final class PieChartModule extends Module {
    public static final ModuleInfo PIE_CHART_INFO = new ModuleInfo("pie_chart", "Pie chart",
            "Open Minecraft's profiler pie chart with one key (set the key on this page).",
            ModuleCategory.PERFORMANCE, false, false);

    public PieChartModule() {
        super(PIE_CHART_INFO);
    }

    @Override
    protected void onEnable() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Without a world there is nothing to profile, so the module switches straight back off.
        if (client.field_1687 == null) {
            setEnabled(false);
            return;
        }

        ClientHooks.setAnimationsEnabled(true);
        // Open the chart unless it is already shown.
        if (!client.method_53526().method_53537()) {
            client.method_53526().method_53542();
        }
    }

    @Override
    protected void onDisable() {
        // The matching off-switch for the setAnimationsEnabled(true) in onEnable.
        ClientHooks.setAnimationsEnabled(false);
    }

    @Override
    public void tick() {
        // Switch off once the world is gone or the chart was closed.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // This makes the module's enabled state follow the chart, including when the chart is
        // closed by other means.
        if (client.field_1687 == null || !client.method_53526().method_53537()) {
            setEnabled(false);
        }
    }
}
