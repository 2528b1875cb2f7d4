package dev.amethyst.client.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dev.amethyst.client.font.RectBatch;
import dev.amethyst.client.font.TextureDrawer;
import dev.amethyst.client.font.UiFont;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_1044;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7532;
import net.minecraft.class_8030;
import net.minecraft.class_8685;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Two queues sit behind this canvas. Untextured lines go to batcher and are submitted by flush().
 * Textured quads go to the vertex arrays and are submitted by flushBatch(), which flush() runs
 * first. Vanilla draw calls flush the lines first so those lines stay beneath what is drawn after
 * them.
 */
public class DrawContextWrapper implements DrawContext, TextureDrawer {
    /**
     * Static and shared by all canvases. Entries are never removed, so each distinct string is
     * parsed only once.
     */
    private static final Map<String, class_2960> textureIds = new HashMap<>();
    private static final Map<String, class_2960> iconIds = new HashMap<>();
    private final class_332 context;
    private final class_310 client = class_310.method_1551();
    private final RectBatch batcher = new RectBatch();

    // Player models for the cape preview, built on first use.
    private static Object playerModel;
    /**
     * Built together with playerModel. Only playerModel is checked for null.
     */
    private static Object slimPlayerModel;

    // Textured quads, batched while consecutive quads share a texture.
    private class_2960 currentTexture;
    /**
     * Per quad, vertexPositions holds x1, y1, x2, y2 in GUI units, vertexColors holds u0, v0, u1,
     * v1, and vertexIndices holds the color.
     */
    private float[] vertexPositions;
    private float[] vertexColors;
    private int[] vertexIndices;
    /**
     * Number of quads queued, not vertices.
     */
    private int vertexCount;

    /**
     * Static set of arrays kept from the last flushBatch and shared by every canvas. The next
     * batch takes these before allocating new arrays.
     */
    private static float[] spareVertices;
    private static float[] spareColors;
    private static int[] spareIndices;

    /** Set while a HUD element draws with "HUD text: Amethyst" on: the game-font text goes in the menu font. */
    public static boolean hudMenuFont;

    public DrawContextWrapper(class_332 context) {
        this.context = context;
    }

    /** The underlying vanilla context. */
    public class_332 getContext() {
        return this.context;
    }

    @Override
    public int getWidth() {
        return context.method_51421();
    }

    @Override
    public int getHeight() {
        return context.method_51443();
    }

    /** The window scale factor. */
    @Override
    public double getScale() {
        return this.client.method_22683().method_4495();
    }

    /**
     * Queues a 2D line between two points in the current transform.
     *
     * @param x1    start x
     * @param y1    start y
     * @param x2    end x
     * @param y2    end y
     * @param color ARGB color of the line
     */
    @Override
    public void fillRect(int x1, int y1, int x2, int y2, int color) {
        // Endpoints are transformed when queued, so the batch holds final coordinates and later
        // matrix changes do not move lines already queued.
        Matrix3x2fStack m = context.method_51448();
        this.batcher.addRect(
            transformX(m, x1, y1), transformY(m, x1, y1),
            transformX(m, x2, y2), transformY(m, x2, y2),
            color
        );
    }

    /**
     * Queues a rounded rectangle; its radius is scaled by the current transform.
     *
     * @param x1    left
     * @param y1    top
     * @param x2    width
     * @param y2    height
     * @param width corner radius before the current scale is applied
     * @param color ARGB color of the fill
     */
    @Override
    public void fillRoundRect(float x1, float y1, float x2, float y2, float width, int color) {
        Matrix3x2f m = context.method_51448();
        this.batcher.addRoundRect(
            transformX(m, x1, y1), transformY(m, x1, y1),
            transformX(m, x1 + x2, y1 + y2), transformY(m, x1 + x2, y1 + y2),
            width * m.m00(), this.getScale(), color
        );
    }

