package dev.amethyst.client.hud;

import static dev.amethyst.client.hud.HudTesting.assertDrawn;
import static dev.amethyst.client.hud.HudTesting.lastFrame;
import static dev.amethyst.client.hud.HudTesting.startWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.imageio.ImageIO;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each HUD element, switched on in the profile the game loads (or off by its hotkey), draws from the
 * state the game holds, at its anchor, offset and scale. The stand-in font is 6 units a character,
 * 9 high; the GUI is 960x540.
 */
class HudElementsTest {
    @TempDir
    Path dir;

    @Test
    void fpsDrawsTheFrameRateAtItsAnchorOffsetAndScale() throws Exception {
        try (GameSession game = startWith(dir, """
                {"fps": {"enabled": true, "hud": {"anchor": "BOTTOM_RIGHT", "dx": -10, "dy": -6, "scale": 2.0}}}""")) {
            List<String> out = game.run("world demo", "set fps 144", "frame");
            // "144 FPS" is 42 wide: a 52x15 box, 104x30 at scale 2, 10 from the right and 6 from the bottom.
            assertDrawn(out, "fill 846,504 950,534 #8C0E0F12", "text \"144 FPS\" 856,512 #FFECE8E0 scale 2");
        }
    }

    @Test
    void cpsAndKeystrokesCountClicksAndShowHeldKeys() throws Exception {
        try (GameSession game = startWith(dir, """
                {"cps": {"enabled": true}, "keystrokes": {"enabled": true}}""")) {
            // Clicks and keys go through the game's mouse and keyboard handlers; W holds the forward key binding.
            List<String> out = game.run("world demo", "key key.mouse.left", "key key.mouse.left", "key key.mouse.right",
                    "key key.keyboard.w down", "frame");
            assertDrawn(out, "text \"2 | 1 CPS\" 9,26 #FFECE8E0", "text \"2 CPS\" 6,307 #FFECE8E0",
                    "text \"1 CPS\" 42,307 #FFECE8E0");
            // The held W key turns a third of the way to the pressed colour each frame; A, not held, keeps the background.
            assertDrawn(out, "fill 28,252 50,274 #A9342156", "fill 4,276 26,298 #8C0E0F12");
        }
    }

    @Test
    void pingAndServerAddressComeFromTheServer() throws Exception {
        try (GameSession game = startWith(dir, """
                {"ping": {"enabled": true}, "server_address": {"enabled": true}}""")) {
            List<String> out = game.run("join play.test.example", "ping 87", "frame");
            assertDrawn(out, "text \"87 ms\" 13,44 #FFECE8E0", "text \"play.test.example\" 9,116 #FFECE8E0");
        }
    }

    @Test
    void clockShowsTheTimeFourUnitsInFromTheTopRight() throws Exception {
        try (GameSession game = startWith(dir, """
                {"clock": {"enabled": true, "settings": {"format": "24-hour"}}}""")) {
            String before = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            List<String> out = game.run("world demo", "frame");
            String after = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            // "HH:mm" is 30 wide: a 40x15 box whose right edge is 4 in from the screen's, as every top-right element.
            assertDrawn(out, "fill 916,4 956,19 #8C0E0F12");
            assertTrue(out.contains("draw text \"" + before + "\" 921,8 #FFECE8E0")
                    || out.contains("draw text \"" + after + "\" 921,8 #FFECE8E0"), out.toString());
        }
    }

    @Test
    void coordinatesDirectionAndViewAnglesFollowThePlayer() throws Exception {
        try (GameSession game = startWith(dir, """
                {"coordinates": {"enabled": true}, "direction": {"enabled": true}, "view_angles": {"enabled": true}}""")) {
            List<String> out = game.run("world demo", "set pos 100.5 64 -20.3", "set rot 90 -30", "frame");
            // Yaw 90 faces west; negative coordinates round down to the block.
            assertDrawn(out, "text \"X 100  Y 64  Z -21  W\" 9,62 #FFECE8E0", "text \"W  270°\" 10,80 #FFECE8E0",
                    "text \"Yaw 90.0  Pitch -30.0\" 9,98 #FFECE8E0");
        }
    }

