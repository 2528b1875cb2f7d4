package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.perf.StateKeeper;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Let each entity keep its render state object between frames
@Mixin(class_897.class)
abstract class EntityStateKeepMixin {
    /**
     * The entity being extracted becomes the kept one, and the renderer is the owner; the state is
     * still updated by the rest of method_62425 every frame.
     */
    @WrapOperation(method = "method_62425", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_897;method_55269()Lnet/minecraft/class_10017;"))
    private class_10017 amethyst$keep(class_897<?, ?> renderer, Operation<class_10017> original,
            @Local(argsOnly = true) class_1297 entity) {
        StateKeeper.keptEntity = entity;
        return StateKeeper.keep(renderer, entity, () -> original.call(renderer));
    }
}
