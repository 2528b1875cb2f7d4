/*
 * Implements Painter and Transformable on a class_332 draw context by queueing work in two
 * batches. Untextured rectangles go into a QuadBatch and are drawn by flushQuads; textured quads
 * for a single texture go into growable arrays and are drawn by flushBatch. Rectangle corners are
 * transformed by the current pose when queued and written later with the untouched scratchMatrix,
 * so later pose changes do not move them. Calls that draw straight to the context (text, items,
 * textures, scissor, rotation) flush the rectangle batch first, so earlier rectangles stay beneath
 * them. Texture ids, cape models and spare quad arrays are held in static fields shared by all
 * wrappers.
 */
package dev.amethyst.client.render;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dev.amethyst.client.paint.Painter;
import dev.amethyst.client.paint.QuadBatch;
import dev.amethyst.client.paint.TextHelper;
import dev.amethyst.client.paint.Transformable;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_490;
import net.minecraft.class_5481;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7532;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Adapts a draw context to the {@link Painter} and {@link Transformable} APIs,
 * batching untextured and textured quads until they are flushed.
 */
public final class DrawContextWrapper implements Painter, Transformable {
	/**
	 * Ids built from texture names by method_60654. Each name gets an entry on first use, and
	 * entries are never removed.
	 */
	private static final Map<String, class_2960> textureIds = new HashMap<>();
	/**
	 * Same caching for icon names, which drawIcon maps into the amethyst namespace.
	 */
	private static final Map<String, class_2960> iconIds = new HashMap<>();
	/**
	 * Never changed after construction, so it stays the identity matrix JOML creates.
	 */
	private static final Matrix4f scratchMatrix = new Matrix4f();

	private final class_332 context;
	private final class_310 client = class_310.method_1551();
	private final QuadBatch quadBatch = new QuadBatch();
	/**
	 * Built together with capeModelAlt on the first drawCape and reused afterwards. It is typed
	 * Object and cast back to class_591 on use.
	 */
	private static Object capeModel;

	private static Object capeModelAlt;
	/**
	 * Texture of the open textured batch, or null when no batch is open.
	 */
	private class_2960 currentTexture;
	/**
	 * Four floats per quad, as x1, y1, x2, y2 in positions and u1, v1, u2, v2 in uvs, plus one
	 * color per quad. All three are null between flushBatch and the next addQuad.
	 */
	private float[] positions;
	private float[] uvs;
	private int[] colors;
	/**
	 * Number of stored quads, which is also the index of the next free color slot.
	 */
	private int quadCount;
	// Arrays parked by the last flush, reused by the next batch
	private static float[] spareVertices;
	private static float[] spareUvs;
	private static int[] spareColors;

	/**
	 * Read fresh from the context's method_51448 stack on each call. This is the same stack that
	 * pushMatrix, translate, scale and rotate change.
	 */
	private Matrix4f poseMatrix() {
		return this.context.method_51448().method_23760().method_23761();
	}

	public DrawContextWrapper(class_332 drawContext) {
		this.context = drawContext;
	}

	public class_332 getContext() {
		return this.context;
	}

	@Override
	public int getScaledWidth() {
		return this.context.method_51421();
	}

	@Override
	public int getScaledHeight() {
		return this.context.method_51443();
	}

	@Override
	public double getGuiScale() {
		return this.client.method_22683().method_4495();
	}

	/**
	 * Both corners are transformed now. Example: with m00 = m11 = 2 and a translation of (10, 5),
	 * fillRect(0, 0, 4, 3) queues a rectangle from (10, 5) to (18, 11).
	 */
	@Override
	public void fillRect(int x1, int y1, int x2, int y2, int color) {
		var matrix = poseMatrix();
		this.quadBatch.addRect(
			transformX(matrix, x1, y1), transformY(matrix, x1, y1),
			transformX(matrix, x2, y2), transformY(matrix, x2, y2),
			color
		);
	}

	/**
	 * thickness is scaled by m00, the x scale of the pose, and the GUI scale goes to QuadBatch
	 * alongside it.
	 */
	@Override
	public void fillRectScaled(float x, float y, float w, float h, float thickness, int color) {
		var matrix = poseMatrix();
		this.quadBatch.addScaledRect(
			transformX(matrix, x, y), transformY(matrix, x, y),
			transformX(matrix, x + w, y + h), transformY(matrix, x + w, y + h),
			thickness * matrix.m00(), getGuiScale(), color
		);
	}

