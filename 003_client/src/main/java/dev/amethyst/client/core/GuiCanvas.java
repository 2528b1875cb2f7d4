/*
 * Drawing surface over a vanilla GuiGraphicsExtractor, created fresh for each HUD or screen draw.
 * Solid fills are transformed by the current pose and collected in a Clip. flush then emits them
 * as a single FillElement clipped to the current scissor. Draw methods that go through the vanilla
 * graphics call flush first, so earlier fills stay beneath later text, items and textures.
 * Textured quads are batched per texture by addQuad and emitted only when submitQuads runs or the
 * texture changes; their arrays come from, and return to, a static pool shared by all instances.
 * Parsed texture ids and two cape-equipped player models are cached statically across instances.
 */
package dev.amethyst.client.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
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

import dev.amethyst.client.canvas.Surface;
import dev.amethyst.client.canvas.Transformable;

public final class GuiCanvas implements Surface, Transformable {
    /**
     * Maps each id string to its parsed Identifier, so parsing happens once per distinct string.
     * The map is static and entries are never removed.
     */
    private static final Map<String, Identifier> textureCache = new HashMap<String, Identifier>();
    /**
     * Maps icon names to amethyst:icon/<name> ids, filled lazily by drawIcon.
     */
    private static final Map<String, Identifier> iconCache = new HashMap<String, Identifier>();
    private final GuiGraphicsExtractor graphics;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final dev.amethyst.client.canvas.Clip clip = new dev.amethyst.client.canvas.Clip();
    /**
     * Built together with slimCapeModel on the first drawSkin call and shared by every instance
     * afterwards.
     */
    private static Object capeModel;
    private static Object slimCapeModel;
    /**
     * Texture of the pending quad batch. It is null when no quads are pending, and every quad in
     * one batch uses it.
     */
    private Identifier currentTexture;
    /**
     * vertexPositions and vertexUvs hold four floats per quad (x0, y0, x1, y1 and u0, v0, u1, v1),
     * and vertexColors holds one int per quad. vertexCount is the number of quads appended. All
     * three are null between batches.
     */
    private float[] vertexPositions;
    private float[] vertexUvs;
    private int[] vertexColors;
    private int vertexCount;
    /**
     * A spare buffer set kept between batches. addQuad takes it and clears these fields, so no two
     * canvases write into the same arrays.
     */
    private static float[] pooledPositions;
    private static float[] pooledUvs;
    private static int[] pooledColors;

    public GuiCanvas(GuiGraphicsExtractor gg) {
        this.graphics = gg;
    }

    public GuiGraphicsExtractor getGraphics() {
        return this.graphics;
    }

    @Override
    public int width() {
        return this.graphics.guiWidth();
    }

    @Override
    public int height() {
        return this.graphics.guiHeight();
    }

    @Override
    public double guiScale() {
        return this.minecraft.getWindow().getGuiScale();
    }

    /**
     * Corners are transformed at once, so pose changes made after this call don't move the queued
     * fill.
     */
    @Override
    public void fill(int left, int top, int right, int bottom, int color) {
        Matrix3x2fStack m = this.graphics.pose();
        this.clip.add(GuiCanvas.transformX(m, left, top), GuiCanvas.transformY(m, left, top), GuiCanvas.transformX(m, right, bottom), GuiCanvas.transformY(m, right, bottom), color);
    }

    @Override
    public void fillScaled(float x, float y, float w, float h, float overlap, int color) {
        Matrix3x2f m = this.graphics.pose();
        // The overlap is scaled by the pose's x scale, so an overlap of 1 under scale2(2) becomes
        // 2 in transformed units.
        this.clip.addScaled(GuiCanvas.transformX(m, x, y), GuiCanvas.transformY(m, x, y), GuiCanvas.transformX(m, x + w, y + h), GuiCanvas.transformY(m, x + w, y + h), overlap * m.m00(), this.guiScale(), color);
    }

