package dev.amethyst.client.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The combat modules that change what the world shows: each is switched on in the saved profile and
 * read from the host's world render pass (the values the mixins hand the renderer) or from a frame.
 */
class CombatEffectsTest {
    /** Items.SHIELD by its field (the stand-in's id). */
    private static final String SHIELD = "field_8255";

    @TempDir
    Path dir;

    private static boolean has(List<String> lines, String line) {
        return lines.contains(line);
    }

    @Test
    void hitColourPaintsTheHurtFlashInTheChosenColour() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"hit_color\":{\"settings\":{\"color\":\"#B200FF00\"}}")) {
            // The overlay texture is repainted when HitFlashHud.update sees the colour change on a tick.
            List<String> render = game.run("tick", "render");
            assertTrue(has(render, "render hurt_flash #B200FF00"), render.toString());
        }
    }

    @Test
    void hitMarkersMarkALandedHitAroundTheCrosshair() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"hit_markers\":{\"enabled\":true}")) {
            // A mark shows for 300 ms, so the first (slower) tick and frame come before the attack. The
            // attack is confirmed on the next tick, when the target's hurt time has risen.
            game.run("spawn zombie 5 3 0 0", "tick", "frame");
            List<String> frame = game.run("attack 5", "tick", "frame");
            // Four diagonal dashes 4 to 6 pixels from the centre (480,270), fading from the hit colour.
            for (String corner : List.of("474,264 477,267", "484,264 487,267", "474,274 477,277", "484,274 487,277")) {
                assertTrue(frame.stream().anyMatch(l -> l.matches("draw fill " + corner + " #[0-9A-F]{2}ECE8E0.*")), corner + " " + frame);
            }
        }
    }

    @Test
    void shieldKeepsOtherPlayersShieldsRaisedAndTintsThemByState() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"shield\":{\"enabled\":true}")) {
            game.run("player Alex", "entity Alex id 7", "entity Alex pos 2 0 1",
                    "entity Alex mainHandStack " + SHIELD, "entity Alex usingItem true");
            // After five ticks of use the shield shows raised, in the ready colour.
            List<String> render = game.run("tick 5", "render");
            assertTrue(render.stream().anyMatch(l -> l.matches("render entity 7 Alex.* shield raised #FF55FF55")), render.toString());
            // An axe disables it (entity status 30): the disabled colour.
            render = game.run("status Alex 30", "entity Alex usingItem false", "render");
            assertTrue(render.stream().anyMatch(l -> l.matches("render entity 7 Alex.* shield down #FFFF5555")), render.toString());
        }
    }

    @Test
    void tntCountdownLabelsLitTntWithTheSecondsLeft() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
            List<String> render = game.run("spawn tnt 9 0 0 5", "entity 9 fuse 30", "render");
            assertTrue(has(render, "render entity 9 Tnt label \"1.5\""), render.toString());
        }
    }

    @Test
    void totemAnimationScalesTheTotemPop() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"totem_animation\":{\"enabled\":true,\"settings\":{\"size\":30}}")) {
            List<String> render = game.run("status self 35", "render");
            assertTrue(render.stream().anyMatch(l -> l.startsWith("render totem size 0.30 ")), render.toString());
        }
    }

    @Test
    void totemPopsCountsAPlayersPopsAndResetsOnDeath() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"totem_pops\":{\"enabled\":true}")) {
            List<String> players = game.run("player Alex", "status Alex 35", "status Alex 35", "players");
            assertTrue(has(players, "nametag Alex | -2 cape none"), players.toString());
            players = game.run("status Alex 3", "players");
            assertTrue(has(players, "nametag Alex cape none"), players.toString());
        }
    }
}
