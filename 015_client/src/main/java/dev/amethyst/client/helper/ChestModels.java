/*
 * Adds a model-loading hook that, after each block model is baked, wraps the models of seven
 * tested block classes so that extra geometry is drawn as ordinary block quads. For class_2185
 * blocks the wrapper builds a mesh at render time from the block entity's data and caches it. For
 * the other classes one mesh is built at bake time from a model-part layer definition, a pose
 * picked by block state and a sprite looked up from the block's material. emitModelPart turns
 * model-part cubes into quads for both paths, and BlockEntityFilter checks decide at render time
 * whether that geometry is emitted.
 */
package dev.amethyst.client.helper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import dev.amethyst.client.perf.BlockEntityFilter;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.renderer.v1.Renderer;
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
import net.minecraft.class_11515;
import net.minecraft.class_11582;
import net.minecraft.class_11959;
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

/**
 * Static-only holder, so the private constructor blocks instantiation.
 */
final class ChestModels {
	private ChestModels() {
	}

	static void registerChestModels() {
		// Returns before registering anything, and before touching BlockEntityFilter, when a mod
		// with id enhancedblockentities is loaded.
		if (FabricLoader.getInstance().isModLoaded("enhancedblockentities")) {
			return;
		}
		ModelLoadingPlugin.register(pluginContext ->
			pluginContext.modifyBlockModelAfterBake().register(ModelModifier.WRAP_LAST_PHASE, (ModelModifier.AfterBakeBlock) (model, bakeContext) -> {
				class_2680 state = bakeContext.state();
				if (state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_2336 || state.method_26204() instanceof class_2480
						|| state.method_26204() instanceof class_2244 || state.method_26204() instanceof class_2508 || state.method_26204() instanceof class_2551
						|| state.method_26204() instanceof class_2185) {
					// class_2185 also passes the test above but gets the caching wrapper, because
					// its mesh depends on block entity data read at render time and not on the
					// state alone.
					if (state.method_26204() instanceof class_2185) {
						return new CachedChestModel(model);
					}
					try {
						class_4730 material = getChestMaterial(state);
						// The material's texture id is looked up again against the atlas
						// class_1059.field_5275 through the baker's sprite getter, and the lambda
						// supplies a label string for that lookup.
						class_1058 sprite = bakeContext.baker().method_65732().method_65739(
							new class_4730(class_1059.field_5275, material.method_24147()),
							() -> "amethyst chest baking"
						);
						return new BakedChestModel(model, buildChestMesh(state, sprite));
					} catch (RuntimeException e) {
						LoggerFactory.getLogger("Amethyst").warn("Chest baking: no model for {}: {}", state, e.toString());
					}
				}
				// Blocks outside the tested classes, and states whose baking failed, keep their
				// model unchanged.
				return model;
			})
		);
		// ORing 0x1f sets the low five bits and keeps any bits set elsewhere. Both flags are set
		// only when the plugin was registered, because the early return skips them.
		BlockEntityFilter.filterFlags |= 0x1f;
		BlockEntityFilter.featureEnabled = true;
	}

	/**
	 * Checks run in order: class_2480 by its color (a null color gives field_21710), class_2244 by
	 * its color, class_2478 by method_24025, and anything else through a chest type plus a
	 * material variant.
	 */
	private static class_4730 getChestMaterial(class_2680 state) {
		if (state.method_26204() instanceof class_2480 colorBlock) {
			return colorBlock.method_10528() == null ? class_4722.field_21710 : class_4722.method_65532(colorBlock.method_10528());
		} else if (state.method_26204() instanceof class_2244 bedBlock) {
			return class_4722.method_65527(bedBlock.method_9487());
		} else if (state.method_26204() instanceof class_2478 signBlock) {
			return class_4722.method_33082(signBlock.method_24025());
		} else {
			// States without the field_12506 property fall back to field_12569, the same fallback
			// buildChestMesh uses, so the material and the mesh agree.
			class_2745 chestType = state.method_28498(class_2741.field_12506) ? state.method_11654(class_2741.field_12506) : class_2745.field_12569;
			class_11959.class_11960 material;
			// Order matters here: class_2336 wins first, then the global method_65559 condition
			// applies to all remaining blocks before their own class checks.
			if (state.method_26204() instanceof class_2336) {
				material = class_11959.class_11960.field_62697;
			} else if (class_826.method_65559()) {
				material = class_11959.class_11960.field_62698;
			} else if (state.method_26204() instanceof class_2531) {
				material = class_11959.class_11960.field_62699;
			} else if (state.method_26204() instanceof class_11582 variant) {
				// The switch expression has no default, so a value outside these four constants
				// would throw, and registerChestModels catches and logs that.
				material = switch (variant.method_72601()) {
					case field_28704 -> class_11959.class_11960.field_62700;
					case field_28705 -> class_11959.class_11960.field_62701;
					case field_28706 -> class_11959.class_11960.field_62702;
					case field_28707 -> class_11959.class_11960.field_62703;
				};
			} else {
				material = class_11959.class_11960.field_62704;
			}
			return class_4722.method_24062(material, chestType);
		}
	}

