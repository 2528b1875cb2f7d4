package dev.amethyst.client.features;

import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.config.Settings.DoubleSetting;
import dev.amethyst.client.hud.RenderScale;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * A module that renders something on screen and offers common {@code Hide} and
 * {@code Size} settings. Subclasses call {@link #runScaled} around their drawing.
 */
public abstract class ScalableModule extends Module {

    /** Hides the element. */
    protected final BooleanSetting hide = registerSetting(
            new BooleanSetting("hide", "Hide", false));

    /** Shared size setting, applied through {@link #runScaled}. */
    protected final DoubleSetting scale = (DoubleSetting) registerSetting(
            new DoubleSetting("scale", "Size", 1.0, 0.5, 1.5, 0.05, "x"))
            .visibleWhen(() -> !hide.getValue());

    /** This module's {@code Opacity} setting, or {@code null} when it has none. */
    protected DoubleSetting getOpacitySetting() {
        // By default there is no opacity setting, so runScaled skips the opacity step. Subclasses
        // with an Opacity setting override this.
        return null;
    }

    /**
     * 0 scales around the top centre of the screen, any other value around the
     * middle of the right edge.
     */
    private final int anchor;

    protected ScalableModule(ModuleInfo info, int anchor) {
        super(info);
        this.anchor = anchor;
    }

    /** Draws {@code runnable} with the module's hide, opacity and size settings applied. */
    protected static void runScaled(String moduleId, DrawContext context, Runnable runnable) {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(moduleId);
        // A missing or inactive module must not swallow the drawing, so the element is drawn
        // unchanged.
        if (entry == null || entry.peekModule() == null || !entry.peekModule().isActive()) {
            // Module off: draw as is
            runnable.run();
            return;
        }
        // Assumes moduleId names a ScalableModule. Any other module type throws ClassCastException
        // here.
        ScalableModule module = (ScalableModule) entry.peekModule();
        if (module.hide.getValue()) {
            return;
        }
        // This element's own opacity setting, applied over everything it draws
        DoubleSetting opacity = module.getOpacitySetting();
        // At 100% no layer is pushed. The pop sits in finally, so an exception while drawing
        // cannot leave the opacity applied to later drawing.
        if (opacity != null && opacity.getDoubleValue() < 100) {
            RenderScale.push((float) (opacity.getDoubleValue() / 100));
            try {
                applyScale(module, context, runnable);
            } finally {
                RenderScale.pop();
            }
        } else {
            applyScale(module, context, runnable);
        }
    }

    private static void applyScale(ScalableModule module, DrawContext context,
                                   Runnable runnable) {
        float scale = module.scale.getFloatValue();
        // Sizes within 0.01 of 1.0 skip the matrix work entirely.
        if (Math.abs(scale - 1.0f) < 0.01f) {
            runnable.run();
            return;
        }
        // Anchor 0 pivots on (width/2, 0), any other anchor on (width, height/2). For example, on
        // a 400-wide screen at size 1.5, x = 100 moves to 200 + 1.5 * (100 - 200) = 50.
        float pivotX = module.anchor == 0
                ? context.getWidth() / 2.0f : context.getWidth();
        float pivotY = module.anchor == 0
                ? 0 : context.getHeight() / 2.0f;
        // Translating to the pivot, scaling, then translating back scales around the pivot instead
        // of the origin.
        context.pushMatrix();
        context.translate(pivotX, pivotY);
        context.scale(scale);
        context.translate(-pivotX, -pivotY);
        runnable.run();
        context.popMatrix();
    }
}
