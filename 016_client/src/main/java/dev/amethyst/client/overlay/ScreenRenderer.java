/*
 * Implements DrawContext and PoseTransform over a class_332, batching solid fills and textured
 * quads instead of drawing each one at once. Fills are mapped through the current pose into
 * absolute coordinates and queued in a QuadBatch. flush() writes them with an identity matrix at
 * the pose's z and submits them. Textured quads go into a separate per-texture buffer that only
 * flushTextured emits. Methods that draw through the context directly, change the scissor or
 * rotate call flush() first, so queued fills stay beneath later draws in call order. Sprite and
 * icon ids, cape models and spare quad arrays are static and shared by all instances.
 */
package dev.amethyst.client.overlay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4608;
import net.minecraft.class_490;
import net.minecraft.class_5481;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7532;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.PoseTransform;
import dev.amethyst.client.render.QuadBatch;
import dev.amethyst.client.render.TextHelper;

public final class ScreenRenderer implements DrawContext, PoseTransform {
    // Sprite id cache: id string → Identifier
    private static final Map<String, class_2960> spriteIds = new HashMap<>();

    // Custom icon cache: resource path → Identifier
    private static final Map<String, class_2960> iconIds = new HashMap<>();

    /**
     * Vertices written by flush and flushTextured are already in final coordinates, so they pass
     * through this unchanged matrix.
     */
    private static final org.joml.Matrix4f identity = new org.joml.Matrix4f();

    private Matrix4f pose() {
        return context.method_51448().method_23760().method_23761();
    }

    private final class_332 context;
    private final class_310 client = class_310.method_1551();
    private final QuadBatch quadBatch = new QuadBatch();
    // Cape preview models — one per body model type, built lazily
    private static Object capeModel;
    private static Object capeModelSlim;
    private static class_630 capeRootDefault;
    private static class_630 capeRootSlim;
    private class_2960 currentTexture;
    /**
     * Textured-quad buffers hold four floats per quad in positions (x1, y1, x2, y2) and uvs (u0,
     * v0, u1, v1), and one color per quad, so positions.length is always four times colors.length.
     * They are null between a flushTextured and the next addTexturedQuad.
     */
    private float[] positions, uvs;
    private int[] colors;
    private int quadCount;
    /**
     * Arrays handed back by flushTextured so a later batch can reuse them instead of allocating.
     */
    private static float[] spareVertexPos, spareUvs;
    private static int[] spareColors;

    public ScreenRenderer(class_332 context) {
        this.context = context;
    }

    public class_332 getContext() {
        return context;
    }

    @Override public int getScaledWidth() { return context.method_51421(); }
    @Override public int getScaledHeight() { return context.method_51443(); }

    @Override
    public double getGuiScale() {
        return client.method_22683().method_4495();
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Both corners are mapped through the pose now, so pose changes made later do not move
        // quads that are already queued.
        var pose = pose();
        quadBatch.addQuad(
            transformX(pose, x1, y1), transformY(pose, x1, y1),
            transformX(pose, x2, y2), transformY(pose, x2, y2),
            color
        );
    }

    @Override
    public void fillRounded(float x, float y, float width, float height, float radius, int color) {
        var pose = pose();
        quadBatch.addRoundedQuad(
            transformX(pose, x, y), transformY(pose, x, y),
            transformX(pose, x + width, y + height), transformY(pose, x + width, y + height),
            radius * pose.m00(), getGuiScale(), color
        );
    }

    @Override
    public void fillWithLayer(float x, float y, float width, float height, float radius, int color, int layer) {
        var pose = pose();
        quadBatch.addRoundedQuadOnLayer(
            transformX(pose, x, y), transformY(pose, x, y),
            transformX(pose, x + width, y + height), transformY(pose, x + width, y + height),
            radius * pose.m00(), getGuiScale(), color, layer
        );
    }

