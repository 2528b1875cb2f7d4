package dev.amethyst.client.bench;

import dev.amethyst.client.platform.ClientHelper;
import dev.amethyst.client.hud.HudLayout;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.gui.HudEditorScreen;
import dev.amethyst.client.gui.WaypointsScreen;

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

/**
 * Drives a bench world through a scripted tour when the game is launched
 * with -Damethyst.showcase, capturing a screenshot at each step and
 * quitting when done; never active in normal play.
 */
public final class ShowcaseRunner {
    private ShowcaseRunner() {}
    /**
     * Used both as the folder checked under saves and as the name typed into the create screen, so
     * later runs reopen the world an earlier run created.
     */
    private static final String benchWorldName = "amethyst-bench";

    /**
     * Only these modules are switched together by setModulesEnabled; any name the registry does
     * not find is skipped.
     */
    private static final String[] moduleNames = {
            "fps", "cps", "ping", "keystrokes", "armor_status", "coordinates",
            "minimap", "potion_effects", "direction"};

    /**
     * Filled by buildSteps once the world is ready, then consumed one entry per tick in phase 3
     * through stepIndex.
     */
    private static final List<Runnable> steps = new ArrayList<>();
    /**
     * phase walks 0 to 3 in order; waitTicks pauses the state machine; tickCount counts every tick
     * since registration and drives both the quit cap and the 100-tick prompt interval.
     */
    private static int phase, tickCount, waitTicks, stepIndex;

    public static void init() {
        // Boolean.getBoolean reads the JVM system property, so the tick hook exists only when the
        // game is launched with amethyst.showcase set to true.
        if (!Boolean.getBoolean("amethyst.showcase")) return;
        ClientTickEvents.END_CLIENT_TICK.register(ShowcaseRunner::tick);
    }

    /**
     * A step name such as "noon-270" is saved as "showcase-noon-270.png".
     */
    private static void captureScreenshot(String name) { ClientHelper.takeScreenshot("showcase-" + name + ".png"); }

    private static void setModulesEnabled(boolean on) {
        for (String name : moduleNames) {
            ModuleRegistry.Module module = ModuleRegistry.find(name);
            if (module != null) module.getToggle().setEnabled(on);
        }
    }

    /**
     * Needs a live player; flying is set first so the player hovers at the aimed view instead of
     * falling.
     */
    private static void aim(Minecraft minecraft, float yaw, float pitch) {
        minecraft.player.getAbilities().flying = true;
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
    }

    private static void tick(Minecraft minecraft) {
        tickCount++;
        // Safety cap so a stuck run still quits.
        if (tickCount > 8000) { minecraft.stop(); return; }
        // Once the tour starts, flying is set again on every tick so the player stays at the
        // teleported height between steps.
        if (phase >= 3 && minecraft.player != null) minecraft.player.getAbilities().flying = true;
        // The countdown runs before any phase work, so waitTicks = 60 skips the next 60 ticks and
        // the following tick continues.
        if (waitTicks > 0) { waitTicks--; return; }

        switch (phase) {
            case 0 -> {
                // The title screen with no overlay showing is taken as the sign that startup has
                // finished.
                if (ClientHelper.getScreen() instanceof TitleScreen && !ClientHelper.hasOverlay()) {
                    minecraft.options.pauseOnLostFocus = false;
                    // A fixed window size gives every screenshot the same dimensions.
                    minecraft.getWindow().setWindowed(1920, 1080);
                    waitTicks = 60;
                    phase++;
                }
            }
            case 1 -> {
                captureScreenshot("title");
                // An existing level.dat means the bench world is reopened; if opening fails the
                // callback returns to the title screen, and phase 2 then keeps waiting until the
                // tick cap.
                if (Files.exists(Path.of(minecraft.gameDirectory.getPath(), "saves", benchWorldName, "level.dat"))) {
                    minecraft.createWorldOpenFlows().openWorld(benchWorldName, () -> ClientHelper.setScreen(new TitleScreen()));
                } else {
                    ClientHelper.openFreshWorld();
                }
                phase++;
            }
            case 2 -> {
                // Phase 2 repeats every tick, filling in and submitting the create screen whenever
                // it shows, until a world is loaded.
                if (ClientHelper.getScreen() instanceof CreateWorldScreen screen) {
                    WorldCreationUiState uiState = screen.getUiState();
                    uiState.setName(benchWorldName);
                    uiState.setSeed("amethyst");
                    uiState.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
                    SelfTest.pressButton(screen, Component.translatable("selectWorld.create").getString());
                }
                // The phase stays here until a level and player exist and no screen is open.
                if (minecraft.level == null || minecraft.player == null || ClientHelper.getScreen() != null) {
                    // Periodically click through any confirmation prompts blocking the world load.
                    if (tickCount % 100 == 0 && ClientHelper.getScreen() != null)
                        for (String key : new String[]{"gui.proceed", "gui.yes", "gui.continue", "selectWorld.backupJoinSkipButton"})
                            SelfTest.pressButton(ClientHelper.getScreen(), Component.translatable(key).getString());
                    break;
                }
                // Render and frame options are fixed so captures are consistent from run to run.
                minecraft.options.renderDistance().set(16);
                minecraft.options.enableVsync().set(false);
                minecraft.options.framerateLimit().set(260);
                minecraft.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
                // The player is teleported to a fixed point; the mobs summoned later sit a few
                // blocks toward +X from it, which the 270 yaw used in that step faces.
                for (String command : new String[]{
                        "gamemode creative", "time set 1000", "weather clear",
                        "gamerule doDaylightCycle false", "gamerule doWeatherCycle false",
                        "gamerule sendCommandFeedback false", "gamerule send_command_feedback false",
                        "item replace entity @s armor.head with minecraft:diamond_helmet",
                        "item replace entity @s armor.chest with minecraft:diamond_chestplate",
                        "item replace entity @s armor.legs with minecraft:diamond_leggings",
                        "item replace entity @s armor.feet with minecraft:diamond_boots",
                        "item replace entity @s weapon.mainhand with minecraft:diamond_sword",
                        "item replace entity @s hotbar.1 with minecraft:golden_apple 12",
                        "item replace entity @s hotbar.2 with minecraft:ender_pearl 16",
                        "item replace entity @s hotbar.3 with minecraft:oak_planks 64",
                        "effect give @s minecraft:speed infinite 1 true",
                        "tp @s -215 104 -29"}) minecraft.player.connection.sendCommand(command);
                // Steps are built only here, after the world is loaded, because they use the live
                // player and connection.
                buildSteps(minecraft);
                minecraft.player.getAbilities().flying = true;
                // A long pause of 500 ticks lets the commands apply and terrain load before the
                // first step.
                waitTicks = 500;
                phase++;
            }
            case 3 -> {
                // One step runs per tick; a step that sets waitTicks delays the next one, so each
                // setup step is followed by its screenshot after that pause.
                if (stepIndex < steps.size()) steps.get(stepIndex++).run();
                else minecraft.stop();
            }
            default -> {}
        }
    }

