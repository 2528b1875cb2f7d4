package dev.amethyst.client.map;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

/** Shared setup for the map tests: the game started from the launcher with some modules turned on in the profile. */
final class MapGame {
    private MapGame() {
    }

    /** Starts the game in dir with these modules enabled (as a player who turned them on last time). */
    static GameSession start(Path dir, String... modules) throws IOException {
        StringBuilder json = new StringBuilder("{\"modules\":{");
        for (int i = 0; i < modules.length; i++) {
            json.append(i > 0 ? "," : "").append('"').append(modules[i]).append("\":{\"enabled\":true}");
        }
        return GameSession.startWithProfile(dir, json.append("}}").toString());
    }

    /** Holds a key for one tick and lets it go for one, as a player pressing it in game. */
    static List<String> press(GameSession game, String key) {
        return game.run("key " + key + " down", "tick", "key " + key + " up", "tick");
    }

    /** The ARGB value of a texture pixel the mod drew into. */
    static int texel(GameSession game, String texture, int x, int y) {
        String line = game.run("texel " + texture + " " + x + " " + y).stream()
                .filter(l -> l.startsWith("texel ")).findFirst().orElseThrow();
        return (int) Long.parseLong(line.substring(line.lastIndexOf('#') + 1), 16);
    }

    /** The draw lines of one frame. */
    static List<String> frame(GameSession game) {
        return game.run("frame").stream().filter(l -> l.startsWith("draw ")).toList();
    }

    /** The left x of the first fill in this colour (e.g. a waypoint marker) starting between fromX and toX, or NaN. */
    static double fillX(List<String> draws, int argb, double fromX, double toX) {
        String colour = String.format("#%08X", argb);
        return draws.stream().filter(l -> l.startsWith("draw fill ") && l.contains(colour))
                .mapToDouble(l -> Double.parseDouble(l.split(" ")[2].split(",")[0]))
                .filter(x -> x >= fromX && x <= toX).findFirst().orElse(Double.NaN);
    }
}
