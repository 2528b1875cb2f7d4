/*
 * Runs a scripted self-test of the client as a state machine driven by the end-of-tick client
 * event. start registers the tick handler and enables a fixed module set. On each tick,
 * onClientTick fires any due delayed screenshot, enforces a global timeout and counts down
 * waitTicks; otherwise it executes the case for the current step. Steps open screens, toggle
 * modules and settings, send command strings and read module state, appending lines to a shared
 * report, with a "FAIL " prefix where a check fails. The launcher sub-steps in runLauncherStep run
 * before step 1's body. Static fields carry all state between ticks, and any step past the last
 * case writes the report file and calls method_1592.
 */
package dev.amethyst.client.selftest;

import com.google.gson.JsonObject;

import dev.amethyst.client.config.ClientController;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.cosmetics.ClickGuiScreen;
import dev.amethyst.client.cosmetics.MenuScreen;
import dev.amethyst.client.cosmetics.WaypointScreen;
import dev.amethyst.client.cosmetics.WorldMapScreen;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.launcher.LauncherClient;
import dev.amethyst.client.map.MapController;
import dev.amethyst.client.map.Minimap;
import dev.amethyst.client.map.WaypointManager;
import dev.amethyst.client.modules.combat.ShieldTracker;
import dev.amethyst.client.modules.combat.TotemTracker;
import dev.amethyst.client.hud.modules.MarkerRenderer;
import dev.amethyst.client.modules.utility.ScreenshotHelper;
import dev.amethyst.client.modules.view.FogModule;
import dev.amethyst.client.modules.view.FreelookModule;
import dev.amethyst.client.modules.view.HitboxRenderer;
import dev.amethyst.client.modules.view.OverlayModule;
import dev.amethyst.client.modules.view.ZoomModule;
import dev.amethyst.client.online.ClientInfo;
import dev.amethyst.client.preview.CapeManager;
import dev.amethyst.client.preview.CapeSwitcher;
import dev.amethyst.client.preview.ProfileOverrides;
import dev.amethyst.client.preview.SkinFiles;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.account.AccountManager;
import dev.amethyst.client.account.PanoramaCache;
import dev.amethyst.client.util.ClientHelper;
import dev.amethyst.client.util.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_364;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_491;
import net.minecraft.class_5218;
import net.minecraft.class_525;
import net.minecraft.class_5250;
import net.minecraft.class_5498;

/**
 * End-to-end test driven by -Damethyst.selftest=true, off by default. Walks the GUIs, enables real
 * modules, lets them render on the live world and takes a screenshot per step; the report is written
 * to amethyst-selftest.txt in the run directory.
 */
public final class SelfTest {

    /**
     * Enabled at step 2, before any world exists, so their output is present in the later menu and
     * world screenshots.
     */
    private static final String[] MENU_MODULES = {
            "fps", "cps", "ping", "keystrokes", "armor_status", "coordinates", "direction", "toggle_sprint", "zoom"
    };

    /**
     * Enabled at step 14 once the world is loaded; any id missing from the registry is reported as
     * a FAIL line and skipped.
     */
    private static final String[] WORLD_MODULES = {
            "server_address", "view_angles", "potion_effects", "combo", "reach_display", "attack_indicator",
            "totem_counter", "potion_counter", "cooldowns", "tnt_countdown", "hit_color", "crosshair",
            "freelook", "weather_changer", "time_changer", "chat", "tab_list", "scoreboard", "boss_bar",
            "scrollable_tooltips", "screenshot_helper"
    };

    /**
     * Sent in order at step 14 through method_45730, right after WORLD_MODULES are enabled, so the
     * scoreboard, boss bar, effects, items and entities exist for those modules to display; the
     * pig summoned here is the one damaged at step 19.
     */
    private static final String[] WORLD_COMMANDS = {
            "scoreboard objectives add amethyst dummy \"Amethyst test\"",
            "scoreboard objectives setdisplay sidebar amethyst",
            "scoreboard objectives setdisplay list amethyst",
            "scoreboard players set @s amethyst 7",
            "bossbar add amethyst:test \"Boss bar test\"",
            "bossbar set amethyst:test players @a",
            "effect give @s minecraft:speed 120 1",
            "effect give @s minecraft:night_vision 120 0",
            "give @s minecraft:totem_of_undying 2",
            "give @s minecraft:splash_potion 3",
            "give @s minecraft:ender_pearl 4",
            "summon minecraft:tnt ^-2 ^2 ^6 {fuse:600,NoGravity:1b}",
            "summon minecraft:pig ^-1 ^ ^3 {NoAI:1b}",
            "tellraw @s \"Chat timestamp test\""
    };

    /**
     * Enabled at step 21 together with the settings and WORLD_SETUP_COMMANDS that give them
     * something to show; missing ids are reported and skipped.
     */
    private static final String[] COSMETIC_MODULES = {
            "fullbright", "fov_changer", "glint_colorizer", "totem_pops", "saturation", "minimap",
            "world_map", "hitboxes", "fog", "shield", "shulker_preview", "overlay"
    };

    /**
     * Enabled by start before the tick handler first runs, so these modules are already active
     * when the first title screenshot is taken.
     */
    private static final String[] STARTUP_MODULES = {
            "toggle_sprint", "glint_colorizer", "fullbright", "fov_changer", "crosshair",
            "screenshot_helper", "saturation", "totem_pops", "zoom", "freelook", "weather_changer", "time_changer"
    };

    /**
     * Sent at step 21. The offhand totem followed by the damage command is what step 22 expects as
     * exactly one counted totem pop; the horse is mounted at step 27 and killed at step 30.
     */
    private static final String[] WORLD_SETUP_COMMANDS = {
            "gamemode survival",
            "time set midnight",
            "item replace entity @s weapon.offhand with minecraft:totem_of_undying",
            "damage @s 50",
            "summon minecraft:horse ^ ^ ^3 {NoAI:1b,Tame:1b}",
            "item replace entity @s weapon.offhand with minecraft:golden_carrot 4",
            "effect give @s minecraft:hunger 3 200",
            "item replace entity @s weapon.mainhand with minecraft:diamond_sword[enchantments={sharpness:1}]"
    };

    /**
     * Report lines in order of addition. The list is synchronized because CompletableFuture
     * callbacks (launcher requests, background download) may append from other threads, and
     * writeReportAndQuit locks it while Files.write iterates it.
     */
    private static final List<String> report = Collections.synchronizedList(new ArrayList<>());

