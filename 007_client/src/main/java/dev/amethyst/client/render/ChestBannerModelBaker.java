/*
 * Replaces the baked block models of chests, ender chests, shulker boxes and banners with wrappers
 * that add the block entity geometry as static quads to the chunk mesh. register installs a model
 * modifier that decides, per block state, whether to wrap and how. Chest and shulker meshes are
 * built once at model load by bakeChestMesh, which posits the part tree and passes it to emitPart.
 * Banner meshes depend on the block entity's colors and patterns, so BannerModelWrapper builds
 * them lazily at emit time through bakeBannerMesh and caches them. Both wrappers consult
 * ChestBaker before emitting, so that class's switches decide at draw time whether the extra
 * geometry appears.
 */
package dev.amethyst.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.amethyst.client.model.ChestBaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.monster.shulker.ShulkerModel;
import net.minecraft.client.model.object.banner.BannerFlagModel;
import net.minecraft.client.model.object.banner.BannerModel;
import net.minecraft.client.model.object.chest.ChestModel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrappedChestBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Registers a model loading plugin that wraps chest, ender chest, shulker box and
 * banner block models so their block entity geometry is emitted as static quads.
 * Chest and shulker meshes are baked once per block state; banner meshes are built
 * per base color and pattern list and cached.
 */
final class ChestBannerModelBaker {
    private ChestBannerModelBaker() {}

    static void register() {
        // When the other mod is present, neither the plugin nor the ChestBaker flags below are
        // set, so ChestBaker sees modelBakingRegistered as false.
        if (FabricLoader.getInstance().isModLoaded("enhancedblockentities")) {
            return; // leave the models alone when Enhanced Block Entities is loaded
        }
        ModelLoadingPlugin.register(ctx -> ctx.modifyBlockModelAfterBake().register(
            ModelModifier.WRAP_LAST_PHASE,
            (ModelModifier.AfterBakeBlock) (model, context) -> {
                // Runs after each block state model is baked; any block outside the four handled
                // families gets its model back unchanged.
                BlockState state = context.state();
                if (!(state.getBlock() instanceof ChestBlock) && !(state.getBlock() instanceof EnderChestBlock) && !(state.getBlock() instanceof ShulkerBoxBlock) && !(state.getBlock() instanceof AbstractBannerBlock)) {
                    return model;
                }
                // Banners are wrapped without baking here, because their mesh depends on the block
                // entity's base color and pattern layers, which only exist in the level.
                if (state.getBlock() instanceof AbstractBannerBlock) {
                    return new BannerModelWrapper(model);
                }
                // Sprite lookup and mesh baking happen once per block state; any RuntimeException
                // is logged and the plain model is kept, so one bad state does not break model
                // loading.
                try {
                    SpriteId spriteId = getChestSpriteId(state);
                    TextureAtlasSprite sprite = context.baker().materials().get(new Material(spriteId.texture()), () -> "amethyst chest baking").sprite();
                    return new ChestModelWrapper(model, bakeChestMesh(state, sprite));
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("Amethyst").warn("Chest baking: no model for {}: {}", state, e.toString());
                    return model;
                }
            }
        ));
        // These flags are set only after the plugin is registered, so ChestBaker can tell whether
        // static chest and banner meshes will exist.
        ChestBaker.bakedFeatures |= 0x13;
        ChestBaker.modelBakingRegistered = true;
    }

    /** Vanilla chest sprite for this block state. */
    private static SpriteId getChestSpriteId(BlockState state) {
        // Shulker boxes return early with their dye sprite, or the default shulker sprite when the
        // block has no color.
        if (state.getBlock() instanceof ShulkerBoxBlock shulker) {
            DyeColor color = shulker.getColor();
            return color == null ? Sheets.DEFAULT_SHULKER_TEXTURE_LOCATION : Sheets.getShulkerBoxSprite(color);
        }
        // Blocks without a CHEST_TYPE property, such as ender chests, are treated as single
        // chests.
        ChestType type = state.hasProperty(BlockStateProperties.CHEST_TYPE)
            ? state.getValue(BlockStateProperties.CHEST_TYPE)
            : ChestType.SINGLE;
        ChestRenderState.ChestMaterialType materialType;
        // The order of checks sets priority: ender chests keep their own texture, while the
        // Christmas texture overrides trapped and copper chests as well as regular ones.
        if (state.getBlock() instanceof EnderChestBlock) {
            materialType = ChestRenderState.ChestMaterialType.ENDER_CHEST;
        } else if (ChestRenderer.xmasTextures()) {
            materialType = ChestRenderState.ChestMaterialType.CHRISTMAS;
        } else if (state.getBlock() instanceof TrappedChestBlock) {
            materialType = ChestRenderState.ChestMaterialType.TRAPPED;
        } else if (state.getBlock() instanceof CopperChestBlock copperChest) {
            // Each copper weathering state maps to its own material; the switch has no default, so
            // a new weathering value would fail to compile.
            materialType = switch (copperChest.getState()) {
                case UNAFFECTED -> ChestRenderState.ChestMaterialType.COPPER_UNAFFECTED;
                case EXPOSED -> ChestRenderState.ChestMaterialType.COPPER_EXPOSED;
                case WEATHERED -> ChestRenderState.ChestMaterialType.COPPER_WEATHERED;
                case OXIDIZED -> ChestRenderState.ChestMaterialType.COPPER_OXIDIZED;
            };
        } else {
            materialType = ChestRenderState.ChestMaterialType.REGULAR;
        }
        return Sheets.chooseSprite(materialType, type);
    }