    /**
     * Applies the pose to (x, y, 0, 1) and ignores z: with scale 2 and translation (10, 5), the
     * point (3, 4) maps to (16, 13).
     */
    private static float transformX(org.joml.Matrix4f pose, float x, float y) {
        return pose.m00() * x + pose.m10() * y + pose.m30();
    }

    private static float transformY(org.joml.Matrix4f pose, float x, float y) {
        return pose.m01() * x + pose.m11() * y + pose.m31();
    }

    @Override
    public void flush() {
        if (quadBatch.isEmpty()) return;
        float[] vp = quadBatch.positions();
        int[] qc = quadBatch.colors();
        // All queued fills share the pose's z translation as read at flush time, not at the time
        // each fill was queued.
        float z = pose().m32();
        var buf = context.method_51450().getBuffer(class_1921.method_51784());
        // Quad i owns the four floats starting at 4i in positions, its two corners. Its vertices
        // are written in the order (ax, ay), (ax, by), (bx, by), (bx, ay).
        for (int i = 0; i < qc.length; i++) {
            final int bi = i * 4;
            final int color = qc[i];
            final float ax = vp[bi], ay = vp[bi + 1], bx = vp[bi + 2], by = vp[bi + 3];
            buf.method_22918(identity, ax, ay, z).method_39415(color);
            buf.method_22918(identity, ax, by, z).method_39415(color);
            buf.method_22918(identity, bx, by, z).method_39415(color);
            buf.method_22918(identity, bx, ay, z).method_39415(color);
        }
        // The batch is submitted once per flush, before it is cleared. An empty batch returns
        // early and writes nothing.
        context.method_51452();
        quadBatch.clear();
    }

    @Override
    public int drawString(String text, int x, int y, int color, boolean shadow) {
        flush();
        context.method_51430(client.field_1772, class_5481.method_30747(text, class_2583.field_24360), x, y, color, shadow);
        // Returns the x just past the drawn text, so a caller can continue the line from there.
        return x + client.field_1772.method_1727(text);
    }

    @Override public int getTextWidth(String text) { return client.field_1772.method_1727(text); }
    @Override public int getFontHeight() { return client.field_1772.field_2000; }
    @Override public void drawStyledText(String text, int x, int y, int color, boolean shadow) {
        flush();
        TextHelper.drawStyled(this, text, x, y, color, shadow);
    }
    @Override public int getWrappedTextHeight(String styledText, boolean shadow) {
        // Height is measured at getScaleX(), the current pixels per local unit.
        return TextHelper.measureStyledHeight(styledText, shadow, getScaleX());
    }

    @Override
    public void drawItem(class_1799 stack, int x, int y) {
        flush();
        context.method_51427(stack, x, y);
        context.method_51431(client.field_1772, stack, x, y);
    }

    @Override
    public void drawStatusEffect(Object effect, int x, int y, int size) {
        // Flush pending quads first so they are not drawn over the icon.
        flush();
        // An effect that is not a class_1293 draws nothing, but pending fills have still been
        // flushed.
        if (effect instanceof class_1293 instance)
            context.method_25298(x, y, 0, size, size,
                    client.method_18505().method_18663(instance.method_5579()));
    }

    @Override
    public void drawProfileHead(Object profile, int x, int y, int size) {
        flush();
        if (profile instanceof class_8685 skin)
            class_7532.method_52722(context, skin, x, y, size);
    }

    @Override
    public void drawTintedSprite(String id, int x, int y, int w, int h, int color) {
        flush();
        setColor(color);
        // The shader color is reset to opaque white afterwards, so the tint does not carry over
        // into later draws.
        context.method_52706(spriteIds.computeIfAbsent(id, class_2960::method_60654), x, y, w, h);
        context.method_51422(1, 1, 1, 1);
    }

    @Override
    public void drawSprite(String id, int x, int y, int size) {
        flush();
        // The whole 16 by 16 region of a 16 by 16 texture is stretched to size by size.
        context.method_25293(spriteIds.computeIfAbsent(id, class_2960::method_60654), x, y, size, size, 0f, 0f, 16, 16, 16, 16);
    }

