/*
 * Runs a tick-driven state machine from the end-of-client-tick event. Phase 0 waits for a
 * class_442 screen, phase 1 takes the first screenshot and loads or creates the bench world, phase
 * 2 prepares the world and fills the step list, and phase 3 runs one queued step per tick. The
 * switch and every step share the static waitTicks, which a step sets to hold back the next one.
 * All state is static, so start should be called once: each registration advances the machine on
 * every tick.
 */
package dev.amethyst.client.showcase;

import dev.amethyst.client.hud.HudEditor;
import dev.amethyst.client.module.Modules;
import dev.amethyst.client.screen.MenuScreen;
import dev.amethyst.client.screen.WorldMapScreen;
import dev.amethyst.client.util.ClientActions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_8100;
import net.minecraft.class_9927;

/**
 * Drives unattended screenshot capture of HUD modules, menus and the world map. Gated behind the
 * {@code amethyst.showcase} system property so normal game launches are unaffected.
 */
public final class ShowcaseRunner {
    /**
     * Used both as the save folder checked under saves and as the name typed into the create-world
     * screen, so a world created once is found on later runs.
     */
    private static final String worldName = "amethyst-bench";
    /**
     * Switched as a group by setModulesEnabled; any name that Modules.get does not find is
     * skipped.
     */
    private static final String[] moduleNames =
            new String[] {
                "fps", "cps", "ping", "keystrokes",
                "armor_status", "coordinates", "minimap", "potion_effects", "direction",
            };

    /**
     * Filled once by buildSteps in phase 2 and consumed in order by phase 3 through stepIndex.
     * Setup steps set waitTicks and are each followed by a screenshot step.
     */
    private static final List<Runnable> steps = new ArrayList<>();
    private static int phase;
    private static int tickCount;
    /**
     * While this is positive, a tick only decrements it. For example, a step that sets 60 lets the
     * next step run 61 ticks later.
     */
    private static int waitTicks;
    private static int stepIndex;

    private ShowcaseRunner() {}