    @Test
    void armorStatusShowsArmourAndHeldItemWithDurability() throws Exception {
        try (GameSession game = startWith(dir, """
                {"armor_status": {"enabled": true}}""")) {
            List<String> out = lastFrame(game.run("world demo", "equip head minecraft:diamond_helmet 363 300",
                    "equip mainhand minecraft:diamond_sword 1561 0", "frame 2"));
            // Two rows (40 high), 4 in from the bottom-right corner; 63 of 363 left is under a fifth: red.
            assertDrawn(out, "fill 904,496 956,536 #8C0E0F12",
                    "item minecraft:diamond_helmet 907,499", "text \"63\" 926,503 #FFEC5A52",
                    "item minecraft:diamond_sword 907,517", "text \"1561\" 926,521 #FFECE8E0");
        }
    }

    @Test
    void potionEffectsListEffectsWithTimeLeftInsteadOfVanillasIcons() throws Exception {
        try (GameSession game = startWith(dir, """
                {"potion_effects": {"enabled": true}}""")) {
            List<String> out = game.run("world demo", "effect Speed 1 95", "effect Regeneration 0 8", "frame");
            assertDrawn(out, "sprite minecraft:mob_effect/speed 858,7 18x18",
                    "text \"Speed II\" 879,8 #FFECE8E0", "text \"1:35\" 879,17 #FFB8B4AB",
                    "text \"Regeneration\" 879,30 #FFECE8E0", "text \"0:08\" 879,39 #FFE3A24A");
            assertFalse(out.contains("draw vanilla minecraft:status_effects"), out.toString());
        }
    }

    @Test
    void toggleSprintKeepsSprintHeldAfterADoubleTapAndSaysSo() throws Exception {
        try (GameSession game = startWith(dir, """
                {"toggle_sprint": {"enabled": true, "settings": {"double_tap": true}}}""")) {
            // Sprint is on left control, as in the game's defaults.
            List<String> out = game.run("world demo",
                    "key key.keyboard.left.control", "key key.keyboard.left.control", "tick", "frame",
                    "get options.field_1867.pressed");
            assertDrawn(out, "text \"Sprinting (toggled)\" 12,525 #FFECE8E0");
            assertTrue(out.contains("options.field_1867.pressed = true"), out.toString());
        }
    }

    @Test
    void toggleSprintByDefaultKeepsSprintHeldAfterTheReleaseUntilTheNextPress() throws Exception {
        try (GameSession game = startWith(dir, """
                {"toggle_sprint": {"enabled": true}}""")) {
            // The module turns on the game's Toggle Sprint, whose sticky key binding a release leaves held.
            List<String> out = game.run("world demo", "key key.keyboard.left.control down", "tick",
                    "key key.keyboard.left.control up", "tick", "frame", "get options.field_1867.pressed");
            assertDrawn(out, "text \"Sprinting (toggled)\" 12,525 #FFECE8E0");
            assertTrue(out.contains("options.field_1867.pressed = true"), out.toString());
            out = game.run("key key.keyboard.left.control down", "key key.keyboard.left.control up", "tick",
                    "get options.field_1867.pressed");
            assertTrue(out.contains("options.field_1867.pressed = false"), out.toString());
        }
    }