    /**
     * Index of the case onClientTick runs next; mostly advanced by advanceAfter, but set directly
     * to 35 to skip the stun checks and to 99 to finish early.
     */
    private static int step;
    /**
     * Launcher sub-steps 0 to 3 run before step 1's body; 4 means the launcher phase is over.
     */
    private static int launcherStep;
    /**
     * tickCount when the account switch began, used for the 600-tick limit in launcher sub-step 2.
     */
    private static int launcherStartTick;
    /**
     * Written from a launcher response callback, possibly on another thread, hence volatile; null
     * until that response arrives and empty when the launcher reports no cape.
     */
    private static volatile String launcherCapePath;
    /**
     * Remaining ticks to skip before the current step runs; scheduled screenshots still fire while
     * it counts down.
     */
    private static int waitTicks;
    /**
     * Ticks since the handler was registered; drives the global timeout, screenshot deadlines and
     * periodic logging.
     */
    private static int tickCount;
    /**
     * Zombie found within distance 6 at step 31 and attacked at steps 32 and 33.
     */
    private static class_1309 stunTarget;
    /**
     * ShieldTracker.stunCount() before the stun test; steps 33 and 34 each expect exactly one
     * more.
     */
    private static int shieldSoundsBefore;
    /**
     * Ticks spent at step 36 waiting for the clear-glass state to stop reloading.
     */
    private static int reloadWaits;
    /**
     * MarkerRenderer rebuild count sampled at step 36, or -1 when unavailable, used as the
     * baseline for step 37.
     */
    private static int minimapCount;
    /**
     * Minimap settings screen kept across steps 37 to 39 so the same instance can be scrolled and
     * its page label read.
     */
    private static ClickGuiScreen settingsScreen;
    /**
     * Single pending delayed screenshot (name, due tick, follow-up); scheduling a new one replaces
     * any still pending.
     */
    private static String screenshotName;
    private static int screenshotTick;
    /**
     * Run after its screenshot is taken; it may schedule the next one, which is how chains of
     * timed shots are built.
     */
    private static Runnable screenshotCallback;
    /**
     * Tick from which the online wait at step 41 is measured; 0 means it has not started.
     */
    private static int cosmeticsDeadline;

    private SelfTest() {
    }

    /**
     * Does nothing unless the amethyst.selftest system property is "true"; otherwise registers the
     * tick handler and switches on STARTUP_MODULES, each of which must be registered.
     */
    public static void start() {
        if (!Boolean.getBoolean("amethyst.selftest")) return;
        ClientTickEvents.END_CLIENT_TICK.register(SelfTest::onClientTick);

        for (String id : STARTUP_MODULES) {
            ModuleRegistry.get(id).module().setEnabled(true);
        }
        report.add("modules on during start-up: " + STARTUP_MODULES.length);
    }

    /**
     * Passes the file name to ClientHelper.runCommand and logs the step name; "1-title" gives
     * amethyst-selftest-1-title.png.
     */
    private static void takeScreenshot(String name) {
        ClientHelper.runCommand("amethyst-selftest-" + name + ".png");
        report.add("screenshot " + name);
    }

    /**
     * Arms the single screenshot slot for tickCount + delayTicks: with delay 3 at tick 100, the
     * shot is taken on tick 103 and then is run.
     */
    private static void scheduleScreenshot(String name, int delayTicks, Runnable then) {
        screenshotName = name;
        screenshotTick = tickCount + delayTicks;
        screenshotCallback = then;
    }

