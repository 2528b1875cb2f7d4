/*
 * Only GAME and CHAT exist; Fabric API's allow, modify and canceled events are absent, so no
 * listener here can block or change a message.
 */
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

import java.time.Instant;

/** Stand-in for Fabric API's ClientReceiveMessageEvents: fired by the host for each message from the server. */
public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class,
            listeners -> (message, overlay) -> {
                for (Game l : listeners) l.onReceiveGameMessage(message, overlay);
            });
    public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class,
            listeners -> (message, signedMessage, sender, params, receptionTimestamp) -> {
                for (Chat l : listeners) l.onReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp);
            });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender,
                                  class_2556.class_7602 params, Instant receptionTimestamp);
    }
}
