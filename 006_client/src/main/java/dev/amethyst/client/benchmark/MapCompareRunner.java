/*
 * Runs an unattended map comparison from client tick events through four phases kept in static
 * fields. It waits for the title screen, opens or creates a fixed creative world with only the
 * minimap enabled, sends one locate command per biome, and then visits each located spot to take a
 * screenshot. A chat listener turns locate replies into spots, so the list grows while phase 2 is
 * still sending commands, and phase 3 visits spots in the order the replies arrived. The client
 * stops after the last spot, and nothing is registered unless the system property is true.
 */
package dev.amethyst.client.benchmark;

import dev.amethyst.client.config.Setting;
import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.gui.ChatOverlay;
import dev.amethyst.client.waypoint.MinimapChannels;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Map comparison run, enabled with -Damethyst.mapcompare: opens or creates a world,
 * locates one spot per biome plus a few fixed spots, saves a screenshot with the
 * minimap at each and then quits.
 */
public final class MapCompareRunner {
    private static final String MAP_COMPARE_WORLD = "Amethyst map compare";
    private static final String[] BIOMES = {
            "cherry_grove", "plains", "sunflower_plains", "flower_forest",
            "forest", "birch_forest", "dark_forest", "pale_garden",
            "taiga", "old_growth_spruce_taiga", "snowy_taiga",
            "jungle", "bamboo_jungle", "sparse_jungle",
            "savanna", "desert", "badlands", "eroded_badlands",
            "swamp", "mangrove_swamp", "mushroom_fields",
            "meadow", "stony_peaks", "frozen_peaks", "ice_spikes",
            "snowy_plains", "windswept_hills", "beach",
            "river", "lukewarm_ocean", "deep_ocean", "warm_ocean"
    };
    /**
     * Captures the biome id, x and z; the y part accepts either "~" or a number but is not
     * captured. For example, "minecraft:plains is at [120, ~, -340]" gives plains, 120 and -340.
     */
    private static final Pattern LOCATE_PATTERN = Pattern.compile("minecraft:(\\w+) is at \\[(-?\\d+), (?:~|-?\\d+), (-?\\d+)\\]");

    /** -Damethyst.mapcompare.biomes=a,b overrides the set. */
    private static String[] getBiomes() {
        // An unset property defaults to the empty string, which is blank and selects BIOMES; split
        // does not trim, so entries are used exactly as written between commas.
        final String given = System.getProperty("amethyst.mapcompare.biomes", "");
        return given.isBlank() ? BIOMES : given.split(",");
    }
    /** Ticks after arriving at a spot until the screenshot is taken. */
    private static final int SAMPLE_TICKS = 400;
    /** Mobs summoned in a circle around the "mobs" spot. */
    private static final String[] MOB_TYPES = {
            "zombie", "skeleton", "creeper", "spider", "enderman",
            "witch",
            "slime",
            "cow", "pig", "sheep", "chicken", "horse", "wolf", "cat", "fox",
            "villager", "iron_golem",
            "bee", "bat", "axolotl"
    };

    private record CompareSpot(String name, int x, int y, int z) {}

    /**
     * Shared state across ticks: phase runs 0 to 3, tick counts ticks since its last reset,
     * spotIndex points into spots and biomeIndex into getBiomes().
     */
    private static final List<CompareSpot> spots = new ArrayList<>();
    private static int phase;
    private static int tick;
    private static int spotIndex;
    private static int biomeIndex;

    private MapCompareRunner() {}

