/*
 * Hooks two packet handlers of class_634 at TAIL, after vanilla handling, and forwards the data:
 * sound packets go to SoundLogger, entity-event packets go to BadgeRenderer and then SoundLogger.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.features.combat.BadgeRenderer;
import dev.amethyst.client.features.combat.SoundLogger;

import net.minecraft.class_1297;
import net.minecraft.class_2663;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_634;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
abstract class EntityEventMixin {

    @Inject(method = "method_11146", at = @At("TAIL"))
    private void amethyst$sound(class_2767 packet, CallbackInfo ci) {
        // Unwraps the sound through comp_349, casts it to class_3414 and sends comp_3319 as a
        // string plus three packet values.
        SoundLogger.onSound(((class_3414) packet.method_11894().comp_349()).comp_3319().toString(), packet.method_11890(), packet.method_11889(), packet.method_11893());
    }

    @Inject(method = "method_11148", at = @At("TAIL"))
    private void amethyst$event(class_2663 packet, CallbackInfo ci) {
        // The packet resolves its entity against the client world; with no world loaded, or no
        // matching entity, nothing is forwarded.
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        class_1297 entity = packet.method_11469(world);
        if (entity != null) {
            BadgeRenderer.onEntityEvent(entity, packet.method_11470());
            SoundLogger.onEntityEvent(entity, packet.method_11470());
        }
    }
}
