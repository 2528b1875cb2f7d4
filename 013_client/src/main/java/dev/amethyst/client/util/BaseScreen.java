package dev.amethyst.client.util;

import dev.amethyst.client.draw.DrawContext;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * Shared screen base: the vanilla input methods are final and forward to simple callbacks with default
 * implementations.
 */
public abstract class BaseScreen extends class_437 {

    protected BaseScreen(class_2561 title) {
        super(title);
    }

    /**
     * A new canvas wraps each frame's context.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        ScreenCanvas canvas = new ScreenCanvas(context);
        renderContent(canvas, mouseX, mouseY, delta);
        // Submits lines still queued by renderContent. Without this call they would never be
        // drawn.
        canvas.flush();
    }

    /**
     * The panorama and the blur are independent. With no world loaded and the blur enabled, both
     * are drawn.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw the panorama background when no world is loaded.
        if (this.field_22787.field_1687 == null) this.method_57728(context, delta);
        // The blurred background is only drawn when the screen asks for it.
        if (this.isDrawingBackground()) this.method_57734(context);
    }

    /** Whether to draw the blurred background. */
    protected boolean isDrawingBackground() {
        // Defaults to false, so only screens that override this get the blur.
        return false;
    }

    /** Mouse button pressed. */
    protected boolean handleMouseClick(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Each hook's default returns false, meaning not handled, so the vanilla handler still
        // runs.
        return false;
    }

    /** Mouse button released. */
    protected boolean handleMouseRelease(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Mouse moved while a button is held. */
    protected boolean handleMouseDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** Key pressed. */
    protected boolean handleKeyPress(int key, String keyName, boolean repeat) {
        return false;
    }

    /** Code point typed. */
    protected boolean handleCharTyped(int codePoint) {
        return false;
    }

    /**
     * Final so subclasses override the hooks instead. A hook returning true skips the vanilla
     * handling through short-circuit evaluation.
     */
    @Override
    public final boolean method_25402(class_11909 click, boolean bl) {
        return this.handleMouseClick(click.comp_4798(), click.comp_4799(), click.comp_4800().comp_4801(), bl) || super.method_25402(click, bl);
    }

    @Override
    public final boolean method_25406(class_11909 click) {
        return this.handleMouseRelease(click.comp_4798(), click.comp_4799(), click.comp_4800().comp_4801()) || super.method_25406(click);
    }

    @Override
    public final boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return this.handleMouseDrag(click.comp_4798(), click.comp_4799(), click.comp_4800().comp_4801(), offsetX, offsetY) || super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public final boolean method_25404(class_11908 input) {
        // The key name is derived from the same input and passed alongside the raw key code.
        return this.handleKeyPress(input.comp_4795(), class_3675.method_15985(input).method_1441(), input.method_74240()) || super.method_25404(input);
    }

    @Override
    public final boolean method_25400(class_11905 input) {
        return this.handleCharTyped(input.comp_4793()) || super.method_25400(input);
    }

    /**
     * Render the screen contents.
     *
     * @param context        the screen-space canvas
     * @param mouseX         the mouse position, screen space
     * @param mouseY         the mouse position, screen space
     * @param delta          the frame's partial tick
     */
    protected abstract void renderContent(DrawContext context, int mouseX, int mouseY, float delta);
}
