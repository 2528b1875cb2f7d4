/*
 * Starts the game through GameSession with one system property per test and checks what each
 * launch mode prints, writes to disk or does to its window. untilStopped repeats rounds of
 * commands until a "stopped" line appears, and fails if none does. screenshots reads the
 * screenshots folder and checks that each picture is 1920x1080. onDisplay starts Xvfb on a free
 * display and passes its DISPLAY to the tests that need a real window.
 */
package dev.amethyst.client.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.amethyst.client.GameSession;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launch modes a system property starts: self-test, showcase, window check, FPS bench and instant launch. */
class LaunchModesTest {
    /**
     * JUnit gives each test a new temporary folder, so every game directory (dir/game) starts
     * empty and saves or screenshots never carry over between tests.
     */
    @TempDir
    Path dir;

    /** Runs the commands over and over until the game stops by itself, and returns all it printed. */
    private static List<String> untilStopped(GameSession game, int rounds, String... commands) throws InterruptedException {
        return untilStopped(game, rounds, 0, commands);
    }

    /** The same, with a pause of pauseMs between the rounds. */
    private static List<String> untilStopped(GameSession game, int rounds, int pauseMs, String... commands) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // The collected output is checked before each round, so the loop ends right after the
        // round that printed "stopped"; with rounds at 0 no command runs and the fail below is
        // reached.
        for (int i = 0; i < rounds && !out.contains("stopped"); i++) {
            out.addAll(game.run(commands));
            Thread.sleep(pauseMs);
        }
        // The failure message leaves out every line starting with "draw".
        if (!out.contains("stopped")) fail("the game did not stop by itself: " + out.stream().filter(l -> !l.startsWith("draw")).toList());
        return out;
    }

    /** The screenshots taken, checked to be window-sized PNGs. */
    private static Set<String> screenshots(GameSession game) throws Exception {
        Set<String> names = new TreeSet<>();
        // Files.list throws NoSuchFileException when the screenshots folder is absent, so a mode
        // that took no shots fails here instead of returning an empty set; try-with-resources
        // closes the directory stream.
        try (Stream<Path> files = Files.list(game.gameDir.resolve("screenshots"))) {
            for (Path shot : files.toList()) {
                // ImageIO.read returns null for a file it cannot decode, so such a file fails at
                // getWidth.
                BufferedImage image = ImageIO.read(shot.toFile());
                // Both sides are lists, so one assertion reports width and height together, with
                // the file's path as the message.
                assertEquals(List.of(1920, 1080), List.of(image.getWidth(), image.getHeight()), shot.toString());
                // Only the file names are kept, in a TreeSet, so the comparison with the expected
                // set ignores listing order.
                names.add(shot.getFileName().toString());
            }
        }
        return names;
    }

    /**
     * Unlike Consumer, this lets the body throw checked exceptions such as IOException or
     * InterruptedException.
     */
    private interface OnDisplay {
        void run(Map<String, String> env) throws Exception;
    }

    /** Runs the body with a virtual display (Xvfb) of the monitor's size in the game's environment; the game's window needs one. */
    private static void onDisplay(OnDisplay body) throws Exception {
        // Starts at 90 and skips each number whose X11 socket already exists; with X90 and X91
        // present, for example, display 92 is used.
        int display = 90;
        while (Files.exists(Path.of("/tmp/.X11-unix/X" + display))) display++;
        // Screen 0 is 1920x1080 at 24-bit depth, the monitor size the window tests expect.
        Process xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1920x1080x24").start();
        try {
            // Polls up to 100 times at 50 ms, about 5 s in all, for the new socket; the body still
            // runs if the wait ends without it.
            for (int i = 0; i < 100 && !Files.exists(Path.of("/tmp/.X11-unix/X" + display)); i++) Thread.sleep(50);
            body.run(Map.of("DISPLAY", ":" + display));
        } finally {
            // In a finally block, so Xvfb is stopped even when the body throws or an assertion
            // fails.
            xvfb.destroy();
        }
    }

    private static void assertNoErrors(List<String> out) {
        // The message lists the output without the "draw" lines.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("error")), out.stream().filter(l -> !l.startsWith("draw")).toList().toString());
    }

    @Test
    void selfTestRunsItsStepsWritesTheReportAndQuits() throws Exception {
        // With the Performance module on, as its hologram check needs.
        try (GameSession game = GameSession.startWithProfile(dir.resolve("game"),
                "{\"modules\":{\"entity_optimizer\":{\"enabled\":true}}}", "-Damethyst.selftest=true")) {
            // Frames too, paced: the splash of its resource reload takes a second and leaves as a frame draws it.
            List<String> out = untilStopped(game, 400, 15, "tick 20", "frame");
            assertNoErrors(out);
            List<String> report = Files.readAllLines(game.gameDir.resolve("amethyst-selftest.txt"));
            // The last step was reached (a timeout ends with a FAIL line instead); failed checks stay FAIL lines.
            assertEquals("PASS all steps", report.getLast());
            GameSession.line(report, "holograms past 32 blocks left out");
            // Each "screenshot <name>" report line names the file amethyst-selftest-<name>.png;
            // "screenshot hud", for example, gives amethyst-selftest-hud.png. The sets must match
            // exactly, so an unreported shot or a missing file both fail.
            assertEquals(new TreeSet<>(report.stream().filter(l -> l.startsWith("screenshot "))
                    .map(l -> "amethyst-selftest-" + l.substring("screenshot ".length()) + ".png").toList()), screenshots(game));
        }
    }

    @Test
    void showcaseToursTheBenchWorldAndQuits() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"), "-Damethyst.showcase=true")) {
            // At most 40 rounds of 100 ticks, 4000 ticks in all, for the whole tour.
            List<String> out = untilStopped(game, 40, "tick 100");
            assertNoErrors(out);
            assertTrue(out.contains("world amethyst-bench"));
            // The tour leaves the bench world saved on disk under its name.
            assertTrue(Files.exists(game.gameDir.resolve("saves/amethyst-bench/level.dat")));
            assertEquals(new TreeSet<>(List.of("showcase-title.png", "showcase-noon-270.png", "showcase-noon-225.png",
                    "showcase-noon-315.png", "showcase-noon-90.png", "showcase-sunset-90.png", "showcase-sunset-270.png",
                    "showcase-menu.png", "showcase-cosmetics.png", "showcase-hud.png", "showcase-hud-editor.png",
                    "showcase-hitboxes.png", "showcase-world-map.png")), screenshots(game));
        }
    }

    @Test
    void showcaseOpensTheBenchWorldWhenItExists() throws Exception {
        Files.createDirectories(dir.resolve("game/saves/amethyst-bench"));
        // An empty level.dat is all that is written; the check below shows the game treats the
        // world as existing and skips the create-world screen.
        Files.write(dir.resolve("game/saves/amethyst-bench/level.dat"), new byte[0]);
        try (GameSession game = GameSession.start(dir.resolve("game"), "-Damethyst.showcase=true")) {
            List<String> out = untilStopped(game, 40, "tick 100");
            assertNoErrors(out);
            assertTrue(out.contains("world amethyst-bench"));
            assertFalse(out.contains("screen class_525"), "the create-world screen was opened");
        }
    }

    @Test
    void windowCheckWritesTheWindowModeSizeAndBackendThenQuits() throws Exception {
        onDisplay(env -> {
            try (GameSession game = GameSession.start(dir.resolve("game"), env, "-Damethyst.windowcheck=true")) {
                // It measures after 60 title-screen ticks, then stops.
                assertFalse(game.run("tick 59").contains("stopped"));
                // The single tick is the 60th, so the stop falls exactly on it.
                List<String> out = game.run("tick");
                assertTrue(out.contains("stopped"), out.toString());
                String report = Files.readString(game.gameDir.resolve("amethyst-windowcheck.txt"));
                // The position and size match the 1920x1080 Xvfb screen that onDisplay starts.
                assertTrue(report.startsWith("window: window\nposition 0,0 size 1920x1080 monitor 1920x1080\ndecorated true"), report);
                assertTrue(report.endsWith("window library GLFW\n"), report);
            }
        });
    }

    @Test
    void borderlessFullscreenStretchesAnUndecoratedWindowOverTheMonitor() throws Exception {
        onDisplay(env -> {
            try (GameSession game = GameSession.start(dir.resolve("game"), env, "-Damethyst.borderless=true")) {
                // F11: 2 wider and higher than the 1920x1080 monitor, 2 above its top; again, the window is back.
                List<String> out = game.run("key key.keyboard.f11", "window");
                assertTrue(out.contains("window 1922x1082 at 0,-2 visible yes decorated no"), out.toString());
                out = game.run("key key.keyboard.f11", "window");
                // The second F11 restores the original size, position and decoration.
                assertTrue(out.contains("window 1920x1080 at 0,0 visible yes decorated yes"), out.toString());
            }
        });
    }

    @Test
    void exitAfterSplashStopsTheGameOnceTheSplashIsGone() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"), "-Damethyst.exitAfterSplash=true")) {
            // startLines holds what the game printed while starting, before any command; both the
            // splash mark and the stop must already be there.
            List<String> start = game.startLines();
            assertTrue(start.stream().anyMatch(l -> l.startsWith("[amethyst] launch mark splash_done at ")), start.toString());
            assertTrue(start.contains("stopped"), start.toString());
        }
    }

    @Test
    void fpsBenchSamplesTheMeasuredFramesWritesTheResultAndQuits() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"), "-Damethyst.fpsbench=true")) {
            // The bench world is opened before the loop, so the warm-up and the measured ticks run
            // in it.
            game.run("world bench");
            // 100 ticks of warm-up, then 400 measured: 40 rounds of 30 frames give 1199 frame times.
            List<String> out = untilStopped(game, 60, "tick 10", "frame 30");
            assertNoErrors(out);
            List<String> result = Files.readAllLines(game.gameDir.resolve("amethyst-fpsbench.txt"));
            // 1199 is one fewer than the 1200 frames of those 40 rounds.
            assertTrue(result.getFirst().startsWith("frames 1199 in "), result.toString());
            assertTrue(result.contains("skip none"), result.toString());
        }
    }

    @Test
    void instantLaunchShowsTheWindowOnTheLaunchersMarker() throws Exception {
        // The test's own pid stays alive for the whole test, so the launcher never counts as gone.
        String parent = "-Damethyst.instant.parent=" + ProcessHandle.current().pid();
        onDisplay(env -> {
            try (GameSession game = GameSession.start(dir.resolve("game"), env, "-Damethyst.instant=true", parent)) {
                // After these 14 ticks the next tick is the 15th, a multiple of five, so the
                // single tick below is the one that looks for the marker.
                List<String> hidden = game.run("tick 14", "window");
                assertFalse(hidden.stream().anyMatch(l -> l.contains("launch mark instant_shown")), hidden.toString());
                assertTrue(hidden.contains("window 1920x1080 at 0,0 visible no decorated yes"), hidden.toString());
                // The marker's content, "fullscreen", is what the test later reads back as
                // options.fullscreen.value = true.
                Path marker = Files.writeString(game.gameDir.resolve(".amethyst-instant"), "fullscreen");
                // Looked for on every fifth tick only.
                List<String> shown = game.run("tick", "get options.fullscreen.value", "window");
                assertTrue(shown.stream().anyMatch(l -> l.startsWith("[amethyst] launch mark instant_shown at ")), shown.toString());
                assertTrue(shown.contains("options.fullscreen.value = true"), shown.toString());
                assertTrue(shown.contains("window 1920x1080 at 0,0 visible yes decorated yes"), shown.toString());
                // The marker file is gone once the window has been shown.
                assertFalse(Files.exists(marker));
            }
        });
    }

    @Test
    void instantLaunchStopsTheGameWhenTheLauncherIsGone() throws Exception {
        Process launcher = new ProcessBuilder("sleep", "60").start();
        launcher.destroy();
        // Starting, destroying and awaiting the process gives a pid whose process has ended.
        launcher.waitFor();
        try (GameSession game = GameSession.start(dir.resolve("game"), "-Damethyst.instant=true",
                "-Damethyst.instant.parent=" + launcher.pid())) {
            // The parent is looked at on every 40th tick.
            assertFalse(game.run("tick 39").contains("stopped"));
            assertTrue(game.run("tick").contains("stopped"));
        }
    }
}
