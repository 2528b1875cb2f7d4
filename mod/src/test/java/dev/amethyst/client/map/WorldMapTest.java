package dev.amethyst.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world map module: tiles recorded where the player goes, saved as PNGs, shown by M after a restart. */
class WorldMapTest {
    static final String TILE = "amethyst:worldmap/100000_100000";

    @TempDir
    Path dir;

    @Test
    void mOpensTheMapOverTheRecordedTilesSavedAsPngsAndLoadedAfterARestart() throws Exception {
        try (GameSession game = MapGame.start(dir, "world_map")) {
            game.run("world demo", "set pos 200 0 200", "block 200 -1 200 minecraft:stone", "tick 2");
        }
        BufferedImage tile = ImageIO.read(dir.resolve("config/amethyst/worldmap/local_demo/minecraft_overworld/0_0.png").toFile());
        assertEquals(512, tile.getWidth());
        assertEquals(512, tile.getHeight());
        assertEquals(MinimapTest.STONE, tile.getRGB(200, 200));
        assertEquals(MinimapTest.GRASS, tile.getRGB(201, 200));
        // Ground the player never came near stays unexplored.
        assertEquals(0, tile.getRGB(0, 0) >>> 24);

        try (GameSession game = MapGame.start(dir, "world_map")) {
            // Back at 0, 0: the stone 200 blocks away can only come from the saved tile.
            game.run("world demo");
            assertTrue(MapGame.press(game, "key.keyboard.m").contains("screen MapScreen"));
            List<String> draws = MapGame.frame(game);
            // The tile is read off disk on its own thread; a later frame draws what it read.
            for (int i = 0; i < 50 && MapGame.texel(game, TILE, 200, 200) != MinimapTest.STONE; i++) {
                Thread.sleep(100);
                draws = MapGame.frame(game);
            }
            assertTrue(draws.stream().anyMatch(l -> l.startsWith("draw texture " + TILE + " ")), draws.toString());
            assertEquals(MinimapTest.STONE, MapGame.texel(game, TILE, 200, 200));
            assertTrue(MapGame.press(game, "key.keyboard.m").contains("screen none"));
        }
    }
}
