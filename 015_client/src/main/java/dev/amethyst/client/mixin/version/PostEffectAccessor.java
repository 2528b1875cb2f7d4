package dev.amethyst.client.mixin.version;

import net.minecraft.class_2960;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the game renderer's post-effect setter ({@code method_62904}).
 */
@Mixin(class_757.class)
public interface PostEffectAccessor {

    /**
     * Callers cast a class_757 instance to this interface to call method_62904.
     */
    @Invoker("method_62904")
    void amethyst$setPostEffect(class_2960 id);
}
