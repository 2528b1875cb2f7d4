package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.amethyst.client.h.d.g;

import net.minecraft.class_11631;
import net.minecraft.class_11633;
import net.minecraft.class_2960;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Widens the toggle check made inside {@code method_62354}: the wrapped {@code method_72772} call keeps its
 * vanilla result, and additionally reports {@code class_11631.field_61581} as enabled while {@code g.a()}
 * is true.
 */
@Mixin(class_897.class)
abstract class HitboxGateMixin {

    /**
     * Every method_72772 call inside method_62354 is routed through here, so the added check must
     * leave ids other than field_61581 at their vanilla result.
     */
    @WrapOperation(method = "method_62354",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_11633;method_72772(Lnet/minecraft/class_2960;)Z"))
    private boolean amethyst$show(final class_11633 state, final class_2960 id, final Operation<Boolean> original) {
        // The original call always runs first, so vanilla behavior is kept; g.a() is consulted
        // only when vanilla reports false.
        return original.call(state, id)
                || (g.a() && id.equals(class_11631.field_61581));
    }
}
