package dev.amethyst.client.feature;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.hud.Opacity;

/**
 * Base for modules with Hide, Size and an optional opacity setting. The content
 * renders itself unscaled, and this base wraps it in a scale transform around the
 * anchor and in the module's opacity.
 */
public abstract class ScalableModule extends Module {

    protected final SettingTypes.BooleanSetting hideSetting = addComponent(
            new SettingTypes.BooleanSetting("hide", "Hide", false));

    protected final SettingTypes.DoubleSetting scaleSetting = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("scale", "Size", 1.0, 0.5, 1.5, 0.05, "x"))
            .visibleIf(() -> !hideSetting.booleanValue());

    /** The opacity setting in percent, or {@code null} if this module has none. */
    protected SettingTypes.DoubleSetting getScaleSetting() {
        // Subclasses override this to return their percent setting. When it is null,
        // renderWithScale applies no alpha.
        return null;
    }

    private final int anchorMode; // 0 = top-center, otherwise right-edge

    protected ScalableModule(ModuleInfo metadata, int anchorMode) {
        super(metadata);
        this.anchorMode = anchorMode;
    }

    /** Draws the content with the module's hide, scale and opacity applied. */
    protected static void renderWithScale(String moduleId, DrawContext drawContext, Runnable contentRenderer) {
        // moduleId must name a ScalableModule, since the entry is cast below. A missing or
        // inactive module draws the content plainly, without hide.
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(moduleId);
        if (entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive()) {
            contentRenderer.run();
            return;
        }
        ScalableModule module = (ScalableModule) entry.getExistingModule();
        if (module.hideSetting.booleanValue()) return;
        SettingTypes.DoubleSetting scale = module.getScaleSetting();
        // Alpha is set only below 100 %, as value / 100 (e.g. 40 gives 0.4). The finally resets it
        // even if the content throws.
        if (scale != null && scale.doubleValue() < 100.0) {
            Opacity.setAlpha((float) (scale.doubleValue() / 100.0));
            try {
                applyScale(module, drawContext, contentRenderer);
            } finally {
                Opacity.resetAlpha();
            }
        } else {
            applyScale(module, drawContext, contentRenderer);
        }
    }

    private static void applyScale(ScalableModule module, DrawContext drawContext, Runnable contentRenderer) {
        float scaleValue = module.scaleSetting.floatValue();
        // Scales within 0.01 of 1 skip the matrix work entirely.
        if (Math.abs(scaleValue - 1.0f) < 0.01f) {
            contentRenderer.run();
            return;
        }
        // Anchor 0 pivots at the top centre of the screen, any other value at the middle of the
        // right edge.
        float pivotX = module.anchorMode == 0 ? drawContext.getScreenWidth() / 2.0f : (float) drawContext.getScreenWidth();
        float pivotY = module.anchorMode == 0 ? 0 : drawContext.getScreenHeight() / 2.0f;

        drawContext.pushMatrix();
        // Translate, scale, translate back keeps the pivot fixed. With a pivot at x = 200 and
        // scale 1.5, x = 100 lands at 200 + (100 - 200) * 1.5 = 50.
        drawContext.translate(pivotX, pivotY);
        drawContext.scale(scaleValue);
        drawContext.translate(-pivotX, -pivotY);
        contentRenderer.run();
        drawContext.popMatrix();
    }
}
