/*
 * Clears server-source resource packs that stay selected once the client has no level, no
 * connection and no overlay. It works in two stages, driven by a count of consecutive calls made
 * in that state.
 */
package dev.amethyst.client;

import dev.amethyst.client.screen.ClientHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

final class ServerPackCleaner {

    /**
     * Counts consecutive calls that found leftover server packs; it drops to 0 whenever the client
     * is in a world, is connected, shows an overlay, or has no server pack left.
     */
    private static int emptyTicks;

    private ServerPackCleaner() {
    }

    static void cleanup(Minecraft mc) {
        if (mc.level != null || mc.getConnection() != null || ClientHelper.hasOverlay()) {
            emptyTicks = 0;
            return;
        }
        List<String> serverPacks = new ArrayList<>();
        for (Pack pack : mc.getResourcePackRepository().getSelectedPacks()) {
            if (pack.getPackSource() == PackSource.SERVER) {
                serverPacks.add(pack.getId());
            }
        }
        if (serverPacks.isEmpty()) {
            emptyTicks = 0;
            return;
        }
        emptyTicks++;
        // Only the exact values 20 and 60 act, so each stage runs once per streak, and past 60
        // nothing more happens until the count resets.
        if (emptyTicks == 20) {
            mc.getDownloadedPackSource().cleanupAfterDisconnect();
        } else if (emptyTicks == 60) {
            List<String> packIds = new ArrayList<>(mc.getResourcePackRepository().getSelectedIds());
            packIds.removeAll(serverPacks);
            mc.getResourcePackRepository().setSelected(packIds);
            mc.reloadResourcePacks();
            System.out.println("[amethyst] removed a server resource pack left on after leaving: " + serverPacks);
        }
    }
}
