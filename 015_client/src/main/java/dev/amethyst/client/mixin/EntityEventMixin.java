/*
 * Four class_634 packet handlers are hooked at TAIL, so each hook runs after the vanilla handler
 * has finished. Sound packets reach ShieldModule and HitMarkers, and a game-event packet may mark
 * an arrow hit. Block-entity data may refresh a block, and entity-status packets reach TotemPops
 * and ShieldModule.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.combat.HitMarkers;
import dev.amethyst.client.combat.ShieldModule;
import dev.amethyst.client.combat.TotemPops;
import dev.amethyst.client.perf.BlockEntityFilter;

import net.minecraft.class_1297;
import net.minecraft.class_2573;
import net.minecraft.class_2622;
import net.minecraft.class_2663;
import net.minecraft.class_2668;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
abstract class EntityEventMixin {
    @Inject(method = "method_11146", at = @At("TAIL"))
    private void amethyst$sound(class_2767 packet, CallbackInfo info) {
        // The sound's id string is built once. That string and the same three coordinate-style
        // values are then handed to both listeners.
        String s = packet.method_11894().comp_349().comp_3319().toString();
        ShieldModule.onSound(s, packet.method_11890(), packet.method_11889(), packet.method_11893());
        HitMarkers.onTridentSound(s, packet.method_11890(), packet.method_11889(), packet.method_11893());
    }

    @Inject(method = "method_11085", at = @At("TAIL"))
    private void amethyst$gameEvent(class_2668 packet, CallbackInfo info) {
        // Only packets that ClientHooks.isLitCandle accepts count as an arrow hit. Every other
        // game event is ignored here.
        if (ClientHooks.isLitCandle(packet)) {
            HitMarkers.markArrowHit();
        }
    }

    @Inject(method = "method_11094", at = @At("TAIL"))
    private void amethyst$blockEntityData(class_2622 packet, CallbackInfo info) {
        // The world lookup is skipped entirely unless the extra block-entity filter is active.
        if (BlockEntityFilter.isExtraFilterActive()) {
            class_638 world = class_310.method_1551().field_1687;
            // The null check covers packets handled with no client world loaded. Only positions
            // whose block entity is a class_2573 are refreshed.
            if (world != null && world.method_8321(packet.method_11293()) instanceof class_2573) {
                ClientHooks.refreshBlock(packet.method_11293());
            }
        }
    }

    @Inject(method = "method_11148", at = @At("TAIL"))
    private void amethyst$event(class_2663 packet, CallbackInfo info) {
        // The entity can only be resolved against a loaded world, so without one nothing is
        // forwarded.
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }

        class_1297 entity = packet.method_11469(world);
        // A null result from method_11469 drops the event for both listeners.
        if (entity != null) {
            // Totem pops are updated before the shield module sees the same status value.
            TotemPops.onStatusEvent(entity, packet.method_11470());
            ShieldModule.onEntityStatus(entity, packet.method_11470());
        }
    }
}
