/*
 * Drives a scripted tour of the client from an end-of-tick callback, using a static phase counter.
 * The phases wait for the title screen and resize the window, then load or create a fixed world,
 * finish world setup, and finally run a queued list of steps. scheduleSteps fills that list of
 * Runnables once, after the setup commands have been sent. Phase 3 then runs one step on each tick
 * that is not being skipped. Any step can set waitTicks to hold back the next one, and setup steps
 * alternate with capture steps so each capture sees a settled view.
 */
package dev.amethyst.client.selftest;

import dev.amethyst.client.hud.HudEditor;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.screen.ConfigScreen;
import dev.amethyst.client.screen.TargetScreen;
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

/**
 * Boots a creative world and steps through the client's screens (menu, cosmetics, HUD and
 * its editor, hitboxes, world map) at daylight and sunset, capturing each step. Runs with
 * {@code -Damethyst.showcase=true} and quits the game when done or after 8000 ticks.
 */
public final class ShowcaseRunner {
    private ShowcaseRunner() {}

    /**
     * The same name is used to check the saves folder and to name the created world, so a later
     * run loads the world the first run made.
     */
    private static final String WORLD_NAME = "amethyst-bench";
    /**
     * Toggled together by setModulesEnabled; an id that ModuleManager does not know is skipped.
     */
    private static final String[] HUD_MODULES = {"fps", "cps", "ping", "keystrokes", "armor_status", "coordinates",
        "minimap", "potion_effects", "direction"};
    /**
     * Filled in phase 2 and consumed in order through stepIndex.
     */
    private static final List<Runnable> steps = new ArrayList<>();
    /**
     * 0 waits for the title screen, 1 chooses between loading and creating, 2 finishes setup, and
     * 3 runs steps; any other value does nothing.
     */
    private static int phase;
    private static int ticks;
    /**
     * While positive, a tick only decrements it, so setting 60 skips the next 60 ticks before the
     * switch runs again.
     */
    private static int waitTicks;
    private static int stepIndex;

    public static void start() {
        // Boolean.getBoolean reads a system property, so without -Damethyst.showcase=true no
        // callback is registered and nothing else here runs.
        if (!Boolean.getBoolean("amethyst.showcase")) return;
        ClientTickEvents.END_CLIENT_TICK.register(ShowcaseRunner::tick);
    }

    /**
     * Passes the step name as "showcase-<name>.png", for example "showcase-menu.png".
     */
    private static void capture(String name) {
        ClientHelper.showToast("showcase-" + name + ".png");
    }

    private static void setModulesEnabled(boolean enabled) {
        for (String id : HUD_MODULES) {
            ModuleManager.ModuleEntry entry = ModuleManager.get(id);
            if (entry != null) entry.module().setEnabled(enabled);
        }
    }

    /**
     * Sets the same flag that tick re-sets every tick from phase 3 on, then applies yaw and pitch.
     */
    private static void setRotation(class_310 client, float yaw, float pitch) {
        client.field_1724.method_31549().field_7479 = true;
        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(pitch);
    }

    private static void tick(class_310 client) {
        ticks++;
        // Checked before the wait, so the limit still applies during long waits; the 500-tick
        // setup wait counts toward the 8000.
        if (ticks > 8000) {
            client.method_1592();
            return;
        }
        // Re-applied on every tick once in the world, even on ticks that are only counting down
        // waitTicks.
        if (phase >= 3 && client.field_1724 != null) client.field_1724.method_31549().field_7479 = true;
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        switch (phase) {
            case 0:
                // Proceeds only when the title screen is current with no overlay, then fixes the
                // window at 1920x1080 and waits 60 ticks before the first capture.
                if (ClientHelper.getCurrentScreen() instanceof class_442 && !ClientHelper.hasOverlay()) {
                    client.field_1690.field_1837 = false;
                    client.method_22683().method_36813(1920, 1080);
                    waitTicks = 60;
                    phase++;
                }
                break;
            case 1:
                capture("title");
                boolean worldExists = Files.exists(
                    Path.of(client.field_1697.getPath(), "saves", WORLD_NAME, "level.dat"));
                // A level.dat under saves/amethyst-bench means an earlier run made the world, so
                // it is loaded directly. Otherwise the title screen is reopened, and phase 2 fills
                // in a class_525 screen whenever one is current.
                if (worldExists) {
                    client.method_41735().method_57784(WORLD_NAME, () -> ClientHelper.setScreen(new class_442()));
                } else {
                    ClientHelper.reopenTitleScreen();
                }
                phase++;
                break;
            case 2:
                // Repeated on every tick while this screen is open: it sets the world name, a
                // second text value and a class_8100 mode, then presses the button labelled with
                // the localized selectWorld.create text.
                if (ClientHelper.getCurrentScreen() instanceof class_525 creator) {
                    class_8100 worldCreator = creator.method_48657();
                    worldCreator.method_48710(WORLD_NAME);
                    worldCreator.method_48716("amethyst");
                    worldCreator.method_48704(class_8100.class_4539.field_20626);
                    SelfTest.pressButton(creator, class_2561.method_43471("selectWorld.create").getString());
                }
                // The world counts as ready only once field_1687 and the player both exist and no
                // screen is open. Options are then set, setup commands are sent, the steps are
                // queued, and 500 ticks pass before the first step.
                if (client.field_1687 != null && client.field_1724 != null && ClientHelper.getCurrentScreen() == null) {
                    client.field_1690.method_42503().method_41748(16);
                    client.field_1690.method_42433().method_41748(false);
                    client.field_1690.method_42524().method_41748(260);
                    String[] setup = {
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
                        "tp @s -215 104 -29",
                    };
                    for (String command : setup) client.field_1724.field_3944.method_45730(command);
                    scheduleSteps(client);
                    client.field_1724.method_31549().field_7479 = true;
                    waitTicks = 500;
                    phase++;
                } else if (ticks % 100 == 0 && ClientHelper.getCurrentScreen() != null) {
                    for (String key : new String[] {"gui.proceed", "gui.yes", "gui.continue",
                        "selectWorld.backupJoinSkipButton"}) {
                        SelfTest.pressButton(ClientHelper.getCurrentScreen(), class_2561.method_43471(key).getString());
                    }
                }
                break;
            case 3:
                // stepIndex advances before the step runs, so a step that sets waitTicks delays
                // only the steps after it; after the last step the game is quit.
                if (stepIndex < steps.size()) steps.get(stepIndex++).run();
                else client.method_1592();
                break;
            default:
                break;
        }
    }

