/*
 * Checks that a server resource pack still enabled after leaving the server is removed later. The
 * session joins, receives the pack, plays 100 ticks and leaves. Twenty ticks later the vanilla
 * cleanup has run once but left the pack on.
 */
package dev.amethyst.client.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server's resource pack left enabled after leaving the server. */
class ServerPackCleanerTest {
    @TempDir
    Path dir;

    @Test
    void aServerPackLeftOnAfterLeavingIsRemovedThreeSecondsLater() throws Exception {
        try (GameSession game = GameSession.start(dir)) {
            game.run("join play.example.org", "serverpack server/pack", "tick 100", "leave");
            // After 1 s the vanilla cleanup is asked for; it left the pack on.
            assertEquals(List.of("client.serverResourcePackLoader.clearCount = 1", "client.resourcePackManager.enabledIds = [server/pack]"),
                    game.run("tick 20", "get client.serverResourcePackLoader.clearCount", "get client.resourcePackManager.enabledIds"));
            // Forty more ticks make 60 since leaving, which is 3 s at 20 ticks a second. By then
            // the pack is logged as removed, resources reload and the enabled ids are empty.
            List<String> out = game.run("tick 40", "get client.resourcePackManager.enabledIds");
            assertTrue(out.contains("[amethyst] removed a server resource pack left on after leaving: [server/pack]"), out.toString());
            assertTrue(out.contains("reload resources"), out.toString());
            assertTrue(out.contains("client.resourcePackManager.enabledIds = []"), out.toString());
        }
    }
}
