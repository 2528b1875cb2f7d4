package dev.amethyst.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod adds to two of the game's screens: the horse inventory and the resource packs. */
class ScreenExtrasTest {
    @TempDir
    Path dir;

    @Test
    void horseScreenShowsTheHorsesStats() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            game.run("world demo");
            // Speed 0.225 is 9.49 blocks/s, jump strength 0.7 is 2.89 blocks, 30 health points are 15 hearts.
            List<String> screen = game.run("horse 0.225 0.7 30", "frame");
            assertTrue(screen.contains("screen class_491"), screen.toString());
            for (String stat : new String[] {"Speed", "9.49 m/s", "Jump", "2.89 m", "Health", "15.0 ❤"}) {
                assertTrue(screen.stream().anyMatch(l -> l.startsWith("draw text \"" + stat + "\"")), stat + " in " + screen);
            }
        }
    }

    @Test
    void packScreenTogglesAreSaved() throws Exception {
        Path gameDir = dir.resolve("game");
        try (GameSession game = GameSession.start(gameDir)) {
            // Clear Glass on, Show Incompatible Packs off, and the loading screen from Auto to Amethyst.
            game.run("packs", "packtoggle 0", "packtoggle 1", "packtoggle 5", "quit");
        }
        JsonObject client = JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/client.json"))).getAsJsonObject();
        assertTrue(client.get("packClearGlass").getAsBoolean());
        assertEquals(false, client.get("packIncompatible").getAsBoolean());
        assertEquals("amethyst", client.get("loadingScreen").getAsString());
    }

    @Test
    void theTransparentBackgroundToggleDropsThePackListsBackgrounds() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            assertTrue(game.run("packs", "frame").stream().anyMatch(l -> l.startsWith("draw texture minecraft:textures/gui/menu_list_background.png")));
            List<String> out = game.run("packtoggle 3", "frame");
            assertFalse(out.stream().anyMatch(l -> l.startsWith("draw texture minecraft:textures/gui/")), out.toString());
        }
    }

    @Test
    void theAmethystLoadingScreenShowsWhileResourcesReloadAndLeavesWithoutFading() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            // Clear Glass on and the loading screen from Auto to Amethyst: closing the pack screen reloads the resources.
            assertTrue(game.run("packs", "packtoggle 0", "packtoggle 5", "key key.keyboard.escape", "tick").contains("reload resources"));
            // The splash fades in over half a second: the Amethyst colour, a blank logo, no vanilla progress bar.
            long start = System.nanoTime();
            List<String> shown = List.of();
            List<String> out = game.run("frame");
            for (int i = 0; i < 100 && out.stream().anyMatch(l -> l.startsWith("draw fill 0,0 960,540")); i++) {
                if (out.contains("draw fill 0,0 960,540 #FF7A4FD8")) shown = out;
                Thread.sleep(50);
                out = game.run("frame");
            }
            assertTrue(shown.contains("draw sprite amethyst:loading/blank 360,240 240x60"), shown.toString());
            assertFalse(shown.stream().anyMatch(l -> l.startsWith("draw fill 360,310 ")), shown.toString());
            // A second after it began the load counts as done, and the splash leaves with the next frame, where
            // vanilla holds it for a second and fades it out for another.
            assertTrue(System.nanoTime() - start < 2_500_000_000L);
        }
    }
}
