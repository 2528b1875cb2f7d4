package dev.amethyst.client.menu;

import static dev.amethyst.client.menu.Menus.all;
import static dev.amethyst.client.menu.Menus.first;
import static dev.amethyst.client.menu.Menus.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.amethyst.client.GameSession;
import dev.amethyst.client.menu.Menus.Box;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Profiles page: profiles created, switched, copied to and imported from the clipboard, deleted. */
class ProfilesTest {
    @TempDir
    Path dir;

    private static List<Box> openProfiles(GameSession game) {
        game.run(first(frame(game), Menus.sprite("user"), "the Profiles row").click());
        return frame(game);
    }

    /** The page's buttons and fields of one height, top to bottom, left to right. */
    private static List<Box> controls(List<Box> page, double height) {
        return all(page, Menus.content(page).and(b -> b.kind().equals("fill") && b.h() == height));
    }

    private static boolean fpsShown(GameSession game) {
        return game.run("frame").stream().anyMatch(l -> l.matches("draw text \"\\d+ FPS\".*"));
    }

    @Test
    void profilesAreCreatedSwitchedCopiedImportedAndDeleted() throws Exception {
        Path profiles = dir.resolve("game/config/amethyst/profiles");
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            game.run("world demo");
            Menus.openMods(game);

            // "Work", a copy of Default, then in use with the FPS module on.
            List<Box> page = openProfiles(game);
            game.run(controls(page, 20).get(0).click(), "type Work", controls(page, 20).get(1).click());
            assertTrue(Files.exists(profiles.resolve("Work.json")));
            game.run(controls(frame(game), 18).get(0).click());
            game.run(first(frame(game), Menus.sprite("grid"), "the All modules row").click());
            List<Box> grid = frame(game);
            Box fps = first(grid, Menus.sprite("mod_fps").and(b -> b.w() == 14), "the FPS card");
            game.run(first(grid, Menus.SWITCH.and(b -> b.y1() >= fps.y1() && b.y2() <= fps.y2() && b.x1() > fps.x2()), "the FPS switch").click());
            assertTrue(fpsShown(game));

            // Default applies its own values again, and Work its own.
            page = openProfiles(game);
            game.run(controls(page, 18).get(0).click());
            assertFalse(fpsShown(game), "Default has the FPS module off");
            assertEquals("Default", JsonParser.parseString(Files.readString(profiles.resolveSibling("client.json")))
                    .getAsJsonObject().get("profile").getAsString());
            game.run(controls(frame(game), 18).get(0).click());
            assertTrue(fpsShown(game), "Work has it on");

            // Work copied to the clipboard and imported from it as a new profile.
            page = frame(game);
            List<Box> wide = controls(page, 20);
            game.run(wide.get(2).click());
            assertTrue(String.join("\n", game.run("get field_1774.clipboard")).contains("\"amethystProfile\": 1"));
            game.run(wide.get(3).click());
            assertTrue(JsonParser.parseString(Files.readString(profiles.resolve("Imported.json"))).getAsJsonObject()
                    .getAsJsonObject("modules").getAsJsonObject("fps").get("enabled").getAsBoolean());

            // Imported (the second row with a bin, after Default) is deleted after a second click, in
            // the middle of "Delete?", which the row's Use button moves aside for.
            page = frame(game);
            game.run(all(page, Menus.sprite("trash")).get(1).click());
            Box delete = first(frame(game), Menus.fill(58, 18), "the Delete? button");
            game.run(delete.click());
            assertFalse(Files.exists(profiles.resolve("Imported.json")));
            assertTrue(Files.exists(profiles.resolve("Default.json")) && Files.exists(profiles.resolve("Work.json")));
        }
    }
}