	@Override
	public void fillRectScaledTinted(float x, float y, float w, float h, float thickness, int color, int tint) {
		var matrix = poseMatrix();
		this.quadBatch.addScaledRectTinted(
			transformX(matrix, x, y), transformY(matrix, x, y),
			transformX(matrix, x + w, y + h), transformY(matrix, x + w, y + h),
			thickness * matrix.m00(), getGuiScale(), color, tint
		);
	}

	/**
	 * Applies the 2D part of the pose matrix: m00 and m10 multiply x and y, and m30 adds the x
	 * translation. transformY does the same with m01, m11 and m31.
	 */
	private static float transformX(Matrix4f matrix, float x, float y) {
		return matrix.m00() * x + matrix.m10() * y + matrix.m30();
	}

	private static float transformY(Matrix4f matrix, float x, float y) {
		return matrix.m01() * x + matrix.m11() * y + matrix.m31();
	}

	/**
	 * Draws each rectangle i from positions i*4 to i*4+3 as four vertices, (x1,y1), (x1,y2),
	 * (x2,y2), (x2,y1), all in its color, then clears the batch. With nothing queued, it returns
	 * before touching the context.
	 */
	@Override
	public void flushQuads() {
		if (this.quadBatch.isEmpty()) return;
		float[] pos = this.quadBatch.positions();
		int[] argbs = this.quadBatch.colors();

		// Depth is read at flush time, not at queue time, so every rectangle in one flush shares
		// the z translation the pose has at that moment.
		float depth = poseMatrix().m32();
		this.context.method_64039(consumers -> {
			class_4588 buffer = consumers.getBuffer(class_1921.method_51784());
			for (int i = 0; i < argbs.length; i++) {
				int base = i * 4;
				int argb = argbs[i];
				float x1 = pos[base], y1 = pos[base + 1];
				float x2 = pos[base + 2], y2 = pos[base + 3];
				buffer.method_22918(scratchMatrix, x1, y1, depth).method_39415(argb);
				buffer.method_22918(scratchMatrix, x1, y2, depth).method_39415(argb);
				buffer.method_22918(scratchMatrix, x2, y2, depth).method_39415(argb);
				buffer.method_22918(scratchMatrix, x2, y1, depth).method_39415(argb);
			}
		});
		this.context.method_51452();
		this.quadBatch.clear();
	}

	/**
	 * Returns the x just past the text, e.g. x 10 with a 30-wide string gives 40. Rectangles are
	 * flushed first so they do not cover the text.
	 */
	@Override
	public int drawText(String text, int x, int y, int color, boolean shadow) {
		flushQuads();
		this.context.method_51430(this.client.field_1772, class_5481.method_30747(text, class_2583.field_24360), x, y, color, shadow);
		return x + this.client.field_1772.method_1727(text);
	}

	@Override
	public int textWidth(String text) {
		return this.client.field_1772.method_1727(text);
	}

	@Override
	public int fontHeight() {
		// line height of the vanilla font
		return 9;
	}

	@Override
	public void drawTextShadow(String text, int x, int y, int color, boolean shadow) {
		flushQuads();
		TextHelper.draw(this, text, x, y, color, shadow);
	}

	/**
	 * The result depends on getPixelScale, so it changes with the pose scale at the time of the
	 * call.
	 */
	@Override
	public int wrapTextHeight(String text, boolean wrap) {
		return TextHelper.measure(text, wrap, this.getPixelScale());
	}

	@Override
	public void drawItem(class_1799 stack, int x, int y) {
		flushQuads();
		this.context.method_51427(stack, x, y);
		this.context.method_51431(this.client.field_1772, stack, x, y);
	}

	@Override
	public void drawStatusEffect(Object target, int x, int y, int size) {
		flushQuads();
		// Only class_1293 targets are drawn. Any other object, null included, draws nothing after
		// the flush.
		if (target instanceof class_1293 effect)
			this.context.method_52709(class_1921::method_62277, this.client.method_18505().method_18663(effect.method_5579()), x, y, size, size);
	}

	@Override
	public void drawPlayerSkin(Object target, int x, int y, int size) {
		flushQuads();
		// Only class_8685 targets are drawn; anything else draws nothing.
		if (target instanceof class_8685 skin)
			class_7532.method_52722(this.context, skin, x, y, size);
	}

