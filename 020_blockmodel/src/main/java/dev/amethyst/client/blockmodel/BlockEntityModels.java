/*
 * Adds the geometry that block-entity renderers draw for chests, ender chests, shulker boxes,
 * beds, signs and banners to those blocks' baked models, so it is drawn as static chunk quads. A
 * Fabric model-loading plugin wraps each matching baked model in the last wrap phase. For every
 * block except banners, a sprite is chosen and the vanilla entity model is transformed and emitted
 * into an immutable mesh once per state, held by ChestWrapperModel. Banners get
 * BannerWrapperModel, which bakes a mesh on demand from the block entity's base color and patterns
 * and caches it. Both wrappers always emit the wrapped model first, then add their mesh only when
 * RenderOptions allows it and the level's block at the position matches the state's block.
 */
package dev.amethyst.client.blockmodel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import net.minecraft.client.model.monster.shulker.ShulkerModel;
import net.minecraft.client.model.object.banner.BannerFlagModel;
import net.minecraft.client.model.object.banner.BannerModel;
import net.minecraft.client.model.object.chest.ChestModel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.blockentity.BedRenderer;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.StandingSignRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState.ChestMaterialType;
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
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrappedChestBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

import dev.amethyst.client.options.RenderOptions;

/**
 * Bakes chests, ender chests, shulker boxes, beds, signs and banners into their
 * block models through Fabric's
 * {@link net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel}.
 */
final class BlockEntityModels {

    private BlockEntityModels() {}

    /**
     * Registers the plugin and then sets the RenderOptions flags; on the early return below,
     * neither the plugin nor the flags are touched.
     */
    static void register2() {
        // Enhanced Block Entities already handles these blocks.
        if (FabricLoader.getInstance().isModLoaded("enhancedblockentities")) {
            return;
        }
        // Wraps the block models after baking and adds the block-entity geometry
        // to their output.
        ModelLoadingPlugin.register(pluginContext -> pluginContext.modifyBlockModelAfterBake()
                .register(ModelModifier.WRAP_LAST_PHASE,
                        (model, context) -> {
                    BlockState state = context.state();
                    // Any other block falls through to return its model unchanged.
                    if (state.getBlock() instanceof ChestBlock
                            || state.getBlock() instanceof EnderChestBlock
                            || state.getBlock() instanceof ShulkerBoxBlock
                            || state.getBlock() instanceof BedBlock
                            || state.getBlock() instanceof StandingSignBlock
                            || state.getBlock() instanceof WallSignBlock
                            || state.getBlock() instanceof AbstractBannerBlock) {
                        if (state.getBlock() instanceof AbstractBannerBlock) {
                            // Banners are data-driven: the mesh depends on the
                            // block entity, so it is baked lazily per entity
                            // state and keyed by (state, color, patterns).
                            return new BannerWrapperModel(model);
                        }
                        // A RuntimeException from the sprite lookup or the baking only logs a
                        // warning, and the unwrapped model is returned, so that state just lacks
                        // the extra geometry.
                        try {
                            SpriteId spriteId = selectSprite(state);
                            // The sprite is resolved through the baker's material lookup at bake
                            // time; the lambda only supplies a descriptive name for that lookup.
                            TextureAtlasSprite sprite = context.baker().materials()
                                    .get(new Material(spriteId.texture()), () -> "amethyst chest baking").sprite();
                            return new ChestWrapperModel(model, bakeModelMesh(state, sprite));
                        } catch (RuntimeException e) {
                            LoggerFactory.getLogger("Amethyst")
                                    .warn("Chest baking: no model for {}: {}", state, e.toString());
                        }
                    }
                    return model;
                }));
        // ORs in the low five bits (0b11111 = 31) and keeps any bits already set; what each bit
        // selects is defined in RenderOptions.
        RenderOptions.bakedBlockTypes |= 0b11111;
        RenderOptions.blockBakingEnabled = true;
    }