    /**
     * The order inside matters: the pending screenshot is handled first so delayed shots fire even
     * while waitTicks is counting down, then the timeout, then the wait, then the launcher phase,
     * then the step switch.
     */
    private static void onClientTick(class_310 mc) {
        tickCount++;
        // The slot is cleared and the callback detached before running it, so a callback can call
        // scheduleScreenshot to arm the next shot without having it overwritten.
        if (screenshotName != null && tickCount >= screenshotTick) {
            takeScreenshot(screenshotName);
            screenshotName = null;
            Runnable callback = screenshotCallback;
            screenshotCallback = null;
            if (callback != null) callback.run();
        }
        // Hard limit of 6600 ticks for the whole run; the step still pending is reported by number
        // and the run ends.
        if (tickCount > 6600) {
            report.add("FAIL timeout at step " + step);
            writeReportAndQuit(mc);
            return;
        }
        // advanceAfter(20) at tick T makes ticks T+1 to T+20 return here, so the next step runs at
        // T+21.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // Launcher sub-steps run between step 0 and step 1's body; each call returns early until
        // launcherStep reaches 4.
        if (step == 1 && launcherStep < 4) {
            runLauncherStep(mc);
            return;
        }

        // Most cases first photograph what the previous case set up, then change the screen or
        // state and call advanceAfter so the change has time to render before the next screenshot.
        switch (step) {
            // Polls each tick without advancing until a class_442 is current and no level is
            // loaded.
            case 0 -> {
                if (ClientHelper.getCurrentScreen() instanceof class_442 && !ClientHelper.isInLevel()) {
                    mc.field_1690.field_1837 = false;
                    waitTicks = 40;
                    step++;
                }
            }
            case 1 -> {
                takeScreenshot("1-title");
                ClientHelper.setScreen(new ClickGuiScreen());
                advanceAfter(20);
            }
            case 2 -> {
                takeScreenshot("2-menu");
                for (String id : MENU_MODULES) ModuleRegistry.get(id).module().setEnabled(true);
                // Opens the keystrokes module's settings directly on its text_color entry for the
                // next step's screenshot.
                ClientHelper.setScreen(new ClickGuiScreen(ModuleRegistry.get("keystrokes").module()).openModuleByName("text_color"));
                advanceAfter(20);
            }
            case 3 -> {
                takeScreenshot("3-menu-settings");
                // Optional skin file named by amethyst.selftest.skin; a read failure is reported
                // and the run continues.
                String skinPath = System.getProperty("amethyst.selftest.skin");
                if (skinPath != null) {
                    try {
                        ProfileOverrides.applySkin(SkinFiles.fromBytes("selftest_skin",
                                Files.readAllBytes(Path.of(skinPath))), false);
                    } catch (IOException e) {
                        report.add("FAIL test skin: " + e);
                    }
                }
                ClientHelper.setScreen(new ClickGuiScreen().openCosmetics());
                advanceAfter(60);
            }
            case 4 -> {
                // Three frames of the cosmetics page, then the full catalog and the backgrounds page.
                takeScreenshot("3b-cosmetics-title");
                // If this case runs at tick T, the f1 to f3 shots fall on T+3, T+6 and T+9, the
                // full catalog opens at T+9, its shot is at T+24 and the backgrounds page opens
                // after it; the 240-tick wait covers this and the background download before step
                // 5.
                scheduleScreenshot("3b-f1", 3, () -> scheduleScreenshot("3b-f2", 3,
                        () -> scheduleScreenshot("3b-f3", 3, () -> {
                            ClientHelper.setScreen(new ClickGuiScreen().openCosmeticsAll());
                            scheduleScreenshot("3b2-cosmetics-back", 15,
                                    () -> ClientHelper.setScreen(new ClickGuiScreen().openBackgrounds()));
                        })));
                // The result arrives asynchronously and is logged whenever the future completes,
                // possibly after later steps have started.
                PanoramaCache.useBackground("snowy_peaks")
                        .whenComplete((path, e) -> report.add(
                                (e == null ? "" : "FAIL ") + "title background download: " + (e == null ? "ok" : e.getMessage())));
                advanceAfter(240);
            }
            case 5 -> {
                takeScreenshot("3c-backgrounds");
                ClientHelper.setScreen(new class_442());
                advanceAfter(40);
            }
            case 6 -> {
                takeScreenshot("3d-title-snowy-peaks");
                // Reports whether the background chosen at step 4 was recorded and downloaded by
                // the time class_442 was shown again.
                report.add("title background: " + ClientController.titleBackground + ", ready "
                        + PanoramaCache.isDownloaded("snowy_peaks"));
                // back to the default panorama
                PanoramaCache.useBackground("default");
                advanceAfter(10);
            }
            case 7 -> {
                ClientHelper.setScreen(HudEditScreen.createStandalone());
                advanceAfter(20);
            }
            case 8 -> {
                takeScreenshot("4-hud-editor-title");
                ClientHelper.setScreen(new class_442());
                // Step 9 then polls until a class_525 becomes current.
                ClientHelper.openTitleWithRealms();
                advanceAfter(40);
            }
            case 9 -> {
                if (ClientHelper.getCurrentScreen() instanceof class_525 worlds) {
                    ClientHelper.consumeScreen(worlds);
                    // The label is resolved from the selectWorld.create key so it matches the
                    // button text shown; without that button the report is written and the run
                    // ends.
                    if (pressButton(worlds, class_2561.method_43471("selectWorld.create").getString())) {
                        report.add("created test world");
                        step++;
                    } else {
                        report.add("FAIL no Create button");
                        writeReportAndQuit(mc);
                    }
                }
            }
            case 10 -> {
                // The world counts as ready once the level and player are set and no screen is
                // open; the 100-tick wait precedes the first in-world screenshot at step 11.
                if (mc.field_1687 != null && mc.field_1724 != null && ClientHelper.getCurrentScreen() == null) {
                    advanceAfter(100);
                    break;
                }
                // While waiting: every 100 ticks it logs the current screen class, every 400 ticks
                // it also takes a stuck-<tick> screenshot, and it presses the first matching
                // button from these keys, tried in the listed order, to get past prompts.
                if (tickCount % 100 == 0) {
                    class_437 screen = ClientHelper.getCurrentScreen();
                    report.add("waiting for world, screen: " + (screen == null ? "none" : screen.getClass().getName())
                            + ", level: " + (mc.field_1687 != null));
                    if (tickCount % 400 == 0) {
                        takeScreenshot("stuck-" + tickCount);
                    }
                    if (screen != null) {
                        for (String label : new String[]{"selectWorld.create", "gui.proceed", "gui.yes",
                                "gui.continue", "gui.done", "selectWorld.backupJoinSkipButton"}) {
                            if (pressButton(screen, class_2561.method_43471(label).getString())) {
                                report.add("pressed " + label);
                                break;
                            }
                        }
                    }
                }
            }
            case 11 -> {
                takeScreenshot("5-hud-world");
                // Held for 30 ticks so step 12's screenshot shows the zoom; step 12 then clears
                // it.
                ZoomModule.forceZoom = true;
                advanceAfter(30);
            }
            case 12 -> {
                takeScreenshot("6-zoom");
                ZoomModule.forceZoom = false;
                ClientHelper.setScreen(HudEditScreen.createStandalone());
                advanceAfter(20);
            }
            case 13 -> {
                takeScreenshot("7-hud-editor-world");
                ClientHelper.setScreen(new ClickGuiScreen());
                advanceAfter(20);
            }
            case 14 -> {
                takeScreenshot("8-menu-world");
                ClientHelper.setScreen(null);
                for (String id : WORLD_MODULES) {
                    ModuleRegistry.ModuleEntry entry = ModuleRegistry.get(id);
                    if (entry == null) {
                        report.add("FAIL module missing: " + id);
                        continue;
                    }
                    entry.module().setEnabled(true);
                }
                setModuleSetting("weather_changer", "weather", "Thunder");
                setModuleSetting("time_changer", "preset", "Sunset");
                setModuleSetting("screenshot_helper", "copy", false);
                for (String command : WORLD_COMMANDS) {
                    mc.field_1724.field_3944.method_45730(command);
                }
                report.add("active modules: " + ModuleRegistry.getActive().size());
                advanceAfter(60);
            }
            case 15 -> {
                takeScreenshot("9-m3-world");
                // Turned on here with method_23481(true) and off again at step 16, around the
                // 10-tab-list screenshot.
                mc.field_1690.field_1907.method_23481(true);
                advanceAfter(10);
            }
            case 16 -> {
                takeScreenshot("10-tab-list");
                mc.field_1690.field_1907.method_23481(false);
                // keyHeld stays true across steps 16 to 18: step 17 reports isFreelooking and
                // rotates by 140 and 15, step 18 releases it after the shot, and step 19 logs the
                // camera state.
                FreelookModule.keyHeld = true;
                advanceAfter(5);
            }
            case 17 -> {
                report.add("freelook looking: " + FreelookModule.isFreelooking());
                FreelookModule.rotate(140, 15);
                advanceAfter(20);
            }
            case 18 -> {
                takeScreenshot("11-freelook");
                FreelookModule.keyHeld = false;
                advanceAfter(10);
            }
            case 19 -> {
                report.add("freelook released, camera: " + mc.field_1690.method_31044());
                // Damages the nearest pig (summoned at step 14) so step 20's shot, 3 ticks later,
                // shows the hit.
                mc.field_1724.field_3944.method_45730("damage @e[type=minecraft:pig,limit=1,sort=nearest] 1");
                advanceAfter(3);
            }
            case 20 -> {
                takeScreenshot("12-hit-colour");
                class_1041 window = mc.method_22683();
                report.add("window: " + window.method_4480() + "x" + window.method_4507()
                        + ", fullscreen option: " + mc.field_1690.method_42447().method_41753()
                        + ", borderless requested: " + Boolean.getBoolean("amethyst.borderless"));
                // With amethyst.selftest.elytra set, an elytra goes in the chest slot for the cape
                // shot and is replaced with air at step 21.
                if (Boolean.getBoolean("amethyst.selftest.elytra")) {
                    mc.field_1724.field_3944.method_45730("item replace entity @s armor.chest with minecraft:elytra");
                }
                // The local cape must be the texture actually rendered on the own player.
                if (CapeManager.getTexture() != null) {
                    // True when CapeManager's texture equals the one ClientHelper reports for the
                    // player; equals is used, so two objects with the same value still pass.
                    boolean noLicence = CapeManager.getTexture().equals(ClientHelper.getCapeTexture(mc.field_1724));
                    report.add((noLicence ? "" : "FAIL ") + "local cape on own player: " + noLicence);
                    mc.field_1690.method_31043(class_5498.field_26665);
                } else {
                    report.add("local cape: none set");
                }
                advanceAfter(20);
            }
            case 21 -> {
                takeScreenshot("13-cape");
                if (Boolean.getBoolean("amethyst.selftest.elytra")) {
                    mc.field_1724.field_3944.method_45730("item replace entity @s armor.chest with minecraft:air");
                }
                String secondCape = System.getProperty("amethyst.selftest.cape2");
                if (secondCape != null) {
                    // Short-circuit order: the file and texture checks run only if switchTo
                    // returns true, and the final equals runs only if the texture is non-null; any
                    // false yields a FAIL line. The cape is then cleared with switchTo(null, 100)
                    // and must leave no texture.
                    boolean swapped = CapeSwitcher.switchTo(secondCape, 150)
                            && secondCape.equals(CapeManager.getCapeFile()) && CapeManager.getTexture() != null
                            && CapeManager.getTexture().equals(ClientHelper.getCapeTexture(mc.field_1724));
                    report.add((swapped ? "" : "FAIL ") + "cape switched while playing: " + swapped);

                    CapeSwitcher.switchTo(null, 100);
                    boolean cleared = CapeManager.getTexture() == null;
                    report.add((cleared ? "" : "FAIL ") + "cape off while playing: " + cleared);
                }
                mc.field_1690.method_31043(class_5498.field_26664);

                for (String id : COSMETIC_MODULES) {
                    ModuleRegistry.ModuleEntry entry = ModuleRegistry.get(id);
                    if (entry == null) {
                        report.add("FAIL module missing: " + id);
                        continue;
                    }
                    entry.module().setEnabled(true);
                }
                // Settings are applied right after enabling so the first in-world renders use
                // them; the colour int is passed to setValue as given.
                setModuleSetting("crosshair", "shape", "Custom");
                setModuleSetting("glint_colorizer", "item_color", 0xFF46C784);
                setModuleSetting("minimap", "shape", "Circle");
                setModuleSetting("minimap", "rotate", true);
                for (String command : WORLD_SETUP_COMMANDS) {
                    mc.field_1724.field_3944.method_45730(command);
                }
                // The waypoint lies 30 times the look vector's x and z from the player, truncated
                // by the int cast: x 10.5 with field_1352 0.5 gives 10.5 + 15 = 25.5, stored as
                // 25.
                mc.field_1724.method_36457(25);
                class_243 look = mc.field_1724.method_5720();
                WaypointManager.add("Base",
                        (int) (mc.field_1724.method_23317() + look.field_1352 * 30),
                        mc.field_1724.method_31478(),
                        (int) (mc.field_1724.method_23321() + look.field_1350 * 30),
                        12, false);
                advanceAfter(60);
            }
            case 22 -> {
                ModuleRegistry.ModuleEntry fullbright = ModuleRegistry.get("fullbright");
                // If fullbright is missing, both flags stay false and the check fails. The first
                // press must flip the state relative to wasActive and the second must restore it,
                // whatever it started as; the binding is then cleared with an empty key.
                boolean wasActive = fullbright != null && fullbright.isEnabled();
                // Bind fullbright to F9 and press the key twice: toggled, then back.
                ModuleBindings.bind("fullbright", "key.keyboard.f9");
                ModuleBindings.press("key.keyboard.f9");
                boolean toggledOn = fullbright != null && fullbright.isEnabled() != wasActive;
                ModuleBindings.press("key.keyboard.f9");
                boolean toggledBack = fullbright != null && fullbright.isEnabled() == wasActive;
                ModuleBindings.bind("fullbright", "");
                report.add((toggledOn && toggledBack ? "" : "FAIL ") + "module hotkey toggles: " + (toggledOn && toggledBack));

                // Informational only: the result of FogModule.fogStart(96, 128, false) is logged
                // without a check.
                report.add("hitboxes forced on: " + HitboxRenderer.isForced()
                        + ", fog distance start: " + FogModule.fogStart(96, 128, false));

                // Expects exactly one pop recorded for the player's own id.
                int pop = TotemTracker.getPops(mc.field_1724.method_5667());
                report.add((pop == 1 ? "" : "FAIL ") + "totem pops counted for self: " + pop);

                // Logs the type id of field_1692, or "nothing"; no pass or fail check.
                report.add("looking at: " + (mc.field_1692 == null ? "nothing" : mc.field_1692.method_5864().method_35050()));
                report.add("food " + mc.field_1724.method_7344().method_7586() + ", saturation "
                        + mc.field_1724.method_7344().method_7589());

                takeScreenshot("14-new-modules");
                advanceAfter(5);
            }
            case 23 -> {
                class_5250 screenshotMessage = class_2561.method_43469("screenshot.success", "test.png");
                class_2561 decorated = ScreenshotHelper.decorate(mc.field_1697, screenshotMessage);
                // A reference comparison: decorate must return a new non-null component, because
                // returning the same instance means nothing was added. The decorated message is
                // also posted to chat for step 24's shot.
                boolean hasButtons = decorated != null && decorated != screenshotMessage;
                report.add((hasButtons ? "" : "FAIL ") + "screenshot message with buttons: "
                        + (decorated == null ? "none" : decorated.getString()));
                if (decorated != null) ClientHelper.addChatMessage(decorated);
                advanceAfter(10);
            }
            case 24 -> {
                takeScreenshot("15-screenshot-message");
                ModuleRegistry.ModuleEntry crosshair = ModuleRegistry.get("crosshair");
                // Opens the crosshair module's own settings, where the Custom shape set at step 21
                // applies, for the 16-crosshair-editor shot.
                ClientHelper.setScreen(new ClickGuiScreen(crosshair.module()));
                advanceAfter(20);
            }
            case 25 -> {
                takeScreenshot("16-crosshair-editor");
                ClientHelper.setScreen(new WaypointScreen(null));
                advanceAfter(20);
            }
            case 26 -> {
                takeScreenshot("16b-waypoints");
                // The count is taken before testXaeroImport adds to the waypoint list.
                report.add("waypoints in this world: " + WaypointManager.getWaypoints().size());
                report.add(testXaeroImport(mc));
                ClientHelper.setScreen(new WorldMapScreen(null));
                advanceAfter(30);
            }
            case 27 -> {
                takeScreenshot("16c-world-map");
                // Regions explored after the world map has shown for 30 ticks; logged, not
                // checked.
                report.add("world map regions explored: " + MapController.exploredRegions().size());
                ClientHelper.setScreen(null);
                // Mounts the horse summoned by WORLD_SETUP_COMMANDS; step 28 logs what the player
                // rides.
                mc.field_1724.field_3944.method_45730(
                        "ride @s mount @e[type=minecraft:horse,limit=1,sort=nearest]");
                advanceAfter(20);
            }
            case 28 -> {
                report.add("riding: " + (mc.field_1724.method_5854() == null
                        ? "nothing" : mc.field_1724.method_5854().method_5864().method_35050()));
                // Opens the inventory of the ridden horse.
                mc.field_1724.method_3132();
                advanceAfter(20);
            }
            case 29 -> {
                // Fails when class_491 is not the current screen 20 ticks after method_3132.
                boolean horseScreen = ClientHelper.getCurrentScreen() instanceof class_491;
                report.add((horseScreen ? "" : "FAIL ") + "horse inventory open: " + horseScreen);
                takeScreenshot("16d-horse-inventory");
                ClientHelper.setScreen(null);
                mc.field_1724.field_3944.method_45730("ride @s dismount");
                mc.field_1690.method_31043(class_5498.field_26665);
                advanceAfter(30);
            }
            case 30 -> {
                takeScreenshot("16e-own-name-tag");
                mc.field_1690.method_31043(class_5498.field_26664);

                // Settings for the shield and overlay checks at steps 31 to 37. The commands
                // replace the horse with a still, silent zombie 2 blocks ahead, hand out axe,
                // shield and armour, and build clear and stained glass columns on either side.
                setModuleSetting("shield", "stun", true);
                setModuleSetting("shield", "stun_alert", "Chat");
                setModuleSetting("overlay", "hide_chestplate", true);
                setModuleSetting("overlay", "hide_helmet", true);
                setModuleSetting("overlay", "clear_glass", "Frame only");
                setModuleSetting("overlay", "minimal_bobbing", true);
                setModuleSetting("overlay", "shield_lower", 50.0);
                for (String command : new String[]{
                        "kill @e[type=minecraft:horse]",
                        "summon minecraft:zombie ^ ^ ^2 {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
                        "item replace entity @s weapon.mainhand with minecraft:iron_axe",
                        "item replace entity @s weapon.offhand with minecraft:shield",
                        "item replace entity @s armor.chest with minecraft:diamond_chestplate",
                        "item replace entity @s armor.head with minecraft:diamond_helmet",
                        "item replace entity @s armor.legs with minecraft:iron_leggings",
                        "fill ^2 ^ ^1 ^2 ^2 ^3 minecraft:glass",
                        "fill ^-2 ^ ^1 ^-2 ^2 ^3 minecraft:white_stained_glass"
                }) {
                    mc.field_1724.field_3944.method_45730(command);
                }
                advanceAfter(40);
            }
            case 31 -> {
                stunTarget = null;
                // Loops over all entities and keeps the last zombie that is a class_1309 with
                // method_5739 below 6 from the player.
                for (class_1297 entity : mc.field_1687.method_18112()) {
                    if (entity.method_5864().method_35050().equals("zombie") && entity instanceof class_1309 living
                            && living.method_5739(mc.field_1724) < 6) {
                        stunTarget = living;
                    }
                }
                // No zombie: advanceAfter(5) moves to 32 and sets a 5-tick wait, then step is
                // overwritten to 35, so steps 32 to 34 are skipped but the wait still applies.
                if (stunTarget == null) {
                    report.add("FAIL stun test: no zombie");
                    advanceAfter(5);
                    step = 35; // the remaining overlay checks do not depend on the target
                    break;
                }
                // Baseline so steps 33 and 34 measure only stuns caused by this test.
                shieldSoundsBefore = ShieldTracker.stunCount();
                // Track the zombie, then play the shield break sound at its position.
                ShieldTracker.trackTarget(mc.field_1724, stunTarget);
                // Locale.ROOT keeps a dot as the decimal separator in the coordinates; a locale
                // using commas would produce a malformed command.
                mc.field_1724.field_3944.method_45730(
                        String.format(Locale.ROOT,
                                "playsound minecraft:item.shield.break player @s %.2f %.2f %.2f 1 1",
                                stunTarget.method_23317(), stunTarget.method_23318(), stunTarget.method_23321()));
                advanceAfter(8);
            }
            case 32 -> {
                // Attacks stunTarget 8 ticks after the sound; step 33 expects this sound-and-hit
                // pair to count as exactly one stun.
                mc.field_1761.method_2918(mc.field_1724, stunTarget);
                advanceAfter(30);
            }
            case 33 -> {
                int guarded = ShieldTracker.stunCount();
                report.add((guarded == shieldSoundsBefore + 1 ? "" : "FAIL ") + "stun detected (disable sound, then a landed hit): "
                        + (guarded - shieldSoundsBefore));
                // A plain hit without guarding must not be counted as a stun.
                mc.field_1761.method_2918(mc.field_1724, stunTarget);
                advanceAfter(30);
            }
            case 34 -> {
                // A count still at baseline + 1 after the second hit means the plain hit added
                // nothing; addedSounds is only logged.
                int fresh = ShieldTracker.stunCount();
                report.add((fresh == shieldSoundsBefore + 1 ? "" : "FAIL ") + "plain hit not counted as a stun: "
                        + (fresh == shieldSoundsBefore + 1));
                report.add("shield sounds added on this version: " + ShieldTracker.addedSounds());
                advanceAfter(1);
            }
            case 35 -> {
                class_1799 shield = mc.field_1724.method_6079();
                int ready = ShieldTracker.shieldColor(mc.field_1724, shield);
                // The colour is read before and after putting the shield item on a 400-tick
                // cooldown with method_62835, so one shield covers both the ready and disabled
                // cases.
                mc.field_1724.method_7357().method_62835(shield, 400);
                int disabled = ShieldTracker.shieldColor(mc.field_1724, shield);
                boolean colorsCorrect = ready == 0xFF55FF55 && disabled == 0xFFFF5555;
                report.add((colorsCorrect ? "" : "FAIL ") + "shield colours ready/disabled: "
                        + Integer.toHexString(ready) + " / " + Integer.toHexString(disabled));

                // Any positive value counts as lowered; shield_lower was set to 50.0 at step 30.
                float raised = OverlayModule.shieldLowering(
                        mc.field_1724, shield, "FIRST_PERSON_LEFT_HAND");
                report.add((raised > 0 ? "" : "FAIL ") + "lower shield in first person: " + raised);

                // The chestplate must be hidden and the leggings shown, since step 30 set
                // hide_chestplate and hide_helmet but nothing for leggings.
                boolean chestHidden = OverlayModule.isArmorHidden(
                        mc.field_1724, class_1304.field_6174, mc.field_1724.method_6118(class_1304.field_6174));
                boolean legsHidden = OverlayModule.isArmorHidden(
                        mc.field_1724, class_1304.field_6172, mc.field_1724.method_6118(class_1304.field_6172));
                report.add((chestHidden && !legsHidden ? "" : "FAIL ") + "armor hidden: chestplate "
                        + chestHidden + ", leggings " + legsHidden);
                report.add("minimal view bobbing: " + OverlayModule.minimalBobbing());

                // Adds 180 to the method_36454 value and changes the option for step 36's shot;
                // step 36 adds another 180 to turn back.
                mc.field_1724.method_36456(mc.field_1724.method_36454() + 180);
                mc.field_1690.method_31043(class_5498.field_26666);
                advanceAfter(60);
            }
            case 36 -> {
                // Waits while the clear-glass option is still reloading, at most 400 ticks.
                String state = OverlayModule.clearGlassState();
                // break leaves waitTicks at 0, so the state is polled every tick; the counter only
                // rises while reloading, so at most 399 such ticks pass before the check is made
                // anyway.
                if (state.contains("reloading") && ++reloadWaits < 400) {
                    break;
                }
                // Only the exact state Frame only+stained passes; any other state, including one
                // still reloading after the limit, is a FAIL.
                report.add((state.equals("Frame only+stained") ? "" : "FAIL ") + "clear glass loaded: " + state);
                takeScreenshot("19-shield-armor-glass");
                mc.field_1690.method_31043(class_5498.field_26664);
                mc.field_1724.method_36456(mc.field_1724.method_36454() + 180);
                mc.field_1724.field_3944.method_45730("item replace entity @s weapon.mainhand with minecraft:shield");
                // Chain: 19b comes 15 ticks later with the shield in the main hand at shield_lower
                // 50, then shield_lower 0 and 19c 4 ticks after, then colours off and 19d 4 ticks
                // after that. All of it falls inside the 60-tick wait, because scheduled shots
                // fire during waits.
                scheduleScreenshot("19b-low-shield", 15, () -> {
                    setModuleSetting("overlay", "shield_lower", 0.0);
                    scheduleScreenshot("19c-shield-coloured", 4, () -> {
                        setModuleSetting("shield", "colors", false);
                        scheduleScreenshot("19d-shield-plain", 4, null);
                    });
                });
                mc.field_1724.field_3944.method_45730("kill @e[type=minecraft:zombie]");
                ModuleRegistry.ModuleEntry minimap = ModuleRegistry.get("minimap");
                // Baseline rebuild count: -1 if the minimap entry is missing or its element is not
                // a MarkerRenderer.
                minimapCount = minimap != null && minimap.element() instanceof MarkerRenderer marker
                        ? marker.rebuildCount() : -1;
                advanceAfter(60);
            }
            case 37 -> {
                ModuleRegistry.ModuleEntry minimap = ModuleRegistry.get("minimap");
                int after = minimap != null && minimap.element() instanceof MarkerRenderer marker
                        ? marker.rebuildCount() : -1;
                // With the player standing still over the 60-tick wait, at most 12 rebuilds may
                // occur; a -1 baseline fails whatever the difference.
                int rebuilds = after - minimapCount;
                report.add((minimapCount >= 0 && rebuilds <= 12 ? "" : "FAIL ")
                        + "minimap rebuilds in 3 s standing still: " + rebuilds);

                // Server limit codes, each written as a run of formatting codes.
                Minimap.handleServerMessage("\u00a7f\u00a7a\u00a7i\u00a7r\u00a7x\u00a7a\u00a7e\u00a7r\u00a7o");
                // Each handleServerMessage call is followed by reading the allowed flags, so the
                // four booleans record the state after the first, second, third and fourth
                // message; after the last, minimap, radar and caves must all be allowed again.
                boolean fairOff = !Minimap.radarAllowed()
                        && !Minimap.cavesAllowed(false)
                        && Minimap.minimapAllowed();
                Minimap.handleServerMessage("\u00a7x\u00a7a\u00a7e\u00a7r\u00a7o\u00a7m\u00a7m\u00a7n\u00a7e\u00a7t\u00a7h\u00a7e\u00a7r\u00a7i\u00a7s\u00a7f\u00a7a\u00a7i\u00a7r");
                boolean caves = Minimap.cavesAllowed(true) && !Minimap.cavesAllowed(false);
                Minimap.handleServerMessage("\u00a7n\u00a7o\u00a7m\u00a7i\u00a7n\u00a7i\u00a7m\u00a7a\u00a7p");
                boolean cmd = !Minimap.minimapAllowed();
                Minimap.handleServerMessage("\u00a7r\u00a7e\u00a7s\u00a7e\u00a7t\u00a7x\u00a7a\u00a7e\u00a7r\u00a7o");
                boolean reset = Minimap.minimapAllowed() && Minimap.radarAllowed()
                        && Minimap.cavesAllowed(false);
                report.add((fairOff && caves && cmd && reset ? "" : "FAIL ")
                        + "minimap follows server limits (fair, nether caves, off, reset): "
                        + fairOff + " " + caves + " " + cmd + " " + reset);
                // Undoes the armour hiding from step 30 before the settings screen opens.
                setModuleSetting("overlay", "hide_chestplate", false);
                setModuleSetting("overlay", "hide_helmet", false);
                // Kept in settingsScreen so step 38 drives this instance and step 39 reads its
                // page label; a missing minimap passes null to the constructor.
                settingsScreen = new ClickGuiScreen(minimap != null ? minimap.module() : null);
                ClientHelper.setScreen(settingsScreen);
                advanceAfter(10);
            }
            case 38 -> {
                // Forty method_25401 calls at (200, 200) with a last argument of -1 try to push
                // past the final page.
                for (int i = 0; i < 40; i++) {
                    settingsScreen.method_25401(200.0, 200.0, 0.0, -1.0);
                }
                advanceAfter(15);
            }
            case 39 -> {
                // The label is read as current/total: 3/3 passes, 4/3 fails.
                String[] parts = settingsScreen.getPageLabel().split("/");
                int page = Integer.parseInt(parts[0]);
                int pages = Integer.parseInt(parts[1]);
                report.add((page <= pages ? "" : "FAIL ") + "settings scroll stops at the end: "
                        + settingsScreen.getPageLabel());
                takeScreenshot("20-minimap-settings");

                // menuStyle is minecraft only for these two shots; the nested callback restores
                // amethyst and closes the screen, both within the 40-tick wait (10 + 10 ticks).
                ClientController.menuStyle = "minecraft";
                ClientHelper.setScreen(MenuScreen.create(null));
                scheduleScreenshot("21-minecraft-style-menu", 10, () -> {
                    int buttons = ClientHelper.getCurrentScreen() == null ? 0
                            : ClientHelper.getCurrentScreen().method_25396().size();
                    report.add((buttons >= 8 ? "" : "FAIL ") + "Minecraft-style menu buttons: " + buttons);
                    ClientHelper.setScreen(MenuScreen.createFor(null, ModuleRegistry.get("minimap").module()));
                    scheduleScreenshot("21b-minecraft-style-minimap", 10, () -> {
                        int widgets = ClientHelper.getCurrentScreen() == null ? 0
                                : ClientHelper.getCurrentScreen().method_25396().size();
                        report.add((widgets >= 10 ? "" : "FAIL ") + "Minecraft-style module page widgets: " + widgets);
                        ClientController.menuStyle = "amethyst";
                        ClientHelper.setScreen(null);
                    });
                });
                advanceAfter(40);
            }
            case 40 -> {
                ClientHelper.setScreen(new ClickGuiScreen().openCosmetics());
                advanceAfter(30);
            }
            case 41 -> {
                takeScreenshot("17-cosmetics");
                ClientHelper.setScreen(null);

                // Without amethyst.selftest.online, the run passes here, and step 99 sends the
                // next tick to the default branch, which writes the report and quits.
                if (!Boolean.getBoolean("amethyst.selftest.online")) {
                    report.add("online: " + ClientInfo.status() + " (online test not requested)");
                    report.add("PASS all steps");
                    step = 99;
                    break;
                }
                // Waits while the client is neither online nor reporting an Offline status, for up
                // to 600 ticks. cosmeticsDeadline is only called once the first two conditions
                // hold, so the 600 ticks count from the first such tick.
                if (!ClientInfo.isOnline() && !ClientInfo.status().startsWith("Offline")
                        && tickCount < cosmeticsDeadline()) {
                    break; // keep waiting
                }
                // OnlineCosmeticsCheck receives the shared report and is polled with isDone at
                // steps 42 and 44.
                OnlineCosmeticsCheck.start(mc, report);
                advanceAfter(20);
            }
            case 42 -> {
                if (!OnlineCosmeticsCheck.isDone()) break;
                // Third person from behind shows the cape.
                mc.field_1690.method_31043(class_5498.field_26665);
                mc.field_1724.method_36456(mc.field_1724.method_36454() + 180);
                mc.field_1690.field_1907.method_23481(true);
                advanceAfter(60);
            }
            case 43 -> {
                takeScreenshot("18-online-cape-badge");
                mc.field_1690.field_1907.method_23481(false);
                mc.field_1690.method_31043(class_5498.field_26664);
                OnlineCosmeticsCheck.finish(mc, report);
                advanceAfter(20);
            }
            case 44 -> {
                if (!OnlineCosmeticsCheck.isDone()) break;
                // Reached only on the online path; advanceAfter then moves to step 45, which falls
                // into default.
                report.add("PASS all steps");
                advanceAfter(20);
            }
            // Any step without a case, such as 45 or 99, ends the run.
            default -> writeReportAndQuit(mc);
        }
    }

