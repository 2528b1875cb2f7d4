package dev.amethyst.client.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The visual modules that change the camera and the world's look: each is switched on in the saved
 * profile and read from the host's world render pass, which prints each value after the mixin that
 * changes it (vanilla here: FOV 70, fog 172.8 to 192 at 12 chunks, gamma 0.50, time and weather as set).
 */
class CameraAndWorldTest {
    @TempDir
    Path dir;

    @Test
    void colourGradingSelectsItsPostEffect() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"colour_grading\":{\"enabled\":true,\"settings\":{\"look\":\"Black and white\"}}")) {
            // Its JSON and shaders load from the mod's resources (otherwise the line ends in "missing").
            assertEquals("render post_effect amethyst:grade_mono", GameSession.line(game.run("tick", "render"), "render post_effect"));
        }
    }

    @Test
    void fogPushesTheFogDistancesOut() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"fog\":{\"enabled\":true,\"settings\":{\"distance\":50}}")) {
            // Half the fog kept: both ends move halfway to 576 (three times the end).
            assertEquals("render fog 374.4 384.0", GameSession.line(game.run("render"), "render fog"));
        }
    }

    @Test
    void fovChangerSetsTheFieldOfView() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"fov_changer\":{\"enabled\":true,\"settings\":{\"fov\":110}}")) {
            assertEquals("render fov 110.00 hand 70.00", GameSession.line(game.run("render"), "render fov"));
        }
    }

    @Test
    void freelookTurnsTheCameraNotThePlayerWhileItsKeyIsHeld() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
            // The mouse turns by 100 units, 15 degrees.
            List<String> out = game.run("set rot 30 10", "key key.keyboard.left.alt down", "tick", "look 100 0", "render", "get player.yaw");
            assertEquals("render camera 45.0 10.0 third_person", GameSession.line(out, "render camera"));
            assertEquals("player.yaw = 30.0", GameSession.line(out, "player.yaw"));
            out = game.run("key key.keyboard.left.alt up", "tick", "render");
            assertEquals("render camera 30.0 10.0 first_person", GameSession.line(out, "render camera"));
        }
    }

    @Test
    void fullbrightRaisesTheBrightnessAndRemovesTheDarknessPulse() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"fullbright\":{\"enabled\":true,\"settings\":{\"brightness\":1000}}")) {
            List<String> render = game.run("effect Darkness 0 10", "render");
            assertEquals("render gamma 10.00", GameSession.line(render, "render gamma"));
            assertEquals("render darkness 0.00", GameSession.line(render, "render darkness"));
        }
    }

    @Test
    void timeChangerSetsTheClientSideTime() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"time_changer\":{\"enabled\":true,\"settings\":{\"preset\":\"Custom\",\"custom\":23999}}")) {
            // The server says day 2 at 2000; the custom slider at its end shows the last tick of that day.
            assertEquals("render time 71999", GameSession.line(game.run("set world.properties.timeOfDay 50000", "render"), "render time"));
        }
    }

    @Test
    void weatherChangerSetsTheClientSideWeather() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"weather_changer\":{\"enabled\":true,\"settings\":{\"weather\":\"Rain\"}}")) {
            assertEquals("render weather rain 1.0 thunder 0.0", GameSession.line(game.run("render"), "render weather"));
        }
    }

    @Test
    void zoomEasesTheFovDownWhileHeldScrollsFurtherAndSlowsTheMouse() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "\"zoom\":{\"enabled\":true,\"settings\":{\"zoom_in_transition\":\"Linear\","
                + "\"zoom_in_time\":0.2,\"zoom_out_time\":0,\"scroll_zoom_smoothness\":0}}")) {
            // A frame advances the zoom by at most 0.1 s: 4x is reached over two frames, halfway first.
            assertEquals("render fov 70.00 hand 70.00", GameSession.line(game.run("key key.keyboard.c down", "render"), "render fov"));
            Thread.sleep(150);
            assertEquals("render fov 28.00 hand 28.00", GameSession.line(game.run("render"), "render fov"));
            Thread.sleep(150);
            assertEquals("render fov 17.50 hand 17.50", GameSession.line(game.run("render"), "render fov"));
            // One scroll step multiplies the zoom by 1.3, to 5.2x; the mouse turns 5.2 times slower.
            assertEquals("render fov 13.46 hand 13.46", GameSession.line(game.run("scroll 1", "render"), "render fov"));
            float yaw = Float.parseFloat(GameSession.line(game.run("look 100 0", "get player.yaw"), "player.yaw").substring(12));
            assertEquals(15 / 5.2, yaw, 1e-4);
            // Released, it zooms out (here at once).
            assertEquals("render fov 70.00 hand 70.00", GameSession.line(game.run("key key.keyboard.c up", "render"), "render fov"));
        }
    }
}