    // Picks the sprite the block-entity renderer would use for this state.
    private static SpriteId selectSprite(BlockState state) {
        // An undyed shulker box has a null color and uses the default texture.
        if (state.getBlock() instanceof ShulkerBoxBlock sb) {
            return sb.getColor() == null ? Sheets.DEFAULT_SHULKER_TEXTURE_LOCATION : Sheets.getShulkerBoxSprite(sb.getColor());
        }
        if (state.getBlock() instanceof BedBlock bedb) {
            return Sheets.getBedSprite(bedb.getColor());
        }
        if (state.getBlock() instanceof SignBlock signb) {
            return Sheets.getSignSprite(signb.type());
        }

        // Blocks without a CHEST_TYPE property, such as ender chests, count as SINGLE.
        ChestType kind = state.hasProperty(BlockStateProperties.CHEST_TYPE)
                ? state.getValue(BlockStateProperties.CHEST_TYPE) : ChestType.SINGLE;
        ChestMaterialType materialType;
        // The order of checks decides the texture: ender chests keep theirs even when the
        // Christmas textures are on, while those textures take priority over trapped and copper
        // chests, and any remaining ChestBlock is REGULAR.
        if (state.getBlock() instanceof EnderChestBlock)
            materialType = ChestMaterialType.ENDER_CHEST;
        else if (ChestRenderer.xmasTextures())
            materialType = ChestMaterialType.CHRISTMAS;
        else if (state.getBlock() instanceof TrappedChestBlock)
            materialType = ChestMaterialType.TRAPPED;
        else if (state.getBlock() instanceof CopperChestBlock copperChestBlock)
            materialType = switch (copperChestBlock.getState()){
                case UNAFFECTED -> ChestMaterialType.COPPER_UNAFFECTED;
                case EXPOSED -> ChestMaterialType.COPPER_EXPOSED;
                case WEATHERED -> ChestMaterialType.COPPER_WEATHERED;
                case OXIDIZED ->ChestMaterialType.COPPER_OXIDIZED;
            };
        else
            materialType = ChestMaterialType.REGULAR;


        return Sheets.chooseSprite(materialType, kind);
    }

    // Bakes the block-entity model of the state into a static mesh, placed with
    // the same transforms the block-entity renderers use.
    private static Mesh bakeModelMesh(BlockState state, TextureAtlasSprite sprite) {
        // dims builds the transform from model space into block space, and each branch repeats the
        // placement that block's renderer uses.
        ModelPart model;
        PoseStack dims = new PoseStack();
        if (state.getBlock() instanceof ShulkerBoxBlock) {
            // The lid is reset to its closed position and rotation, so the static mesh always
            // shows a closed box.
            model = ShulkerModel.createBoxLayer().bakeRoot();
            ModelPart lid = model.getChild("lid");
            lid.setPos(0f, 24f, 0f);
            lid.yRot = 0f;
            dims.translate(0.5f, 0.5f, 0.5f);
            // Scaling about the block center by 0.9995 keeps the box faces just inside the block
            // bounds rather than on them.
            dims.scale(0.9995f, 0.9995f, 0.9995f);
            dims.mulPose(state.getValue(ShulkerBoxBlock.FACING).getRotation());
            // Flips Y and Z to match the model's axes, then shifts by one block along the flipped
            // Y.
            dims.scale(1f, -1f, -1f);
            dims.translate(0f, -1f, 0f);
        } else if (state.getBlock() instanceof SignBlock signb) {
            boolean standing = state.getBlock() instanceof StandingSignBlock;
            model = StandingSignRenderer.createSignLayer(standing).bakeRoot();
            dims.translate(0.5f, 0.5f, 0.5f);
            // Rotates by the negated sign yaw about the block center; wall signs are then moved
            // 0.3125 down and 0.4375 along the rotated negative Z, and both kinds are drawn at
            // two-thirds scale with Y and Z flipped.
            dims.mulPose(Axis.YP.rotationDegrees(-signb.getYRotationDegrees(state)));
            if (!standing) dims.translate(0f, -0.3125f, -0.4375f);

            dims.scale(0.6666667f, -0.6666667f, -0.6666667f);
        } else if (state.getBlock() instanceof BedBlock) {
            // The bed's HEAD and FOOT states get separate meshes from their own layers.
            model = state.getValue(BedBlock.PART) == BedPart.HEAD ? BedRenderer.createHeadLayer().bakeRoot()
                    : BedRenderer.createFootLayer().bakeRoot();
            // The bed is raised by 0.5625, laid flat by a 90° turn about X, then turned about the
            // block center on Z by 180° plus the facing yaw; for a south-facing bed (yaw 0) that
            // is 180°.
            dims.translate(0f, 0.5625f, 0f);
            dims.mulPose(Axis.XP.rotationDegrees(90f));
            dims.translate(0.5f, 0.5f, 0.5f);
            dims.mulPose(Axis.ZP.rotationDegrees(180f + state.getValue(BedBlock.FACING).toYRot()));
            dims.translate(-0.5f, -0.5f, -0.5f);
        } else {
            ChestType part = state.hasProperty(BlockStateProperties.CHEST_TYPE)
                    ? state.getValue(BlockStateProperties.CHEST_TYPE) : ChestType.SINGLE;
            model = switch (part){
                case SINGLE -> ChestModel.createSingleBodyLayer().bakeRoot();
                case LEFT -> ChestModel.createDoubleBodyLeftLayer().bakeRoot();
                case RIGHT -> ChestModel.createDoubleBodyRightLayer().bakeRoot();
            };

            dims.translate(0.5f, 0.5f, 0.5f);
            // Rotates about the block center by the negated facing yaw, for example -180° for a
            // north-facing chest (yaw 180).
            dims.mulPose(Axis.YP.rotationDegrees(-state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()));
            dims.translate(-0.5f, -0.5f, -0.5f);
        }
        MutableMesh meshBuilder = Renderer.get().mutableMesh();
        // The block entity is emitted untinted (color -1), with shaderType 0 for the smallest
        // offset, into the cutout layer.
        emitPart(meshBuilder.emitter(), model, dims, sprite, -1, 0, ChunkSectionLayer.CUTOUT);
        return meshBuilder.immutableCopy();
    }