    /**
     * Every enabled module is turned off first, so the opening scenery shots have no module
     * overlays.
     */
    private static void buildSteps(Minecraft minecraft) {
        for (ModuleRegistry.Module module : ModuleRegistry.all())
            if (module.isEnabled()) module.getToggle().setEnabled(false);

        // Each yaw adds a setup and capture pair; the lambdas keep their own yaw, giving files
        // such as "noon-225".
        for (float yaw : new float[]{270f, 225f, 315f, 90f}) {
            steps.add(() -> { ClientHelper.setHideGui(true); setModulesEnabled(false); aim(minecraft, yaw, 12f); waitTicks = 60; });
            steps.add(() -> captureScreenshot("noon-" + (int) yaw));
        }

        // Time 12600 is used for the two sunset shots, each taken in a different direction.
        steps.add(() -> { minecraft.player.connection.sendCommand("time set 12600"); aim(minecraft, 90f, 6f); waitTicks = 60; });
        steps.add(() -> captureScreenshot("sunset-90"));
        steps.add(() -> { aim(minecraft, 270f, 6f); waitTicks = 40; });
        steps.add(() -> captureScreenshot("sunset-270"));
        // Daytime, modules and the GUI are restored before the editor screen is opened for the
        // "menu" shot.
        steps.add(() -> { minecraft.player.connection.sendCommand("time set 1000"); aim(minecraft, 270f, 12f); setModulesEnabled(true); ClientHelper.setHideGui(false); ClientHelper.setScreen(new HudEditorScreen()); waitTicks = 50; });

        steps.add(() -> captureScreenshot("menu"));
        steps.add(() -> { ClientHelper.setScreen(new HudEditorScreen().createCosmeticsScreen()); waitTicks = 50; });
        steps.add(() -> captureScreenshot("cosmetics"));
        // With the screen closed, the HUD shot shows the listed modules drawn in the world.
        steps.add(() -> { ClientHelper.setScreen((Screen) null); setModulesEnabled(true); waitTicks = 60; });
        steps.add(() -> captureScreenshot("hud"));
        steps.add(() -> { ClientHelper.setScreen(HudLayout.createEditorScreen()); waitTicks = 40; });
        steps.add(() -> captureScreenshot("hud-editor"));

        // Only the hitboxes module stays on for this shot, with the mobs in front of the player.
        steps.add(() -> {
            ClientHelper.setScreen((Screen) null);
            setModulesEnabled(false);
            ModuleRegistry.Module hitboxes = ModuleRegistry.find("hitboxes");
            if (hitboxes != null) hitboxes.getToggle().setEnabled(true);
            aim(minecraft, 270f, 8f);
            for (String command : new String[]{
                    "summon minecraft:zombie -210 103 -29 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
                    "summon minecraft:pig -208 103 -26.5 {NoAI:1b,PersistenceRequired:1b}",
                    "summon minecraft:skeleton -207 103 -31.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}"})
                minecraft.player.connection.sendCommand(command);
            waitTicks = 60;
        });
        steps.add(() -> captureScreenshot("hitboxes"));

        steps.add(() -> {
            // The summoned mobs are removed and hitboxes turned off before the waypoints screen is
            // captured as "world-map".
            minecraft.player.connection.sendCommand("kill @e[type=!minecraft:player]");
            ModuleRegistry.Module hitboxes = ModuleRegistry.find("hitboxes");
            if (hitboxes != null) hitboxes.getToggle().setEnabled(false);
            ClientHelper.setScreen(new WaypointsScreen(null));
            waitTicks = 60;
        });
        steps.add(() -> captureScreenshot("world-map"));
    }

}
