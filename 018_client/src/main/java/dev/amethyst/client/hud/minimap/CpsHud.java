/*
 * Shows left- and optionally right-button clicks per second read from `ClickCounter`, as one
 * label. `getText` rebuilds the string and its width only when a count or the right-click setting
 * changes. `getWidth` calls it first so that `cachedWidth` is current before it is returned.
 */
package dev.amethyst.client.hud.minimap;

import net.minecraft.client.Minecraft;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.hud.ClickCounter;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class CpsHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("cps", "CPS", "Clicks per second, left and right.", ModuleCategory.HUD, false, false);

    private final BooleanSetting rightSetting = addSetting(new BooleanSetting("right", "Show right clicks", true));

    public CpsHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 22);
    }

    /**
     * Start at -1, which no real count can equal, so the first call always builds the text.
     */
    private int lastLeftCps = -1;
    private int lastRightCps = -1;
    private int cachedWidth;
    private boolean lastShowRight;
    private String text = "";

    private String getText() {
        int left = ClickCounter.getLeftCps();
        int right = ClickCounter.getRightCps();
        boolean showRight = rightSetting.getValue();

        if (left != lastLeftCps || right != lastRightCps || showRight != lastShowRight) {
            lastLeftCps = left;
            lastRightCps = right;
            lastShowRight = showRight;

            // For example, 7 left and 3 right give "7 | 3 CPS". With right clicks off, this gives
            // "7 CPS".
            text = showRight ? left + " | " + right + " CPS" : left + " CPS";
            // 10 pixels of padding around the text, but never narrower than 48.
            cachedWidth = Math.max(48, Minecraft.getInstance().font.width(text) + 10);
        }

        return text;
    }

    @Override
    public int getWidth() {
        getText();
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        drawLabel(context, getText(), getWidth(), getHeight());
    }
}
