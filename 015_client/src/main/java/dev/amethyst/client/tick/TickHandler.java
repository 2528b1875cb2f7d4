/*
 * Registers an end-of-client-tick callback that calls method_7623 on field_7498 of
 * client.field_1724.
 */
package dev.amethyst.client.tick;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * End-of-tick hook on the local player's inventory menu.
 */
public final class TickHandler {

    private TickHandler() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(TickHandler::onEndTick);
    }

    private static void onEndTick(class_310 client) {
        class_746 player = client.field_1724;
        // Skipped on ticks where field_1724 is null.
        if (player != null) {
            player.field_7498.method_7623();
        }
    }
}
