/*
 * Exposes the entity renderer's name-tag drawing method through a Mixin invoker, so other client
 * code can call it directly.
 */
package dev.amethyst.client.mixin.version;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_897.class)
public interface EntityRendererInvoker {
    /**
     * The method is matched by its intermediary name, so this parameter list must match that
     * method's signature exactly for Mixin to apply.
     */
    @Invoker("method_3926") // renderNameTag
    void amethyst$renderNameTag(class_1297 entity, class_2561 text,
                                class_4587 matrices, class_4597 vertexConsumers,
                                int light,
                                float tickProgress
    );
}
