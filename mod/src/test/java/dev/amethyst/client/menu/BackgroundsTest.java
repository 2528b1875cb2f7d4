/*
 * Walks the Settings pages through Menus' box model of a drawn frame: each Box has a kind such as
 * fill, sprite, texture or quads, plus bounds, and controls are picked by kind, height and nesting
 * before being clicked. The first test builds a 1.16 client jar so that a version tile has faces
 * to copy, picks it and a menu colour, and checks client.json and the copied faces. The second
 * seeds those files and reads a title face back as a texel. The third starts a capture, writes the
 * six views into its folder and polls until a seventh tile is chosen.
 */
package dev.amethyst.client.menu;

import static dev.amethyst.client.menu.Menus.all;
import static dev.amethyst.client.menu.Menus.first;
import static dev.amethyst.client.menu.Menus.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.GameSession;
import dev.amethyst.client.menu.Menus.Box;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The title-screen background and the menu's background colour, chosen in the Settings pages. */
class BackgroundsTest {
    /**
     * Each test uses dir/game as the game directory, so the jar, client.json and backgrounds
     * folder all start out absent.
     */
    @TempDir
    Path dir;

    /** A Minecraft 1.16 client jar as the launcher installs it, holding only the six panorama faces (2x2 each). */
    private static void installMinecraft116(Path gameDir) throws Exception {
        // Laid out as versions/<id>/<id>.jar; the faces later found in backgrounds/nether_update
        // are copied from this jar.
        Path jar = Files.createDirectories(gameDir.resolve("versions/1.16")).resolve("1.16.jar");
        // Resources close in reverse order: the zip stream first, which writes the archive's
        // central directory, then the file.
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (int face = 0; face < 6; face++) {
                zip.putNextEntry(new ZipEntry("assets/minecraft/textures/gui/title/background/panorama_" + face + ".png"));
                // ImageIO.write leaves the stream open, so closeEntry can still end the entry
                // afterwards.
                ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", zip);
                zip.closeEntry();
            }
        }
    }

    /** The picker's tiles (their outer boxes, not the fills inside them), row by row. */
    private static List<Box> tiles(List<Box> picker) {
        // Content fills larger than 100 by 80 are either tile boxes or the fills drawn inside
        // them.
        List<Box> big = all(picker, Menus.content(picker).and(b -> b.kind().equals("fill") && b.w() > 100 && b.h() > 80));
        // Dropping every big box that lies inside another big box keeps one box per tile.
        return big.stream().filter(b -> big.stream().noneMatch(o -> o != b && b.inside(o))).toList();
    }

    /**
     * On these pages, controls are told apart only by height: 18 for the page buttons and 16 for
     * the choice rows, as the calls below use them.
     */
    private static List<Box> controls(List<Box> page, double height) {
        return all(page, Menus.content(page).and(b -> b.kind().equals("fill") && b.h() == height));
    }

    @Test
    void chosenBackgroundAndMenuColourAreSavedAndShown() throws Exception {
        Path gameDir = dir.resolve("game");
        installMinecraft116(gameDir);
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            // The Settings row is found by its settings sprite, drawn 10 wide.
            game.run(first(frame(game), Menus.sprite("settings").and(b -> b.w() == 10), "the Settings row").click());
            // Settings: the menu key button, then "Title screen background  ›".
            game.run(controls(frame(game), 18).get(1).click());

            // The tiles: Minecraft's own, then Nether Update (1.16).
            List<Box> picker = frame(game);
            // Index 0 is Minecraft's own background and index 1 is Nether Update.
            List<Box> tiles = tiles(picker);
            game.run(tiles.get(1).click());
            Box nether = tiles.get(1);
            List<Box> chosen = frame(game);
            // The thumbnail can take several frames to appear, so the loop draws up to 50 frames
            // 100 ms apart, about 5 s, until a panorama preview texture lies inside the tile.
            for (int i = 0; i < 50 && chosen.stream().noneMatch(b -> b.kind().startsWith("texture amethyst:preview/panorama_") && b.inside(nether)); i++) {
                Thread.sleep(100);
                chosen = frame(game);
            }
            assertTrue(chosen.stream().anyMatch(b -> b.kind().startsWith("texture amethyst:preview/panorama_") && b.inside(nether)), "its thumbnail");
            assertTrue(chosen.stream().anyMatch(b -> b.kind().equals("sprite amethyst:icon/check") && b.inside(nether)), "marked as chosen");

            // Back in Settings, the menu background "Default" (the second choice of the fourth row of choices).
            game.run(controls(chosen, 18).get(0).click());
            List<Box> settings = frame(game);
            // Index 3 of the 16 px controls is the fourth choice row.
            Box menuBackground = controls(settings, 16).get(3);
            // Inside that row, each choice is drawn as a quads batch, and index 1 is the second
            // choice, "Default".
            game.run(all(settings, b -> b.kind().equals("quads") && b.inside(menuBackground)).get(1).click());

            // The hub, opened again with the menu key, draws over the game with that colour.
            game.run("key key.keyboard.escape", "tick", "key key.keyboard.right.shift down", "tick", "key key.keyboard.right.shift up");
            // The hub's full-screen fill over the 960x540 GUI is the colour that the Default
            // choice gives.
            assertTrue(game.run("frame").contains("draw fill 0,0 960,540 #40000000"));
            // The session quits before client.json is read, which happens only after the try
            // block.
            game.run("quit");
        }
        JsonObject client = JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/client.json"))).getAsJsonObject();
        // The background is stored as a lowercase id with an underscore, and the menu colour as
        // "default".
        assertEquals("nether_update", client.get("panorama").getAsString());
        assertEquals("default", client.get("hubBackground").getAsString());
        // All six faces from the jar must have been copied into the chosen background's folder.
        for (int face = 0; face < 6; face++) {
            assertTrue(Files.isRegularFile(gameDir.resolve("config/amethyst/backgrounds/nether_update/panorama_" + face + ".png")));
        }
    }

    @Test
    void theTitleScreenShowsTheChosenBackgroundsFaces() throws Exception {
        Path gameDir = dir.resolve("game");
        Path nether = Files.createDirectories(gameDir.resolve("config/amethyst/backgrounds/nether_update"));
        for (int face = 0; face < 6; face++) {
            BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
            // Each face gets a different top-left pixel, 0xFF300000 plus the face number, so a
            // texel shows which file was loaded.
            image.setRGB(0, 0, 0xFF300000 + face);
            ImageIO.write(image, "png", nether.resolve("panorama_" + face + ".png").toFile());
        }
        Files.writeString(gameDir.resolve("config/amethyst/client.json"), "{\"panorama\": \"nether_update\"}");
        try (GameSession game = GameSession.start(gameDir)) {
            String face = "minecraft:textures/gui/title/background/panorama_5.png";
            // Face 5 reading #FF300005 shows that Minecraft's panorama_5 texture now comes from
            // the chosen folder.
            assertTrue(game.run("frame", "texel " + face + " 0 0").contains("texel " + face + " 0,0 #FF300005"));
        }
    }

    @Test
    void captureFromHereBecomesTheBackground() throws Exception {
        Path gameDir = dir.resolve("game");
        Path backgrounds = gameDir.resolve("config/amethyst/backgrounds");
        try (GameSession game = GameSession.start(gameDir)) {
            game.run("world demo");
            Menus.openMods(game);
            game.run(first(frame(game), Menus.sprite("settings").and(b -> b.w() == 10), "the Settings row").click());
            game.run(controls(frame(game), 18).get(1).click());
            // "‹ Settings", then "Capture from here".
            game.run(controls(frame(game), 18).get(1).click());

            // The game saves the six views into the folder it was given, under "screenshots".
            Path capture;
            // Only the capture_ prefix of the folder name is known, so the folder is found by
            // listing.
            try (var dirs = Files.list(backgrounds)) {
                capture = dirs.filter(d -> d.getFileName().toString().startsWith("capture_")).findFirst().orElseThrow();
            }
            Path shots = Files.createDirectories(capture.resolve("screenshots"));
            // The capture tile is expected only once these six files exist.
            for (int face = 0; face < 6; face++) ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", shots.resolve("panorama_" + face + ".png").toFile());

            List<Box> tiles = List.of();
            // Polls up to 50 frames for seven tiles with the check mark inside the last one,
            // meaning the capture has become the chosen background.
            for (int i = 0; i < 50; i++) {
                List<Box> picker = frame(game);
                tiles = tiles(picker);
                Box last = tiles.get(tiles.size() - 1);
                if (tiles.size() == 7 && picker.stream().anyMatch(b -> b.kind().equals("sprite amethyst:icon/check") && b.inside(last))) break;
                Thread.sleep(100);
            }
            // Seven tiles: Minecraft's own, the five built-in ones and the captured view.
            assertEquals(7, tiles.size(), "Minecraft's own, the five built-in ones and the captured view");
            game.run("quit");
        }
        JsonObject client = JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/client.json"))).getAsJsonObject();
        // The saved background id is the capture folder's name, so only its prefix is checked.
        assertTrue(client.get("panorama").getAsString().startsWith("capture_"), client.toString());
    }
}