    // Emits every cube face of the part as a quad. Each cube is pushed slightly
    // out along its face normals, more for higher shaderType values, so that
    // overlapping layers do not z-fight.
    private static void emitPart(QuadEmitter emitter, ModelPart p, PoseStack dims, TextureAtlasSprite sprite,
            int color, int shaderType, ChunkSectionLayer layer) {
        // Two scratch vectors are reused for every vertex, and i is a one-element array so that
        // the lambda can count cuboids across calls.
        Vector3f resultA = new Vector3f();
        Vector3f resultB = new Vector3f();
        int i[] = {0};
        p.visit(dims, (matrices, part, index, cuboid) -> {
            // The outward push grows by 1/256 per shaderType and 1/4096 per cuboid; with
            // shaderType 2 on the third cuboid (i = 2), it is 2/256 + 2/4096 ≈ 0.0083.
            float unaAux = shaderType / 256.0f + i[0]++ / 4096.0f;
            for (ModelPart.Polygon pqp : cuboid.polygons) {
                // The normal is transformed by the pose's normal matrix, then used both for the
                // outward push and as the emitted vertex normal.
                matrices.transformNormal(pqp.normal(), resultB);
                ModelPart.Vertex[] vertexes = pqp.vertices();
                // Each polygon is read as a quad of exactly four vertices.
                for (int vtxi = 0; vtxi < 4; vtxi++) {
                    matrices.pose().transformPosition(vertexes[vtxi].worldX(), vertexes[vtxi].worldY(),
                            vertexes[vtxi].worldZ(), resultA);
                    emitter.pos(vtxi, resultA.x + resultB.x * unaAux, resultA.y + resultB.y * unaAux,
                            resultA.z + resultB.z * unaAux);
                    // Model UVs in the 0 to 1 range are mapped into the sprite's region of the
                    // atlas.
                    emitter.uv(vtxi, sprite.getU(vertexes[vtxi].u()), sprite.getV(vertexes[vtxi].v()));
                    emitter.normal(vtxi, resultB.x, resultB.y, resultB.z);
                    emitter.color(vtxi, color);
                }
                // The nominal face is the axis nearest the transformed normal; with no cull face
                // the quads are never culled against neighbours, and ambient occlusion is off.
                emitter.nominalFace(Direction.getApproximateNearest(resultB.x, resultB.y, resultB.z));
                emitter.cullFace(null);
                emitter.ambientOcclusion(TriState.FALSE);
                emitter.chunkLayer(layer);


                emitter.emit();
            }
        });
    }

