/*
 * Watches for server-sourced resource packs that stay selected after the client has left a world,
 * and counts such ticks in one static counter. On the 20th tick it asks the downloaded pack source
 * to clean up. On the 60th it deselects those packs and reloads resources.
 */
package dev.amethyst.client;

import dev.amethyst.client.core.ClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

final class ServerResourcePackCleaner {

    private static int disconnectedTicks;

    private ServerResourcePackCleaner() {}

    // Outside a world, server packs that are still selected are released after 20 ticks and
    // deselected after 60.
    static void removeStalePacks(Minecraft client) {
        // Being in a world, being connected or being busy resets the count, so only an unbroken
        // stretch of disconnected ticks reaches the thresholds.
        if (client.level != null || client.getConnection() != null || ClientHooks.isBusy()) {
            disconnectedTicks = 0;
            return;
        }
        List<String> serverPackIds = new ArrayList<>();
        for (Pack pack : client.getResourcePackRepository().getSelectedPacks()) {
            if (pack.getPackSource() == PackSource.SERVER) serverPackIds.add(pack.getId());
        }
        if (serverPackIds.isEmpty()) {
            disconnectedTicks = 0;
            return;
        }
        disconnectedTicks++;
        if (disconnectedTicks == 20) {
            client.getDownloadedPackSource().cleanupAfterDisconnect();
        } else if (disconnectedTicks == 60) {
            List<String> selected = new ArrayList<>(client.getResourcePackRepository().getSelectedIds());
            selected.removeAll(serverPackIds);
            client.getResourcePackRepository().setSelected(selected);
            client.reloadResourcePacks();
            System.out.println("[amethyst] removed a server resource pack left on after leaving: "
                    + serverPackIds);
        }
    }
}
