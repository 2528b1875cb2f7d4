package dev.amethyst.client.menu;

import static dev.amethyst.client.menu.Menus.all;
import static dev.amethyst.client.menu.Menus.first;
import static dev.amethyst.client.menu.Menus.frame;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;
import dev.amethyst.client.menu.Menus.Box;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Settings page's "HUD text" choice: the HUD elements' text in the game's font or in the menu font. */
class HudTextFontTest {
    @TempDir
    Path dir;

    @Test
    void hudTextAmethystDrawsTheElementsTextInTheMenuFont() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"fps\": {\"enabled\": true}")) {
            assertTrue(game.run("set fps 144", "frame").stream().anyMatch(l -> l.startsWith("draw text \"144 FPS\"")));
            Menus.openMods(game);
            game.run(first(frame(game), Menus.sprite("settings").and(b -> b.w() == 10), "the Settings row").click());
            // The first row of choices, "HUD text: Minecraft | Amethyst"; its second label.
            List<Box> settings = frame(game);
            Box hudText = all(settings, Menus.content(settings).and(b -> b.kind().equals("fill") && b.h() == 16)).get(0);
            game.run(all(settings, b -> b.kind().equals("quads") && b.inside(hudText)).get(1).click(), "key key.keyboard.escape");

            // The menu font draws its glyphs as quads, in the element's text colour.
            List<String> hud = game.run("frame");
            assertFalse(hud.stream().anyMatch(l -> l.startsWith("draw text \"144 FPS\"")), hud.toString());
            assertTrue(hud.stream().anyMatch(l -> l.startsWith("draw quads ") && l.contains(" #FFECE8E0")), hud.toString());
        }
    }
}
