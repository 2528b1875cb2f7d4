package dev.amethyst.client.render;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * {@link DrawContext} wrapper that draws at an effective GUI scale chosen from the screen size
 * (1.5, 2 or 3). {@link #wrap(DrawContext)} pushes the scale transform; every call is forwarded
 * to the delegate.
 */
public final class Canvas implements DrawContext {

    private final DrawContext delegate;

    /** The pose scale applied on top of the base GUI scale. */
    private final float scale;

    /**
     * factor is the pose scale from inverseScale, not the effective GUI scale.
     */
    private Canvas(DrawContext delegate, float factor) {
        this.delegate = delegate;
        this.scale = factor;
    }

    /** The effective GUI scale for {@code ctx}'s screen, picked from its size in real pixels. */
    public static float scaleFor(DrawContext ctx) {
        // The screen size in real pixels is measured against a 680x420 reference. Example:
        // 1920x1080 gives min(2.82, 2.57) = 2.57, so 2. 1366x768 gives 1.83, so 1.5. 3840x2160
        // gives 5.14, so 3.
        double min = Math.min(ctx.getWidth() * ctx.getScale() / 680.0,
                        ctx.getHeight() * ctx.getScale() / 420.0);

        if (min >= 4.0) {
            return 3f;
        }

        if (min >= 2.0) {
            return 2f;
        }

        return 1.5f;
    }

    /** {@link #scaleFor(DrawContext)} divided by the base GUI scale: a pose-stack scale factor. */
    public static float inverseScale(DrawContext ctx) {
        // Example: base scale 3 with a target of 2 gives about 0.667.
        return (float) (scaleFor(ctx) / ctx.getScale());
    }

    /** Push the scale transform onto {@code ctx}, returning the wrapper to draw through. */
    public static Canvas wrap(DrawContext ctx) {
        float inv = inverseScale(ctx);

        // The push comes before the scale so that restore's single popPose undoes exactly this
        // transform. Every wrap needs one restore.
        ctx.pushPose();
        ctx.scale(inv);

        return new Canvas(ctx, inv);
    }

    /** Pop the scale transform pushed by {@link #wrap(DrawContext)}. */
    public void restore() {
        delegate.popPose();
    }

    /** The pose scale applied on top of the base GUI scale. */
    public float getScale2() {
        return this.scale;
    }

    /** As {@link #wrap(DrawContext)}. */
    public static Canvas begin(DrawContext ctx) {
        return wrap(ctx);
    }

    /** As {@link #restore()}. */
    public void end() {
        restore();
    }

    /** The pose scale, as {@link #getScale2()}: cursor positions divide by it. */
    public float scale() {
        return getScale2();
    }

    @Override
    public int getWidth() {
        // Width in effective GUI units. Example: delegate width 640 at base scale 3 with pose
        // 0.667 gives 960, which is 1920 / 2.
        return (int) (delegate.getWidth() / scale);
    }

    @Override
    public int getHeight() {
        return (int) (delegate.getHeight() / scale);
    }

    @Override
    public double getScale() {
        // Equals scaleFor(delegate). Example: 3 * 0.667 = 2, so pixel snapping such as
        // RectBatch.addRoundRect uses the effective scale.
        return delegate.getScale() * scale;
    }

    @Override
    public void fillRect(int x1, int y1, int x2, int y2, int color) {
        // Coordinates are forwarded unchanged. The scaling comes from the transform pushed in
        // wrap.
        delegate.fillRect(x1, y1, x2, y2, color);
    }

    @Override
    public void fillRoundRect(float x1, float y1, float x2, float y2, float radius, int color) {
        delegate.fillRoundRect(x1, y1, x2, y2, radius, color);
    }

    @Override
    public void fillRoundRectLayered(float x1, float y1, float x2, float y2, float radius, int color, int layer) {
        delegate.fillRoundRectLayered(x1, y1, x2, y2, radius, color, layer);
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
    public int textWidth(String text) {
        return delegate.textWidth(text);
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
    public int wrappedTextHeight(String text, boolean shadow) {
        return delegate.wrappedTextHeight(text, shadow);
    }

    @Override
    public void drawItem(class_1799 stack, int x, int y) {
        delegate.drawItem(stack, x, y);
    }

    @Override
    public void drawObject(Object object, int x, int y, int size) {
        delegate.drawObject(object, x, y, size);
    }

    @Override
    public void drawObjectShadow(Object object, int x, int y, int size) {
        delegate.drawObjectShadow(object, x, y, size);
    }

    @Override
    public void drawEntity(Object entity, int x1, int y1, int x2, int y2, float scale, float yaw, float pitch) {
        delegate.drawEntity(entity, x1, y1, x2, y2, scale, yaw, pitch);
    }

    @Override
    public void drawTexture(class_2960 texture, boolean flipX, boolean flipY, int x, int y, int w, int h, float u, float v, float a) {
        delegate.drawTexture(texture, flipX, flipY, x, y, w, h, u, v, a);
    }

    @Override
    public void drawTextBox(String text, int x, int y, int w, int lineH) {
        delegate.drawTextBox(text, x, y, w, lineH);
    }

    @Override
    public void drawTextLine(String text, int x, int y, int w) {
        delegate.drawTextLine(text, x, y, w);
    }

    @Override
    public void drawTextRotated(String text, int x, int y, int textW, int lineH,
                                       float angle, float offset,
                                       int clipX1, int clipY1, int clipX2, int clipY2) {
        delegate.drawTextRotated(text, x, y, textW, lineH, angle, offset, clipX1, clipY1, clipX2, clipY2);
    }

    @Override
    public void drawTextClipped(String text, int x, int y, int w, int h, int color) {
        delegate.drawTextClipped(text, x, y, w, h, color);
    }

    @Override
    public void pushPose() {
        delegate.pushPose();
    }

    @Override
    public void popPose() {
        delegate.popPose();
    }

    @Override
    public void translate(float dx, float dy) {
        delegate.translate(dx, dy);
    }

    @Override
    public void scale(float s) {
        // Forwarded only. this.scale is not updated, so getWidth, getHeight and getScale do not
        // reflect it.
        delegate.scale(s);
    }

    @Override
    public void rotate(float angle) {
        delegate.rotate(angle);
    }

    @Override
    public void setScissor(int x1, int y1, int x2, int y2) {
        delegate.setScissor(x1, y1, x2, y2);
    }

    @Override
    public void resetScissor() {
        delegate.resetScissor();
    }
}
