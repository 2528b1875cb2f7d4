package dev.amethyst.client.menu;

import static dev.amethyst.client.menu.Menus.SWITCH;
import static dev.amethyst.client.menu.Menus.all;
import static dev.amethyst.client.menu.Menus.below;
import static dev.amethyst.client.menu.Menus.fill;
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
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A module's page in the Amethyst menu: its settings changed by a player, read by the module and saved. */
class ModuleSettingsTest {
    @TempDir
    Path dir;

    /** The section headers of a module page (their 10 px chevrons), top to bottom. */
    private static List<Box> sections(List<Box> frame) {
        return all(frame, b -> (b.kind().endsWith("/chevron-left") || b.kind().endsWith("/chevron-down")) && b.w() == 10);
    }

    /** The "modules" of the profile file. */
    private static JsonObject modules(Path profile) throws Exception {
        return JsonParser.parseString(Files.readString(profile)).getAsJsonObject().getAsJsonObject("modules");
    }

    private static JsonObject settings(JsonObject modules, String id) {
        return modules.getAsJsonObject(id).getAsJsonObject("settings");
    }

    @Test
    void changesOnTheShieldPageReachTheModuleAndItsProfileFile() throws Exception {
        Path gameDir = dir.resolve("game");
        Path profile = gameDir.resolve("config/amethyst/profiles/Default.json");
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            List<Box> page = Menus.openModule(game, "Shield", "shield");

            // Colours: the ready colour at half opacity, then the red preset (which keeps the opacity);
            // the section is folded again.
            game.run(sections(page).get(1).click());
            page = frame(game);
            game.run(first(page, fill(18, 16).and(below(sections(page).get(1))), "the ready colour swatch").click());
            page = frame(game);
            Box picker = first(page, fill(262, 112), "the colour picker");
            List<Box> opacity = all(page, fill(4, 8).and(b -> b.inside(picker)));
            double left = opacity.get(0).x1(), right = opacity.stream().mapToDouble(Box::x2).max().orElseThrow();
            game.run("click " + (int) ((left + right) / 2) + " " + opacity.get(0).cy());
            game.run(first(frame(game), b -> b.kind().equals("fill") && "FFEC5A52".equals(b.color()) && b.inside(picker), "the red preset").click());
            game.run(sections(frame(game)).get(1).click());

            // Stun detection: switch it on, its follow-up window to 80 % of the slider, the alert to Chat.
            page = frame(game);
            game.run(sections(page).get(2).click());
            page = frame(game);
            Box stun = sections(page).get(2);
            game.run(first(page, SWITCH.and(below(stun)), "the stun switch").click());
            page = frame(game);
            Box slider = first(page, b -> b.kind().equals("fill") && b.h() == 4 && b.w() >= 80 && b.y1() > stun.y2(), "the window slider");
            Box alert = first(page, b -> b.kind().equals("fill") && b.h() == 16 && b.w() > 18 && b.y1() > slider.y2(), "the alert choice");
            Box chat = all(page, b -> b.kind().equals("quads") && b.inside(alert)).get(1);
            game.run("click " + (int) (slider.x1() + slider.w() * 0.8) + " " + slider.cy(), chat.click());
            page = frame(game);
            Box message = first(page, b -> b.kind().equals("fill") && b.h() == 20 && b.x2() == alert.x2() && b.y1() > alert.y2(), "the message field, shown for Chat alerts");
            game.run(message.click(), "type  GG");

            // Nothing is written while the changes are fresh; 1.5 s later the next tick saves.
            game.run("tick");
            assertFalse(Files.exists(profile), "saved before the delay");
            Thread.sleep(1600);
            game.run("tick");
            JsonObject saved = settings(awaitSaved(profile, m -> m.has("shield")), "shield");
            assertTrue(saved.get("stun").getAsBoolean());
            assertEquals(2.5, saved.get("stun_window").getAsDouble(), 1e-9);
            assertEquals("Chat", saved.get("stun_alert").getAsString());
            assertEquals("Stunned {player}! GG", saved.get("stun_message").getAsString());
            assertEquals("#80EC5A52", saved.get("color_ready").getAsString());
            assertTrue(Files.exists(gameDir.resolve("config/amethyst/client.json")));

            // A change right before quitting is saved on the way out.
            game.run("type !", "quit");
            assertEquals("Stunned {player}! GG!", settings(modules(profile), "shield").get("stun_message").getAsString());
        }

        // Next start: the shield stays off; another module's change saves the profile again, and the
        // shield's settings are kept; its page shows them.
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            List<Box> grid = frame(game);
            Box fps = first(grid, Menus.sprite("mod_fps").and(b -> b.w() == 14), "the FPS card");
            game.run(first(grid, SWITCH.and(b -> b.y1() >= fps.y1() && b.y2() <= fps.y2() && b.x1() > fps.x2()), "the FPS switch").click());
            Thread.sleep(1600);
            game.run("tick");
            JsonObject modules = awaitSaved(profile, m -> m.getAsJsonObject("fps").get("enabled").getAsBoolean());
            assertFalse(modules.getAsJsonObject("shield").get("enabled").getAsBoolean());
            assertEquals("Stunned {player}! GG!", settings(modules, "shield").get("stun_message").getAsString());

            List<Box> page = Menus.openModule(game, "Shield", "shield");
            game.run(sections(page).get(1).click());
            page = frame(game);
            assertTrue(page.stream().anyMatch(b -> b.kind().equals("fill") && "80EC5A52".equals(b.color())), "the ready colour swatch");
            game.run(sections(page).get(1).click());
            game.run(sections(frame(game)).get(2).click());
            page = frame(game);
            Box stun = sections(page).get(2);
            first(page, b -> b.kind().equals("fill") && b.h() == 20 && b.x1() > stun.x2() && b.y1() > stun.y2(), "the message field, shown for Chat alerts");
        }
    }

    @Test
    void crosshairDesignIsPickedFromItsGrid() throws Exception {
        Path gameDir = dir.resolve("game");
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            List<Box> page = Menus.openModule(game, "Crosshair", "crosshair");
            // The design cells (26 px), the last one "Custom": its pixel editor (a grid of 8 px cells) shows.
            List<Box> designs = all(page, Menus.content(page).and(fill(26, 26)));
            assertEquals(15, designs.size());
            assertTrue(all(page, fill(8, 8)).size() < 50);
            game.run(designs.get(14).click());
            assertTrue(all(frame(game), fill(8, 8)).size() > 100, "the custom design's pixel editor");
            game.run("quit");
        }
        assertEquals("Custom", settings(modules(gameDir.resolve("config/amethyst/profiles/Default.json")), "crosshair").get("shape").getAsString());
    }

    /** Waits for the settings thread to write a profile whose modules pass the check. */
    private static JsonObject awaitSaved(Path profile, Predicate<JsonObject> done) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                if (done.test(modules(profile))) break;
            } catch (Exception notYet) {
                // not written yet
            }
            Thread.sleep(100);
        }
        return modules(profile);
    }
}
