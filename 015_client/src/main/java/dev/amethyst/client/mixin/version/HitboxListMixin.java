package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.amethyst.client.modules.Hitboxes;

import net.minecraft.class_11631;
import net.minecraft.class_11633;
import net.minecraft.class_2960;
import net.minecraft.class_863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives {@link Hitboxes} a hook to rebuild {@code class_863}'s list, and enables the {@code class_11631.field_61581} entry
 * while {@link Hitboxes#isHitboxesActive} is on.
 */
@Mixin(class_863.class)
abstract class HitboxListMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void amethyst$hook(CallbackInfo ci) {
        // Each new instance replaces the hook, so it always targets the most recently constructed
        // list.
        Hitboxes.refreshHook = ((class_863)(Object)this)::method_74928;
    }

    @WrapOperation(method = "method_74928", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_11633;method_72772(Lnet/minecraft/class_2960;)Z"))
    private boolean amethyst$show(class_11633 listener, class_2960 type, Operation<Boolean> original) {
        // The stock answer is checked first; the extra entry is only added while isHitboxesActive is true
        // and never removes one the listener already enables.
        return original.call(listener, type) || Hitboxes.isHitboxesActive() && type.equals(class_11631.field_61581);
    }
}