    public static void start() {
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case.
        if (!Boolean.getBoolean("amethyst.mapcompare")) return;

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            final Matcher matcher = LOCATE_PATTERN.matcher(message.getString());
            // find rather than matches, so the reply may carry surrounding text; messages without
            // a match are ignored.
            if (!matcher.find()) return;
            final int x = Integer.parseInt(matcher.group(2));
            final int z = Integer.parseInt(matcher.group(3));
            // Every located spot is viewed from y 200, whatever the terrain height there.
            spots.add(new CompareSpot(matcher.group(1), x, 200, z));
            // extra spots at the located plains and lukewarm ocean
            if (matcher.group(1).equals("plains")) {
                // These four are appended right after the plains spot, so they are visited
                // straight after it; the two bedrock spots share coordinates and differ only in
                // the range chosen at each arrival.
                spots.add(new CompareSpot("underground", x, -20, z));
                spots.add(new CompareSpot("bedrock", x, -58, z));
                spots.add(new CompareSpot("bedrock-nocave-far", x, -58, z));
                spots.add(new CompareSpot("mobs", x, 200, z));
            } else if (matcher.group(1).equals("lukewarm_ocean")) {
                spots.add(new CompareSpot("underwater", x, 40, z));
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(MapCompareRunner::onTick);
    }

    private static void onTick(Minecraft minecraft) {
        // Incremented before the switch, so after tick is reset to 0 the next call sees 1.
        tick++;
        switch (phase) {
            case 0 -> { // title screen: open the existing world, otherwise start creating it
                if (!(ChatOverlay.currentScreen() instanceof TitleScreen) || ChatOverlay.isBusy()) return;
                // Keeps the game from pausing when the window loses focus, so the run continues
                // unattended.
                minecraft.options.pauseOnLostFocus = false;
                if (Files.exists(Path.of(minecraft.gameDirectory.getPath(), "saves", MAP_COMPARE_WORLD, "level.dat"))) {
                    minecraft.createWorldOpenFlows().openWorld(MAP_COMPARE_WORLD, () -> ChatOverlay.setScreen(new TitleScreen()));
                } else {
                    ChatOverlay.openCreateWorld();
                }
                // Advances straight after asking to open or create, without waiting for the
                // result.
                phase++;
            }
            case 1 -> { // fill in the create-world screen, then set up the minimap once in the world
                // Runs on every tick while the create screen is open, filling in name, seed and
                // creative mode and pressing the button found by its translated label.
                if (ChatOverlay.currentScreen() instanceof CreateWorldScreen screen) {
                    final WorldCreationUiState state = screen.getUiState();
                    state.setName(MAP_COMPARE_WORLD);
                    state.setSeed("amethyst");
                    state.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
                    ModuleInit.pressButton(screen, Component.translatable("selectWorld.create").getString());
                }
                // Being in the world means a level and a player exist and no screen is open.
                if (minecraft.level != null && minecraft.player != null && ChatOverlay.currentScreen() == null) {
                    minecraft.options.renderDistance().set(8);
                    // Every other enabled feature is switched off, so the minimap draws alone in
                    // the screenshots.
                    for (FeatureRegistry.Entry entry : FeatureRegistry.all()) {
                        if (entry.isEnabled() && !entry.info.id().equals("minimap")) entry.feature().setEnabled(false);
                    }
                    FeatureRegistry.get("minimap").feature().setEnabled(true);
                    setOption("minimap", "shape", "Square");
                    setOption("minimap", "rotate", false);
                    setOption("minimap", "range", "Normal");
                    setOption("minimap", "radar_passive", true);
                    for (String command : new String[]{"time set noon", "weather clear", "gamemode spectator"}) {
                        minecraft.player.connection.sendCommand(command);
                    }
                    // With tick reset, the first locate goes out 40 ticks later, when tick reaches
                    // 40.
                    tick = 0;
                    phase++;
                }
            }
            case 2 -> { // one locate per biome every 40 ticks
                // With the 32 default biomes the last locate is sent at tick 1280 and the phase
                // ends at tick 1320, giving the last reply 40 ticks to arrive.
                if (tick % 40 == 0) {
                    if (biomeIndex < getBiomes().length) {
                        minecraft.player.connection.sendCommand("locate biome minecraft:" + getBiomes()[biomeIndex++]);
                    } else {
                        tick = 0;
                        phase++;
                    }
                }
            }
            case 3 -> { // visit, observe, screenshot, next
                // If no locate reply was parsed, spots is empty and the client stops at once.
                if (spotIndex >= spots.size()) {
                    minecraft.stop();
                    return;
                }
                final CompareSpot spot = spots.get(spotIndex);
                if (tick == 1) {
                    // the far bedrock spot uses the Far range; every other spot resets to Normal
                    final boolean far = spot.name().equals("bedrock-nocave-far");
                    // Passes one of two fixed strings to the channel parser, chosen by the same
                    // far flag as the range setting.
                    MinimapChannels.parseServerMessage(far ? "§f§a§i§r§x§a§e§r§o" : "§r§e§s§e§t§x§a§e§r§o");
                    setOption("minimap", "range", far ? "Far" : "Normal");
                    // The fixed yaw 180 and pitch 60 give every spot the same view direction.
                    minecraft.player.connection.sendCommand("tp @s "
                            + spot.x() + " " + spot.y() + " " + spot.z() + " 180 60");
                    minecraft.player.connection.sendCommand("time set noon");
                } else if (tick == 200 && spot.name().equals("mobs")) {
                    // move just above the surface and summon the mobs around it
                    final int groundY = minecraft.level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING, spot.x(), spot.z());
                    minecraft.player.connection.sendCommand("tp @s "
                            + spot.x() + " " + (groundY + 6) + " " + spot.z() + " 180 60");
                    for (int index = 0; index < MOB_TYPES.length; index++) {
                        // Mobs are spread evenly around the circle. For example, with 20 types,
                        // index 5 gets angle π/2 and distance 6 + 2·5 = 16, so it is summoned at
                        // x, z + 16.
                        final double angle = 2 * Math.PI * index / MOB_TYPES.length;
                        final int distance = 6 + index % 3 * 5;   // 6, 11 or 16 blocks out
                        minecraft.player.connection.sendCommand("summon minecraft:"
                                + MOB_TYPES[index] + " "
                                + (spot.x() + (int) Math.round(Math.cos(angle) * distance)) + " "
                                + (groundY + 1) + " "
                                + (spot.z() + (int) Math.round(Math.sin(angle) * distance))
                                + " {NoAI:1b,Silent:1b,PersistenceRequired:1b}");
                    }
                } else if (tick == SAMPLE_TICKS) {
                    // One screenshot per spot, named after the spot, taken 400 ticks after
                    // arrival.
                    ChatOverlay.takeScreenshot("mapcompare-" + spot.name() + ".png");
                } else if (tick > SAMPLE_TICKS + 20) {
                    // Reached on tick 421, 20 ticks after the screenshot; resetting tick makes the
                    // next call see 1 and teleport to the following spot.
                    spotIndex++;
                    tick = 0;
                }
            }
        }
    }

    /**
     * Sets the value on every setting of the feature whose id matches; if none matches, nothing
     * changes.
     */
    private static void setOption(String featureId, String optionId, Object value) {
        for (Setting setting : FeatureRegistry.get(featureId).feature().settings()) {
            if (setting.id.equals(optionId)) {
                setting.set(value);
            }
        }
    }
}
