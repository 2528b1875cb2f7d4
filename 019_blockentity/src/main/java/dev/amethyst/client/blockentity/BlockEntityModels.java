/*
 * Wraps the baked block-state models of seven block classes so that, besides their own quads, they
 * emit geometry built from entity-style model parts. register hooks model baking; class_2185
 * states get a CachedBannerModel that builds meshes from block entity data when rendered, while
 * the other classes get a SingleMeshModel whose mesh is baked once from getMaterial's sprite and
 * buildMesh. Both paths turn model parts into quads through emitModelPart, and both wrappers check
 * RenderSettings before adding their mesh.
 */
package dev.amethyst.client.blockentity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import dev.amethyst.client.render.RenderSettings;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.renderer.v1.Renderer;
import net.fabricmc.fabric.api.renderer.v1.material.BlendMode;
import net.fabricmc.fabric.api.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10377;
import net.minecraft.class_10378;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_1088;
import net.minecraft.class_1767;
import net.minecraft.class_1920;
import net.minecraft.class_2185;
import net.minecraft.class_2215;
import net.minecraft.class_2244;
import net.minecraft.class_2281;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2478;
import net.minecraft.class_2480;
import net.minecraft.class_2508;
import net.minecraft.class_2531;
import net.minecraft.class_2546;
import net.minecraft.class_2551;
import net.minecraft.class_2573;
import net.minecraft.class_2582;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2745;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4722;
import net.minecraft.class_4730;
import net.minecraft.class_5607;
import net.minecraft.class_5819;
import net.minecraft.class_602;
import net.minecraft.class_630;
import net.minecraft.class_7718;
import net.minecraft.class_7833;
import net.minecraft.class_825;
import net.minecraft.class_826;
import net.minecraft.class_837;
import net.minecraft.class_9307;
import net.minecraft.class_9944;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

final class BlockEntityModels {
	private BlockEntityModels() {
	}

	/**
	 * Adds the model plugin and switches RenderSettings on; when the mod with id
	 * enhancedblockentities is loaded it returns first, so neither the wrappers nor the flag
	 * changes apply.
	 */
	static void register() {
		if (FabricLoader.getInstance().isModLoaded("enhancedblockentities")) {
			return;
		}
		// Registered in WRAP_LAST_PHASE, so model is whatever earlier phases produced; a state
		// outside the listed classes gets it back unchanged.
		ModelLoadingPlugin.register(context -> context.modifyBlockModelAfterBake().register(ModelModifier.WRAP_LAST_PHASE, (ModelModifier.AfterBakeBlock) (model, bakeContext) -> {
			class_2680 state = bakeContext.state();
			if (state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_2336 
					|| state.method_26204() instanceof class_2480 || state.method_26204() instanceof class_2244 
					|| state.method_26204() instanceof class_2508 || state.method_26204() instanceof class_2551 
					|| state.method_26204() instanceof class_2185) {
				// class_2185 passes the outer test but returns here before the try, because its
				// mesh depends on block entity data and is built per render, not at bake time.
				if (state.method_26204() instanceof class_2185) {
					return new CachedBannerModel(model);
				}
				try {
					// The material only supplies a texture id; the sprite is looked up by that id
					// in atlas class_1059.field_5275 through the bake context's baker.
					class_4730 chestMaterial = getMaterial(state);
					class_1058 sprite = bakeContext.baker().method_65732().method_65739(new class_4730(class_1059.field_5275, chestMaterial.method_24147()), () -> "amethyst chest baking");
					return new SingleMeshModel(model, buildMesh(state, sprite));
				} catch (RuntimeException e) {
					LoggerFactory.getLogger("Amethyst").warn("Chest baking: no model for {}: {}", state, e.toString());
					return model;
				}
			}
			return model;
		}));
		// ORs in the low five bits, leaving any bits already set in flags.
		RenderSettings.flags |= 0x1F;
		RenderSettings.enabled = true;
	}

