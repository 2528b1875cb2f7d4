package dev.amethyst.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Performance module ("entity_optimizer") on the world render pass, the baked block models, the
 * particles and the framerate limit. The player stands at 0,0,0 looking along +x.
 */
class PerformanceTest {
    @TempDir
    Path dir;

    private GameSession start(String settings, String... jvmArgs) throws Exception {
        Path profiles = Files.createDirectories(dir.resolve("config/amethyst/profiles"));
        Files.writeString(profiles.resolve("Default.json"),
                "{\"modules\": {\"entity_optimizer\": {\"enabled\": true, \"settings\": {" + settings + "}}}}");
        return GameSession.start(dir, jvmArgs);
    }

    /** A stone wall 3 high and 3 wide at x 5, in front of the player. */
    private static List<String> wall() {
        List<String> blocks = new ArrayList<>();
        for (int y = 0; y < 3; y++) {
            for (int z = -1; z < 2; z++) blocks.add("block 5 " + y + " " + z + " minecraft:stone");
        }
        return blocks;
    }

    @Test
    void entitiesAndBlockEntitiesBehindAWallAreNotDrawn() throws Exception {
        try (GameSession game = start("")) {
            game.run("world demo", "tick", "spawn zombie 7 10 0 0", "spawn zombie 8 10 0 8",
                    "blockentity banner 10 0 0", "blockentity banner 3 0 -6");
            game.run(wall().toArray(String[]::new));
            // The culling worker tests the last tick's snapshot on its own thread.
            List<String> out = game.run("render", "tick");
            for (int i = 0; i < 50 && out.contains("render block-entity banner 10,0,0"); i++) {
                Thread.sleep(50);
                out = game.run("tick", "render");
            }
            assertFalse(out.stream().anyMatch(l -> l.startsWith("render entity 7 ")), out.toString());
            assertFalse(out.contains("render block-entity banner 10,0,0"), out.toString());
            assertTrue(out.contains("render entity 8 Zombie"), out.toString());
            assertTrue(out.contains("render block-entity banner 3,0,-6"), out.toString());
        }
    }

    @Test
    void closedChestsAreBakedIntoTheWorldAndAnOpenChestIsDrawnByItsRenderer() throws Exception {
        try (GameSession game = start("\"block_culling\": false, \"bake_banners\": true")) {
            game.run("world demo", "tick", "blockentity chest 2 0 2", "blockentity banner 3 0 3", "tick");
            List<String> out = game.run("render");
            assertFalse(out.stream().anyMatch(l -> l.startsWith("render block-entity")), out.toString());
            // Opened, its lid moves, so its own renderer draws it again.
            game.run("blockentity chest 2 0 2 0.5", "tick");
            assertTrue(game.run("render").contains("render block-entity chest 2,0,2"));
            // Closed again, the renderer keeps it for 150 ms before the world's mesh takes it back.
            assertTrue(game.run("blockentity chest 2 0 2 0", "tick", "render").contains("render block-entity chest 2,0,2"));
            Thread.sleep(200);
            assertFalse(game.run("render").contains("render block-entity chest 2,0,2"));
            // The block models baked at start: chests, shulker boxes, beds and signs carry the baked mesh,
            // banners build theirs from the banner's data.
            List<String> models = game.run("models");
            for (String block : List.of("chest", "trapped_chest", "ender_chest", "shulker_box", "white_bed", "oak_sign", "oak_wall_sign")) {
                assertTrue(models.stream().anyMatch(l -> l.matches("model minecraft:" + block + " BakedChestModel quads=[1-9]\\d*")), models.toString());
            }
            for (String block : List.of("white_banner", "white_wall_banner")) {
                assertTrue(models.stream().anyMatch(l -> l.matches("model minecraft:" + block + " CachedChestModel quads=[1-9]\\d*")), models.toString());
            }
        }
    }

    @Test
    void withBakeChestsOffTheRenderersDrawChestsAndBanners() throws Exception {
        try (GameSession game = start("\"block_culling\": false, \"bake_chests\": false, \"bake_banners\": true")) {
            game.run("world demo", "tick", "blockentity chest 2 0 2", "blockentity banner 3 0 3", "tick");
            List<String> out = game.run("render", "models");
            assertTrue(out.contains("render block-entity chest 2,0,2"), out.toString());
            assertTrue(out.contains("render block-entity banner 3,0,3"), out.toString());
            // The models stay wrapped but add nothing to the world's mesh.
            assertTrue(out.contains("model minecraft:chest BakedChestModel quads=0"), out.toString());
            assertTrue(out.contains("model minecraft:white_banner CachedChestModel quads=0"), out.toString());
        }
    }

    @Test
    void farMobsLoseTheirHeldItems() throws Exception {
        try (GameSession game = start("")) {
            game.run("world demo", "tick", "spawn zombie 7 10 0 0", "spawn zombie 8 30 0 0",
                    "entity 7 mainHandStack minecraft:iron_sword", "entity 8 mainHandStack minecraft:iron_sword");
            // Mob gear is drawn up to 16 blocks.
            List<String> out = game.run("render");
            assertTrue(out.contains("render entity 7 Zombie holding minecraft:iron_sword"), out.toString());
            assertTrue(out.contains("render entity 8 Zombie"), out.toString());
        }
    }

    @Test
    void anEntitysRenderStateIsKeptFromFrameToFrame() throws Exception {
        try (GameSession game = start("")) {
            game.run("world demo", "tick", "spawn zombie 7 10 0 0");
            String made = GameSession.line(game.run("render"), "render states made");
            assertEquals(made, GameSession.line(game.run("render"), "render states made"));
        }
    }

    @Test
    void onLinuxTheFrameFenceAndThePreciseTimerGiveWay() throws Exception {
        try (GameSession game = start("\"low_latency\": true, \"precise_timer\": true")) {
            List<String> out = game.run("world demo", "tick", "framerate");
            int held = Integer.parseInt(GameSession.line(out, "frames held").substring(12));
            out = game.run("frame 2", "framerate");
            // The frame fence needs a GL context, which the headless game has none of.
            assertTrue(out.stream().anyMatch(l -> l.contains("Lower input delay not available here")), out.toString());
            // The 1 ms timer is Windows-only, so the game's own limiter still holds both frames to 120 FPS.
            assertEquals("frames held " + (held + 2), GameSession.line(out, "frames held"));
        }
    }

    @Test
    void theParticleCapHoldsEachTicksNewParticles() throws Exception {
        try (GameSession game = start("\"particle_limit\": \"50\", \"hit_particles\": \"None\"")) {
            game.run("world demo", "tick");
            assertEquals(List.of("particles field_11240 added 50 of 80", "particles field_11240 added 0 of 10"),
                    game.run("particles field_11240 80", "particles field_11240 10"));
            // The next tick starts a new count; totem particles ("Fewer") keep one in four, crits ("None") none.
            assertEquals(List.of("particles field_11240 added 40 of 40", "particles field_11220 added 2 of 8",
                    "particles field_11205 added 0 of 8"),
                    game.run("tick", "particles field_11240 40", "particles field_11220 8", "particles field_11205 8"));
        }
    }

    @Test
    void onBatteryTheFramerateIsCappedAsSet() throws Exception {
        try (GameSession game = start("\"battery_fps\": 40", "-Damethyst.battery=on")) {
            List<String> out = game.run("world demo", "tick", "framerate");
            assertTrue(out.contains("actionbar On battery: FPS capped at 40 to save power (Performance settings)"), out.toString());
            assertTrue(out.contains("framerate limit 40"), out.toString());
        }
    }
}
