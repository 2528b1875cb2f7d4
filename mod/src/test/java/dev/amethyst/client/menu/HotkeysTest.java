/*
 * Binds keys through the mod's menu pages, found in Menus' box model of a frame, then presses
 * those keys in game and checks the saved JSON. hotkeyButton finds a module's toggle button
 * relative to the page title, and conflictNoted looks for text in the note colour below that
 * button. The first test binds K to FPS, tries the same key on CPS, clears CPS with Esc and checks
 * that only FPS toggles and is saved. The second moves the menu key from right shift to M.
 */
package dev.amethyst.client.menu;

import static dev.amethyst.client.menu.Menus.first;
import static dev.amethyst.client.menu.Menus.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.GameSession;
import dev.amethyst.client.menu.Menus.Box;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keys a player binds in the Amethyst menu: a module's toggle hotkey and the menu key itself. */
class HotkeysTest {
    /** The colour the hotkey row's "Also used by ..." note is drawn in (Theme.textHighlight, dark theme). */
    private static final String NOTE = "FFE3A24A";

    @TempDir
    Path dir;

    /** On a module page: the toggle hotkey button, the first 18 px button under the page's title. */
    private static Box hotkeyButton(List<Box> page, String id) {
        // The page title sprite is drawn 18 wide.
        Box title = first(page, Menus.sprite("mod_" + id).and(b -> b.w() == 18), "the page title");
        // The button is the first 18 px high content fill whose top lies below the title's bottom.
        return first(page, Menus.content(page).and(b -> b.kind().equals("fill") && b.h() == 18 && b.y1() > title.y2()), "the hotkey button");
    }

    private static boolean conflictNoted(List<Box> page, Box hotkey) {
        // Any quads batch in the note colour below the button counts, since the menu font draws
        // text as quads with no readable characters.
        return page.stream().anyMatch(b -> b.kind().equals("quads") && NOTE.equals(b.color()) && b.y1() > hotkey.y2());
    }

    @Test
    void boundKeyTogglesItsModuleInGame() throws Exception {
        Path gameDir = dir.resolve("game");
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            List<Box> page = Menus.openModule(game, "FPS", "fps");
            // Clicking the button makes it listen, and the next key, K, becomes FPS's hotkey.
            game.run(hotkeyButton(page, "fps").click(), "key key.keyboard.k");
            // No other module uses K yet, so no conflict note is drawn.
            assertFalse(conflictNoted(frame(game), hotkeyButton(page, "fps")));

            // The same key on the CPS page is listed as a conflict; Esc while listening clears it again.
            game.run("key key.keyboard.escape");
            page = Menus.openModule(game, "CPS", "cps");
            // Binding happens with a screen open, so the K press must not also toggle FPS.
            List<String> bind = game.run(hotkeyButton(page, "cps").click(), "key key.keyboard.k");
            assertFalse(bind.stream().anyMatch(l -> l.startsWith("actionbar")), "a hotkey fired while a screen was open");
            page = frame(game);
            assertTrue(conflictNoted(page, hotkeyButton(page, "cps")), "K is also FPS's hotkey");
            // Esc while the button is listening clears the binding instead of binding Esc.
            game.run(hotkeyButton(page, "cps").click(), "key key.keyboard.escape");
            page = frame(game);
            assertFalse(conflictNoted(page, hotkeyButton(page, "cps")), "Esc cleared CPS's hotkey");

            // Two Escapes close the module page and the hub, so later keys reach the game.
            game.run("key key.keyboard.escape", "key key.keyboard.escape");
            // Held down (the key repeats), it toggles once.
            List<String> on = game.run("key key.keyboard.k down", "key key.keyboard.k down", "key key.keyboard.k up");
            assertEquals(List.of("actionbar FPS: on"), on.stream().filter(l -> l.startsWith("actionbar")).toList());
            assertTrue(game.run("tick", "frame").stream().anyMatch(l -> l.matches("draw text \"\\d+ FPS\".*")), "the FPS module draws");
            List<String> off = game.run("key key.keyboard.k");
            assertTrue(off.contains("actionbar FPS: off"), off.toString());
            // CPS has no key now, so only FPS reports a toggle.
            assertFalse(off.stream().anyMatch(l -> l.startsWith("actionbar CPS")), off.toString());
            game.run("quit");
        }
        JsonObject hotkeys = JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/profiles/Default.json")))
                .getAsJsonObject().getAsJsonObject("hotkeys");
        // Only fps appears in the hotkeys object, because the cleared CPS binding leaves no entry.
        assertEquals("{\"fps\":\"key.keyboard.k\"}", hotkeys.toString());
    }

    @Test
    void reboundMenuKeyOpensTheHub() throws Exception {
        Path gameDir = dir.resolve("game");
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            game.run(first(frame(game), Menus.sprite("settings").and(b -> b.w() == 10), "the Settings row").click());
            List<Box> settings = frame(game);
            // The first 18 px content fill on the Settings page is the menu key button, and the M
            // that follows becomes the new key.
            game.run(first(settings, Menus.content(settings).and(b -> b.kind().equals("fill") && b.h() == 18), "the menu key button").click(),
                    "key key.keyboard.m");
            assertTrue(game.run("key key.keyboard.escape").contains("screen none"));

            // After the rebinding, right shift produces no screen line at all.
            assertFalse(game.run("key key.keyboard.right.shift down", "tick", "key key.keyboard.right.shift up", "tick")
                    .stream().anyMatch(l -> l.startsWith("screen ")), "the old key still opens a screen");
            // M now opens the HUD editor, the screen the menu key opens.
            assertTrue(game.run("key key.keyboard.m down", "tick", "key key.keyboard.m up").contains("screen HudEditScreen"));
        }
        JsonObject client = JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/client.json"))).getAsJsonObject();
        // The menu key is stored in client.json, not in the profile that holds the module hotkeys.
        assertEquals("key.keyboard.m", client.get("menuKey").getAsString());
    }
}