    @Override
    public void drawSpriteRegion(String id, int x, int y, int w, int h, float u, float v, int regionW, int regionH, int texW, int texH) {
        flush();
        context.method_25293(spriteIds.computeIfAbsent(id, class_2960::method_60654), x, y, w, h, u, v, regionW, regionH, texW, texH);
    }

    @Override
    public void drawEntity(Object entity, int x1, int y1, int x2, int y2, float size, float yaw, float pitch) {
        // Non-living entities return before the flush, so queued fills stay pending.
        if (!(entity instanceof class_1309 livingEntity)) return;
        flush();
        // Flip upright and apply the pitch around X
        var baseFlip = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        // Converts degrees to radians. The same pitch quaternion is also passed on its own to
        // method_48472.
        var pitchQuat = new org.joml.Quaternionf().rotateX(pitch * 0.017453292f);
        baseFlip.mul(pitchQuat);
        // Save the entity's rotation, then force a front-facing pose turned by yaw
        float oldYBody = livingEntity.field_6283;
        float oldYaw   = livingEntity.method_36454();
        float oldPitch = livingEntity.method_36455();
        float oldYHead = livingEntity.field_6259;
        float oldPYaw  = livingEntity.field_6241;
        livingEntity.field_6283 = 180f + yaw;
        livingEntity.method_36456(180f + yaw);
        livingEntity.method_36457(0f);
        livingEntity.field_6241 = livingEntity.method_36454();
        livingEntity.field_6259 = livingEntity.method_36454();
        // The offset from the entity's center and the draw size both account for the entity's scale
        float scaleFactor = livingEntity.method_55693();
        org.joml.Vector3f offset = new org.joml.Vector3f(0f,
                livingEntity.method_17682() / 2f + 0.0625f * scaleFactor, 0f);
        // Clips the model to the box; both scissor calls flush first.
        enableScissor(x1, y1, x2, y2);
        class_490.method_48472(context, (x1 + x2) / 2f, (y1 + y2) / 2f,
                size / scaleFactor, offset, baseFlip, pitchQuat, livingEntity);
        disableScissor();
        livingEntity.field_6283 = oldYBody;
        livingEntity.method_36456(oldYaw);
        livingEntity.method_36457(oldPitch);
        livingEntity.field_6259 = oldYHead;
        livingEntity.field_6241 = oldPYaw;
    }

    @Override
    public void drawCape(class_2960 texId, boolean slim, boolean showCape,
                         int x1, int y1, int x2, int y2, float tiltX, float tiltY, float spin) {
        // Both models are built on the first call, checked through capeModel alone. The roots are
        // kept so configureCapeModel can change their parts.
        if (capeModel == null) {
            capeRootDefault = buildCapeModel(false); capeRootSlim = buildCapeModel(true);
            capeModel      = new class_591(capeRootDefault, false);
            capeModelSlim  = new class_591(capeRootSlim, true);
        }
        var model = (class_591) (slim ? capeModelSlim : capeModel);
        // Changes the shared static root, so the visibility set here lasts into later calls for
        // the same model type.
        configureCapeModel(slim ? capeRootSlim : capeRootDefault, showCape, spin);

        flush();

        var poseStack = context.method_51448();
        poseStack.method_22903();
        poseStack.method_46416(x1 + (x2 - x1) / 2f, y2, 100.0f);
        // Fits 0.97 of the box height to 2.125 model units, so a box 85 high gives 0.97 * 85 /
        // 2.125 = 38.8.
        float scale = 0.97f * (y2 - y1) / 2.125f;
        poseStack.method_22905(scale, scale, scale);
        // slight upward push so full cape starts above the bottom edge
        poseStack.method_46416(0f, -0.0625f, 0f);
        // Tilt around X about the model's center, then turn around Y
        poseStack.method_49278(class_7833.field_40714.rotationDegrees(tiltX), 0f, -1.0625f, 0f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(tiltY));

        // Pending draws are submitted before the first class_308 call and again after the model,
        // before method_24211, so only the model is drawn between those two calls.
        context.method_51452();
        class_308.method_56819(class_7833.field_40714.rotationDegrees(tiltX));

        poseStack.method_22903();
        // A negative z scale flips depth. This inner push is popped right after the model; the
        // outer push is popped last.
        poseStack.method_22905(1f, 1f, -1f);
        poseStack.method_46416(0f, -1.5f, 0f);
        var buf = model.method_23500(texId);
        model.method_60879(poseStack, context.method_51450().getBuffer(buf), 15728880, class_4608.field_21444);
        poseStack.method_22909();

        context.method_51452();
        class_308.method_24211();
        poseStack.method_22909();
    }

