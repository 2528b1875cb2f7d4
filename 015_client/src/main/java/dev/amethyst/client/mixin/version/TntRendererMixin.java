/*
 * After the target render method has finished its own drawing, asks l.a for a text built from the
 * value the entity returns from method_6969. When a text comes back, it is drawn as a name tag
 * through the EntityRendererInvoker view of this renderer. The tag uses the same matrices,
 * provider, light and tickDelta the method received.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.j.a.l;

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
    @Inject(method = "method_4135(Lnet/minecraft/class_1541;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL"))
    private void amethyst$countdown(class_1541 entity, float yaw, float tickDelta, class_4587 matrices,
            class_4597 provider, int light, CallbackInfo ci) {
        class_2561 text = l.a(entity.method_6969());
        // A null from l.a skips the extra tag draw entirely.
        if (text != null) {
            ((EntityRendererInvoker) this).amethyst$renderNameTag(entity, text, matrices, provider, light,
                    tickDelta);
        }
    }
}
