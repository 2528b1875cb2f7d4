package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.ScrollableTooltips;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.mixin.ContainerSlotAccessor;

import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
abstract class TooltipScrollMixin {
    /**
     * Injected just after pushMatrix, so the translation sits inside that pushed pose and is
     * undone by its pop. Tooltips are deferred since 1.21.6: the name is a wildcard over the
     * method_51435 descriptor, so the immediate draw that pushes the matrix is the one matched.
     */
    @Inject(method = "*(Lnet/minecraft/class_327;Ljava/util/List;IILnet/minecraft/class_8000;Lnet/minecraft/class_2960;)V",
            at = @At(value = "INVOKE", target = "Lorg/joml/Matrix3x2fStack;pushMatrix()Lorg/joml/Matrix3x2fStack;",
            shift = At.Shift.AFTER, remap = false))
    private void amethyst$scroll(CallbackInfo ci) {
        if (!ScrollableTooltips.isActive2()) return;
        // The slot is null outside container screens, and getScrollOffset still gets called with it.
        class_1735 slot = ClientHooks.getCurrentScreen() instanceof class_465 screen
                ? ((ContainerSlotAccessor) screen).amethyst$hoveredSlot() : null;
        int offset = ScrollableTooltips.getScrollOffset(slot);
        if (offset != 0) ((class_332) (Object) this).method_51448().translate(0, offset);
    }
}
