/*
 * When TooltipScroll is enabled, right after method_51435 calls method_22903, passes (0, offset,
 * 0) to method_46416 on method_51448. The offset comes from TooltipScroll.offsetFor and the
 * hovered slot of the current class_465 screen.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.a.CameraSource;
import dev.amethyst.client.h.c.TooltipScroll;

import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
abstract class TooltipScrollMixin {

    @Inject(method = "method_51435", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22903()V", shift = At.Shift.AFTER))
    private void amethyst$scroll(CallbackInfo ci) {
        if (!TooltipScroll.enabled()) return;
        // Outside a class_465 screen, offsetFor gets null instead of a slot; a zero offset skips
        // the call.
        int offset = TooltipScroll.offsetFor(CameraSource.screen() instanceof class_465 screen ? ((ContainerSlotAccessor) screen).amethyst$hoveredSlot() : null);
        if (offset != 0) {
            ((class_332) (Object) this).method_51448().method_46416(0F, offset, 0F);
        }
    }
}
