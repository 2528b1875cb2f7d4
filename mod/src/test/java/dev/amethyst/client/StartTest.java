package dev.amethyst.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client entrypoint as Fabric Loader runs it, started with and without the launcher, and its tick and stop. */
class StartTest {
    /** The ids ModuleRegistrar registers. */
    private static final List<String> MODULES = List.of("minimap", "world_map", "fps", "cps", "ping", "clock",
            "colour_grading", "spear", "fps_mode", "emojis", "music", "hit_markers", "totem_animation", "refresh",
            "keystrokes", "armor_status", "coordinates", "direction", "potion_effects", "server_address", "view_angles",
            "saturation", "combo", "reach_display", "attack_indicator", "totem_counter", "totem_pops", "overlay",
            "hitboxes", "fog", "shield", "shulker_preview", "item_lock", "potion_counter", "cooldowns", "tnt_countdown",
            "hit_color", "crosshair", "freelook", "fullbright", "fov_changer", "glint_colorizer", "weather_changer",
            "time_changer", "chat", "tab_list", "scoreboard", "boss_bar", "entity_optimizer", "pie_chart",
            "scrollable_tooltips", "screenshot_helper", "zoom", "toggle_sprint");
    private static final String MENU_KEY = "key key.keyboard.right.shift ";

    @TempDir
    Path dir;

    /** Writes config/amethyst/client.json and the profile it names (modules, then hotkeys), as the game finds them. */
    private Path config(String clientJson, String profile, String modules, String hotkeys) throws Exception {
        Path config = Files.createDirectories(dir.resolve("game/config/amethyst/profiles")).getParent();
        Files.writeString(config.resolve("client.json"), clientJson);
        Files.writeString(config.resolve("profiles/" + profile + ".json"),
                "{\"modules\": {" + modules + "}, \"hotkeys\": {" + hotkeys + "}}");
        return config;
    }

    /** The modules of a saved profile, once the save (written in the background) shows the FPS counter on. */
    private static JsonObject savedModules(Path profile) throws Exception {
        JsonObject modules = null;
        for (int i = 0; i < 50; i++) {
            modules = JsonParser.parseString(Files.readString(profile)).getAsJsonObject().getAsJsonObject("modules");
            if (modules.has("fps") && modules.getAsJsonObject("fps").get("enabled").getAsBoolean()) break;
            Thread.sleep(100);
        }
        return modules;
    }

