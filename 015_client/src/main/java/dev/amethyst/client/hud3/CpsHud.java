/*
 * Shows left and right click rates from CpsTracker, for example 7 | 3 CPS, or just 7 CPS when
 * right clicks are hidden. currentText rebuilds and re-measures only when either count or the
 * setting differs from the previous call, and getWidth calls it so the width always matches the
 * text.
 */
package dev.amethyst.client.hud3;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.hud2.CpsTracker;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;

/**
 * Clicks per second for the left and right button, read from
 * {@link CpsTracker}. The right-click figure is optional.
 */
public final class CpsHud extends HudElement2 {

    public static final ModuleInfo INFO =
            new ModuleInfo("cps", "CPS", "Clicks per second, left and right.",
                    ModuleCategory.HUD, false, false);

    private final BooleanSetting showRight = addSetting(
            new BooleanSetting("right", "Show right clicks", true));

    public CpsHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 22);
    }

    /**
     * Starting at −1 means a first reading of 0 still differs, so the text gets built.
     */
    private int lastLeft = -1;
    private int lastRight = -1;
    private int width;
    private boolean lastShowRight;
    private String text = "";

    /** Only re-measures when a number or the setting changed. */
    private String currentText() {
        int left = CpsTracker.getLeftCps();
        int right = CpsTracker.getRightCps();
        boolean includeRight = showRight.booleanValue();
        if (left != lastLeft || right != lastRight || includeRight != lastShowRight) {
            lastLeft = left;
            lastRight = right;
            lastShowRight = includeRight;
            text = includeRight ? left + " | " + right + " CPS" : left + " CPS";
            // At least 48 pixels wide, with 10 pixels of padding around the text.
            width = Math.max(48, class_310.method_1551().field_1772.method_1727(text) + 10);
        }
        return text;
    }

    @Override
    public int getWidth() {
        currentText();
        return width;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void renderContent(DrawContext context, boolean editing) {
        renderTextCentered(context, currentText(), getWidth(), getHeight());
    }
}