    /**
     * Looks up the sprite in the client's current block atlas using the texture of the given id,
     * so unlike the bake-time lookup it needs the atlases to be loaded when it is called.
     */
    private static TextureAtlasSprite getAtlasSprite(SpriteId spriteId) {
        var arm = Minecraft.getInstance().getAtlasManager();
        return arm.get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, spriteId.texture()));
    }

    /**
     * Holds one mesh baked per block state at model-bake time and adds it to every emission of
     * that state.
     */
    private static final class ChestWrapperModel extends WrapperBlockStateModel {
        private final Mesh mesh;

        ChestWrapperModel(BlockStateModel wrapped, Mesh mesh) {
            super(wrapped);
            this.mesh = mesh;
        }

        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockRenderView, BlockPos blockPos,
                BlockState blockState, RandomSource randomSupplier, Predicate<Direction> faceCullTest) {
            super.emitQuads(emitter, blockRenderView, blockPos, blockState, randomSupplier, faceCullTest);
            // The extra mesh is skipped when RenderOptions rejects the position or when the
            // level's block at the position is not the block of the state being emitted.
            if (RenderOptions.shouldRenderAt(blockPos) && blockRenderView.getBlockState(blockPos).getBlock() == blockState.getBlock()) {
                mesh.outputTo(emitter);
            }
        }

        /**
         * Returns null for every position and state.
         */
        public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState blockState, RandomSource randomSource) {
            return null;
        }
    }

    /** Lazily-baked banner mesh, keyed by the entity data that determines it. */
    private static final class BannerWrapperModel extends WrapperBlockStateModel {

        /**
         * The size check runs before each insert, so the map can reach 1025 entries; the next call
         * then empties it completely instead of evicting single entries.
         */
        private static final int MAX_CACHE_SIZE = 1024;
        /**
         * Keys are List.of(state, baseColor, patterns), so banners whose three values are equal
         * share one mesh.
         */
        private final Map<List<Object>, Mesh> cache = new ConcurrentHashMap<>();

        BannerWrapperModel(BlockStateModel wrapped) {
            super(wrapped);
        }

        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos,
                BlockState state, RandomSource randomSource, Predicate<Direction> cullTest) {
            super.emitQuads(emitter, level, pos, state, randomSource, cullTest);
            // With banners disabled, a different block at the position, or no banner entity there,
            // only the wrapped model's quads are emitted.
            if (!RenderOptions.bannersEnabled() || level.getBlockState(pos).getBlock() != state.getBlock()
                    || !(level.getBlockEntity(pos) instanceof BannerBlockEntity entity)) {
                return;
            }
            if (cache.size() > MAX_CACHE_SIZE) {
                cache.clear();
            }
            var baseColor = entity.getBaseColor();
            var patterns = entity.getPatterns();
            // computeIfAbsent bakes a mesh only for a key not yet cached; a cached mesh is output
            // again unchanged.
            cache.computeIfAbsent(List.of(state, baseColor, patterns),
                    key -> bakeBannerMesh(state, baseColor, patterns)).outputTo(emitter);
        }

        public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos,
                BlockState state, RandomSource randomSource) {
            return null;
        }
    }

    /** Bakes a banner with its base color and pattern layers. */
    private static Mesh bakeBannerMesh(BlockState state, DyeColor baseColor,
            BannerPatternLayers patterns) {
        // Standing banners take their yaw from the 16-step ROTATION value, where step 4 gives 90°,
        // negated to -90°; wall banners use their negated facing yaw.
        boolean standing = state.getBlock() instanceof BannerBlock;
        float rotationDegrees = standing
                ? -RotationSegment.convertToDegrees(state.getValue(BannerBlock.ROTATION))
                : -state.getValue(WallBannerBlock.FACING).toYRot();
        PoseStack dims = new PoseStack();
        // The pivot is the bottom center of the block, not its middle, and the model is then
        // scaled to two-thirds with Y and Z flipped.
        dims.translate(0.5f, 0f, 0.5f);
        dims.mulPose(Axis.YP.rotationDegrees(rotationDegrees));
        dims.scale(0.6666667f, -0.6666667f, -0.6666667f);

        MutableMesh meshBuilder = Renderer.get().mutableMesh();
        var emitter = meshBuilder.emitter();
        var layer = ChunkSectionLayer.CUTOUT;
        var bannerAtlas = getAtlasSprite(Sheets.BANNER_BASE);

        ModelPart body = BannerModel.createBodyLayer(standing).bakeRoot();
        // The pole and bar are emitted untinted, with shaderType 0, from the banner base sprite.
        emitPart(emitter, body, dims, bannerAtlas, -1, 0, layer);

        ModelPart flag = BannerFlagModel.createFlagLayer(standing).bakeRoot();
        var flagGroup = flag.getChild("flag");
        // The flag child gets a fixed small tilt before any emission, and the same tilted part is
        // reused for every layer below so that the overlays line up.
        flagGroup.xRot = -0.007853983f;
        emitPart(emitter, flag, dims, bannerAtlas, -1, 0, layer);

        // The base color layer uses shaderType 1 so it sits just outside the plain flag; ORing in
        // 0xFF000000 forces full alpha on the dye's RGB.
        emitPart(emitter, flag, dims, getAtlasSprite(Sheets.BANNER_PATTERN_BASE), 0xFF000000 | baseColor.getTextureDiffuseColor(), 1, layer);
        // Pattern layers continue from shaderType 2 in list order, so each later layer is pushed
        // 1/256 further out and is drawn over the layers before it.
        int layerIndex = 2;
        for (BannerPatternLayers.Layer patternLayer : patterns.layers()) {
            // BANNER_MAPPER turns the pattern's asset id into a sprite id, which is then looked up
            // in the block atlas.
            emitPart(emitter, flag, dims,
                    getAtlasSprite(Sheets.BANNER_MAPPER.apply(patternLayer.pattern().value().assetId())),
                    0xFF000000 | patternLayer.color().getTextureDiffuseColor(), layerIndex++, layer);
        }
        return meshBuilder.immutableCopy();
    }
}
