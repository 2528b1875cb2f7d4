package dev.amethyst.client.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The visual modules that change how things are drawn: the crosshair in a frame; the glint
 * textures, hitboxes, overlays, armour and held spear in the host's world render pass; clear glass
 * in the resource reload the module asks for.
 */
class RenderTweaksTest {
    @TempDir
    Path dir;

    @Test
    void crosshairDrawsTheChosenDesignInsteadOfVanillas() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"crosshair\":{\"enabled\":true,\"settings\":{\"shape\":\"Dot\",\"color\":\"#FFFF0000\",\"outline\":false}}")) {
            List<String> frame = game.run("frame");
            assertFalse(frame.contains("draw vanilla minecraft:crosshair"), frame.toString());
            // The 3x3 dot with its top-left middle cell on the centre (480,270).
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw fill 479,269 482,272 #FFFF0000")), frame.toString());
        }
    }

    @Test
    void glintColorizerRecoloursTheGlintTextures() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"glint_colorizer\":{\"enabled\":true,\"settings\":{\"item_color\":\"#FF30C0FF\"}}")) {
            // The stand-in's textures load plain white, so a texel shows the tint itself.
            assertEquals("render glint item #FF30C0FF armor #FF30C0FF", GameSession.line(game.run("tick", "render"), "render glint"));
        }
    }

    @Test
    void hitboxesShowBoxesInTheChosenColoursAndFilters() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"hitboxes\":{\"enabled\":true,\"settings\":{\"colour_by\":\"By entity type\","
                + "\"custom\":[{\"type\":\"minecraft:zombie\",\"hidden\":true}]}}")) {
            List<String> render = game.run("spawn zombie 5 3 0 0", "player Alex", "entity Alex id 7", "render");
            assertEquals("render entity 7 Alex label \"Alex\" hitbox #FF55FFFF eye #FFFF0000 look #FF0000FF", GameSession.line(render, "render entity 7"));
            // The per-entity list hides zombies' boxes.
            assertEquals("render entity 5 Zombie hitbox #00000000 eye #FFFF0000 look #FF0000FF", GameSession.line(render, "render entity 5"));
        }
    }

    @Test
    void overlayChangesFireOverlaysShakeBobbingArmourAndGlass() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"overlay\":{\"enabled\":true,\"settings\":{\"fire_height\":20,\"pumpkin\":50,\"frost\":0,"
                + "\"hurt_shake\":false,\"minimal_bobbing\":true,\"hide_helmet\":true,\"clear_glass\":\"Frame only\",\"clear_stained\":false}}")) {
            // The glass mode asks for a resource reload: the glass sprite keeps a one-pixel frame, stained glass stays.
            List<String> tick = game.run("tick");
            assertTrue(tick.contains("sprite block/glass clear 196"), tick.toString());
            assertTrue(tick.contains("sprite block/white_stained_glass clear 0"), tick.toString());
            List<String> render = game.run("give 39 minecraft:diamond_helmet", "give 38 minecraft:diamond_chestplate",
                    "set player.field_6235 10", "set options.perspective field_26665", "render");
            assertEquals("render fire drop 0.36", GameSession.line(render, "render fire"));
            assertEquals("render overlay pumpkin 0.50 frost 0.00 spyglass yes", GameSession.line(render, "render overlay"));
            assertEquals("render hurt_shake no", GameSession.line(render, "render hurt_shake"));
            assertEquals("render bob world no hand yes", GameSession.line(render, "render bob"));
            // The player in third person, with the own name tag: the helmet is hidden, the chestplate shows.
            assertEquals("render entity 0 Tester label \"Tester\" chest minecraft:diamond_chestplate", GameSession.line(render, "render entity 0"));
        }
    }

    @Test
    void spearLowersAndShrinksTheHeldSpear() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"spear\":{\"enabled\":true,\"settings\":{\"size\":60,\"lower\":5}}")) {
            List<String> render = game.run("give 0 minecraft:diamond_spear", "render");
            assertEquals("render hand minecraft:diamond_spear y -0.15 scale 0.60", GameSession.line(render, "render hand"));
        }
    }
}
