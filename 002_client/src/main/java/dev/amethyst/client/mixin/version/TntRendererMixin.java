/*
 * After method_62558 fills the class_10075 state, asks TntCountdownModule for text from
 * state.field_53596. If it gets some, it stores the text in field_53337 and stores in field_53338
 * a class_243 whose second coordinate is the entity's method_17682 value plus 0.25.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.combat.TntCountdownModule;

import net.minecraft.class_10075;
import net.minecraft.class_1541;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_956;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_956.class)
abstract class TntRendererMixin {

    @Inject(method = "method_62558(Lnet/minecraft/class_1541;Lnet/minecraft/class_10075;F)V", at = @At("TAIL"))
    private void amethyst$countdown(class_1541 entity, class_10075 state, float tickDelta, CallbackInfo ci) {
        class_2561 text = TntCountdownModule.countdownText(state.field_53596);
        // A null result leaves both fields as the original method set them.
        if (text != null) {
            state.field_53337 = text;
            state.field_53338 = new class_243(0.0, entity.method_17682() + 0.25, 0.0);
        }
    }
}
