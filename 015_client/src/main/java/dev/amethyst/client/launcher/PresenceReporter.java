/*
 * Tells the launcher where the player is: a world or a multiplayer server on joining, and the
 * title screen on disconnecting and once at registration. Each send is fire-and-forget and does
 * nothing when the launcher link is unavailable.
 */
package dev.amethyst.client.launcher;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_642;

public final class PresenceReporter {

    private PresenceReporter() {}

    public static void registerListeners() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            class_642 server = client.method_1558();
            // Reports world with no server when client.method_1542() is true or there is no server
            // entry; otherwise reports server with server.field_3761.
            if (client.method_1542() || server == null) {
                sendPresence("world", null);
            } else {
                sendPresence("server", server.field_3761);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> sendPresence("title", null));
        sendPresence("title", null);
    }

    private static void sendPresence(String where, String server) {
        if (!LauncherLink.isAvailable()) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("cmd", "presence");
        payload.addProperty("where", where);
        if (server != null) payload.addProperty("server", server);
        // Failures are discarded, and the reply is never read.
        LauncherLink.sendRequest(payload).exceptionally(e -> null);
    }
}
