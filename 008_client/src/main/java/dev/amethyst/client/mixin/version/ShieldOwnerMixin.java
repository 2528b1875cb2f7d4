/*
 * Publishes the entity passed to method_3954 in the static RenderedEntity.current at HEAD, and
 * resets it to null at RETURN. This brackets each entity render call so hooks that run inside it,
 * such as ArmorHideMixin, can tell whose render they are part of.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.render.context.RenderedEntity;

import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the entity being rendered in {@link RenderedEntity} for the duration of its render call.
 */
@Mixin(class_898.class)
abstract class ShieldOwnerMixin {
    @Inject(
            method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At("HEAD"))
    private void amethyst$holder(CallbackInfo ci, @Local(argsOnly = true) class_1297 entity) {
        // Assigned before any of the method body runs, so every hook reached during this call sees
        // this entity.
        RenderedEntity.current = entity;
    }

    @Inject(
            method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At("RETURN"))
    private void amethyst$done(CallbackInfo ci) {
        // Resetting on return means code running outside an entity render finds null and so cannot
        // match a stale entity.
        RenderedEntity.current = null;
    }
}