    private static Mesh bakeChestMesh(BlockState state, TextureAtlasSprite sprite) {
        PoseStack pose = new PoseStack();
        ModelPart root;
        // The shulker lid is placed at y=24 with no spin, baking the box in its closed pose.
        if (state.getBlock() instanceof ShulkerBoxBlock) {
            root = ShulkerModel.createBoxLayer().bakeRoot();
            ModelPart lid = root.getChild("lid");
            lid.setPos(0.0F, 24.0F, 0.0F);
            lid.yRot = 0.0F;
            // Centers the model in the block, shrinks it very slightly, turns it to FACING, flips
            // Y and Z to convert model space, then shifts it down one unit.
            pose.translate(0.5F, 0.5F, 0.5F);
            pose.scale(0.9995F, 0.9995F, 0.9995F);
            pose.mulPose(state.getValue(ShulkerBoxBlock.FACING).getRotation());
            pose.scale(1.0F, -1.0F, -1.0F);
            pose.translate(0.0F, -1.0F, 0.0F);
        } else {
            ChestType type = state.hasProperty(BlockStateProperties.CHEST_TYPE)
                ? state.getValue(BlockStateProperties.CHEST_TYPE)
                : ChestType.SINGLE;
            // Left and right halves of a double chest use separate layers, so each half of the
            // pair bakes its own mesh.
            LayerDefinition layer = switch (type) {
                case SINGLE -> ChestModel.createSingleBodyLayer();
                case LEFT -> ChestModel.createDoubleBodyLeftLayer();
                case RIGHT -> ChestModel.createDoubleBodyRightLayer();
            };
            root = layer.bakeRoot();
            // Rotates about the block center by the negated facing angle; a chest facing NORTH
            // (toYRot 180) turns by -180 degrees.
            pose.translate(0.5F, 0.5F, 0.5F);
            pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()));
            pose.translate(-0.5F, -0.5F, -0.5F);
        }
        // The mesh is written through a mutable mesh and then copied to an immutable one that the
        // wrapper can reuse for every position.
        MutableMesh mesh = Renderer.get().mutableMesh();
        emitPart(mesh.emitter(), root, pose, sprite, -1, 0, ChunkSectionLayer.CUTOUT);
        return mesh.immutableCopy();
    }

    /**
     * Emits every cube face of the part tree as a textured quad, nudged along its
     * normal by a small offset per layer and per cube.
     */
    private static void emitPart(QuadEmitter quad, ModelPart part, PoseStack pose, TextureAtlasSprite sprite, int color, int layer, ChunkSectionLayer chunkLayer) {
        // vec and normal are scratch vectors reused for every vertex and face to avoid allocation
        // per quad.
        Vector3f vec = new Vector3f();
        Vector3f normal = new Vector3f();
        // A one-element array serves as a counter the lambda can increment, since captured locals
        // must be effectively final.
        int[] cubeCount = new int[]{0};
        part.visit(pose, (pose2, texName, idx, cube) -> {
            // Each cube is pushed outward along its face normals by layer/256 plus cubeIndex/4096,
            // so stacked layers and overlapping cubes do not z-fight; layer 2 on the third cube
            // gives 2/256 + 2/4096 = 0.0083 units.
            float offset = layer / 256F + cubeCount[0]++ / 4096F;
            for (ModelPart.Polygon face : cube.polygons) {
                pose2.transformNormal(face.normal(), normal);
                ModelPart.Vertex[] cv = face.vertices();
                // Each polygon is treated as exactly four vertices, matching the quad emitter.
                for (int i = 0; i < 4; i++) {
                    pose2.pose().transformPosition(cv[i].worldX(), cv[i].worldY(), cv[i].worldZ(), vec);
                    quad.pos(i, vec.x + normal.x * offset, vec.y + normal.y * offset, vec.z + normal.z * offset);
                    quad.uv(i, sprite.getU(cv[i].u()), sprite.getV(cv[i].v()));
                    quad.normal(i, normal.x, normal.y, normal.z);
                    quad.color(i, color);
                }
                // The nominal face is the axis direction nearest the transformed normal; cull face
                // stays null so neighbors never hide these quads, and ambient occlusion is turned
                // off.
                quad.nominalFace(Direction.getApproximateNearest(normal.x, normal.y, normal.z));
                quad.cullFace(null);
                quad.ambientOcclusion(TriState.FALSE);
                quad.chunkLayer(chunkLayer);
                quad.emit();
            }
        });
    }

    /** Resolves a sprite id's texture from the block atlas regardless of its own atlas. */
    private static TextureAtlasSprite getBlockSprite(SpriteId id) {
        // The texture path is kept and only the atlas is swapped to the block atlas, so the sprite
        // can be sampled by chunk geometry.
        return Minecraft.getInstance().getAtlasManager().get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, id.texture()));
    }

    /** Build the banner mesh. */
    private static Mesh bakeBannerMesh(BlockState state, DyeColor baseColor, BannerPatternLayers patterns) {
        // Standing banners take their angle from the 16-step ROTATION property; wall banners take
        // it from FACING.
        boolean standing = state.getBlock() instanceof BannerBlock;
        float yRot = standing
            ? -RotationSegment.convertToDegrees(state.getValue(BannerBlock.ROTATION))
            : -state.getValue(WallBannerBlock.FACING).toYRot();
        PoseStack pose = new PoseStack();
        pose.translate(0.5F, 0.0F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(yRot));
        // Scales to two thirds and flips Y and Z, with the origin at the bottom center of the
        // block.
        pose.scale(2.0F / 3, -(2.0F / 3), -(2.0F / 3));
        MutableMesh mesh = Renderer.get().mutableMesh();
        QuadEmitter quad = mesh.emitter();
        ChunkSectionLayer layer = ChunkSectionLayer.CUTOUT;
        // Pole and flag are first emitted with the plain base sprite at layer 0; the flag is then
        // redrawn at increasing layers, each offset further out along the normal.
        TextureAtlasSprite basePattern = getBlockSprite(Sheets.BANNER_BASE);
        emitPart(quad, BannerModel.createBodyLayer(standing).bakeRoot(), pose, basePattern, -1, 0, layer);
        ModelPart flag = BannerFlagModel.createFlagLayer(standing).bakeRoot();
        // The flag part is given a fixed small tilt about X before any of its passes, so every
        // flag layer shares the same pose.
        flag.getChild("flag").xRot = -0.007853983F;
        emitPart(quad, flag, pose, basePattern, -1, 0, layer);
        // ORing with -16777216 (0xFF000000) forces the alpha byte to fully opaque while keeping
        // the dye's RGB.
        emitPart(quad, flag, pose, getBlockSprite(Sheets.BANNER_PATTERN_BASE), -16777216 | baseColor.getTextureDiffuseColor(), 1, layer);
        // Pattern layers begin at 2, after the base flag (0) and the dyed base pattern (1); their
        // list order sets how far out each is drawn.
        int i = 2;
        for (BannerPatternLayers.Layer pl : patterns.layers()) {
            emitPart(quad, flag, pose, getBlockSprite(Sheets.BANNER_MAPPER.apply(((BannerPattern) pl.pattern().value()).assetId())),
                -16777216 | pl.color().getTextureDiffuseColor(), i++, layer);
        }
        return mesh.immutableCopy();
    }

    private static final class BannerModelWrapper extends WrapperBlockStateModel {
        /**
         * Keyed by block state, base color and pattern list; identical banners share one mesh.
         */
        private final Map<List<Object>, Mesh> cache = new ConcurrentHashMap<>();
        /**
         * The cache is not evicted per entry: once it grows past this size it is emptied entirely
         * and refilled on demand.
         */
        private static final int MAX_CACHE_SIZE = 1024;

        BannerModelWrapper(BlockStateModel wrapped) {
            super(wrapped);
        }

        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cullTest) {
            // The wrapped model's quads are always emitted; the banner mesh is added only when
            // ChestBaker allows it, the level still holds the same block at pos, and a banner
            // block entity is present there.
            super.emitQuads(emitter, level, pos, state, random, cullTest);
            if (ChestBaker.shouldEmitBanners() && level.getBlockState(pos).getBlock() == state.getBlock() && level.getBlockEntity(pos) instanceof BannerBlockEntity banner) {
                if (cache.size() > MAX_CACHE_SIZE) cache.clear();
                DyeColor baseColor = banner.getBaseColor();
                BannerPatternLayers patterns = banner.getPatterns();
                cache.computeIfAbsent(List.of(state, baseColor, patterns), key -> bakeBannerMesh(state, baseColor, patterns)).outputTo(emitter);
            }
        }

        @Override
        public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
            // No geometry key is given, since the emitted quads depend on level and block entity
            // checks made in emitQuads, not on the state alone.
            return null;
        }
    }

    private static final class ChestModelWrapper extends WrapperBlockStateModel {
        /**
         * Baked once for this wrapper's block state and reused for every position.
         */
        private final Mesh mesh;

        ChestModelWrapper(BlockStateModel wrapped, Mesh mesh) {
            super(wrapped);
            this.mesh = mesh;
        }

        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cullTest) {
            super.emitQuads(emitter, level, pos, state, random, cullTest);
            // The mesh is added only when ChestBaker allows it at this position and the level's
            // block there matches the one being modeled.
            if (ChestBaker.shouldEmitChest(pos) && level.getBlockState(pos).getBlock() == state.getBlock()) {
                this.mesh.outputTo(emitter);
            }
        }

        @Override
        public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
            // No geometry key is given, since whether the mesh is emitted depends on the position
            // check in emitQuads.
            return null;
        }
    }
}