    private static class_630 buildCapeModel(boolean slim) {
        var meshDefinition = class_591.method_32028(class_5605.field_27715, slim);
        var root = meshDefinition.method_32111();
        var body = root.method_32116("body");
        // Adds a 10 by 16 by 1 box at texture offset (64, 0) to body, pivoted 2 units along z,
        // turned by pi about Y and tilted by -0.12 about X.
        body.method_32117("amethyst_cape",
            class_5606.method_32108().method_32101(64, 0).method_32097(-5f, 0f, -1f, 10f, 16f, 1f),
            class_5603.method_32091(0f, 0f, 2f, -0.12f, (float) Math.PI, 0f));
        // A texture 128 wide leaves room for the box's offset at u 64.
        return class_5607.method_32110(meshDefinition, 128, 64).method_32109();
    }

    /** Spreads the arms slightly and sets the cape's visibility and tilt; {@code pose} is not used. */
    private static void configureCapeModel(class_630 root, boolean showCape, float pose) {
        root.method_32086("left_arm").field_3674  =  0.06283186f;
        root.method_32086("right_arm").field_3674 = -0.06283186f;
        var body = root.method_32086("body");
        var cape = body.method_32086("amethyst_cape");
        cape.field_3665 = showCape;
        // Puts the tilt back to the -0.12 used when the part was built.
        cape.field_3654 = -0.12f;
    }

    @Override
    public float getScaleX() {
        // The absolute value keeps a mirrored pose positive. At pose scale 1.5 and GUI scale 2 the
        // result is 3.
        return (float) (Math.abs(pose().m00()) * getGuiScale());
    }

    @Override
    public float toScreenX(float lx, float ly) {
        // The result is in unscaled pixels, the units addTexturedQuad expects and divides back
        // out.
        return (float) (transformX(pose(), lx, ly) * getGuiScale());
    }

    @Override
    public float toScreenY(float lx, float ly) {
        return (float) (transformY(pose(), lx, ly) * getGuiScale());
    }

    @Override
    public void addTexturedQuad(class_2960 texture, float sx, float sy, float sx2, float sy2,
                                float u0, float v0, float u1, float v1, int color) {
        // A texture change emits the quads batched so far, so each flushTextured draws with a
        // single texture.
        if (currentTexture != null && !texture.equals(currentTexture)) flushTextured();
        currentTexture = texture;

        // Borrows the static spare arrays when there are some, and otherwise starts with room for
        // 64 quads.
        if (colors == null) {
            if (spareColors != null) {
                positions = spareVertexPos; uvs = spareUvs; colors = spareColors;
                spareVertexPos = null; spareUvs = null; spareColors = null;
            } else {
                positions = new float[256];
                uvs = new float[256];
                colors = new int[64];
            }
        }
        // When full, capacity doubles: 64 quads grow to 128 colors and 512 floats each in
        // positions and uvs.
        if (quadCount == colors.length) {
            colors = Arrays.copyOf(colors, quadCount * 2);
            positions = Arrays.copyOf(positions, quadCount * 8);
            uvs = Arrays.copyOf(uvs, quadCount * 8);
        }

        // Coordinates arrive in pixels and are divided by the GUI scale, so at scale 2 an sx of
        // 100 is stored as 50.
        float s = (float) getGuiScale();
        int b = quadCount * 4;
        positions[b]   = sx / s;
        positions[b+1] = sy / s;
        positions[b+2] = sx2 / s;
        positions[b+3] = sy2 / s;
        uvs[b]   = u0;
        uvs[b+1] = v0;
        uvs[b+2] = u1;
        uvs[b+3] = v1;
        colors[quadCount++] = color;
    }