    public static void start() {
        // Boolean.getBoolean is false when the property is missing or is not "true", so without
        // -Damethyst.showcase=true nothing is registered.
        if (!Boolean.getBoolean("amethyst.showcase")) {
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(ShowcaseRunner::runPhase);
    }

    private static void screenshot(String name) {
        // For example, screenshot("title") writes showcase-title.png.
        ClientActions.takeScreenshot("showcase-" + name + ".png");
    }

    private static void setModulesEnabled(boolean enabled) {
        for (String moduleName : moduleNames) {
            Modules.Entry module = Modules.get(moduleName);
            if (module != null) {
                module.module().setEnabled(enabled);
            }
        }
    }

    private static void setRotation(class_310 client, float yaw, float pitch) {
        client.field_1724.method_31549().field_7479 = true;
        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(pitch);
    }

    private static void runPhase(class_310 client) {
        tickCount++;
        // Counts every callback, including waiting ones, so after 8000 ticks method_1592 is called
        // whatever the phase or any pending wait.
        if (tickCount > 8000) {
            client.method_1592();
            return;
        }
        // Placed before the wait check so field_7479 is set again on waiting ticks too; the null
        // test covers ticks when there is no player.
        if (phase >= 3 && client.field_1724 != null) {
            client.field_1724.method_31549().field_7479 = true;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        switch (phase) {
            case 0:
                // Other ticks change nothing, so this phase just polls until the title screen is
                // up and ClientActions reports it is not busy.
                if (ClientActions.currentScreen() instanceof class_442 && !ClientActions.isBusy()) {
                    client.field_1690.field_1837 = false;
                    // Fixes the window at 1920x1080, then waits 60 ticks before phase 1 runs.
                    client.method_22683().method_36813(1920, 1080);
                    waitTicks = 60;
                    phase++;
                }
                break;
            case 1:
                screenshot("title");
                // Loads the save only if its level.dat exists under the game directory; otherwise
                // it opens world creation for phase 2 to fill in. The phase advances either way,
                // and phase 2 polls until a world is loaded.
                if (Files.exists(
                        Path.of(
                                client.field_1697.getPath(),
                                "saves",
                                worldName,
                                "level.dat"))) {
                    client.method_41735()
                            .method_57784(worldName, () -> ClientActions.setScreen(new class_442()));
                } else {
                    ClientActions.openWorldCreation();
                }
                phase++;
                break;
            case 2:
                // Fill in and submit the create-world screen once it is open.
                if (ClientActions.currentScreen() instanceof class_525 selectWorldScreen) {
                    class_8100 creatorUi = selectWorldScreen.method_48657();
                    creatorUi.method_48710(worldName);
                    creatorUi.method_48716("amethyst");
                    creatorUi.method_48704(class_8100.class_4539.field_20626);
                    // The label is matched against the localized text of selectWorld.create, so
                    // the press works whatever language is set.
                    ScreenButtons.press(selectWorldScreen, class_2561.method_43471("selectWorld.create").getString());
                }
                // Runs once, on the first tick with a world, a player and no open screen; after
                // phase++ this branch is never reached again.
                if (client.field_1687 != null && client.field_1724 != null && ClientActions.currentScreen() == null) {
                    client.field_1690.method_42503().method_41748(16);
                    client.field_1690.method_42433().method_41748(false);
                    client.field_1690.method_42524().method_41748(260);
                    client.field_1690.method_61970().method_41748(class_9927.field_52743);
                    for (String command :
                            new String[] {
                                "gamemode creative",
                                "time set 1000",
                                "weather clear",
                                "gamerule doDaylightCycle false",
                                "gamerule doWeatherCycle false",
                                "gamerule sendCommandFeedback false",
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
                        client.field_1724.field_3944.method_45730(command);
                    }
                    // buildSteps disables every enabled module straight away and queues the steps;
                    // the 500-tick wait then holds back the first step.
                    buildSteps(client);
                    client.field_1724.method_31549().field_7479 = true;
                    waitTicks = 500;
                    phase++;
                } else if (tickCount % 100 == 0 && ClientActions.currentScreen() != null) {
                    // Click through any confirmation prompts shown while loading the world.
                    for (String translationKey : new String[] {
                        "gui.proceed",
                        "gui.yes",
                        "gui.continue",
                        "selectWorld.backupJoinSkipButton",
                    }) {
                        // Each of the four labels is tried in turn against whatever screen is
                        // current at that moment.
                        ScreenButtons.press(ClientActions.currentScreen(), class_2561.method_43471(translationKey).getString());
                    }
                }
                break;
            case 3:
                if (stepIndex < steps.size()) {
                    // Runs exactly one step per tick, and a step's waitTicks delays the next. When
                    // the list is exhausted, method_1592 is called instead.
                    steps.get(stepIndex++).run();
                } else {
                    client.method_1592();
                }
                break;
            default:
                break;
        }
    }

    private static void buildSteps(class_310 client) {
        // Start from all modules disabled.
        for (Modules.Entry module : Modules.all()) {
            if (module.isEnabled()) {
                module.module().setEnabled(false);
            }
        }

        // Daytime shots at several yaw angles (degrees).
        for (float direction : new float[] {270.0F, 225.0F, 315.0F, 90.0F}) {
            // Each yaw adds a pair of steps: the first turns capture mode on, switches the group
            // off, faces the yaw at pitch 12 and waits 60 ticks; the second saves a shot named
            // after the yaw, for example noon-225 for 225.0F.
            steps.add(
                    () -> {
                        ClientActions.setCaptureMode(true);
                        setModulesEnabled(false);
                        setRotation(client, direction, 12.0F);
                        waitTicks = 60;
                    });
            steps.add(() -> screenshot("noon-" + (int) (float) direction));
        }

        steps.add(
                () -> {
                    // Sets time 12600 and faces yaw 90 at pitch 6 for sunset-90. The next step
                    // only turns to yaw 270 and waits 40 ticks before sunset-270.
                    client.field_1724.field_3944.method_45730("time set 12600");
                    setRotation(client, 90.0F, 6.0F);
                    waitTicks = 60;
                });
        steps.add(() -> screenshot("sunset-90"));

        steps.add(
                () -> {
                    setRotation(client, 270.0F, 6.0F);
                    waitTicks = 40;
                });
        steps.add(() -> screenshot("sunset-270"));

        // Menu screenshots, back at daytime.
        steps.add(
                () -> {
                    // Puts time back to 1000, turns the group on and capture mode off, then opens
                    // MenuScreen, so the menu shot is taken with these settings.
                    client.field_1724.field_3944.method_45730("time set 1000");
                    setRotation(client, 270.0F, 12.0F);
                    setModulesEnabled(true);
                    ClientActions.setCaptureMode(false);
                    ClientActions.setScreen(new MenuScreen());
                    waitTicks = 50;
                });
        steps.add(() -> screenshot("menu"));

        steps.add(
                () -> {
                    ClientActions.setScreen(new MenuScreen().cosmeticsScreen());
                    waitTicks = 50;
                });
        steps.add(() -> screenshot("cosmetics"));

        // HUD and HUD editor
        steps.add(
                () -> {
                    // The cast gives null a static type for the setScreen call; closing the screen
                    // shows the HUD with the group modules enabled.
                    ClientActions.setScreen((class_437) null);
                    setModulesEnabled(true);
                    waitTicks = 60;
                });
        steps.add(() -> screenshot("hud"));

        steps.add(
                () -> {
                    ClientActions.setScreen(HudEditor.createScreen());
                    waitTicks = 40;
                });
        steps.add(() -> screenshot("hud-editor"));

        // Hitboxes around a few summoned mobs, then the world map.
        steps.add(
                () -> {
                    // Turns the group off and only the hitboxes module on, if Modules knows it.
                    ClientActions.setScreen((class_437) null);
                    setModulesEnabled(false);
                    Modules.Entry hitboxesModule = Modules.get("hitboxes");
                    if (hitboxesModule != null) {
                        hitboxesModule.module().setEnabled(true);
                    }
                    setRotation(client, 270.0F, 8.0F);
                    // The three NoAI mobs are placed at y 103, with x from -210 to -207, which is
                    // 5 to 8 blocks along +x from the teleport point -215 104 -29.
                    for (String command :
                            new String[] {
                                "summon minecraft:zombie -210 103 -29 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
                                "summon minecraft:pig -208 103 -26.5 {NoAI:1b,PersistenceRequired:1b}",
                                "summon minecraft:skeleton -207 103 -31.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}"
                            }) {
                        client.field_1724.field_3944.method_45730(command);
                    }
                    waitTicks = 60;
                });
        steps.add(() -> screenshot("hitboxes"));

        steps.add(
                () -> {
                    // Removes every non-player entity, including the summoned mobs, and turns
                    // hitboxes off before the world map opens.
                    client.field_1724.field_3944.method_45730("kill @e[type=!minecraft:player]");
                    Modules.Entry hitboxesModule = Modules.get("hitboxes");
                    if (hitboxesModule != null) {
                        hitboxesModule.module().setEnabled(false);
                    }
                    ClientActions.setScreen(new WorldMapScreen(null));
                    waitTicks = 60;
                });
        steps.add(() -> screenshot("world-map"));
    }
}
