/*
 * Reads RenderedEntity.current, which ShieldOwnerMixin sets at the start of each entity render
 * call and clears when it returns. Because of that, the slot check only sees an entity while one
 * is being rendered, and outside that window the hook does nothing.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.render.context.RenderedEntity;
import dev.amethyst.client.render.layer.ArmorHiding;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels rendering of an armor piece when {@link ArmorHiding} hides that slot for the entity
 * currently being rendered.
 */
@Mixin(class_970.class)
abstract class ArmorHideMixin {
    @Inject(method = "method_4169", at = @At("HEAD"), cancellable = true)
    private void amethyst$hide(
            CallbackInfo ci,
            @Local(argsOnly = true) class_1799 itemStack,
            @Local(argsOnly = true) class_1304 slot) {
        // A null or non-class_1309 current entity fails the pattern match, so the item draws
        // normally. Cancelling at HEAD skips the whole target method, but only for this one stack
        // and slot.
        if (RenderedEntity.current instanceof class_1309 entity && ArmorHiding.isHidden(entity, slot, itemStack)) {
            ci.cancel();
        }
    }
}
