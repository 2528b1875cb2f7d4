/*
 * Wraps the class_11633.method_72772 check made inside class_897.method_62354 so that it also
 * passes for class_11631.field_61581 whenever h.f() returns true, and otherwise keeps the original
 * result.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.amethyst.client.j.d.h;

import net.minecraft.class_11631;
import net.minecraft.class_11633;
import net.minecraft.class_2960;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_897.class)
abstract class HitboxGateMixin {
    @WrapOperation(method = "method_62354", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_11633;method_72772(Lnet/minecraft/class_2960;)Z"))
    private boolean amethyst$show(class_11633 type, class_2960 id, Operation<Boolean> op) {
        // The original call always runs first, and because && binds tighter than ||, h.f() is only
        // consulted when that call returns false.
        return op.call(type, id)
                || h.f()
                && id.equals(class_11631.field_61581);
    }
}
