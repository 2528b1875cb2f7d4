/*
 * Implements the mod's drawing interfaces on top of a GuiGraphicsExtractor, with two private
 * batches that turn many small shapes into one render element. Solid and rounded rectangles are
 * mapped through the current pose at call time and collected in a DrawBatch, which flushBatch
 * submits as a single ColoredQuadState. Textured quads from queueQuad collect in parallel arrays
 * until the texture changes or flushQuads emits a QuadRenderState. Methods that hand work straight
 * to the graphics extractor (text, items, sprites, entities, scissor changes, rotation) flush the
 * rectangle batch first, so earlier rectangles are submitted before what follows. Texture
 * identifiers, the player models and the spare quad arrays are static and shared by all instances.
 */
package dev.amethyst.client.screen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dev.amethyst.client.render.DrawBatch;
import dev.amethyst.client.render.DrawTarget;
import dev.amethyst.client.render.TextRenderer;
import dev.amethyst.client.render.TextureDrawTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GuiDrawContext implements DrawTarget, TextureDrawTarget {

    /**
     * Parsed identifiers keyed by path string, shared by all contexts so each path is parsed once.
     */
    private static final Map<String, Identifier> textureCache = new HashMap<>();

    /**
     * Icon names mapped to identifiers under the amethyst namespace; drawIcon fills it.
     */
    private static final Map<String, Identifier> iconCache = new HashMap<>();

    private final GuiGraphicsExtractor graphics;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final DrawBatch batch = new DrawBatch();

    /**
     * Both models are built together on the first drawPlayerSkin call, which checks only
     * playerModel for null.
     */
    private static Object playerModel;
    private static Object playerModelSlim;

    private static final String AMETHYST_CAPE = "amethyst_cape";
    private static final float CAPE_TIP_PITCH = -0.12F;

    /**
     * Pending textured quads for queueQuad. batchVertices holds four GUI-space coordinates per
     * quad, batchColors the texture coordinates u1, v1, u2, v2, and batchIndices the packed color.
     * batchCount is the number of quads, and all three arrays are null between a flush and the
     * next queue.
     */
    private Identifier batchTexture;
    private float[] batchVertices;
    private float[] batchColors;
    private int[] batchIndices;
    private int batchCount;

    /**
     * Arrays released by flushQuads, which the next queueQuad takes instead of allocating; a
     * smaller set never replaces a larger one.
     */
    private static float[] cachedVertices;
    private static float[] cachedColors;
    private static int[] cachedIndices;

    public GuiDrawContext(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public GuiGraphicsExtractor getGraphics() {
        return this.graphics;
    }

    @Override
    public int getGuiWidth() {
        return this.graphics.guiWidth();
    }

    @Override
    public int getGuiHeight() {
        return this.graphics.guiHeight();
    }

    @Override
    public double getGuiScale() {
        return this.minecraft.getWindow().getGuiScale();
    }

    @Override
    public void fillRect(int x1, int y1, int x2, int y2, int color) {
        // Both corners are mapped through the pose at call time, so pushing, translating or
        // scaling later does not move rectangles already queued; that is why those pose methods do
        // not flush.
        Matrix3x2fStack pose = this.graphics.pose();
        batch.addRect(
                transformX(pose, x1, y1), transformY(pose, x1, y1),
                transformX(pose, x2, y2), transformY(pose, x2, y2),
                color);
    }

    @Override
    public void fillRectF(float x1, float y1, float x2, float y2, float scaleComp, int color) {
        Matrix3x2f pose = this.graphics.pose();
        batch.addRoundedRect(
                transformX(pose, x1, y1), transformY(pose, x1, y1),
                transformX(pose, x1 + x2, y1 + y2), transformY(pose, x1 + x2, y1 + y2),
                scaleComp * pose.m00(), getGuiScale(), color);
    }

    @Override
    public void fillRectFLayered(float x1, float y1, float x2, float y2, float scaleComp, int color, int layer) {
        Matrix3x2f pose = this.graphics.pose();
        batch.addLayeredRoundedRect(
                transformX(pose, x1, y1), transformY(pose, x1, y1),
                transformX(pose, x1 + x2, y1 + y2), transformY(pose, x1 + x2, y1 + y2),
                scaleComp * pose.m00(), getGuiScale(), color, layer);
    }

    /**
     * Affine 2D transform, x' = m00*x + m10*y + m20; with scale 2 and translation 5 (m00=2,
     * m20=5), x=10 gives 25.
     */
    private static float transformX(Matrix3x2f pose, float x, float y) {
        return pose.m00() * x + pose.m10() * y + pose.m20();
    }

    /**
     * The matching y' = m01*x + m11*y + m21.
     */
    private static float transformY(Matrix3x2f pose, float x, float y) {
        return pose.m01() * x + pose.m11() * y + pose.m21();
    }

    @Override
    public void flushBatch() {
        if (batch.isEmpty()) {
            return;
        }
        // Bounds are the batch's extent rounded outward (minX 10.3 and maxX 20.2 give left 10 and
        // width 11), then clipped to the innermost scissor. If they do not overlap, nothing is
        // submitted, yet the batch is still cleared and those rectangles are dropped.
        ScreenRectangle sc = this.graphics.scissorStack.peek();
        int left = (int) Math.floor(batch.minX());
        int top = (int) Math.floor(batch.minY());
        int right = (int) Math.ceil(batch.maxX());
        int bottom = (int) Math.ceil(batch.maxY());
        ScreenRectangle bounds = new ScreenRectangle(left, top, right - left, bottom - top);
        if (sc != null) {
            bounds = sc.intersection(bounds);
        }
        if (bounds != null) {
            this.graphics.guiRenderState.addGuiElement(new ColoredQuadState(batch.vertices(), batch.colors(), sc, bounds));
        }
        batch.clear();
    }

    @Override
    public int drawText(String text, int x, int y, int color, boolean shadow) {
        // Flushes first so queued rectangles are submitted before the text. It returns the x just
        // past the string, e.g. x=20 with width 35 gives 55.
        flushBatch();
        this.graphics.text(this.minecraft.font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
        return x + this.minecraft.font.width(text);
    }

    @Override
    public int measureText(String text) {
        return this.minecraft.font.width(text);
    }

    @Override
    public int getLineHeight() {
        return this.minecraft.font.lineHeight;
    }

    @Override
    public void drawTextCentered(String text, int centerX, int y, int color, boolean shadow) {
        flushBatch();
        TextRenderer.draw(this, text, centerX, y, color, shadow);
    }

    @Override
    public int measureStyledText(String text, boolean shadow) {
        // Measurement goes through getScale, so it follows the current pose and GUI scale.
        return TextRenderer.measure(text, shadow, getScale());
    }

    @Override
    public void drawItem(ItemStack stack, int x, int y) {
        flushBatch();
        this.graphics.item(stack, x, y);
        this.graphics.itemDecorations(this.minecraft.font, stack, x, y);
    }

    @Override
    public void drawMobEffect(Object effectInstance, int x, int y, int size) {
        flushBatch();
        // Object arguments are checked with instanceof; any other type draws nothing, though the
        // rectangle batch has already been flushed.
        if (effectInstance instanceof MobEffectInstance instance) {
            Identifier effectSprite = Gui.getMobEffectSprite(instance.getEffect());
            this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, effectSprite, x, y, size, size);
        }
    }

    @Override
    public void drawPlayerFace(Object skinLookup, int x, int y, int size) {
        flushBatch();
        if (skinLookup instanceof PlayerSkin playerSkin) {
            PlayerFaceExtractor.extractRenderState(this.graphics, playerSkin, x, y, size);
        }
    }

    @Override
    public void drawTexture(String path, int x, int y, int width, int height, int tintColor) {
        flushBatch();
        // Reuses the identifier parsed for this path on an earlier call.
        Identifier id = textureCache.computeIfAbsent(path, Identifier::parse);
        this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, width, height, tintColor);
    }

    @Override
    public void drawTextureSquare(String path, int x, int y, int size) {
        flushBatch();
        Identifier id = textureCache.computeIfAbsent(path, Identifier::parse);
        // Treats the texture as 16 by 16 and draws all of it from u=0, v=0, stretched to a
        // size-by-size square.
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, size, size, 16, 16, 16, 16);
    }

    @Override
    public void drawTextureRegion(String path, int x, int y,
            int width, int height, float u, float v,
            int regionWidth, int regionHeight, int texWidth, int texHeight) {
        flushBatch();
        Identifier id = textureCache.computeIfAbsent(path, Identifier::parse);
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, id,
                x, y, u, v, width, height, regionWidth, regionHeight, texWidth, texHeight);
    }

    @Override
    public void drawEntity(Object entityObj, int x1, int y1, int x2, int y2,
            float scale, float yawOffset, float pitch) {
        // Non-living inputs return before the flush, unlike the other draw methods.
        if (!(entityObj instanceof LivingEntity entity)) {
            return;
        }
        flushBatch();
        // Rotates by π about Z, then applies the pitch converted from degrees to radians; cam is
        // also passed on separately.
        Quaternionf rot = new Quaternionf().rotateZ(3.1415927F);
        Quaternionf cam = new Quaternionf().rotateX(pitch * 0.017453292F);
        rot.mul(cam);

        Matrix3x2f pose = this.graphics.pose();
        // Area corners are mapped through the pose and rounded to whole GUI pixels for the entity
        // element's integer bounds.
        int ix1 = Math.round(transformX(pose, x1, y1));
        int iy1 = Math.round(transformY(pose, x1, y1));
        int ix2 = Math.round(transformX(pose, x2, y2));
        int iy2 = Math.round(transformY(pose, x2, y2));

        // A fresh render state is built with partial tick 1.0, then given a fixed light value and
        // stripped of shadow pieces, outline and name tag.
        EntityRenderState renderState = this.minecraft.getEntityRenderDispatcher().getRenderer(entity)
                .createRenderState(entity, 1.0F);
        renderState.lightCoords = 15728880;
        renderState.shadowPieces.clear();
        renderState.outlineColor = 0;
        renderState.nameTag = null;

        if (renderState instanceof LivingEntityRenderState living) {
            living.bodyRot = 180.0F + yawOffset;
            living.yRot = 0.0F;
            living.xRot = 0.0F;
            // Dividing the box by the entity's own scale and resetting scale to 1 draws a scaled
            // entity at base size: scale 2 with box height 3.6 becomes 1.8.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1.0F;
        }

        // Lifts the model by half its box height plus 0.0625, so a box height of 1.8 gives 0.9625.
        // The caller's scale is multiplied by the pose's m00.
        float shift = renderState.boundingBoxHeight / 2.0F + 0.0625F;
        Vector3f translation = new Vector3f(0.0F, shift, 0.0F);
        this.graphics.entity(renderState, scale * pose.m00(), translation, rot, cam, ix1, iy1, ix2, iy2);
    }

    @Override
    public void drawPlayerSkin(Identifier skin, boolean slim, boolean cape,
            int x1, int y1, int x2, int y2, float yaw, float pitch, float scale) {
        if (playerModel == null) {
            playerModel = new PlayerModel(createCapeModel(false), false);
            playerModelSlim = new PlayerModel(createCapeModel(true), true);
        }
        PlayerModel model = (PlayerModel) (slim ? playerModelSlim : playerModel);
        // The models are shared, so arm and cape state is set on every call rather than carried
        // over from the previous one.
        applyCapePose(model.root(), cape, scale);

        flushBatch();
        Matrix3x2fStack pose = this.graphics.pose();
        int ix1 = Math.round(transformX(pose, x1, y1));
        int iy1 = Math.round(transformY(pose, x1, y1));
        int ix2 = Math.round(transformX(pose, x2, y2));
        int iy2 = Math.round(transformY(pose, x2, y2));
        // Model scale comes from the rounded box height: a box 85 pixels tall gives 0.97 * 85 /
        // 2.125 = 38.8. Yaw, pitch and the -1.0625 offset go to skin unchanged.
        this.graphics.skin(model, skin, 0.97F * (iy2 - iy1) / 2.125F, yaw, pitch, -1.0625F, ix1, iy1, ix2, iy2);
    }

    /**
     * Builds the standard player mesh plus a 10 by 16 by 1 cape cube under body, named
     * AMETHYST_CAPE, on a 128 by 64 texture layout with the cube's texture at (64, 0), turned π
     * about Y.
     */
    private static ModelPart createCapeModel(boolean slim) {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, slim);
        mesh.getRoot().getChild("body").addOrReplaceChild(AMETHYST_CAPE,
                CubeListBuilder.create().texOffs(64, 0).addBox(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 2.0F, -0.12F, 3.1415927F, 0.0F));
        return LayerDefinition.create(mesh, 128, 64).bakeRoot();
    }

    private static void applyCapePose(ModelPart root, boolean shown, float pitch) {
        // The arms get fixed, opposite z rotations; the cape is shown or hidden and pitched to
        // CAPE_TIP_PITCH.
        root.getChild("left_arm").zRot = 0.06283186F;
        root.getChild("right_arm").zRot = -0.06283186F;
        ModelPart cape = root.getChild("body").getChild(AMETHYST_CAPE);
        cape.visible = shown;
        cape.xRot = CAPE_TIP_PITCH;
    }

    @Override
    public float getScale() {
        // GUI-to-screen pixel factor: the absolute horizontal pose scale times the GUI scale, e.g.
        // pose scale 0.5 at GUI scale 3 gives 1.5.
        return (float) (Math.abs(this.graphics.pose().m00()) * getGuiScale());
    }

    @Override
    public float toScreenX(float guiX, float guiY) {
        // Maps a GUI point through the pose, then into screen pixels. queueQuad divides by the GUI
        // scale again, so its inputs are expected in these screen units.
        return (float) (transformX(this.graphics.pose(), guiX, guiY) * getGuiScale());
    }

    @Override
    public float toScreenY(float guiX, float guiY) {
        return (float) (transformY(this.graphics.pose(), guiX, guiY) * getGuiScale());
    }

    @Override
    public void queueQuad(Identifier texture, float x1, float y1, float x2, float y2,
            float u1, float v1, float u2, float v2, int color) {
        // A texture change flushes the pending quads first, since one QuadRenderState carries a
        // single texture.
        if (batchTexture != null && !texture.equals(batchTexture)) {
            flushQuads();
        }
        batchTexture = texture;
        // The arrays are null after each flush. The spares from the last flush are taken if
        // present; otherwise fresh room for 64 quads is allocated.
        if (batchIndices == null) {
            if (cachedIndices != null) {
                batchVertices = cachedVertices;
                batchColors = cachedColors;
                batchIndices = cachedIndices;
                cachedVertices = null;
                cachedColors = null;
                cachedIndices = null;
            } else {
                batchVertices = new float[256];
                batchColors = new float[256];
                batchIndices = new int[64];
            }
        }
        // Full arrays double in capacity: at 64 quads the color array grows to 128 entries and the
        // two float arrays to 512 (four floats per quad).
        if (batchCount == batchIndices.length) {
            batchIndices = Arrays.copyOf(batchIndices, batchCount * 2);
            batchVertices = Arrays.copyOf(batchVertices, batchCount * 8);
            batchColors = Arrays.copyOf(batchColors, batchCount * 8);
        }
        // Screen-pixel inputs are turned back into GUI units: at GUI scale 2, x1=100 is stored as
        // 50.
        float s = (float) getGuiScale();
        int v = batchCount * 4;
        batchVertices[v] = x1 / s;
        batchVertices[v + 1] = y1 / s;
        batchVertices[v + 2] = x2 / s;
        batchVertices[v + 3] = y2 / s;
        batchColors[v] = u1;
        batchColors[v + 1] = v1;
        batchColors[v + 2] = u2;
        batchColors[v + 3] = v2;
        batchIndices[batchCount++] = color;
    }

    @Override
    public void flushQuads() {
        if (batchCount == 0) {
            return;
        }
        // Scans only the filled quads, then rounds the bounds outward and clips them to the
        // current scissor as flushBatch does.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < batchCount; i++) {
            minX = Math.min(minX, batchVertices[i * 4]);
            minY = Math.min(minY, batchVertices[i * 4 + 1]);
            maxX = Math.max(maxX, batchVertices[i * 4 + 2]);
            maxY = Math.max(maxY, batchVertices[i * 4 + 3]);
        }
        AbstractTexture tex = this.minecraft.getTextureManager().getTexture(batchTexture);
        ScreenRectangle sc = this.graphics.scissorStack.peek();
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        ScreenRectangle bounds = new ScreenRectangle(left, top,
                (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
        if (sc != null) {
            bounds = sc.intersection(bounds);
        }
        if (bounds != null) {
            // Trimmed copies are handed over, so the working arrays can become spares after this
            // call.
            this.graphics.guiRenderState.addGuiElement(new QuadRenderState(
                    Arrays.copyOf(batchVertices, batchCount * 4),
                    Arrays.copyOf(batchColors, batchCount * 4),
                    Arrays.copyOf(batchIndices, batchCount),
                    TextureSetup.singleTexture(tex.getTextureView(), tex.getSampler()),
                    sc, bounds));
        }
        batchCount = 0;
        batchTexture = null;
        // Keeps these arrays as spares unless the spares already held are at least as large.
        // Either way this context drops its references, so the next queueQuad starts from the
        // spares or from fresh arrays.
        if (cachedIndices == null || cachedIndices.length < batchIndices.length) {
            cachedVertices = batchVertices;
            cachedColors = batchColors;
            cachedIndices = batchIndices;
        }
        batchVertices = null;
        batchColors = null;
        batchIndices = null;
    }

    @Override
    public void drawIcon(String name, int x, int y, int size, int tintColor) {
        flushBatch();
        // Icon names resolve to sprites under amethyst:icon/, e.g. "close" becomes
        // amethyst:icon/close.
        Identifier id = iconCache.computeIfAbsent(name,
                key -> Identifier.fromNamespaceAndPath("amethyst", "icon/" + key));
        this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, size, size, tintColor);
    }

    @Override
    public void pushPose() {
        // Push, pop, translate and scale do not flush, because queued rectangles were already
        // transformed when they were added.
        this.graphics.pose().pushMatrix();
    }

    @Override
    public void popPose() {
        this.graphics.pose().popMatrix();
    }

    @Override
    public void translate(float x, float y) {
        this.graphics.pose().translate(x, y);
    }

    @Override
    public void scale(float sx) {
        this.graphics.pose().scale(sx, sx);
    }

    @Override
    public void rotate(float degrees) {
        flushBatch();
        this.graphics.pose().rotate((float) Math.toRadians(degrees));
    }

    @Override
    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Flushes first because pending rectangles take the scissor that is on top when they are
        // flushed, and would otherwise pick up the new one.
        flushBatch();
        this.graphics.enableScissor(x1, y1, x2, y2);
    }

    @Override
    public void disableScissor() {
        // Rectangles queued inside the scissor must be flushed while it is still active.
        flushBatch();
        this.graphics.disableScissor();
    }
}
