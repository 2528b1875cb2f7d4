/*
 * Makes method_4055 report true for the local player in cases where vanilla returned false, while
 * the ownNameTag profile setting is on; a true result is never turned into false.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.screen.ScreenManager;
import dev.amethyst.client.config.ProfileManager;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Vanilla never renders the player's own name tag; {@code ownNameTag} shows it
 *  again outside first person while no screen other than chat is open. */
@Mixin(class_922.class)
abstract class OwnNameTagMixin {
    @Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z", at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(class_1309 entity, double dist, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() || !ProfileManager.ownNameTag) return;
        class_310 mc = class_310.method_1551();
        // The entity must be both mc.field_1724 and mc.method_1560(); any other entity keeps
        // vanilla's answer.
        if (entity != mc.field_1724 || entity != mc.method_1560()) return;
        if (mc.field_1690.method_31044().method_31034()) return;
        // A null screen or a class_408 screen passes; any other open screen, suppression, or
        // either entity flag below being true keeps false.
        if (ScreenManager.getCurrentScreen() != null && !(ScreenManager.getCurrentScreen() instanceof class_408)) return;
        if (ScreenManager.isSuppressed()) return;
        if (entity.method_5767() || entity.method_5782()) return;
        cir.setReturnValue(true);
    }
}
