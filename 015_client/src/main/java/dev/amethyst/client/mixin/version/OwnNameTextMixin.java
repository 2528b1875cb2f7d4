/*
 * Hooks the entity renderer's name-tag lookup so the cosmetic decorator can change an entity's
 * displayed name.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.cosmetic.NameTags;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link NameTags} decorate an entity's name tag, replacing it only when a different
 * component comes back.
 */
@Mixin(EntityRenderer.class)
abstract class OwnNameTextMixin {

    /**
     * Runs after vanilla computes the name; cancellable is needed for setReturnValue to take
     * effect.
     */
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(CallbackInfoReturnable<Component> cir, @Local(argsOnly = true) Entity entity) {
        Component decorated = NameTags.decorateName(entity, cir.getReturnValue());
        // Reference comparison, so the result is only overridden when the decorator returns a
        // different object.
        if (decorated != cir.getReturnValue()) {
            cir.setReturnValue(decorated);
        }
    }
}