    @Test
    void startedByTheLauncherSetsUpTheClient() throws Exception {
        // Every module off with a setting kept for it, one unknown id; the FPS counter on a hotkey, a crosshair of its
        // own, and the minimap drawn over menus.
        StringBuilder modules = new StringBuilder("\"retired_module\": {\"enabled\": false}");
        for (String id : MODULES) {
            modules.append(", \"").append(id).append("\": ").append(switch (id) {
                case "crosshair" -> "{\"enabled\": true}";
                case "minimap" -> "{\"enabled\": true, \"settings\": {\"over_menus\": true}}";
                default -> "{\"enabled\": false}";
            });
        }
        Path config = config("{\"profile\": \"Start\"}", "Start", modules.toString(), "\"fps\": \"key.keyboard.f9\"");
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            List<String> start = game.startLines();
            assertTrue(start.stream().anyMatch(l -> l.matches("\\[amethyst] client set up in \\d+ ms")), start.toString());

            assertTrue(game.run("world demo", "key key.keyboard.f9").contains("actionbar FPS: on"));
            List<String> hud = game.run("frame");
            assertTrue(hud.stream().anyMatch(l -> l.startsWith("draw text") && l.contains("FPS")), hud.toString());
            assertFalse(hud.contains("draw vanilla minecraft:crosshair"), hud.toString());
            // The minimap leaves the HUD while a screen is open and is drawn over the screen instead.
            List<String> overScreen = game.run("screen title", "frame");
            assertTrue(overScreen.containsAll(hud.stream().filter(l -> l.startsWith("draw")).toList()), overScreen.toString());

            // The hotkey marked the settings changed; a tick 1.5 s later saves them.
            Thread.sleep(1600);
            game.run("tick");
            JsonObject saved = savedModules(config.resolve("profiles/Start.json"));
            assertTrue(saved.getAsJsonObject("fps").get("enabled").getAsBoolean());
            assertEquals(new TreeSet<>(MODULES), new TreeSet<>(saved.keySet()));
        }
    }

    @Test
    void startedWithoutTheLauncherStaysInert() throws Exception {
        try (GameSession game = GameSession.startWithoutLauncher(dir.resolve("game"))) {
            List<String> start = game.startLines();
            assertTrue(start.stream().anyMatch(l -> l.contains("only runs from the Amethyst launcher")), start.toString());
            assertFalse(start.stream().anyMatch(l -> l.contains("client set up")), start.toString());
            // No mixin applies: none marks the load, the title screen or the splash.
            assertFalse(start.stream().anyMatch(l -> l.contains("launch mark")), start.toString());
            List<String> played = game.run("world demo", MENU_KEY + "down", "tick", "frame");
            assertFalse(played.contains("screen HudEditScreen"), played.toString());
            assertTrue(played.stream().filter(l -> l.startsWith("draw")).allMatch(l -> l.startsWith("draw vanilla")), played.toString());
        }
    }

    @Test
    void menuKeyOpensTheHudEditorOncePerPress() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            game.run("world demo");
            assertTrue(game.run(MENU_KEY + "down", "tick").contains("screen HudEditScreen"));
            // Closed while the key is still held: it stays closed.
            assertFalse(game.run("screen none", "tick 5").contains("screen HudEditScreen"));
            assertTrue(game.run(MENU_KEY + "up", "tick", MENU_KEY + "down", "tick").contains("screen HudEditScreen"));
            // The next press closes the hub, and it stays closed until the press after.
            List<String> closed = game.run(MENU_KEY + "up", "tick", MENU_KEY + "down", "tick", MENU_KEY + "up", "tick");
            assertTrue(closed.contains("screen none") && !closed.contains("screen HudEditScreen"), closed.toString());
            assertTrue(game.run(MENU_KEY + "down", "tick").contains("screen HudEditScreen"));
            // Not over another screen.
            assertFalse(game.run(MENU_KEY + "up", "tick", "screen title", MENU_KEY + "down", "tick").contains("screen HudEditScreen"));
        }
    }

    @Test
    void fpsBoostFlagTurnsOnFpsModeAtMaximum() throws Exception {
        try (GameSession game = GameSession.start(dir.resolve("game"), "-Damethyst.fpsBoost=true")) {
            List<String> options = game.run("tick", "get options.viewDistance.value", "get options.maxFps.value");
            assertTrue(options.containsAll(List.of("options.viewDistance.value = 8", "options.maxFps.value = 260")), options.toString());
        }
    }

    @Test
    void tickRunsTheTickersAndQuittingSavesEverything() throws Exception {
        Path config = config("{\"profile\": \"Play\"}", "Play", "\"world_map\": {\"enabled\": true}", "\"fps\": \"key.keyboard.f9\"");
        try (GameSession game = GameSession.start(dir.resolve("game"))) {
            game.run("world demo");
            // An unfocused window forgets held keys before the menu key is read.
            assertFalse(game.run("set client.windowFocused false", MENU_KEY + "down", "tick").contains("screen HudEditScreen"));
            // The module ticks record the world map; a hotkey changes a setting just before quitting.
            game.run("set client.windowFocused true", MENU_KEY + "up", "tick 20", "key key.keyboard.f9");
            assertTrue(game.run("quit").contains("stopped"));
        }
        assertTrue(savedModules(config.resolve("profiles/Play.json")).getAsJsonObject("fps").get("enabled").getAsBoolean());
        // The ticks explored three chunks each; the first tick's save holds no more than that.
        int explored = 0;
        try (Stream<Path> files = Files.walk(config.resolve("worldmap"))) {
            for (Path tile : files.filter(p -> p.toString().endsWith(".png")).toList()) {
                BufferedImage image = ImageIO.read(tile.toFile());
                explored += (int) Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
                        .filter(argb -> argb != 0).count();
            }
        }
        assertTrue(explored > 3 * 16 * 16, "explored pixels saved: " + explored);
    }
}