	/**
	 * Tests run in this order: class_2480, class_2244, class_2478, class_2336, and only then the
	 * chest-type table.
	 */
	private static class_4730 getMaterial(class_2680 state) {
		if (state.method_26204() instanceof class_2480 shulkerBox) {
			// A class_2480 with a null method_10528 value gets the fixed field_21710 material
			// instead of a per-value one.
			return shulkerBox.method_10528() == null ? class_4722.field_21710 : class_4722.method_65532(shulkerBox.method_10528());
		}
		if (state.method_26204() instanceof class_2244 bedBlock) {
			return class_4722.method_65527(bedBlock.method_9487());
		}
		if (state.method_26204() instanceof class_2478 signBlock) {
			return class_4722.method_33082(signBlock.method_24025());
		}
		// States without the field_12506 property count as field_12569, so the switch below always
		// has a case.
		class_2745 chestType = state.method_28498(class_2741.field_12506) ? state.method_11654(class_2741.field_12506) : class_2745.field_12569;
		// class_2336 ignores chestType and always gets field_21723.
		if (state.method_26204() instanceof class_2336) {
			return class_4722.field_21723;
		}
		// Each case builds the same three-entry table and takes index 0, 1 or 2 for field_12569,
		// field_12574 and field_12571; the table is chosen by class_826.method_65559, then by
		// class_2531. For example a class_2531 state of type field_12574 with method_65559 false
		// yields field_21715.
		return switch (chestType) {
			case field_12569 -> (class_826.method_65559()
				? new class_4730[] {
					class_4722.field_21717,
					class_4722.field_21718,
					class_4722.field_21719
				}
				: (state.method_26204() instanceof class_2531
					? new class_4730[] {
						class_4722.field_21714,
						class_4722.field_21715,
						class_4722.field_21716
					}
					: new class_4730[] {
						class_4722.field_21720,
						class_4722.field_21721,
						class_4722.field_21722
					}))[0];
			case field_12574 -> (class_826.method_65559()
				? new class_4730[] {
					class_4722.field_21717,
					class_4722.field_21718,
					class_4722.field_21719
				}
				: (state.method_26204() instanceof class_2531
					? new class_4730[] {
						class_4722.field_21714,
						class_4722.field_21715,
						class_4722.field_21716
					}
					: new class_4730[] {
						class_4722.field_21720,
						class_4722.field_21721,
						class_4722.field_21722
					}))[1];
			case field_12571 -> (class_826.method_65559()
				? new class_4730[] {
					class_4722.field_21717,
					class_4722.field_21718,
					class_4722.field_21719
				}
				: (state.method_26204() instanceof class_2531
					? new class_4730[] {
						class_4722.field_21714,
						class_4722.field_21715,
						class_4722.field_21716
					}
					: new class_4730[] {
						class_4722.field_21720,
						class_4722.field_21721,
						class_4722.field_21722
					}))[2];
		};
	}

