/*
 * After method_4135 finishes with a class_1541, asks TntCountdown for a label built from
 * tnt.method_6969(). If one comes back, it draws that label as a name tag through the
 * EntityRendererInvoker cast, using the same matrices, buffers, light and partial ticks.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.render.TntCountdown;

import net.minecraft.class_1541;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_956;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_956.class)
abstract class TntRendererMixin {

    @Inject(method = "method_4135(Lnet/minecraft/class_1541;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("TAIL"))
    private void amethyst$countdown(class_1541 tnt, float yaw, float partialTicks, class_4587 matrices,
                                    class_4597 vertexConsumers, int light, CallbackInfo info) {
        class_2561 nameTag = TntCountdown.label(tnt.method_6969());
        // A null label means nothing extra is drawn for this entity, and since the hook is at TAIL
        // the original rendering runs unchanged either way.
        if (nameTag != null) {
            ((EntityRendererInvoker) this).amethyst$renderNameTag(
                    tnt,
                    nameTag,
                    matrices,
                    vertexConsumers,
                    light,
                    partialTicks
            );
        }
    }
}
