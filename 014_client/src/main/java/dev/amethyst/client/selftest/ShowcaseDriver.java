/*
 * Drives an unattended showcase run from the client end-of-tick callback, using a small phase
 * machine. Phase 0 waits for a class_442 screen with no level loaded, phase 1 captures that screen
 * and either opens the saved showcase world or goes down the warning path, and phase 2 fills in
 * any class_525 creation screen, confirms dialogs and, once in the world, configures it with
 * commands. Phase 3 then runs one queued step per tick, where each setup step sets waitTicks so
 * its capture runs after the wait. Every counter is static shared state, so one run per process is
 * assumed.
 */
package dev.amethyst.client.selftest;

import dev.amethyst.client.cosmetics.ClickGuiScreen;
import dev.amethyst.client.cosmetics.WorldMapScreen;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.util.ClientHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_8100;
import net.minecraft.class_9927;

/**
 * Opt-in showcase run ({@code -Damethyst.showcase=true}): opens the showcase world
 * (or creates it when missing), sets it up with commands, captures a fixed series
 * of views and screens, then stops the game.
 */
public final class ShowcaseDriver {
    /**
     * Used both as the save folder name checked for level.dat and as the name typed into the
     * creation screen, so the two must match for a second run to find the world.
     */
    private static final String WORLD_NAME = "amethyst-bench";
    /**
     * Filled once, when phase 2 moves to 3, and consumed in order by stepIndex; it is never
     * cleared.
     */
    private static final List<Runnable> steps = new ArrayList<>();
    /**
     * phase selects the switch branch, tickCount counts every tick for the hard stop, waitTicks
     * pauses the machine, and stepIndex points at the next queued step.
     */
    private static int phase, tickCount, waitTicks, stepIndex;

    private ShowcaseDriver() {
    }

    public static void register() {
        // Boolean.getBoolean reads a system property, so without it the tick hook is never
        // installed and nothing else here runs.
        if (!Boolean.getBoolean("amethyst.showcase")) return;
        ClientTickEvents.END_CLIENT_TICK.register(ShowcaseDriver::tick);
    }

    /** Captures the current view as {@code showcase-<name>.png}. */
    private static void capture(String name) {
        ClientHelper.runCommand("showcase-" + name + ".png");
    }

    /** HUD modules toggled together for the panorama shots. */
    private static final String[] HUD_MODULES = {
            "fps", "cps", "ping", "keystrokes", "armor_status",
            "coordinates", "minimap", "potion_effects", "direction"
    };

    /**
     * Ids missing from the registry come back null and are skipped, so one absent module does not
     * stop the others.
     */
    private static void setHudVisible(boolean visible) {
        for (String id : HUD_MODULES) {
            ModuleRegistry.ModuleEntry e = ModuleRegistry.get(id);
            if (e != null) e.enabled().set(visible);
        }
    }

    /** Turns the player to the given view while keeping flight on. */
    private static void setPlayerRotation(class_310 client, float yaw, float pitch) {
        client.field_1724.method_31549().field_7479 = true;
        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(pitch);
    }

    private static void tick(class_310 client) {
        // Hard cap: on tick 8001 the game is stopped whatever phase is reached, so a stuck dialog
        // cannot keep the run going forever.
        if (++tickCount > 8000) {
            client.method_1592();
            return;
        }
        // Keep the player flying on every tick once the showcase steps run.
        if (phase >= 3 && client.field_1724 != null) {
            client.field_1724.method_31549().field_7479 = true;
        }
        // The wait is counted after the flight line but before the switch. A step setting 60 is
        // followed by 60 ticks that only count down, so the next step runs on the 61st tick.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        switch (phase) {
            case 0 -> {
                if (ClientHelper.getCurrentScreen() instanceof class_442 && !ClientHelper.isInLevel()) {
                    client.field_1690.field_1837 = false;
                    client.method_22683().method_36813(1920, 1080);
                    waitTicks = 60;
                    phase = 1;
                }
            }
            case 1 -> {
                capture("title");
                // The existence of level.dat alone picks between loading the world and the other
                // path.
                Path save = Path.of(client.field_1697.getPath(), "saves", WORLD_NAME, "level.dat");
                if (Files.exists(save)) {
                    client.method_41735().method_57784(
                            WORLD_NAME,
                            () -> ClientHelper.setScreen(new class_442())
                    );
                } else {
                    ClientHelper.openTitleWithWarning();
                }
                // Advanced unconditionally, so phase 1 and its title capture run exactly once.
                phase = 2;
            }
            case 2 -> {
                // world creation screen: fill in the showcase world and create it
                if (ClientHelper.getCurrentScreen() instanceof class_525 createScreen) {
                    // The name, the second string and the chosen class_4539 value are set on the
                    // creator before the create button is pressed; the button is found by its
                    // translated label.
                    class_8100 creator = createScreen.method_48657();
                    creator.method_48710(WORLD_NAME);
                    creator.method_48716("amethyst");
                    creator.method_48704(class_8100.class_4539.field_20626);
                    SelfTest.pressButton(createScreen, class_2561.method_43471("selectWorld.create").getString());
                }
                // In-world setup waits until a world and player both exist and no screen is open,
                // which also covers the case where the world was loaded rather than created.
                if (client.field_1687 != null && client.field_1724 != null
                        && ClientHelper.getCurrentScreen() == null) {
                    client.field_1690.method_42503().method_41748(16);
                    client.field_1690.method_42433().method_41748(false);
                    client.field_1690.method_42524().method_41748(260);
                    client.field_1690.method_61970().method_41748(class_9927.field_52743);
                    for (String command : new String[] {
                            "gamemode creative",
                            "time set 1000",
                            "weather clear",
                            "gamerule doDaylightCycle false",
                            "gamerule doWeatherCycle false",
                            "gamerule sendCommandFeedback false",
                            // both spellings of the feedback rule
                            "gamerule send_command_feedback false",
                            // armor, sword and a few hotbar items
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
                        // Commands are sent without a leading slash, one per call, in array order,
                        // so the game mode and rules are applied before the items, effect and
                        // teleport.
                        client.field_1724.field_3944.method_45730(command);
                    }
                    queueShowcaseSteps(client);
                    client.field_1724.method_31549().field_7479 = true;
                    // the first shot waits for the terrain to load
                    waitTicks = 500;
                    phase = 3;
                } else if (tickCount % 100 == 0 && ClientHelper.getCurrentScreen() != null) {
                    // confirm any dialog that shows up on the way into the world
                    for (String key : new String[] {
                            "gui.proceed", "gui.yes", "gui.continue",
                            "selectWorld.backupJoinSkipButton"
                    }) {
                        SelfTest.pressButton(
                                ClientHelper.getCurrentScreen(),
                                class_2561.method_43471(key).getString()
                        );
                    }
                }
            }
            case 3 -> {
                if (stepIndex < steps.size()) {
                    // Post-increment moves on before the step runs; a step that sets waitTicks
                    // delays the next one, while capture steps set none, so the following setup
                    // runs on the very next tick.
                    steps.get(stepIndex++).run();
                } else {
                    // Stops the game once the last queued step has run.
                    client.method_1592();
                }
            }
            default -> {
            }
        }
    }