    @Test
    void musicShowsTheLaunchersTrackWithItsCover() throws Exception {
        Path songs = Files.createDirectories(dir.resolve("songs"));
        Files.write(songs.resolve("Night Drive.ogg"), new byte[0]);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", songs.resolve("cover.png").toFile());
        try (GameSession game = startWith(dir.resolve("game"), """
                {"music": {"enabled": true, "settings": {"toggle_key": "key.keyboard.f8"}}}""")) {
            JsonObject folders = new JsonObject();
            folders.addProperty("cmd", "music_folders");
            JsonArray list = new JsonArray();
            list.add(songs.toString());
            folders.add("folders", list);
            game.launcher.handle(folders);
            // The module's play key asks the launcher to play; the card polls it every 20 ticks.
            game.run("world demo", "key key.keyboard.f8 down", "tick", "key key.keyboard.f8 up");
            List<String> out = List.of();
            for (int i = 0; i < 50 && !out.toString().contains("draw texture amethyst:"); i++) {
                Thread.sleep(100);
                out = game.run("tick 20", "frame");
            }
            assertDrawn(out, "fill 4,60 172,100 #8C0E0F12", "text \"Night Drive\" 46,65 #FFECE8E0",
                    "text \"Amethyst\" 46,76 #B3ECE8E0");
            assertTrue(out.stream().anyMatch(l -> l.matches("draw texture amethyst:\\S+ 8,64 32x32 .*")), out.toString());
        }
    }

    @Test
    void saturationShowsOnTheFoodBarAndInTheFoodTooltip() throws Exception {
        try (GameSession game = startWith(dir, """
                {"saturation": {"enabled": true}}""")) {
            List<String> out = game.run("world demo", "set food 14 5.5", "exhaustion 2", "set held main minecraft:bread",
                    "edible main 5 6", "frame", "tooltip main");
            // Under the hunger bar (right edge 571, 39 up) half of it tinted for 2 of 4 exhaustion; over it
            // 5.5 saturation: two full slots and one over half.
            assertDrawn(out, "fill 530,501 571,510 #45FFFFFF", "vanilla minecraft:food_bar",
                    "sprite amethyst:appleskin/saturation_4 562,501 9x9",
                    "sprite amethyst:appleskin/saturation_4 554,501 9x9",
                    "sprite amethyst:appleskin/saturation_3 546,501 9x9");
            // The bread's 5 food points flash on the slots 14 lacks: two full, one half.
            assertTrue(out.stream().anyMatch(l -> l.matches("draw sprite minecraft:hud/food_half 490,501 9x9 #..FFFFFF")),
                    out.toString());
            List<String> tooltip = out.stream().filter(l -> l.startsWith("tooltip ")).toList();
            assertEquals(List.of("tooltip minecraft:bread",
                    "tooltip \ue012\ue015\ue010\ue012\ue015\ue010\ue012\ue015\ue011",
                    "tooltip \ue018\ue015\ue013\ue018\ue015\ue013\ue018\ue015\ue013"), tooltip);
        }
    }

    @Test
    void anElementSwitchedOffByItsHotkeyDrawsNothing() throws Exception {
        try (GameSession game = startWith(dir, """
                {"fps": {"enabled": true}}""", """
                {"fps": "key.keyboard.f7"}""")) {
            assertDrawn(game.run("world demo", "set fps 60", "frame"), "text \"60 FPS\" 10,8 #FFECE8E0");
            List<String> out = game.run("key key.keyboard.f7", "frame");
            assertTrue(out.contains("actionbar FPS: off"), out.toString());
            assertTrue(out.stream().noneMatch(l -> l.contains("FPS\"") || l.startsWith("draw fill 4,4 ")), out.toString());
        }
    }

    @Test
    void f1HidesTheHud() throws Exception {
        try (GameSession game = startWith(dir, """
                {"fps": {"enabled": true}}""")) {
            assertDrawn(game.run("world demo", "set fps 60", "frame"), "text \"60 FPS\" 10,8 #FFECE8E0");
            // Only the vanilla layers' markers are left (the stand-in draws them whatever the option).
            List<String> out = game.run("key key.keyboard.f1", "frame");
            assertTrue(out.stream().filter(l -> l.startsWith("draw ")).allMatch(l -> l.startsWith("draw vanilla ")), out.toString());
            assertDrawn(game.run("key key.keyboard.f1", "frame"), "text \"60 FPS\" 10,8 #FFECE8E0");
        }
    }
}
