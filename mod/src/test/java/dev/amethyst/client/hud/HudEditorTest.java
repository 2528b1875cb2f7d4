package dev.amethyst.client.hud;

import static dev.amethyst.client.hud.HudTesting.assertDrawn;
import static dev.amethyst.client.hud.HudTesting.startWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub and HUD editor, opened with the menu key (right shift) in game. */
class HudEditorTest {
    /** The hub lays out its buttons as it draws, so a frame comes before any click. */
    private static final String[] OPEN_HUB = {
        "key key.keyboard.right.shift down", "tick", "key key.keyboard.right.shift up", "tick", "frame"};

    @TempDir
    Path dir;

    @Test
    void aDraggedAndResizedElementIsSavedToTheProfileAndDrawnThereAfterARestart() throws Exception {
        Path gameDir = dir.resolve("game");
        try (GameSession game = startWith(gameDir, """
                {"fps": {"enabled": true}}""")) {
            game.run("world demo", "set fps 60");
            game.run(OPEN_HUB);
            // "60 FPS" sits at 4,4 (48x15). Grabbed at 20,10 and dropped with its left edge 4 right of
            // the middle, it snaps to the middle line.
            List<String> out = game.run("press 20 10", "drag 300 60", "drag 500 106", "frame", "release");
            assertDrawn(out, "fill 480,0 481,540 #FF9A5CF0", "text \"60 FPS\" 486,104 #FFECE8E0");
            // The corner handle dragged 72 right of the left edge: 72 / 48 = 150 %.
            out = game.run("press 526 113", "drag 552 115", "release", "key key.keyboard.escape");
            assertTrue(out.contains("screen none"), out.toString());
        }
        assertEquals(JsonParser.parseString("{\"anchor\": \"TOP\", \"dx\": 36, \"dy\": 100, \"scale\": 1.5}"),
                JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/profiles/Default.json")))
                        .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("fps").get("hud"));

        try (GameSession game = GameSession.start(gameDir)) {
            assertDrawn(game.run("world demo", "set fps 60", "frame"),
                    "fill 480,100 552,122.5 #8C0E0F12", "text \"60 FPS\" 489,106 #FFECE8E0 scale 1.5");
        }
    }

    @Test
    void theHubOpensOnTheMenuKeyAndItsButtonsOpenTheirPages() throws Exception {
        try (GameSession game = startWith(dir, "{}")) {
            game.run("world demo");
            // Hub button (x) -> the sidebar entry the page lights up.
            String[][] pages = {{"480", "grid 135,131"}, {"383", "shirt 135,337"}, {"577", "settings 135,425"}};
            for (String[] page : pages) {
                List<String> out = game.run(OPEN_HUB);
                assertTrue(out.contains("screen HudEditScreen"), out.toString());
                out = game.run("click " + page[0] + " 305", "frame");
                assertTrue(out.contains("screen AmethystScreen"), out.toString());
                assertDrawn(out, "sprite amethyst:icon/" + page[1] + " 10x10 #FFC9A6FF");
                game.run("key key.keyboard.escape", "tick");
            }
        }
    }
}