    private static void scheduleSteps(class_310 client) {
        // Every enabled module is turned off first, so only modules that the steps enable appear
        // in the captures.
        for (ModuleManager.ModuleEntry entry : ModuleManager.getAll()) {
            if (entry.isEnabled()) entry.module().setEnabled(false);
        }

        // Daylight.
        float[] noonHeadings = {270f, 225f, 315f, 90f};
        // Each heading adds a setup step and a capture step, and the name uses the heading cast to
        // int, so 225f gives "noon-225".
        for (float heading : noonHeadings) {
            steps.add(() -> {
                ClientHelper.setViewBobbing(true);
                setModulesEnabled(false);
                setRotation(client, heading, 12f);
                waitTicks = 60;
            });
            steps.add(() -> capture("noon-" + (int) heading));
        }

        // Sunset from two angles.
        steps.add(() -> {
            // Moves the time to sunset and faces yaw 90; the second sunset view waits only 40
            // ticks because only the rotation changes.
            client.field_1724.field_3944.method_45730("time set 12600");
            setRotation(client, 90f, 6f);
            waitTicks = 60;
        });
        steps.add(() -> capture("sunset-90"));
        steps.add(() -> {
            setRotation(client, 270f, 6f);
            waitTicks = 40;
        });
        steps.add(() -> capture("sunset-270"));

        // Client menu and cosmetics.
        steps.add(() -> {
            // Restores time 1000 and the yaw-270 view, and enables the HUD modules before opening
            // the config screen.
            client.field_1724.field_3944.method_45730("time set 1000");
            setRotation(client, 270f, 12f);
            setModulesEnabled(true);
            ClientHelper.setViewBobbing(false);
            ClientHelper.setScreen(new ConfigScreen());
            waitTicks = 50;
        });
        steps.add(() -> capture("menu"));
        steps.add(() -> {
            // Opens the screen returned by a fresh ConfigScreen's cosmeticsScreen, replacing the
            // menu that was open.
            ClientHelper.setScreen(new ConfigScreen().cosmeticsScreen());
            waitTicks = 50;
        });
        steps.add(() -> capture("cosmetics"));

        // HUD and its editor.
        steps.add(() -> {
            // Closing the screen leaves the HUD modules visible; enabling them again keeps this
            // step correct even if the menu steps change.
            ClientHelper.setScreen(null);
            setModulesEnabled(true);
            waitTicks = 60;
        });
        steps.add(() -> capture("hud"));
        steps.add(() -> {
            ClientHelper.setScreen(HudEditor.create());
            waitTicks = 40;
        });
        steps.add(() -> capture("hud-editor"));

        // Hitboxes on a few summoned mobs.
        steps.add(() -> {
            ClientHelper.setScreen(null);
            setModulesEnabled(false);
            // Hitboxes is the only module turned on here; if no entry exists, the mobs are
            // captured without it.
            ModuleManager.ModuleEntry hitboxes = ModuleManager.get("hitboxes");
            if (hitboxes != null) hitboxes.module().setEnabled(true);
            setRotation(client, 270f, 8f);
            // NoAI and PersistenceRequired keep the mobs still and present through the 60-tick
            // wait, a few blocks from the teleport point at -215 104 -29.
            String[] mobs = {
                "summon minecraft:zombie -210 103 -29 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
                "summon minecraft:pig -208 103 -26.5 {NoAI:1b,PersistenceRequired:1b}",
                "summon minecraft:skeleton -207 103 -31.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
            };
            for (String mob : mobs) client.field_1724.field_3944.method_45730(mob);
            waitTicks = 60;
        });
        steps.add(() -> capture("hitboxes"));

        // World map.
        steps.add(() -> {
            // Removes every non-player entity, including the summoned mobs, and turns hitboxes off
            // before the map screen is captured.
            client.field_1724.field_3944.method_45730("kill @e[type=!minecraft:player]");
            ModuleManager.ModuleEntry hitboxes = ModuleManager.get("hitboxes");
            if (hitboxes != null) hitboxes.module().setEnabled(false);
            ClientHelper.setScreen(new TargetScreen(null));
            waitTicks = 60;
        });
        steps.add(() -> capture("world-map"));
    }
}
