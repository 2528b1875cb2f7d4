/*
 * Shows the frame count from method_47599 as centred text in one of three styles. The style option
 * strings double as the patterns matched in getText. The text is cached by count and style, but
 * getWidth still measures it on every call.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.config.ChoiceSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;

public final class Fps extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("fps", "FPS",
            "Frames per second.", Category.HUD, false, true);

    private final ChoiceSetting style = addSetting(new ChoiceSetting("style", "Style",
            "120 FPS", "120 FPS", "FPS: 120", "120"));

    public Fps() {
        super(INFO, Anchor.TOP_LEFT, 4, 4);
    }

    // The text is rebuilt only when the FPS or the style changes.
    private int cachedFps = -1;
    private String cachedStyle, cachedText;

    private String getText() {
        int fps = class_310.method_1551().method_47599();
        // cachedStyle starts null, so the first call always builds.
        if (fps != cachedFps || !style.getValue().equals(cachedStyle)) {
            cachedFps = fps;
            cachedStyle = style.getValue();
            // At 60 fps: "FPS: 60", "60", or "60 FPS". The default branch covers "120 FPS" and any
            // other value.
            cachedText = switch (style.getValue()) {
                case "FPS: 120" -> "FPS: " + fps;
                case "120" -> String.valueOf(fps);
                default -> fps + " FPS";
            };
        }
        return cachedText;
    }

    @Override
    public int getWidth() {
        return Math.max(48, class_310.method_1551().field_1772.method_1727(getText()) + 10);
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
