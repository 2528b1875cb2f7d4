/*
 * Adds handlers at the tail of four ClientPacketListener packet methods, so each runs after
 * vanilla has applied its packet. Sound packets feed EntityEffects and the trident hit marker, and
 * game events that ChatOverlay accepts trigger the arrow hit marker. Block entity data for banners
 * goes to ChatOverlay while banner hiding is on. Entity events reach ChatRecorder and
 * EntityEffects once the target entity is found in the client level.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.events.ChatRecorder;
import dev.amethyst.client.events.EntityEffects;
import dev.amethyst.client.events.HitMarkerHud;
import dev.amethyst.client.optimize.BlockEntityFilter;
import dev.amethyst.client.overlay.ChatOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks sound, game event, block entity data and entity event packets. */
@Mixin(ClientPacketListener.class)
abstract class EntityEventMixin {

    @Inject(method = "handleSoundEvent", at = @At("TAIL"))
    private void amethyst$sound(ClientboundSoundPacket packet, CallbackInfo callback) {
        // The sound holder's value is cast to SoundEvent, and its location becomes a
        // namespace:path string that both receivers get along with the packet's coordinates.
        String sound = ((SoundEvent) packet.getSound().value()).location().toString();
        EntityEffects.onSound(sound, packet.getX(), packet.getY(), packet.getZ());
        // The trident hit marker receives every sound. Any filtering by sound name happens inside
        // onTridentSound.
        HitMarkerHud.onTridentSound(sound, packet.getX(), packet.getY(), packet.getZ());
    }

    @Inject(method = "handleGameEvent", at = @At("TAIL"))
    private void amethyst$gameEvent(ClientboundGameEventPacket packet, CallbackInfo callback) {
        if (ChatOverlay.matchesGameEvent(packet)) {
            HitMarkerHud.onArrowHit();
        }
    }

    @Inject(method = "handleBlockEntityData", at = @At("TAIL"))
    private void amethyst$blockEntityData(ClientboundBlockEntityDataPacket packet, CallbackInfo callback) {
        // This check comes first, so the level lookup is skipped entirely while banner hiding is
        // off.
        if (!BlockEntityFilter.isBannerHiding()) {
            return;
        }

        // The level is null when no world is loaded. At TAIL the block entity read here already
        // reflects vanilla's handling of the packet.
        ClientLevel world = Minecraft.getInstance().level;
        if (world != null && world.getBlockEntity(packet.getPos()) instanceof BannerBlockEntity) {
            ChatOverlay.onBannerUpdate(packet.getPos());
        }
    }

    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void amethyst$event(ClientboundEntityEventPacket packet, CallbackInfo callback) {
        // Resolving the entity needs the client level. With no level, or an id that matches no
        // entity, the packet is ignored here.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            Entity entity = packet.getEntity(level);
            if (entity != null) {
                // Both receivers get the same entity and raw event id byte, ChatRecorder first.
                ChatRecorder.onEntityEvent(entity, packet.getEventId());
                EntityEffects.onEntityEvent(entity, packet.getEventId());
            }
        }
    }
}
