/*
 * Drives the client through a scripted screenshot run when the amethyst.showcase system property
 * is true. The tick handler that register installs advances a phase counter: first the title
 * screen, then opening or creating a fixed world, then setting that world up, then replaying a
 * list of step lambdas one per tick. The static fields are shared state. Any step can set
 * waitTicks to delay the next one, and buildSteps fills the steps list once, after the world has
 * loaded. Each step either arranges the scene (camera, time, HUD modules, open screen) or saves a
 * screenshot of it.
 */
package dev.amethyst.client.benchmark;

import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.hud.HudScreens;
import dev.amethyst.client.loading.SettingsScreen;
import dev.amethyst.client.loading.WorldMapScreen;
import dev.amethyst.client.util.ChatOverlay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.network.chat.Component;

public final class ShowcaseBench {
    /**
     * Used both to look for an existing save folder and as the name of a newly created world, so
     * renaming it makes phase 1 create a fresh world.
     */
    private static final String worldName = "amethyst-bench";
    /**
     * Ids looked up in FeatureRegistry by setHudModulesEnabled; an id with no registry entry is
     * skipped without error.
     */
    private static final String[] hudModules =
            {"fps", "cps", "ping", "keystrokes", "armor_status", "coordinates", "minimap", "potion_effects", "direction"};

    /**
     * Filled by buildSteps in phase 2 and consumed in order by phase 3 through stepIndex; nothing
     * clears it, so another buildSteps call would append a second copy.
     */
    private static final List<Runnable> steps = new ArrayList<>();

    /**
     * 0 waits for the title screen, 1 opens a world, 2 waits for it to load and sets it up, 3 runs
     * the steps; any higher value falls into the empty default branch.
     */
    private static int phase;
    /**
     * Counts every end tick since registration, including waiting ticks; drives both the 8000-tick
     * stop and the 100-tick retry cadence in phase 2.
     */
    private static int tickCount;
    /**
     * While positive, onEndTick only decrements it and returns, so setting 60 skips the next 60
     * ticks, three seconds at 20 ticks per second.
     */
    private static int waitTicks;
    private static int stepIndex;

    private ShowcaseBench() {
    }

    public static void register() {
        if (!Boolean.getBoolean("amethyst.showcase")) {
            return; // zero cost unless the flag is set
        }
        ClientTickEvents.END_CLIENT_TICK.register(ShowcaseBench::onEndTick);
    }

    private static void takeScreenshot(String label) {
        ChatOverlay.saveScreenshot("showcase-" + label + ".png");
    }

    private static void setHudModulesEnabled(boolean enabled) {
        for (String id : hudModules) {
            FeatureRegistry.Entry entry = FeatureRegistry.find(id);
            if (entry != null) {
                entry.module().setEnabled(enabled);
            }
        }
    }

    private static void lookAt(Minecraft minecraft, float yaw, float pitch) {
        // flying stays on so the camera does not drop between shots
        minecraft.player.getAbilities().flying = true;
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
    }

