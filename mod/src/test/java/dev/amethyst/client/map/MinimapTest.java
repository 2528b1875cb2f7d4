package dev.amethyst.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The minimap module: the chunk colours around the player, the arrow, nearby waypoints and the zoom keys. */
class MinimapTest {
    /** Flat grass with no texture in the packs: the biome grass colour, shaded 0.85, then 0.86 for level ground. */
    static final int GRASS = 0xFF6A8A41;
    /** Stone from its texture (the test pack's stone.png averages 0x797979), shaded 0.86 for level ground. */
    static final int STONE = 0xFF686868;

    @TempDir
    Path dir;

    @Test
    void drawsTheChunksAroundThePlayerTheArrowAndNearbyWaypointsAndZooms() throws Exception {
        Path waypoints = dir.resolve("config/amethyst/waypoints/local_demo.json");
        Files.createDirectories(waypoints.getParent());
        Files.writeString(waypoints, "{\"waypoints\":[{\"name\":\"Home\",\"x\":20,\"y\":0,\"z\":0,\"color\":12,"
                + "\"dimension\":\"minecraft:overworld\"}]}");
        try (GameSession game = MapGame.start(dir, "minimap")) {
            game.run("world demo", "block 3 -1 0 minecraft:stone", "tick 8");
            List<String> draws = MapGame.frame(game);
            assertTrue(draws.contains("draw texture amethyst:minimap 835,3 122x122 uv 0,0 122x122 of 512x512"), draws.toString());
            assertTrue(draws.stream().anyMatch(l -> l.startsWith("draw sprite amethyst:icon/arrow ")), draws.toString());
            // Texture pixel 61 is the player's column (x 0, z 0); pixel 64 is x 3, the stone.
            assertEquals(GRASS, MapGame.texel(game, "amethyst:minimap", 61, 61));
            assertEquals(STONE, MapGame.texel(game, "amethyst:minimap", 64, 61));
            // Home (colour 12) is 20 blocks east of the map centre.
            double home = onMap(draws);
            assertEquals(896 + 20.5 - 4.5, home, 0.5);

            MapGame.press(game, "key.keyboard.right.bracket");
            draws = MapGame.frame(game);
            // Zoom 1.25: Home moves out to 20.5 * 1.25 px and x 3 lies at pixel 65.
            assertEquals(home + 20.5 * 0.25, onMap(draws), 0.5);
            assertEquals(STONE, MapGame.texel(game, "amethyst:minimap", 65, 61));

            MapGame.press(game, "key.keyboard.left.bracket");
            assertEquals(home, onMap(MapGame.frame(game)), 0.5);
        }
    }

    @Test
    void groundHigherThanItsNorthNeighbourIsLitAndLowerIsShaded() throws Exception {
        try (GameSession game = MapGame.start(dir, "minimap")) {
            // Stone on top of the ground at x 3, z 0: higher than its northern neighbour, so unshaded.
            game.run("world demo", "block 3 0 0 minecraft:stone", "tick 8", "frame");
            assertEquals(0xFF797979, MapGame.texel(game, "amethyst:minimap", 64, 61));
            // The grass south of it (z 1) lies below its northern neighbour: shaded 0.7.
            assertEquals(0xFF567135, MapGame.texel(game, "amethyst:minimap", 64, 62));
            assertEquals(GRASS, MapGame.texel(game, "amethyst:minimap", 64, 63));
        }
    }

    /** Where Home's marker (colour 12) is drawn on the map (x 836 to 956 on the 960 wide GUI). */
    private static double onMap(List<String> draws) {
        return MapGame.fillX(draws, 0xFFFF5555, 836, 956);
    }
}
