package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

import java.util.function.Predicate;

/**
 * Stand-in for Fabric API's WrapperBlockStateModel: a block model that emits the wrapped model's quads.
 * Stand-in vanilla models have no quads, so only a wrapped wrapper emits any.
 */
public abstract class WrapperBlockStateModel implements class_1087 {
    protected final class_1087 wrapped;

    protected WrapperBlockStateModel(class_1087 wrapped) {
        this.wrapped = wrapped;
    }

    public void emitQuads(QuadEmitter emitter, class_1920 blockView, class_2338 pos, class_2680 state, class_5819 random,
                          Predicate<class_2350> cullTest) {
        if (wrapped instanceof WrapperBlockStateModel inner) {
            inner.emitQuads(emitter, blockView, pos, state, random, cullTest);
        }
    }
}