    private static void onEndTick(Minecraft minecraft) {
        tickCount++;
        // 8000 ticks is 400 seconds at 20 ticks per second, counted from registration rather than
        // from world load.
        if (tickCount > 8000) {
            minecraft.stop(); // safety net against a hung state
            return;
        }
        // keep creative flight forced on once the world is running
        if (phase >= 3 && minecraft.player != null) {
            minecraft.player.getAbilities().flying = true;
        }
        // count down a pending wait before the next step runs
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        switch (phase) {
            case 0 -> {
                // Stays in phase 0 until the title screen is showing and ChatOverlay reports it is
                // not busy.
                if (!(ChatOverlay.currentScreen() instanceof TitleScreen) || ChatOverlay.isBusy()) {
                    return;
                }
                // fixed 1920x1080 window for the screenshots
                minecraft.options.pauseOnLostFocus = false;
                minecraft.getWindow().setWindowed(1920, 1080);
                // Gives the resized window 60 ticks before phase 1 takes the title shot.
                waitTicks = 60;
                phase++;
            }
            case 1 -> {
                takeScreenshot("title");
                // A level.dat under saves/amethyst-bench means the world is reused. If opening
                // fails, the callback shows the title screen, phase 2 never sees a loaded world,
                // and only the 8000-tick limit ends the run.
                if (Files.exists(Path.of(minecraft.gameDirectory.getPath(), "saves", worldName, "level.dat"))) {
                    minecraft.createWorldOpenFlows().openWorld(worldName,
                            () -> ChatOverlay.setScreen(new TitleScreen()));
                } else {
                    ChatOverlay.openCreateWorld();
                }
                // Advances at once because phase 2 handles both outcomes: a create-world screen to
                // fill in, or a world that is already loading.
                phase++;
            }
            case 2 -> {
                // Repeats on each tick while the create screen stays open, setting name, seed and
                // creative mode before clicking the localized create button.
                if (ChatOverlay.currentScreen() instanceof CreateWorldScreen screen) {
                    WorldCreationUiState uiState = screen.getUiState();
                    uiState.setName(worldName);
                    uiState.setSeed("amethyst");
                    uiState.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
                    ModuleInit.clickButton(screen, Component.translatable("selectWorld.create").getString());
                }
                // The world counts as ready only when level and player exist and no screen is
                // open.
                if (minecraft.level != null && minecraft.player != null && ChatOverlay.currentScreen() == null) {
                    minecraft.options.renderDistance().set(16);
                    minecraft.options.enableVsync().set(false);
                    minecraft.options.framerateLimit().set(260);
                    minecraft.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
                    // Each command is sent once; the wait set below is what gives them time to
                    // take effect before the first shot.
                    for (String command : new String[]{
                            "gamemode creative",
                            "time set 1000",
                            "weather clear",
                            "gamerule doDaylightCycle false",
                            "gamerule doWeatherCycle false",
                            "gamerule sendCommandFeedback false",
                            // the same rule under its other spelling
                            "gamerule send_command_feedback false",
                            "item replace entity @s armor.head with minecraft:diamond_helmet",
                            "item replace entity @s armor.chest with minecraft:diamond_chestplate",
                            "item replace entity @s armor.legs with minecraft:diamond_leggings",
                            "item replace entity @s armor.feet with minecraft:diamond_boots",
                            "item replace entity @s weapon.mainhand with minecraft:diamond_sword",
                            "item replace entity @s hotbar.1 with minecraft:golden_apple 12",
                            "item replace entity @s hotbar.2 with minecraft:ender_pearl 16",
                            "item replace entity @s hotbar.3 with minecraft:oak_planks 64",
                            "effect give @s minecraft:speed infinite 1 true",
                            "tp @s -215 104 -29"
                    }) {
                        minecraft.player.connection.sendCommand(command);
                    }

                    // Built here, not earlier, because the step lambdas dereference
                    // minecraft.player.
                    buildSteps(minecraft);
                    minecraft.player.getAbilities().flying = true;
                    waitTicks = 500;
                    phase++;
                } else if (tickCount % 100 == 0 && ChatOverlay.currentScreen() != null) {
                    // click through confirmation prompts that block the world from loading
                    for (String key : new String[]{"gui.proceed", "gui.yes", "gui.continue", "selectWorld.backupJoinSkipButton"}) {
                        // Runs every 100 ticks (tick 100, 200, …) and tries each localized button
                        // label on whatever screen is open.
                        ModuleInit.clickButton(ChatOverlay.currentScreen(), Component.translatable(key).getString());
                    }
                }
            }
            case 3 -> {
                if (stepIndex < steps.size()) {
                    // Post-increment advances the index before the step runs, so a step that sets
                    // waitTicks resumes at the following step.
                    steps.get(stepIndex++).run();
                } else {
                    minecraft.stop();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Turns off every enabled module first, so each shot shows only what its steps enable, then
     * queues the steps in the order they run.
     */
    private static void buildSteps(Minecraft minecraft) {
        for (FeatureRegistry.Entry entry : FeatureRegistry.all()) {
            if (entry.isEnabled()) {
                entry.module().setEnabled(false);
            }
        }

        // daytime shots in four directions with the HUD modules off
        for (float yaw : new float[]{270.0F, 225.0F, 315.0F, 90.0F}) {
            // Each lambda captures its own yaw; the paired shot reuses it in the label, so 225.0F
            // becomes showcase-noon-225.png.
            steps.add(() -> {
                ChatOverlay.setHideGui(true);
                setHudModulesEnabled(false);
                lookAt(minecraft, yaw, 12.0F);
                waitTicks = 60;
            });
            steps.add(() -> takeScreenshot("noon-" + (int) yaw));
        }

        // sunset shots
        steps.add(() -> {
            // The time change is a server command, so the 60-tick wait lets it apply before the
            // sunset-90 shot.
            minecraft.player.connection.sendCommand("time set 12600");
            lookAt(minecraft, 90.0F, 6.0F);
            waitTicks = 60;
        });
        steps.add(() -> takeScreenshot("sunset-90"));
        steps.add(() -> {
            lookAt(minecraft, 270.0F, 6.0F);
            waitTicks = 40;
        });
        steps.add(() -> takeScreenshot("sunset-270"));

        // back to daytime, then the client's menu screen
        steps.add(() -> {
            minecraft.player.connection.sendCommand("time set 1000");
            lookAt(minecraft, 270.0F, 12.0F);
            setHudModulesEnabled(true);
            ChatOverlay.setHideGui(false);
            ChatOverlay.setScreen(new SettingsScreen());
            waitTicks = 50;
        });
        steps.add(() -> takeScreenshot("menu"));

        steps.add(() -> {
            ChatOverlay.setScreen(new SettingsScreen().cosmeticsScreen());
            waitTicks = 50;
        });
        steps.add(() -> takeScreenshot("cosmetics"));

        // back to the world with the HUD modules on
        steps.add(() -> {
            ChatOverlay.setScreen((Screen) null);
            setHudModulesEnabled(true);
            waitTicks = 60;
        });
        steps.add(() -> takeScreenshot("hud"));

        steps.add(() -> {
            ChatOverlay.setScreen(HudScreens.editor());
            waitTicks = 40;
        });
        steps.add(() -> takeScreenshot("hud-editor"));

        // hitboxes shot with a few stationary mobs in view
        steps.add(() -> {
            ChatOverlay.setScreen((Screen) null);
            setHudModulesEnabled(false);
            FeatureRegistry.Entry hitboxes = FeatureRegistry.find("hitboxes");
            if (hitboxes != null) {
                hitboxes.module().setEnabled(true);
            }
            lookAt(minecraft, 270.0F, 8.0F);
            // At yaw 270 the player, teleported to x -215, faces positive x, so mobs at x -210 to
            // -207 stand 5 to 8 blocks ahead; Rotation 90 turns the zombie and skeleton back
            // toward the camera, and NoAI keeps all three still.
            for (String command : new String[]{
                    "summon minecraft:zombie -210 103 -29 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
                    "summon minecraft:pig -208 103 -26.5 {NoAI:1b,PersistenceRequired:1b}",
                    "summon minecraft:skeleton -207 103 -31.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}"
            }) {
                minecraft.player.connection.sendCommand(command);
            }
            waitTicks = 60;
        });
        steps.add(() -> takeScreenshot("hitboxes"));

        // remove the mobs, hitboxes off, then the world map
        steps.add(() -> {
            // The selector excludes only players, so every other entity near or far is removed,
            // not just the three summoned mobs.
            minecraft.player.connection.sendCommand("kill @e[type=!minecraft:player]");
            FeatureRegistry.Entry hitboxes = FeatureRegistry.find("hitboxes");
            if (hitboxes != null) {
                hitboxes.module().setEnabled(false);
            }
            ChatOverlay.setScreen(new WorldMapScreen(null));
            waitTicks = 60;
        });
        steps.add(() -> takeScreenshot("world-map"));
    }
}
