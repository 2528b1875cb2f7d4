package dev.amethyst.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client entrypoint as Fabric Loader runs it, started with and without the launcher. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startedByTheLauncherSetsUpTheClient() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            List<String> start = game.startLines();
            assertTrue(start.stream().anyMatch(l -> l.matches("\\[amethyst] client set up in \\d+ ms")), start.toString());
        }
    }

    @Test
    void startedWithoutTheLauncherStaysInert() throws Exception {
        try (GameSession game = GameSession.startWithoutLauncher(dir.resolve("game"))) {
            List<String> start = game.startLines();
            assertTrue(start.stream().anyMatch(l -> l.contains("only runs from the Amethyst launcher")), start.toString());
            assertFalse(start.stream().anyMatch(l -> l.contains("client set up")), start.toString());
        }
    }
}
