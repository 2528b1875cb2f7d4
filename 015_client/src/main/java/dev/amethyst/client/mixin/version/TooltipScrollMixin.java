package dev.amethyst.client.mixin.version;

import dev.amethyst.client.b.d;
import dev.amethyst.client.j.c.n;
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
     * Injected just after method_22903, so the translation sits inside that pushed pose and is
     * undone by its pop.
     */
    @Inject(method = "method_51435", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_4587;method_22903()V", shift = At.Shift.AFTER))
    private void amethyst$scroll(CallbackInfo ci) {
        if (!n.a()) return;
        // The slot is null outside container screens, and n.a still gets called with it.
        class_1735 slot = d.e() instanceof class_465 screen
                ? ((ContainerSlotAccessor) screen).amethyst$hoveredSlot() : null;
        int offset = n.a(slot);
        if (offset != 0) ((class_332) (Object) this).method_51448().method_46416(0, offset, 0);
    }
}
