package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Stand-in for Fabric API's ServerPlayNetworking. The host's integrated server knows the channels the one
 * client announced: its global receivers.
 */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static boolean canSend(class_3222 player, class_2960 channelName) {
        return player != null && ClientPlayNetworking.getGlobalReceivers().contains(channelName);
    }
}