    /**
     * Queues a rounded rectangle of {@code colorA} inside a one-pixel border of {@code colorB}.
     *
     * @param x1     left
     * @param y1     top
     * @param x2     width
     * @param y2     height
     * @param width  corner radius before the current scale is applied
     * @param colorA ARGB color of the fill
     * @param colorB ARGB color of the border
     */
    @Override
    public void fillRoundRectLayered(
        float x1, float y1, float x2, float y2, float width, int colorA, int colorB
    ) {
        Matrix3x2f m = context.method_51448();
        this.batcher.addRoundRect(
            transformX(m, x1, y1), transformY(m, x1, y1),
            transformX(m, x1 + x2, y1 + y2), transformY(m, x1 + x2, y1 + y2),
            width * m.m00(), this.getScale(), colorA, colorB
        );
    }

    // Applies the 2D transform to a point, one component at a time.
    private static float transformX(Matrix3x2f m, float x, float y) {
        // x' = m00·x + m10·y + m20. With scale 2 and translation 5, x = 3 becomes 11.
        return m.m00() * x + m.m10() * y + m.m20();
    }

    private static float transformY(Matrix3x2f m, float x, float y) {
        return m.m01() * x + m.m11() * y + m.m21();
    }

    /** Submits the queued glyph quads, then the queued rectangles as one render element. */
    @Override
    public void flush() {
        this.flushBatch();
        // With nothing queued, no element is submitted.
        if (this.batcher.isEmpty()) return;

        class_8030 scissor = context.field_44659.method_70863();
        // The bounds cover the queue rounded outward. A min of 1.3 and a max of 4.2 give x 1 and
        // width 4.
        int lineX = (int)Math.floor(this.batcher.getMinX());
        int lineY = (int)Math.floor(this.batcher.getMinY());
        class_8030 bounds = new class_8030(
            lineX, lineY,
            (int)Math.ceil(this.batcher.getMaxX()) - lineX,
            (int)Math.ceil(this.batcher.getMaxY()) - lineY
        );
        // Clipped to the scissor active at flush time. If this gives null, nothing is submitted,
        // but the queue is still cleared.
        if (scissor != null) bounds = scissor.method_49701(bounds);
        if (bounds != null) context.field_59826.method_70919(new QuadElementState(
            this.batcher.toFloatArray(), this.batcher.toIntArray(),
            scissor, bounds
        ));
        this.batcher.clear();
    }

    @Override
    public void drawTextShadow(String text, int x, int y, int color, boolean shadow) {
        if (hudMenuFont) { drawText(text, x, y, color, false); return; }
        // Flushes first so lines queued earlier draw beneath the text.
        this.flush();

        context.method_51430(client.field_1772, class_5481.method_30747(text, class_2583.field_24360), x, y, color, shadow);
    }

    @Override
    public int textWidth(String text) {
        if (hudMenuFont) return wrappedTextHeight(text, false);
        return client.field_1772.method_1727(text);
    }

    @Override
    public int getLineHeight() {
        return client.field_1772.field_2000;
    }

    @Override
    public int drawText(String text, int x, int y, int color, boolean shadow) {
        this.flush();

        UiFont.drawText(this, text, x, y, color, shadow);
        // Returns the x just past the text.
        return x + this.wrappedTextHeight(text, shadow);
    }

    @Override
    public int wrappedTextHeight(String text, boolean shadow) {
        // Measured at the current on-screen pixel scale from getGuiScale.
        return UiFont.measureWidth(text, shadow, getGuiScale());
    }

    @Override
    public void drawItem(class_1799 stack, int x, int y) {
        this.flush();

        context.method_51427(stack, x, y);
        context.method_51431(client.field_1772, stack, x, y);
    }

    @Override
    public void drawObject(Object effect, int x, int y, int size) {
        this.flush();
        if (effect instanceof class_1293 statusEffect) {
            context.method_52706(class_10799.field_56883, class_329.method_71644(statusEffect.method_5579()), x, y, size, size);
        }
    }

    @Override
    public void drawObjectShadow(Object icon, int x, int y, int size) {
        this.flush();
        if (icon instanceof class_8685 element) {
            class_7532.method_52722(context, element, x, y, size);
        }
    }