    // Flush buffered quads (in the buffered order, but multiple quads per call)
    @Override
    public void flushTextured() {
        // flush() never emits these quads. They leave only through this method, called directly or
        // on a texture change.
        if (quadCount == 0) return;
        float z = pose().m32();
        var vp = positions;
        var uv = uvs;
        var colorArr = colors;
        int count = quadCount;
        var tex = currentTexture;
        var buf = context.method_51450().getBuffer(class_1921.method_23028(tex));
        for (int i = 0; i < count; i++) {
            int b = i * 4;
            int color = colorArr[i];
            buf.method_22918(identity, vp[b],   vp[b+1], z).method_39415(color).method_22913(uv[b],   uv[b+1]).method_60803(0xF000F0);
            buf.method_22918(identity, vp[b],   vp[b+3], z).method_39415(color).method_22913(uv[b],   uv[b+3]).method_60803(0xF000F0);
            buf.method_22918(identity, vp[b+2], vp[b+3], z).method_39415(color).method_22913(uv[b+2], uv[b+3]).method_60803(0xF000F0);
            buf.method_22918(identity, vp[b+2], vp[b+1], z).method_39415(color).method_22913(uv[b+2], uv[b+1]).method_60803(0xF000F0);
        }
        context.method_51452();
        quadCount = 0;
        currentTexture = null;
        // The arrays become the static spare unless the spare is already at least as large. The
        // instance fields are then nulled, so the next addTexturedQuad borrows again.
        if (spareColors == null || spareColors.length < colors.length) {
            spareVertexPos = positions; spareUvs = uvs; spareColors = colors;
        }
        positions = null; uvs = null; colors = null;
    }

    @Override
    public void drawIcon(String path, int x, int y, int size, int color) {
        flush();
        setColor(color);
        context.method_52706(iconIds.computeIfAbsent(path, p -> class_2960.method_60655("amethyst", "icon/" + p)), x, y, size, size);
        context.method_51422(1, 1, 1, 1);
    }

    /**
     * Unpacks ARGB into values from 0 to 1; >>> keeps alpha positive. For example, 0x80FF0000
     * gives red 1, green 0, blue 0 and alpha about 0.50.
     */
    private void setColor(int argb) {
        context.method_51422(
            (argb >> 16 & 0xFF) / 255f,
            (argb >> 8 & 0xFF) / 255f,
            (argb & 0xFF) / 255f,
            (argb >>> 24 & 0xFF) / 255f
        );
    }

    @Override public void pushPose() { context.method_51448().method_22903(); }
    @Override public void popPose() { context.method_51448().method_22909(); }
    @Override public void translate(float x, float y) { context.method_51448().method_46416(x, y, 0); }
    @Override public void scale(float factor) { context.method_51448().method_22905(factor, factor, 1f); }
    @Override
    public void rotate(float degrees) {
        // Unlike translate and scale, rotate flushes queued fills first.
        flush();
        context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(degrees));
    }

    @Override
    public void enableScissor(int sx1, int sy1, int sx2, int sy2) {
        // Flushing first keeps queued fills out of the new clip region. The corners are mapped
        // through the pose and rounded to whole units.
        flush();
        var pose = pose();
        context.method_44379(
                Math.round(transformX(pose, sx1, sy1)), Math.round(transformY(pose, sx1, sy1)),
                Math.round(transformX(pose, sx2, sy2)), Math.round(transformY(pose, sx2, sy2))
        );
    }

    @Override
    public void disableScissor() {
        // Flushing first means fills queued while the region was active are still clipped to it.
        flush();
        context.method_44380();
    }
}