	/**
	 * Chooses the part tree and pose by block class, then flattens every part into one mesh with
	 * color -1 and layer 0.
	 */
	private static Mesh buildMesh(class_2680 state, class_1058 sprite) {
		class_4587 poseStack = new class_4587();
		class_630 model;
		if (state.method_26204() instanceof class_2480) {
			model = class_602.method_62115().method_32109();
			class_630 lid = model.method_32086("lid");
			// Sets the lid's pivot to (0, 24, 0) and zeroes its field_3675 before emitting, so the
			// mesh uses that fixed lid pose.
			lid.method_2851(0.0f, 24.0f, 0.0f);
			lid.field_3675 = 0.0f;
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			// Shrinks by 0.05% about the block centre, keeping the geometry just inside the unit
			// cube.
			poseStack.method_22905(0.9995f, 0.9995f, 0.9995f);
			poseStack.method_22907(state.method_11654(class_2480.field_11496).method_23224());
			// Scaling by (1, -1, -1) flips Y and Z, so the -1 Y step that follows is applied in
			// the flipped frame.
			poseStack.method_22905(1.0f, -1.0f, -1.0f);
			poseStack.method_46416(0.0f, -1.0f, 0.0f);
		} else if (state.method_26204() instanceof class_2478 signBlock) {
			boolean isStanding = state.method_26204() instanceof class_2508;
			model = class_837.method_32154(isStanding).method_32109();
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			// Turns about the centre by the negated method_49814 angle; only non-class_2508 states
			// also shift by (0, -0.3125, -0.4375), i.e. 5/16 and 7/16, in the turned frame.
			poseStack.method_22907(class_7833.field_40716.rotationDegrees(-signBlock.method_49814(state)));
			if (!isStanding) {
				poseStack.method_46416(0.0f, -0.3125f, -0.4375f);
			}
			// Two-thirds scale with Y and Z negated.
			poseStack.method_22905(0.6666667f, -0.6666667f, -0.6666667f);
		} else if (state.method_26204() instanceof class_2244) {
			boolean isHead = state.method_11654(class_2244.field_9967) == class_2742.field_12560;
			model = (isHead 
				? class_825.method_32136()
				: class_825.method_32137()).method_32109();
			// Raises by 9/16 and turns 90 degrees on field_40714, then turns about the centre by
			// 180 plus the facing's method_10144 value; a value of 90 gives 270 degrees.
			poseStack.method_46416(0.0f, 0.5625f, 0.0f);
			poseStack.method_22907(class_7833.field_40714.rotationDegrees(90.0f));
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			poseStack.method_22907(class_7833.field_40718.rotationDegrees(180.0f + state.method_11654(class_2244.field_11177).method_10144()));
			poseStack.method_46416(-0.5f, -0.5f, -0.5f);
		} else {
			class_2745 chestType = state.method_28498(class_2741.field_12506) ? state.method_11654(class_2741.field_12506) : class_2745.field_12569;
			class_5607 layer = switch (chestType) {
				case field_12569 -> class_9944.method_62070();
				case field_12574 -> class_9944.method_62072();
				case field_12571 -> class_9944.method_62071();
			};
			model = layer.method_32109();
			// Turns about the block centre by the negated method_10144 of field_12481, using the
			// same field_12569 default as getMaterial.
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.method_11654(class_2741.field_12481).method_10144()));
			poseStack.method_46416(-0.5f, -0.5f, -0.5f);
		}
		MutableMesh mesh = Renderer.get().mutableMesh();
		emitModelPart(mesh.emitter(), model, poseStack, sprite, -1, 0);
		// The immutable copy lets one mesh be output at every position with this state.
		return mesh.immutableCopy();
	}

	/**
	 * method_35745 hands each part its pose entry; every entry of the part's field_3649 becomes
	 * one four-vertex quad with the given sprite, ARGB color and depth layer.
	 */
	private static void emitModelPart(QuadEmitter emitter, class_630 modelPart, class_4587 poseStack, class_1058 sprite, int color, int layer) {
		Vector3f pos = new Vector3f();
		Vector3f normal = new Vector3f();
		// The one-element array lets the lambda count parts; it restarts at 0 per call. With layer
		// 2, the third part gets offset 2/256 + 2/4096 ≈ 0.0083, so each higher layer sits further
		// out.
		int[] counter = {0};
		modelPart.method_35745(poseStack, (entry, path, index, part) -> {
			// Pushes each part slightly out along its normal so stacked layers do not z-fight
			float offset = layer / 256.0f + counter[0]++ / 4096.0f;
			for (class_630.class_593 cube : part.field_3649) {
				entry.method_56821(cube.comp_3185(), normal);
				class_630.class_618[] vertices = cube.comp_3184();
				for (int v = 0; v < 4; ++v) {
					// Part coordinates are divided by 16 before the pose matrix, so 16 model units
					// become one block unit.
					entry.method_23761().transformPosition(vertices[v].comp_3186().x() / 16.0f, vertices[v].comp_3186().y() / 16.0f, vertices[v].comp_3186().z() / 16.0f, pos);
					emitter.pos(v, pos.x + normal.x * offset, pos.y + normal.y * offset, pos.z + normal.z * offset);
					// The stored UVs are mapped into the sprite's region of the atlas.
					emitter.uv(v, sprite.method_4580(vertices[v].comp_3187()), sprite.method_4570(vertices[v].comp_3188()));
					emitter.normal(v, normal.x, normal.y, normal.z);
					emitter.color(v, color);
				}
				emitter.nominalFace(class_2350.method_10147(normal.x, normal.y, normal.z));
				// With cullFace null, no quad is dropped because of a neighbouring block.
				emitter.cullFace(null);
				// Every quad uses cutout blending with ambient occlusion off.
				emitter.material(Renderer.get().materialFinder().ambientOcclusion(TriState.FALSE).blendMode(BlendMode.CUTOUT).find());
				emitter.emit();
			}
		});
	}

	/**
	 * Reads from the running client's atlas field_5275, unlike register, which goes through the
	 * bake context.
	 */
	private static class_1058 getSprite(class_4730 material) {
		return class_310.method_1551().method_1554().method_24153(class_1059.field_5275).method_4608(material.method_24147());
	}

	private static Mesh buildBannerMesh(class_2680 state, class_1767 color, class_9307 patterns) {
		boolean isStanding = state.method_26204() instanceof class_2215;
		// class_2215 states take the angle from class_7718.method_45482 of field_9924, others from
		// the facing's method_10144; either is negated.
		float rotation = isStanding
			? -class_7718.method_45482(state.method_11654(class_2215.field_9924))
			: -state.method_11654(class_2546.field_11722).method_10144();
		class_4587 poseStack = new class_4587();
		// Only X and Z are centred; Y starts at 0.
		poseStack.method_46416(0.5f, 0.0f, 0.5f);
		poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotation));
		poseStack.method_22905(0.6666667f, -0.6666667f, -0.6666667f);
		MutableMesh mesh = Renderer.get().mutableMesh();
		QuadEmitter emitter = mesh.emitter();
		class_1058 baseSprite = getSprite(class_1088.field_20847);
		class_630 baseModel = class_10378.method_65190(isStanding).method_32109();
		emitModelPart(emitter, baseModel, poseStack, baseSprite, -1, 0);
		class_630 flagModel = class_10377.method_65189(isStanding).method_32109();
		flagModel.method_32086("flag").field_3654 = -0.007853983f;
		// The flag is emitted in the base sprite at layer 0, then in field_49769 tinted with the
		// base color at layer 1, then once per pattern from layer 2 up.
		emitModelPart(emitter, flagModel, poseStack, baseSprite, -1, 0);
		// OR-ing 0xFF000000 forces full alpha: 0x123456 becomes 0xFF123456.
		emitModelPart(emitter, flagModel, poseStack, getSprite(class_4722.field_49769), 0xFF000000 | color.method_7787(), 1);
		// Patterns go out in comp_2428 order, each a layer higher, so later entries sit further
		// out.
		int layerIndex = 2;
		for (class_9307.class_9308 patternLayer : patterns.comp_2428()) {
			emitModelPart(emitter, flagModel, poseStack, getSprite(class_4722.field_56357.method_67273(((class_2582) patternLayer.comp_2429().comp_349()).comp_2456())), 0xFF000000 | patternLayer.comp_2430().method_7787(), layerIndex++);
		}
		return mesh.immutableCopy();
	}

	private static final class SingleMeshModel extends WrapperBlockStateModel {
		private final Mesh mesh;

		SingleMeshModel(class_1087 bakedModel, Mesh mesh) {
			super(bakedModel);
			this.mesh = mesh;
		}

		/**
		 * The wrapped quads are always emitted; the mesh is added only when
		 * RenderSettings.isEnabledAt(pos) holds and the block at pos in blockView matches state's
		 * block.
		 */
		@Override
		public void emitQuads(QuadEmitter emitter, class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random, Predicate<class_2350> predicate) {
			super.emitQuads(emitter, blockView, pos, state, random, predicate);
			if (!RenderSettings.isEnabledAt(pos) || blockView.method_8320(pos).method_26204() != state.method_26204()) {
				return;
			}
			this.mesh.outputTo(emitter);
		}

		public Object createGeometryKey(class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random) {
			return null;
		}
	}

	private static final class CachedBannerModel extends WrapperBlockStateModel {
		/**
		 * ConcurrentHashMap lets concurrent callers share the cache; List keys compare element by
		 * element.
		 */
		private final Map<List<Object>, Mesh> meshCache = new ConcurrentHashMap<List<Object>, Mesh>();
		private static final int MAX_CACHE_SIZE = 1024;

		CachedBannerModel(class_1087 bakedModel) {
			super(bakedModel);
		}

		@Override
		public void emitQuads(QuadEmitter emitter, class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random, Predicate<class_2350> predicate) {
			super.emitQuads(emitter, blockView, pos, state, random, predicate);
			// Uses the position-independent RenderSettings.isEnabled and also requires a
			// class_2573 block entity at pos to supply color and patterns.
			if (!RenderSettings.isEnabled() || blockView.method_8320(pos).method_26204() != state.method_26204() || !(blockView.method_8321(pos) instanceof class_2573 banner)) {
				return;
			}
			// Size is checked before insertion, so the map can reach 1025 entries; the next call
			// then clears it entirely.
			if (this.meshCache.size() > MAX_CACHE_SIZE) {
				this.meshCache.clear();
			}
			class_1767 color = banner.method_10908();
			class_9307 patterns = banner.method_58122();
			// computeIfAbsent builds each mesh once per key; List.of rejects nulls, so color and
			// patterns must be non-null.
			this.meshCache.computeIfAbsent(List.of(state, color, patterns), list -> buildBannerMesh(state, color, patterns)).outputTo(emitter);
		}

		public Object createGeometryKey(class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random) {
			return null;
		}
	}
}
