package standin.host;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadList;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2185;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7775;
import net.minecraft.class_7923;

/**
 * Stand-in: the game's block model loading, run at start and on each resource reload. Each model
 * loading plugin is initialized with a fresh context; then each block state of the block registry
 * (one default state a block) gets a plain baked model, which the modifyBlockModelAfterBake event may
 * replace. The model kept per state is printed by {@code models}. Nothing is drawn.
 */
final class ModelStage {
    /** The model of each block state, from the last load. */
    static final Map<class_2680, class_1087> MODELS = new LinkedHashMap<>();

    private ModelStage() {
    }

    /** The stand-in's baked block model: it emits no quads. */
    static final class BlockModel implements class_1087 {
    }

    /** Loads the block models, as the game's resource (re)load does. */
    static void load() {
        try {
            // The game registers its blocks (Blocks) before it loads any resources.
            MethodHandles.lookup().ensureInitialized(class_2246.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Event<ModelModifier.AfterBakeBlock> afterBake = EventFactory.createArrayBacked(ModelModifier.AfterBakeBlock.class,
                listeners -> (model, context) -> {
                    for (ModelModifier.AfterBakeBlock listener : listeners) model = listener.modifyModelAfterBake(model, context);
                    return model;
                });
        for (ModelLoadingPlugin plugin : ModelLoadingPlugin.PLUGINS) plugin.initialize(() -> afterBake);
        class_7775 baker = new class_7775() { };
        MODELS.clear();
        for (class_2248 block : class_7923.field_41175) {
            class_2680 state = block.method_9564();
            MODELS.put(state, afterBake.invoker().modifyModelAfterBake(new BlockModel(), new ModelModifier.AfterBakeBlock.Context() {
                @Override
                public class_2680 state() {
                    return state;
                }

                @Override
                public class_7775 baker() {
                    return baker;
                }
            }));
        }
    }

    /**
     * {@code models}: "model ID NAME quads=N" for each state whose model a plugin replaced: the model's
     * class and the quads it emits for its state alone at 0,0,0 (a banner there holds a plain banner
     * block entity, as the chunk builder would find it).
     */
    static void print() {
        class_2338 origin = new class_2338(0, 0, 0);
        for (Map.Entry<class_2680, class_1087> entry : MODELS.entrySet()) {
            class_2680 state = entry.getKey();
            if (entry.getValue() instanceof BlockModel) continue;
            class_2586 blockEntity = state.method_26204() instanceof class_2185 ? new class_2573() : null;
            class_1920 view = new class_1920() {
                @Override
                public class_2680 method_8320(class_2338 pos) {
                    return state;
                }

                @Override
                public class_2586 method_8321(class_2338 pos) {
                    return blockEntity;
                }
            };
            QuadList mesh = new QuadList();
            if (entry.getValue() instanceof WrapperBlockStateModel model) model.emitQuads(mesh.emitter(), view, origin, state, () -> 0.5F, face -> false);
            System.out.println("model " + class_7923.field_41175.method_10221(state.method_26204()) + " "
                    + entry.getValue().getClass().getSimpleName() + " quads=" + mesh.quads.size());
        }
    }
}