    @Override
    public void drawTextClipped(String texture, int x, int y, int width, int height, int tint) {
        this.flush();

        // The id is parsed once per texture string and then read from the cache.
        context.method_52707(class_10799.field_56883, textureIds.computeIfAbsent(texture, class_2960::method_60654), x, y, width, height, tint);
    }

    @Override
    public void drawTextLine(String texture, int x, int y, int size) {
        this.flush();

        // The whole 16x16 texture, drawn at the given size.
        context.method_25302(class_10799.field_56883, textureIds.computeIfAbsent(texture, class_2960::method_60654),
            x, y, 0, 0, size, size, 16, 16, 16, 16);
    }

    @Override
    public void drawTextRotated(String texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        this.flush();

        context.method_25302(class_10799.field_56883, textureIds.computeIfAbsent(texture, class_2960::method_60654),
            x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    /**
     * Draws a living entity inside a window of the screen.
     *
     * @param entity   a living entity to render; anything else is ignored
     * @param x1       left edge of the render window
     * @param y1       top edge of the render window
     * @param x2       right edge of the render window
     * @param y2       bottom edge of the render window
     * @param scale    render scale, relative to the current scale
     * @param yaw      body yaw, in degrees relative to the front view
     * @param pitch    pitch, in degrees relative to the front view
     */
    @Override
    public void drawEntity(
        Object entity, int x1, int y1, int x2, int y2, float scale, float yaw, float pitch
    ) {
        // A non-living entity returns before the flush, so queued lines stay queued.
        if (!(entity instanceof class_1309 livingEntity)) return;

        this.flush();

        // Half-turn around Z, then the requested pitch.
        Quaternionf facePose = new Quaternionf().rotateZ((float)Math.PI);
        // 0.017453292 is π/180, converting degrees to radians.
        Quaternionf pitchRotation = new Quaternionf().rotateX(pitch * 0.017453292F);
        facePose.mul(pitchRotation);

        Matrix3x2f m = context.method_51448();
        // The render window in transformed, whole-pixel coordinates.
        int rx1 = Math.round(transformX(m, x1, y1));
        int ry1 = Math.round(transformY(m, x1, y1));
        int rx2 = Math.round(transformX(m, x2, y2));
        int ry2 = Math.round(transformY(m, x2, y2));

        class_10017 entityState = (class_10017)this.client.method_1561().method_3953(livingEntity).method_62425(livingEntity, 1f);
        // Full brightness.
        entityState.field_61820 = 15728880;
        entityState.field_61823.clear();
        entityState.field_61821 = 0;
        entityState.field_53337 = null;
        if (entityState instanceof class_10042 livingState) {
            // A yaw of 30 gives a body yaw of 210.
            livingState.field_53446 = 180 + yaw;
            livingState.field_53447 = livingState.field_53448 = 0;

            // Both values are divided by field_53453 before it is set to 1. With field_53453 at
            // 0.5, a value of 0.9 becomes 1.8.
            livingState.field_53329 /= livingState.field_53453;
            livingState.field_53330 /= livingState.field_53453;
            livingState.field_53453 = 1f;
        }
        // Raised by half of field_53330 plus 0.0625, which is 1/16.
        Vector3f translate = new Vector3f(0, entityState.field_53330 / 2 + 0.0625f, 0);
        // The scale follows only the current m00. Under a 2× transform, scale 20 becomes 40.
        float effectiveScale = scale * m.m00();
        context.method_70856(entityState, effectiveScale, translate, facePose, pitchRotation, rx1, ry1, rx2, ry2);
    }

    @Override
    public void drawTexture(class_2960 texture, boolean slim, boolean capeVisible, int x1, int y1, int x2, int y2, float xRotation, float yRotation, float seconds) {
        // Both models are built on the first call and reused by every canvas afterward.
        if (playerModel == null) {
            playerModel = new class_591(DrawContextWrapper.createCapeModel(false), false);
            slimPlayerModel = new class_591(DrawContextWrapper.createCapeModel(true), true);
        }
        class_591 model = (class_591) (slim ? slimPlayerModel : DrawContextWrapper.playerModel);
        // The shared model is reconfigured on every call, so settings from an earlier call do not
        // carry over.
        DrawContextWrapper.configureCapeModel(model.method_63512(), capeVisible, seconds);

        this.flush();

        Matrix3x2fStack m = context.method_51448();
        int lx1 = Math.round(transformX(m, x1, y1));
        int ly1 = Math.round(transformY(m, x1, y1));
        int lx2 = Math.round(transformX(m, x2, y2));
        int ly2 = Math.round(transformY(m, x2, y2));

        // The model scale follows the window height. A height of 85 gives 0.97 × 85 / 2.125 =
        // 38.8.
        context.method_70854(model, texture, 0.97F * (ly2 - ly1) / 2.125F, xRotation, yRotation, -1.0625f, lx1, ly1, lx2, ly2);
    }

    @Override
    public float getGuiScale() {
        // The on-screen pixels per unit. An m00 of 1 at GUI scale 2 gives 2. Taking the absolute
        // value keeps mirrored transforms positive.
        return (float)(Math.abs(context.method_51448().m00()) * this.getScale());
    }

    @Override
    public float clampedWidth(float x, float y) {
        // Multiplies by the GUI scale. drawTextureQuad divides by the same factor, so the two calls
        // round-trip.
        return (float)(transformX(context.method_51448(), x, y) * this.getScale());
    }

    @Override
    public float clampedHeight(float x, float y) {
        return (float)(transformY(context.method_51448(), x, y) * this.getScale());
    }

    @Override
    public void drawTextureQuad(class_2960 texture, float x1, float y1, float x2, float y2, float u0, float v0, float u1, float v1, int color) {
        // Quads accumulate while the texture stays the same. A new texture submits the current
        // batch first.
        if (this.currentTexture != null && !texture.equals(this.currentTexture)) this.flushBatch();
        this.currentTexture = texture;
        // Arrays are taken from the spare set, or allocated with room for 64 quads (64 × 4 = 256
        // floats).
        if (vertexIndices == null) {
            if (spareIndices != null) {
                vertexPositions = spareVertices;
                vertexColors = spareColors;
                vertexIndices = spareIndices;
                spareVertices = null;
                spareColors = null;
                spareIndices = null;
            } else {
                vertexPositions = new float[256];
                vertexColors = new float[256];
                vertexIndices = new int[64];
            }
        }
        // Capacity doubles when full. At 64 quads, indices grow to 128 and each float array to
        // 512.
        if (vertexCount == vertexIndices.length) {
            vertexIndices = Arrays.copyOf(vertexIndices, vertexCount * 2);
            vertexPositions = Arrays.copyOf(vertexPositions, vertexCount * 8);
            vertexColors = Arrays.copyOf(vertexColors, vertexCount * 8);
        }
        // Inputs are in scaled pixels and are stored in GUI units. x 300 at scale 3 is stored as
        // 100.
        float scale = (float)this.getScale();
        int i = vertexCount * 4;
        vertexPositions[i] = x1 / scale;
        vertexPositions[i + 1] = y1 / scale;
        vertexPositions[i + 2] = x2 / scale;
        vertexPositions[i + 3] = y2 / scale;
        vertexColors[i] = u0;
        vertexColors[i + 1] = v0;
        vertexColors[i + 2] = u1;
        vertexColors[i + 3] = v1;
        vertexIndices[vertexCount++] = color;
    }

    public void flushBatch() {
        if (vertexCount == 0) return;
        // The bounds take the minimum of each quad's first corner and the maximum of its second.
        // This assumes x1 ≤ x2 and y1 ≤ y2 per quad.
        float x1 = Float.MAX_VALUE;
        float y1 = Float.MAX_VALUE;
        float x2 = -Float.MAX_VALUE;
        float y2 = -Float.MAX_VALUE;
        for (int v = 0; v < vertexCount; v++) {
            x1 = Math.min(x1, vertexPositions[v * 4]);
            y1 = Math.min(y1, vertexPositions[v * 4 + 1]);
            x2 = Math.max(x2, vertexPositions[v * 4 + 2]);
            y2 = Math.max(y2, vertexPositions[v * 4 + 3]);
        }
        class_1044 abstractTexture = this.client.method_1531().method_4619(currentTexture);
        class_8030 scissor = context.field_44659.method_70863();
        int minX = (int)Math.floor(x1);
        int minY = (int)Math.floor(y1);
        class_8030 bounds = new class_8030(minX, minY, (int)Math.ceil(x2) - minX, (int)Math.ceil(y2) - minY);
        if (scissor != null) bounds = scissor.method_49701(bounds);
        // Copied to the exact length so the working arrays can be handed on to the next batch.
        if (bounds != null) context.field_59826.method_70919(new TexturedQuad(
            Arrays.copyOf(vertexPositions, vertexCount * 4),
            Arrays.copyOf(vertexColors, vertexCount * 4),
            Arrays.copyOf(vertexIndices, vertexCount),
            class_11231.method_70900(abstractTexture.method_71659(), abstractTexture.method_75484()),
            scissor, bounds
        ));
        vertexCount = 0;
        currentTexture = null;
        // Keep the larger arrays for reuse by the next batch.
        if (spareIndices == null || (spareIndices.length < vertexIndices.length)) {
            spareVertices = vertexPositions;
            spareColors = vertexColors;
            spareIndices = vertexIndices;
        }
        // Cleared so the next drawTextureQuad starts from the spare set or from new arrays.
        vertexPositions = null;
        vertexColors = null;
        vertexIndices = null;
    }

    @Override
    public void drawTextBox(String icon, int x, int y, int size, int tint) {
        this.flush();

        context.method_52707(class_10799.field_56883, iconIds.computeIfAbsent(icon,
            name -> class_2960.method_60655("amethyst", "icon/" + name)), x, y, size, size, tint);
    }

    @Override
    public void pushPose() {
        context.method_51448().pushMatrix();
    }

    @Override
    public void popPose() {
        context.method_51448().popMatrix();
    }

    @Override
    public void translate(float x, float y) {
        context.method_51448().translate(x, y);
    }

    @Override
    public void scale(float scale) {
        context.method_51448().scale(scale, scale);
    }

    @Override
    public void rotate(float angle) {
        this.flush();

        context.method_51448().rotate((float)Math.toRadians(angle));
    }

    @Override
    public void setScissor(int x1, int y1, int x2, int y2) {
        // flush reads the scissor at submit time, so lines queued earlier must go out under the
        // previous scissor.
        this.flush();

        context.method_44379(x1, y1, x2, y2);
    }

    @Override
    public void resetScissor() {
        this.flush();

        context.method_44380();
    }

    /**
     * Adds a 10×16×1 cape box to the body at texture offset (64, 0), on a 128×64 texture, with the
     * same -0.12 tilt that configureCapeModel sets.
     */
    private static class_630 createCapeModel(boolean slim) {
        class_5609 modelPartData = class_591.method_32028(class_5605.field_27715, slim);
        modelPartData.method_32111().method_32116("body").method_32117("amethyst_cape", class_5606.method_32108()
            .method_32101(64, 0).method_32097(-5.0f, 0.0f, -1.0f, 10.0f, 16.0f, 1.0f),
            class_5603.method_32091(0.0f, 0.0f, 2.0f, -0.12f, (float)Math.PI, 0.0f));
        return class_5607.method_32110(modelPartData, 128, 64).method_32109();
    }

    private static void configureCapeModel(class_630 modelPart, boolean capeVisible, float seconds) {
        // The arms are set apart by ±0.0628 rad, about 3.6 degrees.
        modelPart.method_32086("left_arm").field_3674 = 0.06283186F;
        modelPart.method_32086("right_arm").field_3674 = -0.06283186F;
        class_630 modelPart2 = modelPart.method_32086("body").method_32086("amethyst_cape");
        modelPart2.field_3665 = capeVisible;
        modelPart2.field_3654 = -0.12f;
    }
}
