/*
 * Watches for server-sourced resource packs that stay enabled while no world or connection is
 * present, and removes them in two stages keyed to how many consecutive ticks they persist.
 */
package dev.amethyst.client;

import dev.amethyst.client.helper.ClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_3288;
import net.minecraft.class_5352;

final class ServerPackCleaner {
    private static int leftoverTicks;

    private ServerPackCleaner() {
    }

    static void clearLeftoverPacks(class_310 client) {
        if (client.field_1687 != null || client.method_1562() != null || ClientHooks.isOverlayShown()) {
            // Any world, connection or shown overlay resets the count, so the stages only happen
            // after an unbroken run of idle ticks.
            leftoverTicks = 0;
            return;
        }
        List<String> leftoverNames = new ArrayList<>();
        for (class_3288 profile : client.method_1520().method_14444()) {
            if (profile.method_29483() == class_5352.field_25350) {
                leftoverNames.add(profile.method_14463());
            }
        }
        if (leftoverNames.isEmpty()) {
            leftoverTicks = 0;
            return;
        }

        // Server packs still enabled while disconnected: first try the vanilla cleanup, then drop them directly.
        leftoverTicks++;
        // Equality checks make each stage fire once per unbroken run. Past 60 the count keeps
        // rising without repeating either stage.
        if (leftoverTicks == 20) {
            client.method_1516().method_55541();
        } else if (leftoverTicks == 60) {
            List<String> enabled = new ArrayList<>(client.method_1520().method_29210());
            enabled.removeAll(leftoverNames);
            client.method_1520().method_14447(enabled);
            client.method_1521();
            System.out.println("[amethyst] removed a server resource pack left on after leaving: " + leftoverNames);
        }
    }
}
