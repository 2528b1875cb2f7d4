/*
 * Runs at the head of EntityRenderDispatcher.shouldRender for each candidate entity. It first
 * records the camera position for EntityCulling, then asks EntityOptimizer whether to cull, and if
 * so returns false before any vanilla check runs.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.chat2.EntityOptimizer;
import dev.amethyst.client.optimize.EntityCulling;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes the camera position on to culling and skips drawing entities that should be hidden. */
@Mixin(EntityRenderDispatcher.class)
abstract class EntityCullMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void amethyst$skipHidden(CallbackInfoReturnable<Boolean> callback,
            @Local(argsOnly = true) Entity entity,
            @Local(argsOnly = true, ordinal = 0) double camX,
            @Local(argsOnly = true, ordinal = 1) double camY,
            @Local(argsOnly = true, ordinal = 2) double camZ) {
        // This runs before the cull check on every call, so EntityCulling already holds the
        // position passed with this entity.
        EntityCulling.updateCameraPos(camX, camY, camZ);

        if (EntityOptimizer.shouldCullEntity(entity)) {
            // Setting a return value on this cancellable callback returns at once. When the entity
            // is not culled, vanilla's own result stands.
            callback.setReturnValue(false);
        }
    }
}