    @Override
    public void fillScaledPair(float x, float y, float w, float h, float overlap, int colorAbove, int colorBelow) {
        Matrix3x2f m = this.graphics.pose();
        this.clip.addScaledPair(GuiCanvas.transformX(m, x, y), GuiCanvas.transformY(m, x, y), GuiCanvas.transformX(m, x + w, y + h), GuiCanvas.transformY(m, x + w, y + h), overlap * m.m00(), this.guiScale(), colorAbove, colorBelow);
    }

    /**
     * Applies the affine 3x2 pose to a point. Under scale 2 plus a translation of (10, 5), the
     * point (3, 4) maps to x = 2*3 + 10 = 16 and y = 2*4 + 5 = 13.
     */
    private static float transformX(Matrix3x2f m, float x, float y) {
        return m.m00() * x + m.m10() * y + m.m20();
    }

    private static float transformY(Matrix3x2f m, float x, float y) {
        return m.m01() * x + m.m11() * y + m.m21();
    }

    /**
     * The bounding box is widened to whole units: a clip spanning 3.4 to 10.2 gives x 3 and width
     * 11 - 3 = 8. When the intersection with the scissor is null, the fills are invisible and no
     * element is added, but the clip is still cleared.
     */
    @Override
    public void flush() {
        if (this.clip.isEmpty()) {
            return;
        }
        // flush reads the scissor at flush time, not the one in effect when each fill was added.
        // This is why enableScissor and disableScissor flush first.
        ScreenRectangle scissor = this.graphics.scissorStack.peek();
        int fillLeft = (int)Math.floor(this.clip.left());
        int fillTop = (int)Math.floor(this.clip.top());
        ScreenRectangle aabb = new ScreenRectangle(fillLeft, fillTop, (int)Math.ceil(this.clip.right()) - fillLeft, (int)Math.ceil(this.clip.bottom()) - fillTop);
        if (scissor != null) {
            aabb = scissor.intersection(aabb);
        }
        if (aabb != null) {
            this.graphics.guiRenderState.addGuiElement(new FillElement(this.clip.getPositions(), this.clip.getColors(), scissor, aabb));
        }
        this.clip.clear();
    }

    @Override
    public int drawText(String text, int x, int y, int color, boolean shadow) {
        this.flush();
        Font font = this.minecraft.font;
        this.graphics.text(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
        // Returns the right edge of the text so calls can be chained. Drawing 42 units of text at
        // x = 10 returns 52.
        return x + font.width(text);
    }

    @Override
    public int textWidth(String text) {
        return this.minecraft.font.width(text);
    }

    @Override
    public int lineHeight() {
        Font font = this.minecraft.font;
        Objects.requireNonNull(font);
        return 9;
    }

    @Override
    public void drawWrappedText(String text, int x, int y, int color, boolean shadow) {
        this.flush();
        dev.amethyst.client.canvas.TextWrap.drawWrapped(this, text, x, y, color, shadow);
    }

    @Override
    public int wrappedHeight(String text, boolean compact) {
        // Passes the current pixel scale so line breaks are measured at the real drawn size.
        return dev.amethyst.client.canvas.TextWrap.wrappedHeight(text, compact, this.scaleX());
    }

    @Override
    public void drawItem(ItemStack stack, int x, int y) {
        this.flush();
        this.graphics.item(stack, x, y);
        this.graphics.itemDecorations(this.minecraft.font, stack, x, y);
    }

    @Override
    public void drawEffectIcon(Object mobEffect, int x, int y, int size) {
        this.flush();
        if (mobEffect instanceof MobEffectInstance) {
            MobEffectInstance effect = (MobEffectInstance)mobEffect;
            Identifier sprite = Hud.getMobEffectSprite(effect.getEffect());
            this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, size, size);
        }
    }

    @Override
    public void drawPlayerFace(Object playerSkin, int x, int y, int size) {
        this.flush();
        if (playerSkin instanceof PlayerSkin) {
            PlayerSkin skin = (PlayerSkin)playerSkin;
            PlayerFaceExtractor.extractRenderState(this.graphics, skin, x, y, size);
        }
    }