	@Override
	public void drawTexture(String name, int x, int y, int width, int height, int color) {
		flushQuads();
		this.context.method_52707(class_1921::method_62277, textureIds.computeIfAbsent(name, class_2960::method_60654), x, y, width, height, color);
	}

	/**
	 * Draws the whole 16 by 16 texture (u and v at 0, region and texture size both 16) stretched
	 * to size by size.
	 */
	@Override
	public void drawSquareTexture(String name, int x, int y, int size) {
		flushQuads();
		this.context.method_25302(class_1921::method_62277, textureIds.computeIfAbsent(name, class_2960::method_60654), x, y, 0.0F, 0.0F, size, size, 16, 16, 16, 16);
	}

	@Override
	public void drawTextureRegion(String name, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		flushQuads();
		this.context.method_25302(class_1921::method_62277, textureIds.computeIfAbsent(name, class_2960::method_60654), x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
	}

	/**
	 * Only class_1309 entities are drawn. The entity's body yaw, yaw, pitch and the two prev
	 * values are overwritten so it faces 180 + yaw with zero pitch. It is then drawn clipped to
	 * the box and centered on the box midpoint (x1 0 and x2 100 give x 50), and afterwards the
	 * saved values are written back.
	 */
	@Override
	public void drawEntityInInventory(Object target, int x1, int y1, int x2, int y2, float size, float yaw, float pitch) {
		if (target instanceof class_1309 entity) {
			flushQuads();
			// flip turns 180 degrees about Z and then has pitchRot, converted from degrees to
			// radians, multiplied in. pitchRot is also passed on alone.
			Quaternionf flip = new Quaternionf().rotateZ((float)Math.PI);
			Quaternionf pitchRot = new Quaternionf().rotateX(pitch * ((float)Math.PI / 180F));
			flip.mul(pitchRot);
			// Temporarily pose the entity, restored after drawing
			float oldBodyYaw = entity.field_6283;
			float oldYaw = entity.method_36454();
			float oldPitch = entity.method_36455();
			float oldPrevHeadYaw = entity.field_6259;
			float oldPrevBodyYaw = entity.field_6241;
			entity.field_6283 = 180.0F + yaw;
			entity.method_36456(180.0F + yaw);
			entity.method_36457(0.0F);
			entity.field_6241 = entity.method_36454();
			entity.field_6259 = entity.method_36454();
			float entityScale = entity.method_55693();
			// The offset is half of method_17682() plus 0.0625 times entityScale. size is divided
			// by entityScale before drawing.
			Vector3f offset = new Vector3f(0.0F, entity.method_17682() / 2.0F + 0.0625F * entityScale, 0.0F);
			enableScissor(x1, y1, x2, y2);
			class_490.method_48472(this.context, (x1 + x2) / 2.0F, (y1 + y2) / 2.0F, size / entityScale, offset, flip, pitchRot, entity);
			disableScissor();
			entity.field_6283 = oldBodyYaw;
			entity.method_36456(oldYaw);
			entity.method_36457(oldPitch);
			entity.field_6259 = oldPrevHeadYaw;
			entity.field_6241 = oldPrevBodyYaw;
		}
	}

	/**
	 * The model is placed at the horizontal center of x1..x2 and at y2, then scaled so that 2.125
	 * model units fill 97% of the box height. Example: a box 200 high gives 0.97 * 200 / 2.125,
	 * about 91.29. The slim flag picks capeModelAlt.
	 */
	@Override
	public void drawCape(class_2960 texture, boolean slim, boolean showCape, int x1, int y1, int x2, int y2, float yawDegrees, float pitchDegrees, float value) {
		// Both models are created together, so checking capeModel alone is enough.
		if (capeModel == null) {
			capeModel = new class_591(createCapeModel(false), false);
			capeModelAlt = new class_591(createCapeModel(true), true);
		}
		class_591 model = (class_591)(slim ? capeModelAlt : capeModel);
		configureCapeModel(model.method_63512(), showCape, value);

		flushQuads();
		class_4587 matrices = this.context.method_51448();
		matrices.method_22903();
		matrices.method_46416(x1 + (x2 - x1) / 2.0F, y2, 100.0F);
		float capeScale = 0.97F * (y2 - y1) / 2.125F;
		matrices.method_22905(capeScale, capeScale, capeScale);
		matrices.method_46416(0.0F, -0.0625F, 0.0F);
		matrices.method_49278(class_7833.field_40714.rotationDegrees(yawDegrees), 0.0F, -1.0625F, 0.0F);
		matrices.method_22907(class_7833.field_40716.rotationDegrees(pitchDegrees));

		this.context.method_51452();
		class_308.method_56819(class_7833.field_40714.rotationDegrees(yawDegrees));
		// A second push flips z and lowers the model by 1.5 units. The first of the two pops below
		// undoes it, and the second undoes the outer placement, so the stack ends balanced.
		matrices.method_22903();
		matrices.method_22905(1.0F, 1.0F, -1.0F);
		matrices.method_46416(0.0F, -1.5F, 0.0F);
		this.context.method_64039(consumers -> model.method_60879(matrices, consumers.getBuffer(model.method_23500(texture)), 0xF000F0, class_4608.field_21444));

		matrices.method_22909();
		this.context.method_51452();
		class_308.method_24211();
		matrices.method_22909();
	}

	/**
	 * Adds a part named amethyst_cape under body. configureCapeModel looks it up by that same
	 * name, so the two names must match.
	 */
	private static class_630 createCapeModel(boolean slim) {
		class_5609 mesh = class_591.method_32028(class_5605.field_27715, slim);
		mesh.method_32111().method_32116("body").method_32117("amethyst_cape", class_5606.method_32108().method_32101(64, 0).method_32097(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F), class_5603.method_32091(0.0F, 0.0F, 2.0F, -0.12F, (float)Math.PI, 0.0F));
		return class_5607.method_32110(mesh, 128, 64).method_32109();
	}

	/**
	 * Runs on every drawCape because the models are shared between calls and wrappers. It resets
	 * the arm values, the cape's visibility and its field_3654 to the -0.12 set in
	 * createCapeModel.
	 */
	private static void configureCapeModel(class_630 model, boolean visible, float value) {
		model.method_32086("left_arm").field_3674 = 0.06283186F;
		model.method_32086("right_arm").field_3674 = -0.06283186F;
		class_630 cape = model.method_32086("body").method_32086("amethyst_cape");
		cape.field_3665 = visible;
		cape.field_3654 = -0.12F;
	}

	/**
	 * Pixels per GUI unit under the current pose, from the absolute x scale only. Example: a pose
	 * scale of 0.5 at GUI scale 3 gives 1.5.
	 */
	@Override
	public float getPixelScale() {
		return (float)(Math.abs(poseMatrix().m00()) * getGuiScale());
	}

	/**
	 * Maps a point through the pose and then the GUI scale, e.g. x 10 with an identity pose at GUI
	 * scale 2 gives 20. addQuad divides by the GUI scale again, so its inputs are in this space.
	 */
	@Override
	public float toScreenX(float x, float y) {
		return (float)(transformX(poseMatrix(), x, y) * getGuiScale());
	}

	@Override
	public float toScreenY(float x, float y) {
		return (float)(transformY(poseMatrix(), x, y) * getGuiScale());
	}

	/**
	 * A texture different from the open batch's flushes that batch first, so each batch holds one
	 * texture and quads draw in call order. Storage comes from the parked spare arrays when
	 * present, otherwise from fresh arrays sized for 64 quads.
	 */
	@Override
	public void addQuad(class_2960 texture, float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2, int color) {
		if (this.currentTexture != null && !texture.equals(this.currentTexture)) flushBatch();
		this.currentTexture = texture;
		if (this.colors == null) {
			// Reuse the arrays parked by the last flush, if any
			if (spareColors != null) {
				this.positions = spareVertices;
				this.uvs = spareUvs;
				this.colors = spareColors;
				spareVertices = null;
				spareUvs = null;
				spareColors = null;
			} else {
				this.positions = new float[256];
				this.uvs = new float[256];
				this.colors = new int[64];
			}
		}
		// When full, colors doubles and positions and uvs grow to four floats per color slot.
		// Example: the 65th quad finds quadCount 64, so colors grows to 128 and the other two
		// arrays to 512.
		if (this.quadCount == this.colors.length) {
			this.colors = Arrays.copyOf(this.colors, this.quadCount * 2);
			this.positions = Arrays.copyOf(this.positions, this.quadCount * 8);
			this.uvs = Arrays.copyOf(this.uvs, this.quadCount * 8);
		}
		// Convert window pixels back to GUI units
		float guiScale = (float)getGuiScale();
		// Quad n uses indices n*4 to n*4+3 in both positions and uvs, the layout flushBatch reads.
		int base = this.quadCount * 4;
		this.positions[base] = x1 / guiScale;
		this.positions[base + 1] = y1 / guiScale;
		this.positions[base + 2] = x2 / guiScale;
		this.positions[base + 3] = y2 / guiScale;
		this.uvs[base] = u1;
		this.uvs[base + 1] = v1;
		this.uvs[base + 2] = u2;
		this.uvs[base + 3] = v2;
		this.colors[this.quadCount++] = color;
	}

	/**
	 * Draws all queued quads through one buffer for the batch texture, using the same vertex order
	 * as flushQuads with matching uvs. It then resets the count and texture and parks the arrays.
	 */
	@Override
	public void flushBatch() {
		if (this.quadCount == 0) return;
		// Positions are already transformed, so they are written with an identity matrix
		float depth = poseMatrix().m32();
		// The lambda reads these locals rather than the fields, which are reset and nulled below.
		float[] pos = this.positions;
		float[] uv = this.uvs;
		int[] col = this.colors;
		int count = this.quadCount;
		var tex = this.currentTexture;
		this.context.method_64039(bufferSource -> {
			class_4588 buffer = bufferSource.getBuffer(class_1921.method_23028(tex));
			for (int q = 0; q < count; q++) {
				int base = q * 4;
				int argb = col[q];
				buffer.method_22918(scratchMatrix, pos[base], pos[base + 1], depth).method_39415(argb).method_22913(uv[base], uv[base + 1]).method_60803(0xF000F0);
				buffer.method_22918(scratchMatrix, pos[base], pos[base + 3], depth).method_39415(argb).method_22913(uv[base], uv[base + 3]).method_60803(0xF000F0);
				buffer.method_22918(scratchMatrix, pos[base + 2], pos[base + 3], depth).method_39415(argb).method_22913(uv[base + 2], uv[base + 3]).method_60803(0xF000F0);
				buffer.method_22918(scratchMatrix, pos[base + 2], pos[base + 1], depth).method_39415(argb).method_22913(uv[base + 2], uv[base + 1]).method_60803(0xF000F0);
			}
		});
		this.context.method_51452();
		this.quadCount = 0;
		this.currentTexture = null;

		// Park the arrays for the next batch; only the largest set is kept
		if (spareColors == null || spareColors.length < this.colors.length) {
			spareVertices = this.positions;
			spareUvs = this.uvs;
			spareColors = this.colors;
		}
		this.positions = null;
		this.uvs = null;
		this.colors = null;
	}

	/**
	 * Names map to amethyst:icon/<name>, e.g. "close" becomes amethyst:icon/close, and are cached
	 * in iconIds.
	 */
	@Override
	public void drawIcon(String name, int x, int y, int size, int color) {
		flushQuads();
		this.context.method_52707(class_1921::method_62277, iconIds.computeIfAbsent(name, iconName -> class_2960.method_60655("amethyst", "icon/" + iconName)), x, y, size, size, color);
	}

	@Override
	public void pushMatrix() {
		this.context.method_51448().method_22903();
	}

	@Override
	public void popMatrix() {
		this.context.method_51448().method_22909();
	}

	/**
	 * Unlike rotate, translate and scale do not flush, because queued rectangles keep the
	 * positions computed when they were added.
	 */
	@Override
	public void translate(float x, float y) {
		this.context.method_51448().method_46416(x, y, 0.0F);
	}

	@Override
	public void scale(float f) {
		this.context.method_51448().method_22905(f, f, 1.0F);
	}

	@Override
	public void rotate(float degrees) {
		flushQuads();
		this.context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(degrees));
	}

	/**
	 * Flushing first keeps rectangles queued before this call out of the clip. The corners are
	 * mapped through the pose and rounded, e.g. a translation of 10.4 puts x1 0 at 10.
	 */
	@Override
	public void enableScissor(int x1, int y1, int x2, int y2) {
		flushQuads();
		var matrix = poseMatrix();
		this.context.method_44379(
			Math.round(transformX(matrix, x1, y1)), Math.round(transformY(matrix, x1, y1)),
			Math.round(transformX(matrix, x2, y2)), Math.round(transformY(matrix, x2, y2))
		);
	}

	/**
	 * Flushes so rectangles queued while the scissor was on are drawn clipped.
	 */
	@Override
	public void disableScissor() {
		flushQuads();
		this.context.method_44380();
	}
}
