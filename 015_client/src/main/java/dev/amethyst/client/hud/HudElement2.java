/*
 * Base for HUD modules: each one owns an ElementPlacement and a shared set of background,
 * text-colour, shadow and bracket settings, while subclasses report their size and draw their own
 * content. The text helpers draw and measure text with optional coloured brackets, so measured and
 * drawn widths agree. renderTextCentered combines them with the background fill. computeBounds and
 * drawsOverScreens are hooks that HudRenderer consults before placing and drawing an element.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;

public abstract class HudElement2 extends Module {
    public final ElementPlacement placement;

    protected final BooleanSetting backgroundSetting;
    protected final ColorSetting backgroundColor;
    protected final ColorSetting textColor;
    protected final BooleanSetting shadow;
    protected final BooleanSetting brackets;
    protected final ColorSetting bracketColor;

    protected HudElement2(ModuleInfo info, Anchor anchor, int dx, int dy) {
        super(info);
        this.placement = new ElementPlacement(anchor, dx, dy);

        backgroundSetting = addComponent(new BooleanSetting("background", "Background", true));
        // Cast back to ColorSetting after chaining visibleIf, which is tied to the background
        // toggle.
        backgroundColor = (ColorSetting) addComponent(new ColorSetting("background_color", "Background colour", 0x8C0E0F12))
                .visibleIf(backgroundSetting::booleanValue);

        textColor = addComponent(new ColorSetting("text_color", "Text colour", 0xFFECE8E0));
        shadow = addComponent(new BooleanSetting("shadow", "Text shadow", false));
        brackets = addComponent(new BooleanSetting("brackets", "Brackets", false));
        bracketColor = (ColorSetting) addComponent(new ColorSetting("bracket_color", "Bracket colour", 0xFFB48CF0))
                .visibleIf(brackets::booleanValue);
    }

    /**
     * Passes the text colour, shadow and both bracket settings to removeComponents;
     * registerBracketSettings does the same for only the two bracket settings.
     */
    protected final void registerTextSettings() {
        removeComponents(new Setting[]{textColor, shadow, brackets, bracketColor});
    }

    protected final void registerBracketSettings() {
        removeComponents(new Setting[]{brackets, bracketColor});
    }

    protected boolean hasShadow() {
        return shadow.booleanValue();
    }

    /**
     * Turning brackets on disables the background, even when the background setting is on.
     */
    protected boolean drawsBackground() {
        return backgroundSetting.booleanValue() && !brackets.booleanValue();
    }

    /**
     * Returns the total width drawn. With brackets, the pen advances by each piece's width, so
     * widths 4, 20 and 4 return 28, which matches measureText.
     */
    protected int drawText(DrawContext g, String text, int x, int y) {
        if (brackets.booleanValue()) {
            int pen = x;
            g.drawString("[", pen, y, bracketColor.intValue(), hasShadow());
            pen += g.textWidth("[");
            g.drawString(text, pen, y, textColor.intValue(), hasShadow());
            pen += g.textWidth(text);
            g.drawString("]", pen, y, bracketColor.intValue(), hasShadow());
            return (pen + g.textWidth("]")) - x;
        }
        g.drawString(text, x, y, textColor.intValue(), hasShadow());
        return g.textWidth(text);
    }

    protected int measureText(DrawContext g, String text) {
        return brackets.booleanValue() ? g.textWidth("[") + g.textWidth(text) + g.textWidth("]") : g.textWidth(text);
    }

    /**
     * Null tells HudRenderer.renderElement to fall back to the placement's clamped coordinates. A
     * non-null array supplies x at index 0 and y at index 1.
     */
    public int[] computeBounds(int sw, int sh, int w, int h) {
        return null;
    }

    /**
     * Returning true takes the element out of renderAll while a screen is open and makes it
     * eligible for renderOverScreen.
     */
    public boolean drawsOverScreens() {
        return false;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void renderContent(DrawContext g, boolean editing);

    /**
     * Coordinates are local because the renderer has already translated to the element. For
     * example, w 50 and a measured text of 28 give x 11, and h 12 with font height 9 gives y 2.
     */
    protected void renderTextCentered(DrawContext g, String text, int w, int h) {
        if (drawsBackground()) {
            Draw.fillRounded(g, 0, 0, w, h, 3.0F, backgroundColor.intValue());
        }
        drawText(g, text, (w - measureText(g, text)) / 2, (h - g.fontHeight()) / 2 + 1);
    }
}