    @Override
    public void drawTexture(String id, int x, int y, int w, int h, int tintColor) {
        this.flush();
        this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, textureCache.computeIfAbsent(id, Identifier::parse), x, y, w, h, tintColor);
    }

    @Override
    public void drawTextureSquare(String id, int x, int y, int size) {
        this.flush();
        // Draws the whole texture as a 16x16 region stretched to size by size.
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, textureCache.computeIfAbsent(id, Identifier::parse), x, y, 0.0f, 0.0f, size, size, 16, 16, 16, 16);
    }

    @Override
    public void drawTextureUv(String id, int x, int y, int dw, int dh, float u, float v, int rw, int rh, int tw, int th) {
        this.flush();
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, textureCache.computeIfAbsent(id, Identifier::parse), x, y, u, v, dw, dh, rw, rh, tw, th);
    }

    /**
     * Does nothing, not even flush, when the object is not a LivingEntity.
     */
    @Override
    public void drawEntity(Object livingEntity, int minX, int minY, int maxX, int maxY, float scale, float yRot, float xRot) {
        if (livingEntity instanceof LivingEntity) {
            LivingEntity entity = (LivingEntity)livingEntity;
            this.flush();
            // Turns the model half a turn about Z, then applies the xRot pitch in degrees. The
            // pitch quaternion is also passed on separately as the camera orientation.
            Quaternionf orientation = new Quaternionf().rotateZ((float)Math.PI);
            Quaternionf cameraOrientation = new Quaternionf().rotateX(xRot * ((float)Math.PI / 180));
            orientation.mul(cameraOrientation);
            Matrix3x2f m = this.graphics.pose();
            // The box corners go through the pose and are rounded, because graphics.entity takes
            // integer bounds.
            int x0 = Math.round(GuiCanvas.transformX(m, minX, minY));
            int y0 = Math.round(GuiCanvas.transformY(m, minX, minY));
            int x1 = Math.round(GuiCanvas.transformX(m, maxX, maxY));
            int y1 = Math.round(GuiCanvas.transformY(m, maxX, maxY));
            EntityRenderer<? super LivingEntity, ?> renderer = this.minecraft.getEntityRenderDispatcher().getRenderer(entity);
            EntityRenderState state = renderer.createRenderState(entity, 1.0f);
            // Overrides the lighting and clears the shadow, outline and name tag, so only the
            // model itself is drawn.
            state.lightCoords = 0xF000F0;
            state.shadowPieces.clear();
            state.outlineColor = 0;
            state.nameTag = null;
            if (state instanceof LivingEntityRenderState) {
                LivingEntityRenderState living = (LivingEntityRenderState)state;
                // With yRot 0, bodyRot is 180. Head yaw and pitch are zeroed so only the body
                // angle turns the model.
                living.bodyRot = 180.0f + yRot;
                living.yRot = 0.0f;
                living.xRot = 0.0f;
                // Divides out the entity's own scale before resetting it to 1, so the box
                // describes the unscaled model. A scale of 0.5 with a box height of 0.9 becomes a
                // height of 1.8.
                living.boundingBoxWidth /= living.scale;
                living.boundingBoxHeight /= living.scale;
                living.scale = 1.0f;
            }
            // Raises the model by half its box height plus 0.0625.
            Vector3f translation = new Vector3f(0.0f, state.boundingBoxHeight / 2.0f + 0.0625f, 0.0f);
            // Multiplies by the pose's x scale, so scale2 calls on this canvas also enlarge the
            // entity.
            this.graphics.entity(state, m.m00() * scale, translation, orientation, cameraOrientation, x0, y0, x1, y1);
        }
    }

    @Override
    public void drawSkin(Identifier texture, boolean slim, boolean capeVisible, int minX, int minY, int maxX, int maxY, float xRot, float yRot, float capeSwing) {
        if (capeModel == null) {
            capeModel = new Model.Simple(GuiCanvas.buildCapeModel(false), RenderTypes::entityTranslucent);
            slimCapeModel = new Model.Simple(GuiCanvas.buildCapeModel(true), RenderTypes::entityTranslucent);
        }
        // Both models are shared statics, so the pose is applied again on every call before
        // drawing.
        Model.Simple model = (Model.Simple)(slim ? slimCapeModel : capeModel);
        GuiCanvas.applyCapePose(model.root(), capeVisible, capeSwing);
        this.flush();
        Matrix3x2fStack m = this.graphics.pose();
        int x0 = Math.round(GuiCanvas.transformX(m, minX, minY));
        int y0 = Math.round(GuiCanvas.transformY(m, minX, minY));
        int x1 = Math.round(GuiCanvas.transformX(m, maxX, maxY));
        int y1 = Math.round(GuiCanvas.transformY(m, maxX, maxY));
        // Model scale follows the transformed box height: y1 - y0 = 85 gives 0.97 * 85 / 2.125 =
        // 38.8.
        this.graphics.skin(model, texture, 0.97f * (float)(y1 - y0) / 2.125f, xRot, yRot, -1.0625f, x0, y0, x1, y1);
    }

    // Player mesh with an extra cape box attached to the body, for a 128x64 texture.
    private static ModelPart buildCapeModel(boolean slim) {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, slim);
        PartDefinition root = mesh.getRoot();
        // The cape box samples the texture from u 64, the right half of the 128x64 layout. It is
        // turned half a turn about Y and tilted by -0.12.
        root.getChild("body").addOrReplaceChild("amethyst_cape", CubeListBuilder.create().texOffs(64, 0).addBox(-5.0f, 0.0f, -1.0f, 10.0f, 16.0f, 1.0f), PartPose.offsetAndRotation(0.0f, 0.0f, 2.0f, -0.12f, (float)Math.PI, 0.0f));
        return LayerDefinition.create(mesh, 128, 64).bakeRoot();
    }

    /**
     * Resets the arm angles, cape visibility and cape tilt on every call, because the same model
     * object is reused across draws.
     */
    private static void applyCapePose(ModelPart root, boolean visible, float sway) {
        root.getChild("left_arm").zRot = 0.06283186f;
        root.getChild("right_arm").zRot = -0.06283186f;
        ModelPart cape = root.getChild("body").getChild("amethyst_cape");
        cape.visible = visible;
        cape.xRot = -0.12f;
    }

    @Override
    public float scaleX() {
        // Pixels per local unit. A pose x scale of 0.5 at GUI scale 3 gives 1.5. The absolute
        // value keeps mirrored poses positive.
        return (float)(Math.abs(this.graphics.pose().m00()) * this.guiScale());
    }

    @Override
    public float toScreenX(float lx, float ly) {
        // Returns physical screen pixels. addQuad divides by the GUI scale to go back to GUI
        // units.
        return (float)(GuiCanvas.transformX(this.graphics.pose(), lx, ly) * this.guiScale());
    }

    @Override
    public float toScreenY(float lx, float ly) {
        return (float)(GuiCanvas.transformY(this.graphics.pose(), lx, ly) * this.guiScale());
    }

    /**
     * Takes coordinates in screen pixels, as produced by toScreenX and toScreenY.
     */
    @Override
    public void addQuad(Identifier texture, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
        // A batch holds a single texture, so a different texture first submits the pending quads.
        if (this.currentTexture != null && !texture.equals(this.currentTexture)) {
            this.submitQuads();
        }
        this.currentTexture = texture;
        if (this.vertexColors == null) {
            // reuse the buffers left behind by the last submitted batch
            if (pooledColors != null) {
                this.vertexPositions = pooledPositions;
                this.vertexUvs = pooledUvs;
                this.vertexColors = pooledColors;
                pooledPositions = null;
                pooledUvs = null;
                pooledColors = null;
            } else {
                this.vertexPositions = new float[256];
                this.vertexUvs = new float[256];
                this.vertexColors = new int[64];
            }
        }
        // Doubles capacity when full. With 64 quads, colors grow to 128 entries and positions and
        // UVs to 64 * 8 = 512 floats, keeping four floats per quad.
        if (this.vertexCount == this.vertexColors.length) {
            this.vertexColors = Arrays.copyOf(this.vertexColors, this.vertexCount * 2);
            this.vertexPositions = Arrays.copyOf(this.vertexPositions, this.vertexCount * 8);
            this.vertexUvs = Arrays.copyOf(this.vertexUvs, this.vertexCount * 8);
        }
        // Converts back to GUI units. At GUI scale 2, a screen x of 100 is stored as 50.
        float s = (float)this.guiScale();
        int p = this.vertexCount * 4;
        this.vertexPositions[p] = x0 / s;
        this.vertexPositions[p + 1] = y0 / s;
        this.vertexPositions[p + 2] = x1 / s;
        this.vertexPositions[p + 3] = y1 / s;
        this.vertexUvs[p] = u0;
        this.vertexUvs[p + 1] = v0;
        this.vertexUvs[p + 2] = u1;
        this.vertexUvs[p + 3] = v1;
        this.vertexColors[this.vertexCount++] = color;
    }

    /**
     * Does nothing when no quads are pending. Callers must invoke it, or call addQuad with another
     * texture, for the batch to render.
     */
    @Override
    public void submitQuads() {
        if (this.vertexCount == 0) {
            return;
        }
        // The bounding box uses the minimum over the x0/y0 corners and the maximum over the x1/y1
        // corners. It is then floored and ceiled to integers and clipped to the scissor, as in
        // flush.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -3.4028235E38f;
        float maxY = -3.4028235E38f;
        for (int i = 0; i < this.vertexCount; ++i) {
            minX = Math.min(minX, this.vertexPositions[i * 4]);
            minY = Math.min(minY, this.vertexPositions[i * 4 + 1]);
            maxX = Math.max(maxX, this.vertexPositions[i * 4 + 2]);
            maxY = Math.max(maxY, this.vertexPositions[i * 4 + 3]);
        }
        AbstractTexture texture = this.minecraft.getTextureManager().getTexture(this.currentTexture);
        ScreenRectangle scissor = this.graphics.scissorStack.peek();
        int fillLeft = (int)Math.floor(minX);
        int fillTop = (int)Math.floor(minY);
        ScreenRectangle aabb = new ScreenRectangle(fillLeft, fillTop, (int)Math.ceil(maxX) - fillLeft, (int)Math.ceil(maxY) - fillTop);
        if (scissor != null) {
            aabb = scissor.intersection(aabb);
        }
        if (aabb != null) {
            TextureSetup texs = TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler());
            // Trimmed copies go to the element, so the working arrays can go back into the shared
            // pool and be refilled.
            this.graphics.guiRenderState.addGuiElement(new TexturedQuadElement(Arrays.copyOf(this.vertexPositions, this.vertexCount * 4), Arrays.copyOf(this.vertexUvs, this.vertexCount * 4), Arrays.copyOf(this.vertexColors, this.vertexCount), texs, scissor, aabb));
        }
        this.vertexCount = 0;
        this.currentTexture = null;
        // keep the larger set of buffers in the shared pool
        if (pooledColors == null || pooledColors.length < this.vertexColors.length) {
            pooledPositions = this.vertexPositions;
            pooledUvs = this.vertexUvs;
            pooledColors = this.vertexColors;
        }
        this.vertexPositions = null;
        this.vertexUvs = null;
        this.vertexColors = null;
    }

    @Override
    public void drawIcon(String name, int x, int y, int size, int tintColor) {
        this.flush();
        // The name "gear" resolves to amethyst:icon/gear.
        Identifier id = iconCache.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath("amethyst", "icon/" + n));
        this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, size, size, tintColor);
    }

    @Override
    public void pushPose() {
        this.graphics.pose().pushMatrix();
    }

    @Override
    public void popPose() {
        this.graphics.pose().popMatrix();
    }

    @Override
    public void translate2(float dx, float dy) {
        this.graphics.pose().translate(dx, dy);
    }

    @Override
    public void scale2(float f) {
        this.graphics.pose().scale(f, f);
    }

    @Override
    public void rotate2(float degrees) {
        this.flush();
        this.graphics.pose().rotate((float)Math.toRadians(degrees));
    }

    /**
     * Flushes first so pending fills are clipped by the scissor that was active when they were
     * added.
     */
    @Override
    public void enableScissor(int x0, int y0, int x1, int y1) {
        this.flush();
        this.graphics.enableScissor(x0, y0, x1, y1);
    }

    @Override
    public void disableScissor() {
        this.flush();
        this.graphics.disableScissor();
    }
}
