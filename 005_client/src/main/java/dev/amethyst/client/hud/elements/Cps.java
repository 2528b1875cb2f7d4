/*
 * Shows left and optionally right clicks per second from ClickCounter as one centred line. getText
 * rebuilds the text and its width only when a count or the setting changes. The -1 starting counts
 * force the first build. getWidth calls getText itself, so the width is current even before any
 * render.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.config.BooleanSetting;
import dev.amethyst.client.hud.ClickCounter;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;

public final class Cps extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("cps", "CPS",
            "Clicks per second, left and right.", Category.HUD, false, false);

    private final BooleanSetting showRight = addSetting(new BooleanSetting("right",
            "Show right clicks", true));

    public Cps() {
        super(INFO, Anchor.TOP_LEFT, 4, 22);
    }

    // Text and width are rebuilt only when the counts or the setting change.
    private int cachedLeft = -1, cachedRight = -1;
    private int cachedWidth;
    private boolean cachedShowRight;
    private String cachedText = "";

    private String getText() {
        int l = ClickCounter.getLeftCps(), r = ClickCounter.getRightCps();
        boolean showingRight = showRight.getValue();
        if (l != cachedLeft || r != cachedRight || showingRight != cachedShowRight) {
            cachedLeft = l;
            cachedRight = r;
            cachedShowRight = showingRight;
            // Example: 3 left and 5 right give "3 | 5 CPS", or "3 CPS" with right clicks hidden.
            cachedText = showingRight ? l + " | " + r + " CPS" : l + " CPS";
            // Never narrower than 48 px, so the box does not shrink below that for short counts.
            cachedWidth = Math.max(48, class_310.method_1551().field_1772
                    .method_1727(cachedText) + 10);
        }
        return cachedText;
    }

    @Override
    public int getWidth() {
        // Called only to refresh cachedWidth.
        getText();
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        drawCentered(context, getText(), getWidth(), getHeight());
    }
}
