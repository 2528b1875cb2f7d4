/*
 * Checks module toggles and key actions by writing a whole profile, starting the game with it and
 * comparing the lines the session prints. Unlike startWith in the chat tests, start writes the
 * given JSON as the entire profile, so a test can bind hotkeys at the top level as well as
 * configure modules. Extra JVM arguments pass system properties such as the FPS boost flag.
 * Options are read back with get commands, and one test reads the profile file after the session
 * has closed.
 */
package dev.amethyst.client.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pie chart, refresh and FPS Mode modules, switched and driven by their keys in game. */
class ModuleActionsTest {
    @TempDir
    Path dir;

    /**
     * Writes profile verbatim as Default.json in this test's temporary directory, then starts the
     * game there with jvmArgs.
     */
    private GameSession start(String profile, String... jvmArgs) throws Exception {
        Path profiles = Files.createDirectories(dir.resolve("config/amethyst/profiles"));
        Files.writeString(profiles.resolve("Default.json"), profile);
        return GameSession.start(dir, jvmArgs);
    }

    @Test
    void thePieChartOpensWithItsModuleWhichTurnsOffOnceTheChartCloses() throws Exception {
        // Only a hotkey is bound and the pie_chart module is not enabled in the profile, so the
        // first press turns it on.
        try (GameSession game = start("{\"hotkeys\": {\"pie_chart\": \"key.keyboard.p\"}}")) {
            game.run("world demo", "tick");
            assertTrue(game.run("key key.keyboard.p").contains("actionbar Pie chart: on"));
            // The debug HUD's chart flag is read after one tick following the key.
            assertEquals(List.of("client.debugHud.chartShown = true"), game.run("tick", "get client.debugHud.chartShown"));
            // The chart closed (F3 + 1): the next tick turns the module off, so the key turns it on again.
            game.run("set client.debugHud.chartShown false", "tick");
            assertTrue(game.run("key key.keyboard.p").contains("actionbar Pie chart: on"));
            // This time the flag reads true straight after the key, with no tick in between.
            assertEquals(List.of("client.debugHud.chartShown = true"), game.run("get client.debugHud.chartShown"));
        }
    }

    @Test
    void theRefreshKeysReloadChunksAndPacksAndFreeMemory() throws Exception {
        // Each refresh action gets its own key in the module's settings, and every press below is
        // a down, one tick, then an up.
        try (GameSession game = start("""
                {"modules": {"refresh": {"enabled": true, "settings": {"chunks_key": "key.keyboard.r",
                "packs_key": "key.keyboard.k", "memory_key": "key.keyboard.m"}}}}""")) {
            game.run("world demo", "tick");
            assertTrue(game.run("key key.keyboard.r down", "tick", "key key.keyboard.r up").contains("actionbar Reloading chunks"));
            // Reloading packs shows up as the session's reload resources line rather than an
            // action bar message.
            assertTrue(game.run("key key.keyboard.k down", "tick", "key key.keyboard.k up").contains("reload resources"));
            // The memory is freed on a worker thread, which reports on the action bar.
            List<String> out = game.run("key key.keyboard.m down", "tick", "key key.keyboard.m up");
            // Polls up to 50 times, 100 ms apart, so for about five seconds, running a tick each
            // time to collect new output; only the latest batch of lines is kept and checked.
            for (int i = 0; i < 50 && out.stream().noneMatch(l -> l.startsWith("actionbar Freed ")); i++) {
                Thread.sleep(100);
                out = game.run("tick");
            }
            // Both figures must be whole numbers of megabytes.
            assertTrue(out.stream().anyMatch(l -> l.matches("actionbar Freed \\d+ MB \\(\\d+ MB in use\\)")), out.toString());
        }
    }

    @Test
    void theLaunchersFpsBoostTurnsFpsModeOnAtMaximumAndOffPutsTheOptionsBack() throws Exception {
        // The boost flag is a system property, while the profile only binds the fps_mode key, so
        // the boost alone turns the module on, at Maximum.
        try (GameSession game = start("{\"hotkeys\": {\"fps_mode\": \"key.keyboard.o\"}}", "-Damethyst.fpsBoost=true")) {
            // Maximum: render distance capped at 8, no mob shadows, clouds off, minimal particles, no frame cap or VSync.
            List<String> out = game.run("world demo", "tick", "get options.viewDistance.value", "get options.entityShadows.value",
                    "get options.cloudRenderMode.value", "get options.particles.value",
                    "get options.maxFps.value", "get options.enableVsync.value");
            assertTrue(out.containsAll(List.of("options.viewDistance.value = 8", "options.entityShadows.value = false",
                    "options.cloudRenderMode.value = OFF", "options.particles.value = MINIMAL",
                    "options.maxFps.value = 260", "options.enableVsync.value = false")), out.toString());
            // Since the boost switched the module on, one press of O switches it off.
            out = game.run("key key.keyboard.o", "get options.viewDistance.value", "get options.entityShadows.value",
                    "get options.maxFps.value", "get options.enableVsync.value");
            // Turning off restores the values the options had without the mode: render distance
            // 12, shadows on, a 120 frame cap and VSync on.
            assertEquals(List.of("actionbar FPS Mode: off", "options.viewDistance.value = 12", "options.entityShadows.value = true",
                    "options.maxFps.value = 120", "options.enableVsync.value = true"), out);
        }
        // Read after the try block, once the session is closed, so the file holds what was saved.
        String saved = Files.readString(dir.resolve("config/amethyst/profiles/Default.json"));
        // The saved strength is Light, not the Maximum that the boost applied.
        assertTrue(saved.contains("\"strength\": \"Light\""), saved);
    }

    @Test
    void theFpsBoostLeavesFpsModeThePlayerTurnedOnAtItsOwnLevel() throws Exception {
        // The player already enabled fps_mode at Light before launch, and the boost must not raise
        // it.
        try (GameSession game = start("{\"modules\": {\"fps_mode\": {\"enabled\": true, \"settings\": {\"strength\": \"Light\"}}}}",
                "-Damethyst.fpsBoost=true")) {
            // Light: mobs drawn at 0.8 of the distance and no shadows, but the render distance left as it is.
            List<String> out = game.run("world demo", "tick", "get options.viewDistance.value", "get options.entityDistanceScaling.value",
                    "get options.entityShadows.value");
            // 12 is the same render distance the other test restores when the mode goes off, so
            // Light leaves it untouched.
            assertTrue(out.containsAll(List.of("options.viewDistance.value = 12", "options.entityDistanceScaling.value = 0.8",
                    "options.entityShadows.value = false")), out.toString());
        }
    }
}