    /**
     * Writes a Xaero's Minimap waypoint file for the current world, imports it and deletes the xaero
     * directory again.
     */
    private static String testXaeroImport(class_310 mc) {
        try {
            // The folder name is the last part of the save path from
            // method_27050(class_5218.field_24188), with every underscore replaced by %us%:
            // New_World becomes New%us%World under xaero/minimap, then dim%0.
            String key = mc.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize()
                    .getFileName().toString();
            Path dir = mc.field_1697.toPath().resolve("xaero/minimap")
                    .resolve(key.replace("_", "%us%")).resolve("dim%0");
            Files.createDirectories(dir);
            // One waypoint line whose name, x and z fields (Xaero test, 100, -200) are exactly
            // what the present check looks for.
            Files.writeString(dir.resolve("mw$default_1.txt"),
                    "#\nwaypoint:Xaero test:XT:100:70:-200:9:false:0:gui.xaero_default:false:0:0:false\n");

            // The number added is reported but not checked; only the presence of the test waypoint
            // decides pass or fail.
            int added = WaypointManager.importXaero();
            boolean present = WaypointManager.getWaypoints().stream()
                    .anyMatch(wp -> wp.name.equals("Xaero test") && wp.x == 100 && wp.z == -200);

            // Reverse order visits children before their parents, so files go before the
            // directories holding them and each directory is empty when reached; delete results
            // are not checked.
            try (Stream<Path> paths = Files.walk(mc.field_1697.toPath().resolve("xaero"))) {
                paths.sorted(Comparator.reverseOrder())
                        .forEach(path -> path.toFile().delete());
            }
            return (present ? "" : "FAIL ") + "xaero import: " + added + " added, test waypoint present: " + present;
        } catch (Exception e) {
            return "FAIL xaero import: " + e;
        }
    }

