package dev.amethyst.client.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

/**
 * Shared setup of the HUD tests: the game started from the launcher with a profile written before
 * start (config/amethyst/profiles/Default.json, the file the program loads), the way a player's
 * saved profile switches modules on.
 */
final class HudTesting {
    private HudTesting() {
    }

    /** Starts the game in dir with the profile's "modules" object (and "hotkeys", if given). */
    static GameSession startWith(Path dir, String modules, String hotkeys) {
        return GameSession.startWithProfile(dir, "{\"modules\": " + modules + ", \"hotkeys\": " + hotkeys + "}");
    }

    static GameSession startWith(Path dir, String modules) {
        return startWith(dir, modules, "{}");
    }

    /** The lines drawn by the last frame in out (each frame starts with the vanilla crosshair layer). */
    static List<String> lastFrame(List<String> out) {
        int start = out.lastIndexOf("draw vanilla minecraft:crosshair");
        return out.subList(Math.max(0, start), out.size()).stream().filter(l -> l.startsWith("draw ")).toList();
    }

    /** Asserts each line was drawn; a fill's " n=" (how many pieces a rounded fill takes) is left out of the comparison. */
    static void assertDrawn(List<String> out, String... lines) {
        List<String> drawn = out.stream().map(l -> l.replaceFirst(" n=\\d+$", "")).toList();
        for (String line : lines) assertTrue(drawn.contains("draw " + line), "missing \"draw " + line + "\" in " + out);
    }
}
