package dev.amethyst.client.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the server allows: the amethyst:minimap payload and the hidden chat markers, with the message the minimap page shows. */
class ServerLimitsTest {
    static final String FAIR = "§f§a§i§r§x§a§e§r§o";
    static final String NO_MINIMAP = "§n§o§m§i§n§i§m§a§p";
    static final String RESET = "§r§e§s§e§t§x§a§e§r§o";

    @TempDir
    Path dir;

    @Test
    void payloadAndChatMarkersSetWhatIsAllowed() throws Exception {
        try (GameSession game = MapGame.start(dir, "minimap")) {
            game.run("world demo", "tick");
            assertTrue(mapDrawn(game));

            // Flags 0x1: the minimap is off on this server.
            game.run("payload amethyst:minimap 01");
            assertFalse(mapDrawn(game));
            assertTrue(pageShows(game, "This server turned the minimap off. Waypoints still work."));
            // As the message says, waypoints still work: B opens the new-waypoint editor.
            assertTrue(MapGame.press(game, "key.keyboard.b").contains("screen WaypointScreen"));
            game.run("screen none", "payload amethyst:minimap 00");
            assertTrue(mapDrawn(game));
            assertFalse(pageShows(game, "This server turned the minimap off. Waypoints still work."));
            // Flags 0x4 and 0x8: cave mode limited, but allowed in the Nether.
            game.run("payload amethyst:minimap 0C");
            assertTrue(mapDrawn(game));
            assertTrue(pageShows(game, "This server limits the minimap: caves only in the Nether."));

            // The same limits as invisible colour codes in a system chat line.
            game.run("payload amethyst:minimap 00", "chat " + FAIR);
            assertTrue(mapDrawn(game));
            assertTrue(pageShows(game, "This server limits the minimap: no radar, no cave mode."));
            game.run("chat Welcome " + NO_MINIMAP);
            assertFalse(mapDrawn(game));
            game.run("chat " + RESET);
            assertTrue(mapDrawn(game));
        }
    }

    private static boolean mapDrawn(GameSession game) {
        return MapGame.frame(game).stream().anyMatch(l -> l.startsWith("draw texture amethyst:minimap "));
    }

    /**
     * Opens the minimap's settings page as a player does (the menu key opens the HUD editor, a right click on the
     * map opens its page) and tells whether the restriction line is drawn there: the menu font keeps no text, so a
     * line in the highlight colour with one glyph per visible character stands for it.
     */
    private static boolean pageShows(GameSession game, String message) {
        MapGame.press(game, "key.keyboard.right.shift");
        game.run("press 896 60 right", "release");
        List<String> draws = MapGame.frame(game);
        game.run("screen none", "tick");
        long glyphs = message.chars().filter(c -> c != ' ').count();
        return draws.stream().anyMatch(l -> l.startsWith("draw quads ") && l.endsWith(" #FFE3A24A n=" + glyphs));
    }
}
