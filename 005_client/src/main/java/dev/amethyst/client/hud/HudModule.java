package dev.amethyst.client.hud;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;

/**
 * Base class for HUD/overlay modules.
 *
 * <p>A HUD module is positioned by a {@link ModulePlacement} — an anchor,
 * offsets and a scale factor — rather than fixed screen coordinates.
 *
 * <p>Subclasses draw their content in {@link #render(DrawContext, boolean)} and
 * report their unscaled pixel size via {@link #getWidth()} /
 * {@link #getHeight()}.
 */
public abstract class HudModule extends Module {

    public final ModulePlacement placement;

    /** Background toggle. */
    protected final Settings.BooleanSetting backgroundSetting;
    /** Custom background colour; hidden until {@link #backgroundSetting} is on. */
    protected final Settings.ColorSetting backgroundColorSetting;
    /** Text colour applied by {@link #drawText}. */
    protected final Settings.ColorSetting textColorSetting;
    /** Whether text is drawn with a drop shadow. */
    protected final Settings.BooleanSetting textShadowSetting;
    /** Wrap each line in square brackets, "[text]". */
    protected final Settings.BooleanSetting bracketsSetting;
    /** Colour of the bracket characters; hidden until {@link #bracketsSetting} is on. */
    protected final Settings.ColorSetting bracketColorSetting;

    protected HudModule(ModuleInfo info, Anchor anchor, int x, int y) {
        super(info);
        // The anchor and offsets set here are the defaults until a placement is stored.
        this.placement = new ModulePlacement(anchor, x, y);

        backgroundSetting = registerSetting(new Settings.BooleanSetting("background", "Background", true));
        // The cast is needed because visibleWhen returns the base setting type.
        backgroundColorSetting = (Settings.ColorSetting) registerSetting(
                new Settings.ColorSetting("background_color", "Background colour", 0x8C0E0F12))
            .visibleWhen(backgroundSetting::getValue);
        textColorSetting = registerSetting(new Settings.ColorSetting("text_color", "Text colour", 0xFFECE8E0));
        textShadowSetting = registerSetting(new Settings.BooleanSetting("shadow", "Text shadow", false));
        bracketsSetting = registerSetting(new Settings.BooleanSetting("brackets", "Brackets", false));
        bracketColorSetting = (Settings.ColorSetting) registerSetting(
                new Settings.ColorSetting("bracket_color", "Bracket colour", 0xFFB48CF0))
            .visibleWhen(bracketsSetting::getValue);
    }

    /**
     * Applies {@link #removeSettings} to the text colour, shadow, brackets and
     * bracket colour settings.
     */
    protected final void registerSettings() {
        // Final, so subclasses cannot change which settings this drops.
        removeSettings(textColorSetting, textShadowSetting, bracketsSetting, bracketColorSetting);
    }

    /** Applies {@link #removeSettings} to the brackets and bracket colour settings. */
    protected final void registerBracketSettings() {
        removeSettings(bracketsSetting, bracketColorSetting);
    }

    /**
     * Whether the background panel should be drawn: only when the background
     * is on and brackets are off.
     */
    protected boolean useBackground() {
        // Brackets win over the background. Turning brackets on hides the panel even when the
        // background is enabled.
        return backgroundSetting.getValue() && !bracketsSetting.getValue();
    }

    /**
     * Draws a line of text at {@code (x, y)} with the configured text colour,
     * shadow and brackets applied. Returns the advance in pixels consumed,
     * which already includes both brackets when enabled.
     */
    protected int drawText(DrawContext ctx, String text, int x, int y) {
        // Without brackets, the returned advance is just the text width.
        if (!bracketsSetting.getValue()) {
            ctx.drawString(text, x, y, textColorSetting.getIntValue(), textShadowSetting.getValue());
            return ctx.textWidth(text);
        }
        int cursor = x;
        ctx.drawString("[", cursor, y, bracketColorSetting.getIntValue(), textShadowSetting.getValue());
        cursor += ctx.textWidth("[");
        ctx.drawString(text, cursor, y, textColorSetting.getIntValue(), textShadowSetting.getValue());
        cursor += ctx.textWidth(text);
        ctx.drawString("]", cursor, y, bracketColorSetting.getIntValue(), textShadowSetting.getValue());
        cursor += ctx.textWidth("]");
        // The cursor has moved past "[", the text and "]". For example, widths 4, 30 and 4 return
        // 38.
        return cursor - x;
    }

    /** Advance in pixels {@link #drawText} consumes for {@code text}, honouring brackets. */
    protected int measureText(DrawContext ctx, String text) {
        // This must match drawText exactly, or centring drifts when brackets are on.
        if (!bracketsSetting.getValue()) {
            return ctx.textWidth(text);
        }
        return ctx.textWidth("[") + ctx.textWidth(text) + ctx.textWidth("]");
    }

    /** Unscaled width in pixels of this module's content. */
    public abstract int getWidth();

    /** Unscaled height in pixels of this module's content. */
    public abstract int getHeight();

    /**
     * Draws the module. The pose is already translated to the module origin
     * and scaled by {@link ModulePlacement#scale}, so draw at local
     * {@code (0, 0)} in unscaled pixels.
     *
     * @param editing {@code true} when drawn in the Edit HUD screen.
     */
    public abstract void render(DrawContext ctx, boolean editing);

    /**
     * Draws {@code text} centred in a {@code width} x {@code height} content
     * area (at the local origin), honouring the background and bracket settings.
     */
    protected void drawCentered(DrawContext ctx, String text, int width, int height) {
        if (useBackground()) {
            DrawUtil.drawRoundedRect(ctx, 0, 0, width, height, 3, backgroundColorSetting.getIntValue());
        }
        // Measured with brackets, so the bracketed string is centred as a whole.
        int x = (width - measureText(ctx, text)) / 2;
        // Integer halving, shifted down 1 px.
        int y = (height - ctx.getFontHeight()) / 2 + 1;
        drawText(ctx, text, x, y);
    }
}
