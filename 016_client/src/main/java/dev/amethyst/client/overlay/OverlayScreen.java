/*
 * Base class for overlay screens that draw through a ScreenRenderer and take input through
 * overridable hooks. Each frame the render override draws the background, passes a new
 * ScreenRenderer to the subclass's renderContent, then flushes that renderer's queued fills. The
 * input overrides are final: each calls its handle* hook first and passes the event to the
 * superclass only when the hook returns false.
 */
package dev.amethyst.client.overlay;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import dev.amethyst.client.render.DrawContext;

public abstract class OverlayScreen extends class_437 {
    protected OverlayScreen(class_2561 title) {
        super(title);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Background first, then the content through the batching renderer
        method_25420(context, mouseX, mouseY, delta);
        // A new renderer is made every frame. Its batched fills are emitted only by the flush
        // below, so renderContent must not expect them to be drawn earlier.
        ScreenRenderer r = new ScreenRenderer(context);
        renderContent(r, mouseX, mouseY, delta);
        r.flush();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The method_57728 call runs only while field_22787.field_1687 is null. Blur is added only
        // when a subclass turns it on.
        if (field_22787.field_1687 == null) method_57728(context, delta);
        if (shouldRenderBlur()) method_57734(delta);
    }

    /** Whether the background blur is applied; off unless overridden. */
    protected boolean shouldRenderBlur() {
        return false;
    }

    protected abstract void renderContent(DrawContext ctx, int mouseX, int mouseY, float delta);

    // Input dispatch — override the handle* hooks:

    protected boolean handleMouseClick(double mx, double my, int button, boolean doubled) {
        return false;
    }

    protected boolean handleMouseRelease(double mx, double my, int button) {
        return false;
    }

    protected boolean handleMouseDrag(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    protected boolean handleKeyPressed(int keyCode, String keyName, boolean ctrl) {
        return false;
    }

    protected boolean handleCharTyped(int codePoint) {
        return false;
    }

    @Override
    public final boolean method_25402(double mx, double my, int button) {
        // The doubled flag is always false from this entry point.
        return handleMouseClick(mx, my, button, false) || super.method_25402(mx, my, button);
    }

    @Override
    public final boolean method_25406(double mx, double my, int button) {
        return handleMouseRelease(mx, my, button) || super.method_25406(mx, my, button);
    }

    @Override
    public final boolean method_25403(double mx, double my, int button, double dx, double dy) {
        return handleMouseDrag(mx, my, button, dx, dy) || super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public final boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The hook gets a key name from class_3675 instead of the scan code and modifiers. Its
        // ctrl flag comes from the static class_437.method_25441().
        return handleKeyPressed(keyCode, class_3675.method_15985(keyCode, scanCode).method_1441(), class_437.method_25441())
                || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public final boolean method_25400(char chr, int modifiers) {
        return handleCharTyped(chr) || super.method_25400(chr, modifiers);
    }
}