    /** Queues every showcase view; each setup step is followed by its capture. */
    private static void queueShowcaseSteps(class_310 client) {
        // Every enabled module is switched off first, so each shot shows only what its own steps
        // turn on.
        for (ModuleRegistry.ModuleEntry e : ModuleRegistry.all()) {
            if (e.isEnabled()) e.enabled().set(false);
        }

        // noon panoramas at four yaws
        for (float yaw : new float[] {270, 225, 315, 90}) {
            // Each enhanced-for iteration has its own yaw, so the four lambdas keep 270, 225, 315
            // and 90; the capture name casts it, giving for example noon-270.
            steps.add(() -> {
                ClientHelper.setAutoJump(true);
                setHudVisible(false);
                setPlayerRotation(client, yaw, 12);
                waitTicks = 60;
            });
            steps.add(() -> capture("noon-" + (int) yaw));
        }
        // sunset views
        steps.add(() -> {
            // The later menu step sets time back to 1000, the value used during setup.
            client.field_1724.field_3944.method_45730("time set 12600");
            setPlayerRotation(client, 90, 6);
            waitTicks = 60;
        });
        steps.add(() -> capture("sunset-90"));
        steps.add(() -> {
            setPlayerRotation(client, 270, 6);
            waitTicks = 40;
        });
        steps.add(() -> capture("sunset-270"));
        // menu and cosmetics screens
        steps.add(() -> {
            client.field_1724.field_3944.method_45730("time set 1000");
            setPlayerRotation(client, 270, 12);
            setHudVisible(true);
            ClientHelper.setAutoJump(false);
            ClientHelper.setScreen(new ClickGuiScreen());
            waitTicks = 50;
        });
        steps.add(() -> capture("menu"));
        steps.add(() -> {
            // openCosmetics is called on a fresh ClickGuiScreen and its result is what gets shown.
            ClientHelper.setScreen(new ClickGuiScreen().openCosmetics());
            waitTicks = 50;
        });
        steps.add(() -> capture("cosmetics"));

        // plain HUD over the world
        steps.add(() -> {
            // Passing null closes the cosmetics screen so the HUD draws over the world.
            ClientHelper.setScreen(null);
            setHudVisible(true);
            waitTicks = 60;
        });
        steps.add(() -> capture("hud"));

        // HUD editor
        steps.add(() -> {
            ClientHelper.setScreen(HudEditScreen.createStandalone());
            waitTicks = 40;
        });
        steps.add(() -> capture("hud-editor"));

        // hitbox overlay on a zombie, a pig and a skeleton
        steps.add(() -> {
            ClientHelper.setScreen(null);
            setHudVisible(false);
            ModuleRegistry.ModuleEntry e = ModuleRegistry.get("hitboxes");
            if (e != null) e.enabled().set(true);
            setPlayerRotation(client, 270, 8);
            // The mobs stand a few blocks from the teleport point -215 104 -29: the zombie 5
            // blocks along x and one lower, the pig and skeleton 7 and 8 blocks along x with z
            // offsets of 2.5.
            for (String command : new String[]{
                    "summon minecraft:zombie -210 103 -29 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
                    "summon minecraft:pig -208 103 -26.5 {NoAI:1b,PersistenceRequired:1b}",
                    "summon minecraft:skeleton -207 103 -31.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}"
            }) {
                client.field_1724.field_3944.method_45730(command);
            }
            waitTicks = 60;
        });
        steps.add(() -> capture("hitboxes"));

        // world map
        steps.add(() -> {
            // Removes the summoned mobs and every other non-player entity before the map is
            // opened, and hitboxes are turned back off.
            client.field_1724.field_3944.method_45730("kill @e[type=!minecraft:player]");
            ModuleRegistry.ModuleEntry e = ModuleRegistry.get("hitboxes");
            if (e != null) e.enabled().set(false);
            ClientHelper.setScreen(new WorldMapScreen(null));
            waitTicks = 60;
        });
        steps.add(() -> capture("world-map"));
    }

}
