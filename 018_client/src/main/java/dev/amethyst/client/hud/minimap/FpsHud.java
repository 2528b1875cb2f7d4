/*
 * Shows the client's frames-per-second count in one of three formats chosen by a setting.
 * `getText` reuses the last string until either the count or the chosen format changes. Width and
 * render both go through it, so they always agree on the text.
 */
package dev.amethyst.client.hud.minimap;

import net.minecraft.client.Minecraft;

import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class FpsHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("fps", "FPS", "Frames per second.", ModuleCategory.HUD, false, true);

    private final ChoiceSetting styleSetting = addSetting(new ChoiceSetting("style", "Style", "120 FPS", "120 FPS", "FPS: 120", "120"));

    public FpsHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 4);
    }

    /**
     * -1 never matches a real count, so the first call always formats.
     */
    private int lastFps = -1;
    private String lastStyle;
    private String cachedText;

    private String getText() {
        int fps = Minecraft.getInstance().getFps();
        // The selected style text is compared by value, since a style is chosen by its label.
        if (fps == lastFps && styleSetting.getSelected().equals(lastStyle)) {
            return cachedText;
        }

        lastFps = fps;
        lastStyle = styleSetting.getSelected();

        // Each format is keyed by its display label. Any label not matched here falls back to the
        // "120 FPS" form.
        cachedText = switch (styleSetting.getSelected()) {
            case "FPS: 120" -> "FPS: " + fps;
            case "120" -> String.valueOf(fps);
            default -> fps + " FPS";
        };

        return cachedText;
    }

    @Override
    public int getWidth() {
        // At least 48 wide, otherwise the text width plus 10 pixels of padding.
        return Math.max(48, Minecraft.getInstance().font.width(getText()) + 10);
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
