package dev.amethyst.client.feature;

import static dev.amethyst.client.feature.ChatTest.startWith;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tab list, scoreboard and boss bar modules around their vanilla HUD layers; a layer's marker
 * shows where its origin lands, its scale and its alpha.
 */
class VanillaOverlayTest {
    @TempDir
    Path dir;

    @Test
    void theVanillaElementsAreHiddenMovedScaledAndFadedAsSet() throws Exception {
        try (GameSession game = startWith(dir, """
                "scoreboard": {"enabled": true, "settings": {"opacity": 50}, "hud": {"anchor": "TOP_LEFT", "dx": 10, "dy": 20, "scale": 2}},
                "boss_bar": {"enabled": true, "settings": {"hide": true}},
                "tab_list": {"enabled": true, "settings": {"scale": 1.5, "opacity": 40}}""")) {
            List<String> out = game.run("world demo", "tick", "frame");
            // The scoreboard's pivot (the right edge's middle, 960,270) goes to the right middle of its
            // 144x92 box at 10,20: 154,66; at twice the size the origin lands at 154 - 1920, 66 - 540.
            assertTrue(out.contains("draw vanilla minecraft:scoreboard at -1766,-474 scale 2 alpha 128"), out.toString());
            assertFalse(out.stream().anyMatch(l -> l.startsWith("draw vanilla minecraft:boss_bar")), out.toString());
            // The tab list grows around the top middle (480,0).
            assertTrue(out.contains("draw vanilla minecraft:player_list at -240,0 scale 1.5 alpha 102"), out.toString());
        }
    }

    @Test
    void theTabListShowsThePingAsANumberInAWiderRow() throws Exception {
        try (GameSession game = startWith(dir, "\"tab_list\": {\"enabled\": true}")) {
            List<String> out = game.run("world demo", "ping 42", "key key.keyboard.tab down", "frame");
            // "Tester" is 36 wide; the row gets 13 for the ping and 22 more for the number, which ends 1 from its right.
            assertTrue(out.contains("draw fill 445,10 516,18 #20FFFFFF"), out.toString());
            assertTrue(out.contains("draw text \"42ms\" 491,10 #FF46C784 shadow"), out.toString());
            assertFalse(out.stream().anyMatch(l -> l.startsWith("draw sprite minecraft:icon/ping")), out.toString());
        }
    }

    @Test
    void inTheHudEditorTheScoreboardShowsItsPreviewInsteadOfTheVanillaOne() throws Exception {
        try (GameSession game = startWith(dir, "\"scoreboard\": {\"enabled\": true}")) {
            List<String> out = game.run("world demo", "tick", "key key.keyboard.right.shift down", "tick",
                    "key key.keyboard.right.shift up", "frame");
            assertTrue(out.contains("screen HudEditScreen"), out.toString());
            assertFalse(out.stream().anyMatch(l -> l.startsWith("draw vanilla minecraft:scoreboard")), out.toString());
            // The preview at the right middle, 72x46 at 888,247: its title row and list in black.
            assertTrue(out.contains("draw fill 888,247 960,293 #4C000000 n=2"), out.toString());
        }
    }
}
