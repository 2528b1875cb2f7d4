/*
 * Reports where the player is to an external process through IpcBridge. It reports the title
 * screen once at registration and after every disconnect. On each join it reports a local world,
 * or a server with its address.
 */
package dev.amethyst.client.presence;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ServerData;

public final class DiscordPresence {
    private DiscordPresence() {}

    public static void registerPresence() {
        ClientPlayConnectionEvents.JOIN.register((ClientPlayConnectionEvents.Join) (handler, sender, client) -> {
            ServerData serverData = client.getCurrentServer();
            if (client.isLocalServer() || serverData == null) {
                sendPresence("world", null);
            } else {
                sendPresence("server", serverData.ip);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) -> sendPresence("title", null));
        sendPresence("title", null);
    }

    private static void sendPresence(String where, String server) {
        if (!IpcBridge.isConnected()) {
            return;
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("cmd", "presence");
        msg.addProperty("where", where);
        if (server != null) {
            msg.addProperty("server", server);
        }

        // exceptionally turns a failed send into a null result, so the failure is dropped instead
        // of rethrown to anyone waiting on the future.
        IpcBridge.send(msg).exceptionally(ex -> null);
    }
}
