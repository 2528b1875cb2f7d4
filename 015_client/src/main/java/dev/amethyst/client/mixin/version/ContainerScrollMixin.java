package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.ScrollableTooltips;

import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ScrollableTooltips} take the scroll while the cursor is over a slot holding an item.
 */
@Mixin(class_465.class)
abstract class ContainerScrollMixin {
    @Shadow protected class_1735 field_2787;

    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void amethyst$scrollTooltip(double mx, double my, double hx, double hy,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (field_2787 == null || !field_2787.method_7681()) return; // only while hovering a filled slot
        // Only the vertical delta hy is passed. A true result consumes the scroll, and a false one
        // lets the screen handle it as usual.
        if (ScrollableTooltips.scroll(field_2787, hy)) cir.setReturnValue(true);
    }
}
