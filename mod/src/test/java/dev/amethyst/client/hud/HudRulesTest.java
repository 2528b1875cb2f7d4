package dev.amethyst.client.hud;

import static dev.amethyst.client.hud.HudTesting.assertDrawn;
import static dev.amethyst.client.hud.HudTesting.lastFrame;
import static dev.amethyst.client.hud.HudTesting.startWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The branches the HUD elements and the editor rest on, driven through the game. */
class HudRulesTest {
    @TempDir
    Path dir;

    @Test
    void elementsWithNothingToShowDrawNothingAndBracketsReplaceTheBackground() throws Exception {
        try (GameSession game = startWith(dir, """
                {"fps": {"enabled": true, "settings": {"brackets": true}}, "server_address": {"enabled": true},
                 "potion_effects": {"enabled": true}, "armor_status": {"enabled": true}, "music": {"enabled": true},
                 "toggle_sprint": {"enabled": true}, "combo": {"enabled": false}, "reach_display": {"enabled": false}}""")) {
            // Singleplayer (no server address), no effects, no armour, no track, not sprinting.
            List<String> out = game.run("world demo", "set fps 144", "frame").stream()
                    .filter(l -> l.startsWith("draw ") && !l.startsWith("draw vanilla ")).toList();
            // "[144 FPS]" is 54 wide in a 52 wide box: centred from x 3, in the bracket colour, with no background.
            assertEquals(List.of("draw text \"[\" 3,8 #FFB48CF0", "draw text \"144 FPS\" 9,8 #FFECE8E0",
                    "draw text \"]\" 51,8 #FFB48CF0"), out);
        }
    }

    @Test
    void effectsShowInfinityAndLevelsPastTen() throws Exception {
        try (GameSession game = startWith(dir, """
                {"potion_effects": {"enabled": true}}""")) {
            List<String> out = game.run("world demo", "effect Haste 10 inf", "frame");
            // An endless effect is never "ending soon".
            assertDrawn(out, "text \"Haste 11\" 903,8 #FFECE8E0", "text \"∞\" 903,17 #FFB8B4AB");
        }
    }

    @Test
    void armorRowShowsPercentAndMovesClearOfTheOffhand() throws Exception {
        try (GameSession game = startWith(dir, """
                {"armor_status": {"enabled": true, "settings": {"layout": "Horizontal", "value": "Percent"}}}""")) {
            List<String> out = lastFrame(game.run("world demo", "equip chest minecraft:iron_chestplate 100 60",
                    "set held off minecraft:shield", "frame 2"));
            // One cell (22 wide) left of the hotbar (x 389), 6 apart and 29 more for the offhand slot;
            // 40 % left is under half: orange.
            assertDrawn(out, "texture minecraft:textures/gui/sprites/hud/hotbar.png 332,518 1x22 uv 0,0 1x22 of 182x22",
                    "item minecraft:iron_chestplate 335,521", "text \"40%\" 334,509 #FFE3A24A shadow");
        }
    }

    @Test
    void editorSnapsOnlyWithinFourUnitsAndKeepsTheScaleWithinBounds() throws Exception {
        Path gameDir = dir.resolve("game");
        try (GameSession game = startWith(gameDir, """
                {"fps": {"enabled": true}}""")) {
            game.run("world demo", "set fps 60", "key key.keyboard.right.shift down", "tick",
                    "key key.keyboard.right.shift up", "tick", "frame");
            // Dropped with its left edge 5 right of the middle: no snap, no line.
            List<String> out = game.run("press 20 10", "drag 501 106", "frame", "release");
            assertDrawn(out, "text \"60 FPS\" 491,104 #FFECE8E0");
            assertFalse(out.stream().anyMatch(l -> l.startsWith("draw fill 48") && l.contains(",0 ")), out.toString());
            // The corner dragged far out stops at 300 %; a scroll down then takes a tenth off.
            game.run("press 531 113", "drag 900 400", "release", "move 500 110", "wheel -1", "key key.keyboard.escape");
        }
        JsonObject hud = JsonParser.parseString(Files.readString(gameDir.resolve("config/amethyst/profiles/Default.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("fps").getAsJsonObject("hud");
        assertEquals(2.9f, hud.get("scale").getAsFloat());
    }
}