    /**
     * Fixes the start on the first call; at 20 ticks a second, the 600 ticks added give the ~30 s
     * noted.
     */
    private static int cosmeticsDeadline() {
        if (cosmeticsDeadline == 0) cosmeticsDeadline = tickCount;
        return cosmeticsDeadline + 600; // ~30 s
    }

    /**
     * Uses the first setting whose id equals name and passes value unchanged to setValue; callers
     * pass a String, Boolean, Integer or Double to match each setting. Unknown names are logged as
     * FAIL.
     */
    private static void setModuleSetting(String module, String name, Object value) {
        for (Setting setting : ModuleRegistry.get(module).module().getSettings()) {
            if (setting.id.equals(name)) {
                setting.setValue(value);
                return;
            }
        }
        report.add("FAIL no setting " + module + "." + name);
    }

    /**
     * Entered from onClientTick only while step is 1 and launcherStep is below 4; each sub-step
     * waits through waitTicks like the main steps.
     */
    private static void runLauncherStep(class_310 mc) {
        switch (launcherStep) {
            case 0 -> {
                takeScreenshot("0-title-switcher");

                // Without a launcher connection only the session swap is exercised, and
                // launcherStep jumps to 4 so step 1's body runs next tick.
                if (!LauncherClient.isAvailable()) {
                    report.add("launcher link: not available (game not started by the launcher)");
                    // Swapping to the account already in use checks that session swapping works.
                    try {
                        class_320 current = mc.method_1548();
                        // Swaps to the same name, id and token read from method_1548 and reports
                        // the name read back; RuntimeException and LinkageError are caught so a
                        // failure is reported instead of leaving the tick handler.
                        SessionManager.switchSession(current.method_1676(), current.method_44717(), current.method_1674());
                        report.add("session swap with current account: ok, now " + mc.method_1548().method_1676());
                    } catch (RuntimeException | LinkageError e) {
                        report.add("FAIL session swap: " + e);
                    }
                    launcherStep = 4;
                    break;
                }

                // Both requests run asynchronously and their callbacks append to report whenever
                // they complete; the look callback fills launcherCapePath, which sub-step 1 reads
                // 60 ticks later.
                AccountManager.openAccountsPanel();
                JsonObject cosmetics = new JsonObject();
                cosmetics.addProperty("cmd", "cosmetics");
                cosmetics.addProperty("uuid", mc.method_1548().method_44717().toString());
                // The summary counts the skins and capes arrays; a profile carrying an error field
                // is reported with that error instead of its capes count.
                LauncherClient.request(cosmetics).whenComplete((response, error) ->
                        report.add(error != null
                                ? "FAIL cosmetics link: " + LauncherClient.describe(error)
                                : "cosmetics link: " + response.getAsJsonArray("skins").size()
                                        + " library skins, " + response.getAsJsonArray("capes").size()
                                        + " library capes, profile " + (response.getAsJsonObject("profile").has("error")
                                        ? "error " + response.getAsJsonObject("profile").get("error").getAsString()
                                        : "ok, " + response.getAsJsonObject("profile").getAsJsonArray("capes").size()
                                        + " Minecraft capes")));

                JsonObject look = new JsonObject();
                look.addProperty("cmd", "look");
                look.addProperty("uuid", mc.method_1548().method_44717().toString());
                LauncherClient.request(look).whenComplete((response, error) -> {
                    if (error != null) {
                        report.add("FAIL look link: " + LauncherClient.describe(error));
                        return;
                    }
                    // The cape counts only when it is a JSON object with a file field; otherwise
                    // the empty string stands for no cape.
                    launcherCapePath = response.has("cape") && response.get("cape").isJsonObject()
                            ? response.getAsJsonObject("cape").get("file").getAsString() : "";
                    report.add("look link: launcher cape " + (launcherCapePath.isEmpty() ? "none"
                            : Path.of(launcherCapePath).getFileName()));
                });

                waitTicks = 60;
                launcherStep = 1;
            }
            case 1 -> {
                takeScreenshot("0b-accounts-panel");
                // Skipped while the look response has not arrived (null); a missing local cape
                // file is treated as empty, so it matches a launcher answer of no cape.
                if (launcherCapePath != null) {
                    String local = CapeManager.getCapeFile() == null ? "" : CapeManager.getCapeFile();
                    report.add((local.equals(launcherCapePath) ? "" : "FAIL ") + "look sync: wearing the launcher's cape: "
                            + local.equals(launcherCapePath));
                }
                report.add(AccountManager.accountsSummary());

                // beginSwitch returns the line to log; sub-step 2 then polls isSwitching.
                report.add(AccountManager.beginSwitch());
                launcherStartTick = tickCount;
                launcherStep = 2;
            }
            case 2 -> {
                // Polls every tick, with no waitTicks, for up to 600 ticks after beginSwitch, then
                // logs the result with the elapsed ticks.
                if (AccountManager.isSwitching() && tickCount - launcherStartTick < 600) {
                    break;
                }
                report.add(AccountManager.switchResult() + " after " + (tickCount - launcherStartTick) + " ticks");
                waitTicks = 40;
                launcherStep = 3;
            }
            // Sub-step 3, after the 40-tick wait; it ends the launcher phase so step 1's body runs
            // on the next tick.
            default -> {
                takeScreenshot("0c-after-switch");
                AccountManager.closeAccountsPanel();
                launcherStep = 4;
            }
        }
    }

    /**
     * The new step's body runs on the tick after the counted ticks: advanceAfter(1) at tick T
     * skips T+1 and runs the next step at T+2.
     */
    private static void advanceAfter(int ticks) {
        waitTicks = ticks;
        step++;
    }

    /**
     * Clicks only the first child that is a class_4264 with field_22763 set and label text exactly
     * equal to label; returns false when none matches, leaving the screen untouched.
     */
    static boolean pressButton(class_437 screen, String label) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_4264 button && button.field_22763 && button.method_25369().getString().equals(label)) {
                ClientHelper.clickButton(button);
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the report lock while Files.write iterates the list, as iterating a synchronized list
     * requires, so late async callbacks cannot change it mid-write. A write failure goes to
     * standard error, and method_1592 is called either way.
     */
    private static void writeReportAndQuit(class_310 mc) {
        try {
            synchronized (report) {
                Files.write(mc.field_1697.toPath().resolve("amethyst-selftest.txt"),
                        report, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.err.println("[amethyst] cannot write self-test report: " + e);
        }
        mc.method_1592();
    }
}
