/*
 * Wraps a GuiDrawer so GUI code draws at one of three fixed pixel scales, chosen from the window
 * size in pixels whatever gui scale the user picked. wrap computes the factor, pushes the
 * delegate's state and applies the factor there. Every drawing and state call is then forwarded
 * unchanged, while the size and scale queries are adjusted so layout code sees the scaled space.
 * reset must be called once after drawing to pop what wrap pushed.
 */
package dev.amethyst.client.font;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * a GuiDrawer delegate that draws at an effective scale picked from the window size instead of
 * the user's gui scale setting
 */
public final class ScaledGuiDrawer implements GuiDrawer {

    private final GuiDrawer delegate;
    /**
     * Ratio of the target pixel scale to the delegate's gui scale, e.g. 2/3 ≈ 0.667 for target 2
     * at gui scale 3; the size queries divide by it and getGuiScale multiplies by it.
     */
    private final float scale;

    /**
     * Private, so the only way to get an instance is wrap, which has already pushed state and
     * applied the scale.
     */
    private ScaledGuiDrawer(GuiDrawer delegate, float scale) {
        this.delegate = delegate;
        this.scale = scale;
    }

    /**
     * effective pixel scale: 3 when the window holds at least four 680x420 areas, 2 when it holds
     * at least two, otherwise 1.5
     */
    public static float computeScale(GuiDrawer drawer) {
        // Scaled size times gui scale is the window size in pixels; e.g. 1920x1080 gives 1920/680
        // ≈ 2.82 and 1080/420 ≈ 2.57, and the smaller ratio 2.57 is kept so both axes fit.
        double headroom = Math.min(
                drawer.getScaledWidth() * drawer.getGuiScale() / 680.0,
                drawer.getScaledHeight() * drawer.getGuiScale() / 420.0
        );
        // In the 1920x1080 example, headroom 2.57 lands in the middle band and yields 2; a
        // 3840x2160 window gives about 5.14 and yields 3.
        return headroom >= 4.0 ? 3.0F : headroom >= 2.0 ? 2.0f : 1.5F;
    }

    /**
     * the factor to apply on top of the current gui scale to reach the effective scale
     */
    public static float computeInverseScale(GuiDrawer drawer) {
        // E.g. target 2 at gui scale 3 gives about 0.667, so content shrinks; target 3 at gui
        // scale 2 gives 1.5.
        return (float) (computeScale(drawer) / drawer.getGuiScale());
    }

    /**
     * pushes the drawer's state, applies the scale and wraps the drawer; undo with {@link #reset()}
     */
    public static ScaledGuiDrawer wrap(GuiDrawer ctx) {
        float chunkScale = computeInverseScale(ctx);
        ctx.pushState();
        // Applied after pushState so the popState in reset removes it; the wrapper keeps the same
        // factor for its size queries.
        ctx.scale(chunkScale);
        return new ScaledGuiDrawer(ctx, chunkScale);
    }

    /**
     * pops the state pushed by {@link #wrap(GuiDrawer)}
     */
    public void reset() {
        delegate.popState();
    }

    /**
     * the factor applied on top of the wrapped drawer's gui scale
     */
    public float getScale() {
        return scale;
    }

    @Override
    public int getScaledWidth() {
        // Dividing by the factor converts the delegate's size into the wrapper's coordinates; e.g.
        // 640 at factor 0.667 gives 960, and the cast truncates any fraction.
        return (int) (delegate.getScaledWidth() / scale);
    }

    @Override
    public int getScaledHeight() {
        return (int) (delegate.getScaledHeight() / scale);
    }

    @Override
    public double getGuiScale() {
        // Multiplying back yields the target pixel scale, e.g. 3 × 0.667 = 2, matching
        // computeScale.
        return delegate.getGuiScale() * scale;
    }

    @Override
    public void fillRect(int x, int y, int width, int height, int color) {
        // Coordinates pass through untouched; the only scaling this class adds is the scale call
        // made on the delegate in wrap.
        delegate.fillRect(x, y, width, height, color);
    }

    @Override
    public void fillArc(float centerX, float centerY, float radius, float startAngle, float endAngle, int color) {
        delegate.fillArc(centerX, centerY, radius, startAngle, endAngle, color);
    }

    @Override
    public void fillArcOutline(float centerX, float centerY, float radius, float startAngle, float endAngle, int color, int thickness) {
        delegate.fillArcOutline(centerX, centerY, radius, startAngle, endAngle, color, thickness);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public int drawText(String text, int x, int y, int color, boolean shadow) {
        return delegate.drawText(text, x, y, color, shadow);
    }

    @Override
    public int getTextWidth(String text) {
        return delegate.getTextWidth(text);
    }

    @Override
    public int getLineHeight() {
        return delegate.getLineHeight();
    }

    @Override
    public void drawTextShadow(String text, int x, int y, int color, boolean shadow) {
        delegate.drawTextShadow(text, x, y, color, shadow);
    }

    @Override
    public int getWrappedTextHeight(String text, boolean wrap) {
        return delegate.getWrappedTextHeight(text, wrap);
    }

    @Override
    public void drawItem(ItemStack stack, int x, int y) {
        delegate.drawItem(stack, x, y);
    }

    @Override
    public void drawObject(Object object, int x, int y, int color) {
        delegate.drawObject(object, x, y, color);
    }

    @Override
    public void drawObjectOutline(Object object, int x, int y, int color) {
        delegate.drawObjectOutline(object, x, y, color);
    }

    @Override
    public void drawObjectScaled(Object object, int x, int y, int width, int height, float offsetX, float offsetY, float offsetZ) {
        delegate.drawObjectScaled(object, x, y, width, height, offsetX, offsetY, offsetZ);
    }

    @Override
    public void drawTexture(Identifier texture, boolean flip, boolean rotate, int x, int y, int width, int height, float u, float v, float scale) {
        // The scale parameter shadows the field here, so the value passed on is the caller's
        // argument, not this wrapper's factor.
        delegate.drawTexture(texture, flip, rotate, x, y, width, height, u, v, scale);
    }

    @Override
    public void fillTextBox(String text, int x, int y, int width, int height) {
        delegate.fillTextBox(text, x, y, width, height);
    }

    @Override
    public void drawTextLine(String text, int x, int y, int color) {
        delegate.drawTextLine(text, x, y, color);
    }

    @Override
    public void drawSprite(String sprite, int x, int y, int width, int height, float blend, float alpha, int originX, int originY, int offsetX, int offsetY) {
        delegate.drawSprite(sprite, x, y, width, height, blend, alpha, originX, originY, offsetX, offsetY);
    }

    @Override
    public void drawTextGrid(String text, int x, int y, int rows, int cols, int align) {
        delegate.drawTextGrid(text, x, y, rows, cols, align);
    }

    @Override
    public void pushState() {
        delegate.pushState();
    }

    @Override
    public void popState() {
        delegate.popState();
    }

    @Override
    public void translate(float x, float y) {
        delegate.translate(x, y);
    }

    @Override
    public void scale(float factor) {
        delegate.scale(factor);
    }

    @Override
    public void rotate(float angle) {
        delegate.rotate(angle);
    }

    @Override
    public void scissor(int x, int y, int width, int height) {
        delegate.scissor(x, y, width, height);
    }

    @Override
    public void clearScissor() {
        delegate.clearScissor();
    }

}