	/**
	 * Picks a model part and a pose made of translations, scales and rotations for each block
	 * class, then emits every cube with white color (-1), layer offset 0 and render type
	 * field_60925.
	 */
	private static Mesh buildChestMesh(class_2680 state, class_1058 sprite) {
		class_4587 poseStack = new class_4587();
		class_630 model;
		if (state.method_26204() instanceof class_2480) {
			model = class_602.method_62115().method_32109();
			// The lid's values are fixed before meshing because the mesh is baked once and cannot
			// follow later changes to the part.
			class_630 lid = model.method_32086("lid");
			lid.method_2851(0f, 24f, 0f);
			lid.field_3675 = 0f;
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			// This scale is applied after the centering translate, so it shrinks the geometry
			// slightly about the block center rather than toward a corner.
			poseStack.method_22905(0.9995f, 0.9995f, 0.9995f);
			poseStack.method_22907(state.method_11654(class_2480.field_11496).method_23224());
			// The (1, -1, -1) scale flips the Y and Z axes, and the translate after it works in
			// that flipped frame.
			poseStack.method_22905(1f, -1f, -1f);
			poseStack.method_46416(0f, -1f, 0f);
		} else if (state.method_26204() instanceof class_2478 signBlock) {
			boolean isWall = state.method_26204() instanceof class_2508;
			model = class_837.method_32154(isWall).method_32109();
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			// Rotates about field_40716 by the negated result of method_49814, in degrees.
			poseStack.method_22907(class_7833.field_40716.rotationDegrees(-signBlock.method_49814(state)));
			if (!isWall) {
				// Only non-wall variants get this offset, and because it comes after the rotation
				// it moves along the rotated axes.
				poseStack.method_46416(0f, -5f / 16f, -7f / 16f);
			}
			poseStack.method_22905(2f / 3f, -2f / 3f, -2f / 3f);
		} else if (state.method_26204() instanceof class_2244) {
			// Chooses one of two layer definitions by whether the field_9967 value equals
			// field_12560.
			model = (state.method_11654(class_2244.field_9967) == class_2742.field_12560 ? class_825.method_32136() : class_825.method_32137()).method_32109();
			poseStack.method_46416(0f, 9f / 16f, 0f);
			poseStack.method_22907(class_7833.field_40714.rotationDegrees(90f));
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			// The translates on either side make this rotation pivot on the block center. For
			// example, a method_10144 result of 90 gives 270 degrees.
			poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f + state.method_11654(class_2244.field_11177).method_10144()));
			poseStack.method_46416(-0.5f, -0.5f, -0.5f);
		} else {
			// Uses the same fallback as getChestMaterial, and each of the three chest types maps
			// to its own layer definition.
			class_2745 chestType = state.method_28498(class_2741.field_12506) ? state.method_11654(class_2741.field_12506) : class_2745.field_12569;
			class_5607 layerDefinition = switch (chestType) {
				case field_12569 -> class_9944.method_62070();
				case field_12574 -> class_9944.method_62072();
				case field_12571 -> class_9944.method_62071();
			};
			model = layerDefinition.method_32109();
			poseStack.method_46416(0.5f, 0.5f, 0.5f);
			// Negating the facing angle turns a value of 90 into a rotation of -90 degrees about
			// the center point (0.5, 0.5, 0.5).
			poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.method_11654(class_2741.field_12481).method_10144()));
			poseStack.method_46416(-0.5f, -0.5f, -0.5f);
		}
		MutableMesh mesh = Renderer.get().mutableMesh();
		emitModelPart(mesh.emitter(), model, poseStack, sprite, -1, 0, class_11515.field_60925);
		// immutableCopy yields a Mesh that is independent of the mutable builder, so one instance
		// can serve every render of this state.
		return mesh.immutableCopy();
	}

	/**
	 * method_35745 walks the part tree under the pose. Each element of a part's field_3649 becomes
	 * one quad whose four comp_3184 entries give the positions, transformed by the entry's
	 * method_23761 matrix, and the UVs, mapped into the sprite.
	 */
	private static void emitModelPart(QuadEmitter emitter, class_630 modelPart, class_4587 poseStack, class_1058 sprite, int color, int layerOffset, class_11515 renderType) {
		Vector3f position = new Vector3f();
		Vector3f normal = new Vector3f();
		// A one-element array lets the lambda count visited parts across the whole walk.
		int[] counter = new int[]{0};
		modelPart.method_35745(poseStack, (entry, name, childIndex, part) -> {
			// Push each part and layer slightly outward along its normal so stacked layers don't overlap
			float offset = (float) layerOffset / 256f + (float) (counter[0]++) / 4096f;
			for (class_630.class_593 cubeDef : part.field_3649) {
				entry.method_56821(cubeDef.comp_3185(), normal);
				class_630.class_618[] polys = cubeDef.comp_3184();
				// Only indices 0 to 3 are read, so each element is expected to carry at least four
				// vertices.
				for (int i = 0; i < 4; i++) {
					entry.method_23761().transformPosition(
						polys[i].method_74250(),
						polys[i].method_74251(),
						polys[i].method_74252(),
						position
					);
					emitter.pos(i, position.x + (normal.x * offset), position.y + (normal.y * offset), position.z + (normal.z * offset));
					emitter.uv(i, sprite.method_4580(polys[i].comp_3187()), sprite.method_4570(polys[i].comp_3188()));
					emitter.normal(i, normal.x, normal.y, normal.z);
					emitter.color(i, color);
				}
				emitter.nominalFace(class_2350.method_10147(normal.x, normal.y, normal.z));
				// With a null cull face the quad is never dropped by face culling. Ambient
				// occlusion is turned off and the render layer is fixed to the given type.
				emitter.cullFace(null);
				emitter.ambientOcclusion(TriState.FALSE);
				emitter.renderLayer(renderType);
				emitter.emit();
			}
		});
	}

	/**
	 * Reads the sprite from the running client's atlas at call time, unlike the bake path, which
	 * uses the baker's getter. Only buildBannerMesh calls this.
	 */
	private static class_1058 getChestSprite(class_4730 material) {
		return class_310.method_1551().method_72703().method_73030(
			new class_4730(class_1059.field_5275, material.method_24147())
		);
	}

	/**
	 * Stacks several passes over the same flag part: the base part and flag with baseSprite, a
	 * tinted field_49769 pass at layer offset 1, then each pattern at offsets 2, 3 and so on, each
	 * tinted by its own color.
	 */
	private static Mesh buildBannerMesh(class_2680 state, class_1767 baseColor, class_9307 patterns) {
		boolean standing = state.method_26204() instanceof class_2215;
		// Blocks of class_2215 use method_45482 of field_9924, others use method_10144 of their
		// field_11722 direction, and both values are negated.
		float rotation = standing
			? -class_7718.method_45482(state.method_11654(class_2215.field_9924))
			: -state.method_11654(class_2546.field_11722).method_10144();

		class_4587 poseStack = new class_4587();
		poseStack.method_46416(0.5f, 0f, 0.5f);
		poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotation));
		poseStack.method_22905(2f / 3f, -2f / 3f, -2f / 3f);

		MutableMesh mesh = Renderer.get().mutableMesh();
		QuadEmitter emitter = mesh.emitter();
		class_11515 renderType = class_11515.field_60925;

		class_1058 baseSprite = getChestSprite(class_1088.field_20847);
		emitModelPart(emitter, class_10378.method_65190(standing).method_32109(), poseStack, baseSprite, -1, 0, renderType);

		class_630 flagPart = class_10377.method_65189(standing).method_32109();
		class_630 flagModel = flagPart.method_32086("flag");
		// Setting field_3654 on the flag child before emitting means every flag pass below shares
		// that value.
		flagModel.field_3654 = -0.007853983f;
		emitModelPart(emitter, flagPart, poseStack, baseSprite, -1, 0, renderType);

		// ORing 0xff000000 forces full alpha whatever the high byte of method_7787 is, so 0x123456
		// becomes 0xFF123456.
		emitModelPart(emitter, flagPart, poseStack,
			getChestSprite(class_4722.field_49769),
			0xff000000 | baseColor.method_7787(), 1, renderType);

		// Indices 0 and 1 are taken by the earlier passes. Each pattern is pushed a further 1/256
		// along the normals than the one before it.
		int layerIndex = 2;
		for (class_9307.class_9308 layer : patterns.comp_2428()) {
			class_4730 material = class_4722.field_56357.method_67273(layer.comp_2429().comp_349().comp_2456());
			emitModelPart(emitter, flagPart, poseStack,
				getChestSprite(material),
				0xff000000 | layer.comp_2430().method_7787(), layerIndex++, renderType);
		}

		return mesh.immutableCopy();
	}

	/**
	 * Used for class_2185 blocks. Meshes are built on demand for each (state, base color,
	 * patterns) key and kept in a ConcurrentHashMap so that concurrent emitQuads calls can share
	 * it.
	 */
	private static final class CachedChestModel extends WrapperBlockStateModel {
		private final Map<List<Object>, Mesh> cache = new ConcurrentHashMap<>();
		private static final int MAX_CACHE_SIZE = 1024;

		CachedChestModel(class_1087 wrapped) {
			super(wrapped);
		}

		@Override
		public void emitQuads(QuadEmitter emitter, class_1920 blockRenderView, class_2338 pos, class_2680 state, class_5819 random, Predicate<class_2350> cullTest) {
			super.emitQuads(emitter, blockRenderView, pos, state, random, cullTest);

			// Extra geometry is added only when the extra filter is active, the block at pos still
			// matches the state's block, and the block entity there is a class_2573. Otherwise
			// only the wrapped quads are emitted.
			if (BlockEntityFilter.isExtraFilterActive() && blockRenderView.method_8320(pos).method_26204() == state.method_26204()
					&& blockRenderView.method_8321(pos) instanceof class_2573 banner) {
				// Instead of evicting single entries, the whole map is emptied once it holds more
				// than 1024 entries, for example on the call that finds 1025, and entries are
				// rebuilt on demand.
				if (cache.size() > MAX_CACHE_SIZE) cache.clear();
				class_1767 baseColor = banner.method_10908();
				class_9307 patterns = banner.method_58122();
				// List.of throws on null elements, and two keys are equal when state, color and
				// patterns are equal, so equal banners share one mesh.
				List<Object> key = List.of(state, baseColor, patterns);
				cache.computeIfAbsent(key, k -> ChestModels.buildBannerMesh(state, baseColor, patterns)).outputTo(emitter);
			}
		}

		/**
		 * Returning null gives the geometry no key, since the quads vary with the block entity at
		 * pos.
		 */
		public Object createGeometryKey(class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random) {
			return null;
		}
	}

	/**
	 * Holds the mesh built at bake time for its state and appends it after the wrapped model's
	 * quads.
	 */
	private static final class BakedChestModel extends WrapperBlockStateModel {
		private final Mesh mesh;

		BakedChestModel(class_1087 wrapped, Mesh mesh) {
			super(wrapped);
			this.mesh = mesh;
		}

		@Override
		public void emitQuads(QuadEmitter emitter, class_1920 blockRenderView, class_2338 pos, class_2680 state, class_5819 random, Predicate<class_2350> cullTest) {
			super.emitQuads(emitter, blockRenderView, pos, state, random, cullTest);
			// The mesh is added only when BlockEntityFilter reports pos visible and the block at
			// pos matches the state's block.
			if (BlockEntityFilter.isVisible(pos) && blockRenderView.method_8320(pos).method_26204() == state.method_26204()) {
				mesh.outputTo(emitter);
			}
		}

		public Object createGeometryKey(class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random) {
			return null;
		}
	}
}
