package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.SpearModule;

import net.minecraft.class_11659;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shrinks the local player's spear in first person. {@link SpearModule#applyTransform} pushes and
 * adjusts the pose when it applies, and that pose is popped again once the item has been rendered.
 */
@Mixin(class_759.class)
abstract class SpearHandMixin {
    /**
     * True only between HEAD and RETURN of a render where applyTransform pushed the pose. It tells
     * the RETURN hook to pop that pose.
     */
    @Unique private boolean amethyst$spear;

    @Inject(method = "method_3233", at = @At("HEAD"))
    private void amethyst$smaller(class_1309 entity, class_1799 stack, class_811 context, class_4587 poseStack,
                                  class_11659 queue, int light, CallbackInfo ci) {
        // First-person renders of the local player only; applyTransform runs last, so it touches the
        // pose only when both earlier checks pass. Each true result meets exactly one pop below.
        this.amethyst$spear = (context == class_811.field_4322 || context == class_811.field_4321)
                && entity == class_310.method_1551().field_1724 && SpearModule.applyTransform(poseStack, stack);
    }

    @Inject(method = "method_3233", at = @At("RETURN"))
    private void amethyst$smallerEnd(class_1309 entity, class_1799 stack, class_811 context, class_4587 poseStack,
                                     class_11659 queue, int light, CallbackInfo ci) {
        if (this.amethyst$spear) {
            // Cleared before popping so a later render that skipped the transform cannot pop again.
            this.amethyst$spear = false;
            poseStack.method_22909();
        }
    }
}
