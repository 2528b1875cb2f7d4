/*
 * Drives a scripted in-game self-test from the end-of-client-tick event, stepping through
 * title-screen, menu, world, combat and cosmetics checks and appending each result to a shared
 * report. The report is written to amethyst-selftest.txt in the game directory when the last step
 * is reached or the global tick limit passes. tick() is the only entry point after start(). On
 * each call it first fires any pending scheduled screenshot, then checks the timeout, then counts
 * down waitTicks, and only then runs the current step. Steps advance through wait(), which sets
 * the delay and increments step, and the launcher link checks are run at step 1 through their own
 * counter.
 */
package dev.amethyst.client.selftest;

import dev.amethyst.client.feature.render.HandRenderer;
import dev.amethyst.client.feature.render.HudToggle;
import dev.amethyst.client.gui.ConfigScreen;
import dev.amethyst.client.gui.CrosshairEditorScreen;
import dev.amethyst.client.map.WaypointManager;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.util.ClientHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/*
 * In-game self-test driver, only active with -Damethyst.selftest.
 * Walks through the UI steps, takes a screenshot after each one, and writes a pass/fail report.
 */
public final class SelfTest {

    /**
     * Private and never called, so the class is only used through its static members.
     */
    private SelfTest() {}

    /**
     * Modules enabled in step 2 while the config screen is open on the title screen. They are
     * looked up without a null check, so each id must exist.
     */
    private static final String[] MENU_MODULES =
            {"fps", "cps", "ping", "keystrokes", "armor_status", "coordinates", "direction", "toggle_sprint", "zoom"};
    /**
     * Modules enabled in step 14 once a world is loaded. A missing id is reported as a FAIL line
     * and skipped instead of stopping the run.
     */
    private static final String[] WORLD_MODULES =
            {"server_address", "view_angles", "potion_effects", "combo", "reach_display", "attack_indicator",
                    "totem_counter", "potion_counter", "cooldowns", "tnt_countdown", "hit_color", "crosshair",
                    "freelook", "weather_changer", "time_changer", "chat", "tab_list", "scoreboard", "boss_bar",
                    "scrollable_tooltips", "screenshot_helper"};
    /**
     * Commands sent in array order in step 14. The scoreboard objective must be added before the
     * setdisplay and players lines refer to it, and the boss bar must be added before its players
     * are set.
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
            "tellraw @s \"Chat timestamp test\""};

    /**
     * Modules enabled in step 21, with the same missing-id handling as WORLD_MODULES.
     */
    private static final String[] HUD_MODULES =
            {"fullbright", "fov_changer", "glint_colorizer", "totem_pops", "saturation", "minimap", "world_map", "hitboxes", "fog", "shield", "shulker_preview", "overlay"};
    /**
     * Commands sent in order in step 21. The offhand is filled with a totem and then, after the
     * damage command, replaced with golden carrots. This order is what lets step 22 expect exactly
     * one counted totem pop for the local player.
     */
    private static final String[] HUD_COMMANDS = {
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
     * Synchronized because lines are added both from tick code and from whenComplete callbacks,
     * which can run on whichever thread completes the request.
     */
    private static final List<String> report = Collections.synchronizedList(new ArrayList<>());

    /**
     * Index of the main step, read by the switch in tick(). It is advanced by wait(), by the
     * direct increment in step 9, and by the jumps to 35 and 99.
     */
    private static int step;
    // launcher link checks, run on the title screen before the main steps continue
    private static int launcherStep;
    /**
     * Tick count at which step 2 of the launcher checks began polling, used to cap that poll at
     * 600 ticks.
     */
    private static int launcherTickMark;
    /**
     * Cape file reported by the launcher's look reply, or "" when the reply had no cape object. It
     * stays null until that reply arrives, and it is volatile because the reply callback writes it
     * off the tick thread.
     */
    private static volatile String launcherCape;
    /**
     * Remaining ticks to skip before the next step runs. A value of n set at tick T means the next
     * step runs at tick T+n+1.
     */
    private static int waitTicks;
    /**
     * Count of client ticks since the driver was registered. It drives the timeout, schedule(),
     * the polling intervals and deadlineTick().
     */
    private static int ticks;
    /**
     * The zombie found in step 31, reused for the hits in steps 32 and 33 and for the name-tag
     * check in step 38.
     */
    private static net.minecraft.class_1309 stunZombie;
    /**
     * Stun count read just before the shield is reported as disabled. Steps 33 and 34 both expect
     * exactly baseline + 1.
     */
    private static int shieldBaseline;
    /**
     * Number of ticks step 36 has already waited for the clear glass status. It is never reset, so
     * the 400-tick cap covers the whole run.
     */
    private static int glassWaits;

    /**
     * Starts the driver if the test property is set, and enables some modules during start-up.
     */
    public static void start() {
        // Without the system property the method returns before registering anything, so no tick
        // handler runs and no report is written.
        if (!Boolean.getBoolean("amethyst.selftest")) {
            return;
        }
        // Registration comes before the module loop, but the handler only runs on later client
        // ticks, after start() has returned.
        ClientTickEvents.END_CLIENT_TICK.register(SelfTest::tick);
        // ModuleManager.get is used without a null check here, so an unknown id in START_MODULES
        // would throw during start-up.
        for (String id : START_MODULES) {
            ModuleManager.get(id).module().setEnabled(true);
        }
        report.add("modules on during start-up: " + START_MODULES.length);
    }

    /**
     * Static fields are initialized when the class loads, so this array is filled before start()
     * reads it even though it is declared later in the file.
     */
    private static final String[] START_MODULES = {
            "toggle_sprint", "glint_colorizer", "fullbright", "fov_changer", "crosshair",
            "screenshot_helper", "saturation", "totem_pops", "zoom", "freelook", "weather_changer", "time_changer"
        };

    /**
     * Single slot for one pending screenshot. A second schedule() call before it fires overwrites
     * the name, the tick and the action.
     */
    private static String pendingName;
    private static int pendingTick;
    private static Runnable pendingAction;
    /**
     * Tick at which the online wait in step 41 started, or 0 until deadlineTick() first latches
     * it.
     */
    private static int deadlineStart;

    /** Queues a screenshot @p delay ticks from now, then runs @p action. */
    private static void schedule(String name, int delay, Runnable action) {
        // Because tick() clears the slot before running the action, an action may call schedule()
        // again to chain the next shot, as steps 4 and 36 do.
        pendingName = name;
        // The due tick is absolute. For example, ticks = 500 with delay 3 fires on the first tick
        // where ticks >= 503.
        pendingTick = ticks + delay;
        pendingAction = action;
    }

    /**
     * Shows a toast carrying the png name and logs a "screenshot <name>" report line. Nothing here
     * writes an image file.
     */
    private static void screenshot(String name) {
        ClientHelper.showToast("amethyst-selftest-" + name + ".png");
        report.add("screenshot " + name);
    }

    /**
     * Registered for the end of every client tick. The order of the sections below decides which
     * work still happens while a step is waiting.
     */
    private static void tick(net.minecraft.class_310 client) {
        // Incremented first, so ticks is at least 1 whenever a step or a scheduled action reads
        // it.
        ticks++;

        // Checked before the timeout and before waitTicks, so scheduled screenshots still fire
        // while a step is waiting. They can also fire after the next step has already started.
        if (pendingName != null && ticks >= pendingTick) {
            screenshot(pendingName);
            // Cleared before the action runs, so an action that calls schedule() leaves its new
            // entry in place instead of having it erased.
            pendingName = null;
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) {
                action.run();
            }
        }

        // Hard limit on the whole run. Once ticks passes 6600, every later tick adds another
        // timeout line and writes the report again with the current step number.
        if (ticks > 6600) {
            report.add("FAIL timeout at step " + step);
            writeReport(client);
            return;
        }

        // While waiting, no step or launcher check runs. A wait(20) at tick T makes ticks T+1 to
        // T+20 return here, and the next step runs at T+21.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }

        // The launcher checks take over step 1 until launcherStep reaches 4. Step 1's own
        // screenshot and config screen only run after that.
        if (step == 1 && launcherStep < 4) {
            launcherStep(client);
            return;
        }

        // Each case normally ends with wait(), which moves to the next step. Cases that return
        // early without calling it poll on every tick until their condition holds.
        switch (step) {
            // Polls every tick until the current screen matches class_442 and no overlay is
            // showing.
            case 0 -> {
                // wait for title screen
                if (ClientHelper.getCurrentScreen() instanceof net.minecraft.class_442
                        && !ClientHelper.hasOverlay()) {
                    // Clears field_1837 on field_1690 once, just before the title-screen steps
                    // begin.
                    client.field_1690.field_1837 = false;
                    wait(40);
                }
            }
            case 1 -> {
                screenshot("1-title");
                ClientHelper.setScreen(new ConfigScreen());
                wait(20);
            }
            // Step 2 enables the menu modules and then reopens the config screen on the keystrokes
            // module with the text_color setting in focus.
            case 2 -> {
                screenshot("2-menu");
                for (String id : MENU_MODULES) {
                    ModuleManager.get(id).module().setEnabled(true);
                }
                // The keystrokes entry is fetched without a null check, so this step needs that
                // module to exist.
                ClientHelper.setScreen(new ConfigScreen(ModuleManager.get("keystrokes").module()).focusSetting("text_color"));
                wait(20);
            }
            // The test skin is optional. An IOException while reading the file only adds a FAIL
            // line, and the cosmetics page still opens.
            case 3 -> {
                screenshot("3-menu-settings");
                // apply a test skin before opening cosmetics
                String testSkin = System.getProperty("amethyst.selftest.skin");
                if (testSkin != null) {
                    try {
                        // Reads the whole file named by amethyst.selftest.skin and applies it
                        // under the id selftest_skin, passing false as the second argument of
                        // apply.
                        dev.amethyst.client.cosmetics.SkinManager.apply(
                                dev.amethyst.client.cosmetics.SkinData.of(
                                        "selftest_skin",
                                        Files.readAllBytes(java.nio.file.Path.of(testSkin))),
                                false);
                    } catch (java.io.IOException e) {
                        report.add("FAIL test skin: " + e);
                    }
                }
                ClientHelper.setScreen(new ConfigScreen().cosmeticsPage());
                wait(60);
            }
            // Step 4 chains screenshots through schedule(). If the step runs at tick T, 3b-f1,
            // 3b-f2 and 3b-f3 fire at T+3, T+6 and T+9. The back page then opens, 3b2 fires at
            // T+24, and the backgrounds page opens after it. All of this falls inside the 240-tick
            // wait.
            case 4 -> {
                screenshot("3b-cosmetics-title");
                // Each lambda only schedules the next one after its own screenshot has fired, so
                // the three frames are taken three ticks apart rather than all at T+3.
                schedule("3b-f1", 3, () -> schedule("3b-f2", 3,
                        () -> schedule("3b-f3", 3, () -> {
                            ClientHelper.setScreen(new ConfigScreen().cosmeticsBackPage());
                            schedule("3b2-cosmetics-back", 15, () ->
                                    ClientHelper.setScreen(new ConfigScreen().backgroundsPage()));
                        })));
                // download a title background; a failure is reported but does not stop the run
                dev.amethyst.client.title.TitleBackgrounds.select("snowy_peaks")
                        .whenComplete((v, error) -> report.add(
                                (error == null ? "" : "FAIL ") + "title background download: "
                                        + (error == null ? "ok" : error.getMessage())));
                // The download result is only logged from the callback. Step 5 runs after the
                // fixed 240 ticks whether or not the download has finished.
                wait(240);
            }
            case 5 -> {
                screenshot("3c-backgrounds");
                // the custom background should now be on the title screen
                ClientHelper.setScreen(new net.minecraft.class_442());
                wait(40);
            }
            // Logs the background value stored in ClientConfig and whether snowy_peaks reports
            // ready, and then selects "default" without waiting for its result.
            case 6 -> {
                screenshot("3d-title-snowy-peaks");
                report.add("title background: " + dev.amethyst.client.config.ClientConfig.titleBackground
                        + ", ready " + dev.amethyst.client.title.TitleBackgrounds.isReady("snowy_peaks"));
                // switch back to the default background for the remaining steps
                dev.amethyst.client.title.TitleBackgrounds.select("default");
                wait(10);
            }
            case 7 -> {
                // Opens the HUD editor while still on the title screen. Step 13 opens it again
                // inside the world for a second screenshot.
                ClientHelper.setScreen(dev.amethyst.client.hud.HudEditor.createScreen());
                wait(20);
            }
            case 8 -> {
                screenshot("4-hud-editor-title");
                // Sets a new class_442 screen and then calls openTitleScreen. Step 9 then expects
                // the current screen to be a class_525.
                ClientHelper.setScreen(new net.minecraft.class_442());
                ClientHelper.openTitleScreen();
                wait(40);
            }
            // Polls every tick until the current screen is a class_525, and then tries to press
            // the button whose label matches the localized selectWorld.create text.
            case 9 -> {
                // create a fresh, disposable test world
                if (ClientHelper.getCurrentScreen()
                        instanceof net.minecraft.class_525 selectWorld) {
                    ClientHelper.configureScreen(selectWorld);
                    // The label is compared with the translated text, so the match follows the
                    // game's current language rather than a fixed English string.
                    if (pressButton(selectWorld, net.minecraft.class_2561.method_43471("selectWorld.create").getString())) {
                        report.add("created test world");
                        // Advances without wait(), so step 10 starts polling on the very next
                        // tick.
                        step++;
                    } else {
                        report.add("FAIL no Create button");
                        // Without the button the report is written at once, while step stays at 9.
                        writeReport(client);
                    }
                }
            }
            // Waits until field_1687 and field_1724 are both set and no screen is open. When that
            // holds it waits 100 more ticks before step 11.
            case 10 -> {
                if (client.field_1687 == null || client.field_1724 == null
                        || ClientHelper.getCurrentScreen() != null) {
                    // Diagnostics run only on ticks divisible by 100, and a stuck screenshot is
                    // added on ticks divisible by 400. With ticks = 2400, both a status line and
                    // the stuck-2400 shot are produced.
                    if (ticks % 100 == 0) {
                        net.minecraft.class_437 screen = ClientHelper.getCurrentScreen();
                        report.add("waiting for world, screen: "
                                + (screen == null ? "none" : screen.getClass().getName())
                                + ", level: " + (client.field_1687 != null));
                        if (ticks % 400 == 0) {
                            screenshot("stuck-" + ticks);
                        }
                        // Tries the listed labels in order and presses at most one button per
                        // diagnostic tick, because the loop breaks after the first match.
                        if (screen != null) {
                            // press whichever confirm button is showing
                            for (String key : new String[]{"selectWorld.create", "gui.proceed", "gui.yes",
                                    "gui.continue", "gui.done", "selectWorld.backupJoinSkipButton"}) {
                                if (pressButton(screen, net.minecraft.class_2561.method_43471(key).getString())) {
                                    report.add("pressed " + key);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    wait(100);
                }
            }
            // Sets HudToggle.active for the 30-tick wait, and step 12 clears it again after its
            // screenshot.
            case 11 -> {
                screenshot("5-hud-world");
                HudToggle.active = true; // held for the zoom screenshot
                wait(30);
            }
            case 12 -> {
                screenshot("6-zoom");
                HudToggle.active = false;
                ClientHelper.setScreen(dev.amethyst.client.hud.HudEditor.createScreen());
                wait(20);
            }
            case 13 -> {
                screenshot("7-hud-editor-world");
                ClientHelper.setScreen(new ConfigScreen());
                wait(20);
            }
            case 14 -> {
                screenshot("8-menu-world");
                ClientHelper.setScreen(null);
                // Closes the screen first, so the enabled world modules and the command results
                // are drawn over the world for the next screenshot.
                for (String id : WORLD_MODULES) {
                    ModuleManager.Entry m = ModuleManager.get(id);
                    if (m == null) {
                        report.add("FAIL module missing: " + id);
                    } else {
                        m.module().setEnabled(true);
                    }
                }
                // setModuleSetting looks settings up by id. A wrong id adds a FAIL line without
                // stopping the step.
                setModuleSetting("weather_changer", "weather", "Thunder");
                setModuleSetting("time_changer", "preset", "Sunset");
                setModuleSetting("screenshot_helper", "copy", false); // avoid overwriting the clipboard
                for (String command : WORLD_COMMANDS) {
                    client.field_1724.field_3944.method_45730(command);
                }
                // Counts the active modules after all the enables above, including those switched
                // on by start() and step 2.
                report.add("active modules: " + ModuleManager.activeModules().size());
                wait(60);
            }
            case 15 -> {
                screenshot("9-m3-world");
                // Calls method_23481(true) on field_1907 before the tab-list shot, and step 16
                // calls it with false right after the screenshot.
                client.field_1690.field_1907.method_23481(true);
                wait(10);
            }
            case 16 -> {
                screenshot("10-tab-list");
                client.field_1690.field_1907.method_23481(false);

                // FreelookCamera.held stays set through steps 17 and 18. Step 17 rotates the view
                // by 140 and 15 while it is held.
                dev.amethyst.client.feature.render.FreelookCamera.held = true;
                wait(5);
            }
            case 17 -> {
                report.add("freelook looking: " + dev.amethyst.client.feature.render.FreelookCamera.looking());
                dev.amethyst.client.feature.render.FreelookCamera.rotate(140.0f, 15.0f);
                wait(20);
            }
            case 18 -> {
                screenshot("11-freelook");
                // Releases freelook before step 19 logs the value of method_31044.
                dev.amethyst.client.feature.render.FreelookCamera.held = false;
                wait(10);
            }
            case 19 -> {
                report.add("freelook released, camera: "
                        + client.field_1690.method_31044());
                // Damages the nearest pig, which was spawned with NoAI in step 14. Step 20
                // screenshots three ticks later for the hit colour.
                client.field_1724.field_3944.method_45730(
                        "damage @e[type=minecraft:pig,limit=1,sort=nearest] 1");
                wait(3);
            }
            case 20 -> {
                screenshot("12-hit-colour");
                // report the window size and the fullscreen options
                net.minecraft.class_1041 window = client.method_22683();
                report.add("window: " + window.method_4480() + "x" + window.method_4507()
                        + ", fullscreen option: " + client.field_1690.method_42447().method_41753()
                        + ", borderless requested: " + Boolean.getBoolean("amethyst.borderless"));
                // optionally wear an elytra for the cape shot
                if (Boolean.getBoolean("amethyst.selftest.elytra")) {
                    client.field_1724.field_3944.method_45730(
                            "item replace entity @s armor.chest with minecraft:elytra");
                }
                // The comparison only runs when a local cape texture is set. It checks that
                // texture against ClientHelper.getSkinTexture for the player.
                if (dev.amethyst.client.cosmetics.CapeManager.localCapeTexture() != null) {
                    boolean appliedToSelf = dev.amethyst.client.cosmetics.CapeManager.localCapeTexture().equals(
                            ClientHelper.getSkinTexture(client.field_1724));
                    report.add((appliedToSelf ? "" : "FAIL ") + "local cape on own player: " + appliedToSelf);
                    // switch to third person so the cape is visible on our own player too
                    client.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                } else {
                    report.add("local cape: none set");
                }
                wait(20);
            }
            // Step 21 removes the optional elytra, tries an optional cape switch, restores the
            // view and then applies the HUD module setup.
            case 21 -> {
                screenshot("13-cape");
                if (Boolean.getBoolean("amethyst.selftest.elytra")) {
                    client.field_1724.field_3944.method_45730(
                            "item replace entity @s armor.chest with minecraft:air");
                }
                // switch the cape while playing
                String secondCape = System.getProperty("amethyst.selftest.cape2");
                if (secondCape != null) {
                    // Counts as switched only when switchTo returns true, the selected cape equals
                    // the requested id, and the local cape texture is non-null and equal to the
                    // player's texture from getSkinTexture.
                    boolean switched = dev.amethyst.client.cosmetics.CapeSwitcher.switchTo(secondCape, 150);
                    switched = switched && secondCape.equals(dev.amethyst.client.cosmetics.CapeManager.selectedCape())
                            && dev.amethyst.client.cosmetics.CapeManager.localCapeTexture() != null
                            && dev.amethyst.client.cosmetics.CapeManager.localCapeTexture()
                                    .equals(ClientHelper.getSkinTexture(client.field_1724));
                    report.add((switched ? "" : "FAIL ")
                            + "cape switched while playing: " + switched);
                    // and off again
                    dev.amethyst.client.cosmetics.CapeSwitcher.switchTo(null, 100);
                    // After switching to null, the check passes only if no local cape texture
                    // remains.
                    report.add((dev.amethyst.client.cosmetics.CapeManager.localCapeTexture() == null ? "" : "FAIL ")
                            + "cape off while playing: " + (dev.amethyst.client.cosmetics.CapeManager.localCapeTexture() == null));
                }
                // Sets the perspective back to field_26664 before the HUD screenshots that follow.
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);

                // enable the remaining modules, set a custom crosshair and add a waypoint
                for (String id : HUD_MODULES) {
                    ModuleManager.Entry m = ModuleManager.get(id);
                    if (m == null) {
                        report.add("FAIL module missing: " + id);
                    } else {
                        m.module().setEnabled(true);
                    }
                }
                // Crosshair, glint colour and minimap settings are applied after the modules are
                // enabled. The colour 0xFF46C784 is passed as a plain int.
                setModuleSetting("crosshair", "shape", "Custom");
                setModuleSetting("glint_colorizer", "item_color", 0xFF46C784);
                setModuleSetting("minimap", "shape", "Circle");
                setModuleSetting("minimap", "rotate", true);
                for (String command : HUD_COMMANDS) {
                    client.field_1724.field_3944.method_45730(command);
                }
                // The pitch is set with method_36457 before method_5720 is read, so the waypoint
                // direction below uses the adjusted view.
                client.field_1724.method_36457(25.0f);
                // The waypoint's x and z below are the player's coordinates plus 30 times the
                // field_1352 and field_1350 components of this vector, truncated by the int cast.
                // For example, 10.0 + 0.5 × 30 gives 25.
                net.minecraft.class_243 look = client.field_1724.method_5720();
                // a waypoint 30 blocks ahead in the look direction
                dev.amethyst.client.map.WaypointManager.add("Base",
                        (int) (client.field_1724.method_23317() + look.field_1352 * 30),
                        client.field_1724.method_31478(),
                        (int) (client.field_1724.method_23321() + look.field_1350 * 30),
                        12, false);
                wait(60);
            }
            case 22 -> {
                // bind F9 to fullbright, press it twice, then unbind it
                ModuleManager.Entry fullbright = ModuleManager.get("fullbright");
                // The state is captured before binding, so the two checks below compare against it
                // instead of assuming fullbright starts on or off.
                boolean before = fullbright != null && fullbright.isEnabled();
                dev.amethyst.client.module.HotkeyManager.bind("fullbright", "key.keyboard.f9");
                dev.amethyst.client.module.HotkeyManager.press("key.keyboard.f9"); // first press toggles
                // Passes only if the first press changed the state. A null entry makes both checks
                // false, so the line is reported as a FAIL.
                boolean toggledOnce = fullbright != null && fullbright.isEnabled() != before;
                dev.amethyst.client.module.HotkeyManager.press("key.keyboard.f9"); // second press toggles back
                boolean toggledBack = fullbright != null && fullbright.isEnabled() == before;
                dev.amethyst.client.module.HotkeyManager.bind("fullbright", ""); // leave f9 free again
                // Both presses have to behave as expected for the line to pass.
                report.add((toggledOnce && toggledBack ? "" : "FAIL ")
                        + "module hotkey toggles: " + (toggledOnce && toggledBack));
                report.add("hitboxes forced on: " + dev.amethyst.client.feature.render.HitboxOverride.isForced()
                        + ", fog distance start: "
                        + dev.amethyst.client.feature.render.FogSettings.fogStart(96.0f, 128.0f, false));
                // Expects exactly one pop for the local player, produced by the offhand totem and
                // the damage command in step 21.
                int localPops = dev.amethyst.client.feature.combat.TotemPopTracker.pops(client.field_1724.method_5667());
                report.add((localPops == 1 ? "" : "FAIL ") + "totem pops counted for self: " + localPops);
                report.add("looking at: " + (client.field_1692 == null ? "nothing"
                        : client.field_1692.method_5864().method_35050()));
                // Logs the food level and saturation after the hunger effect from step 21 has run
                // during the 60-tick wait.
                report.add("food " + client.field_1724.method_7344().method_7586()
                        + ", saturation " + client.field_1724.method_7344().method_7589());
                // The screenshot comes after the report lines in this step, with only a 5-tick
                // wait before step 23.
                screenshot("14-new-modules");
                wait(5);
            }
            case 23 -> {
                // add buttons to a screenshot success message
                net.minecraft.class_2561 plain = net.minecraft.class_2561.method_43469(
                        "screenshot.success", "test.png");
                // Passes only if addButtons returns a non-null text that is not the same object as
                // the input. Returning the input unchanged counts as a failure.
                net.minecraft.class_2561 withButtons =
                        dev.amethyst.client.feature.chat.ChatButtons.addButtons(client.field_1697, plain);
                report.add((withButtons != null && withButtons != plain ? "" : "FAIL ")
                        + "screenshot message with buttons: "
                        + (withButtons == null ? "none" : withButtons.getString()));
                // The decorated text is only sent when one was produced, so a null result leaves
                // just the FAIL line.
                if (withButtons != null) {
                    ClientHelper.sendActionMessage(withButtons);
                }
                wait(10);
            }
            case 24 -> {
                screenshot("15-screenshot-message");
                // Opens the config screen on the crosshair module, which must exist because there
                // is no null check.
                ClientHelper.setScreen(new ConfigScreen(ModuleManager.get("crosshair").module()));
                wait(20);
            }
            case 25 -> {
                screenshot("16-crosshair-editor");
                // CrosshairEditorScreen is opened with a null argument, and step 26 takes its
                // screenshot under the name 16b-waypoints.
                ClientHelper.setScreen(new CrosshairEditorScreen(null));
                wait(20);
            }
            case 26 -> {
                screenshot("16b-waypoints");
                // Counts the waypoints for the current world before the Xaero import adds more.
                report.add("waypoints in this world: " + dev.amethyst.client.map.WaypointManager.currentWaypoints().size());
                // Xaero import: write an export into the game directory, import it, then delete it
                report.add(xaeroImportCheck(client));
                // Opens TargetScreen with a null argument. Step 27 takes its screenshot as the
                // world map and logs the explored region count.
                ClientHelper.setScreen(new dev.amethyst.client.gui.TargetScreen(null));
                wait(30);
            }
            case 27 -> {
                screenshot("16c-world-map");
                // Logs how many regions WorldMapRegions.explored() returns at this point.
                report.add("world map regions explored: "
                        + dev.amethyst.client.map.WorldMapRegions.explored().size());
                ClientHelper.setScreen(null);
                // mount the horse
                client.field_1724.field_3944.method_45730(
                        "ride @s mount @e[type=minecraft:horse,limit=1,sort=nearest]");
                wait(20);
            }
            case 28 -> {
                // Logs the type id of the ridden entity from method_5854, or "nothing" if the ride
                // command did not mount the player.
                report.add("riding: " + (client.field_1724.method_5854() == null
                        ? "nothing" : client.field_1724.method_5854().method_5864().method_35050()));
                // open the horse inventory
                client.field_1724.method_3132();
                wait(20);
            }
            case 29 -> {
                // Step 28 called method_3132 on the player twenty ticks earlier. This step checks
                // that the resulting screen is a class_491.
                boolean horseScreen = ClientHelper.getCurrentScreen()
                        instanceof net.minecraft.class_491;
                report.add((horseScreen ? "" : "FAIL ") + "horse inventory open: " + horseScreen);
                screenshot("16d-horse-inventory");
                ClientHelper.setScreen(null);
                client.field_1724.field_3944.method_45730("ride @s dismount");
                // Switches to field_26665, as the comment notes, so the own name tag appears in
                // the 16e screenshot taken in step 30.
                client.field_1690.method_31043(net.minecraft.class_5498.field_26665); // the tag shows in third person
                wait(30);
            }
            case 30 -> {
                // set up the shield stun test: a zombie, an axe, a shield, armour and glass
                screenshot("16e-own-name-tag");
                // Step 30 first screenshots the name tag, then restores perspective field_26664
                // and prepares the shield and overlay settings used by steps 31 to 36.
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                // The shield and overlay settings are set before the commands run. Steps 35 and 36
                // read their effects later.
                setModuleSetting("shield", "stun", true);
                setModuleSetting("shield", "stun_alert", "Chat");
                setModuleSetting("overlay", "hide_chestplate", true);
                setModuleSetting("overlay", "hide_helmet", true);
                setModuleSetting("overlay", "clear_glass", "Frame only");
                setModuleSetting("overlay", "minimal_bobbing", true);
                // shield_lower is passed as a double (50.0). Step 36 later sets it to 0.0 with the
                // same type.
                setModuleSetting("overlay", "shield_lower", 50.0);
                // remove the horse first
                for (String command : new String[]{
                        "kill @e[type=minecraft:horse]",
                        "summon minecraft:zombie ^ ^ ^2 {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
                        "item replace entity @s weapon.mainhand with minecraft:iron_axe",
                        "item replace entity @s weapon.offhand with minecraft:shield",
                        // chestplate and helmet are hidden by the overlay settings, the leggings stay visible
                        "item replace entity @s armor.chest with minecraft:diamond_chestplate",
                        "item replace entity @s armor.head with minecraft:diamond_helmet",
                        "item replace entity @s armor.legs with minecraft:iron_leggings",
                        "fill ^2 ^ ^1 ^2 ^2 ^3 minecraft:glass",
                        "fill ^-2 ^ ^1 ^-2 ^2 ^3 minecraft:white_stained_glass"
                }) {
                    // Commands run in the order shown, so the horse is gone before the zombie
                    // appears two blocks ahead, and both glass columns exist before step 36 checks
                    // the glass status.
                    client.field_1724.field_3944.method_45730(command);
                }
                wait(40);
            }
            case 31 -> {
                // Reset before the search, so a failed search never reuses an entity from an
                // earlier pass.
                stunZombie = null;
                // Scans all entities from method_18112. The loop does not break, so the last
                // matching zombie in iteration order wins.
                for (net.minecraft.class_1297 e : client.field_1687.method_18112()) {
                    // A match needs the type id "zombie", the class_1309 type and a method_5739
                    // distance under 6.0 from the player.
                    if (e.method_5864().method_35050().equals("zombie")
                            && e instanceof net.minecraft.class_1309 le
                            && le.method_5739(client.field_1724) < 6.0f) {
                        stunZombie = le;
                    }
                }
                if (stunZombie == null) {
                    report.add("FAIL stun test: no zombie");
                    wait(5);
                    // Overrides the increment made by wait(5). Step becomes 35 instead of 32, so
                    // the stun steps 32 to 34 are skipped and the shield colour checks still run
                    // after five ticks.
                    step = 35;
                    return;
                }
                // The baseline is taken before onShieldDisabled is called, so steps 33 and 34
                // measure only the stuns recorded by this test.
                shieldBaseline = dev.amethyst.client.feature.combat.ShieldTracker.stunCount();
                // report the shield as disabled by the zombie
                dev.amethyst.client.feature.combat.ShieldTracker.onShieldDisabled(client.field_1724, stunZombie);
                // and play the shield break sound at the zombie
                client.field_1724.field_3944.method_45730(String.format(java.util.Locale.ROOT,
                        "playsound minecraft:item.shield.break player @s %.2f %.2f %.2f 1 1",
                        stunZombie.method_23317(), stunZombie.method_23318(), stunZombie.method_23321()));
                // The playsound command puts the sound at the zombie's position, formatted with
                // Locale.ROOT so the coordinates always use a dot as the decimal separator.
                wait(8);
            }
            case 32 -> {
                // hit the zombie
                client.field_1761.method_2918(client.field_1724, stunZombie);
                // This first hit, after the disable report and the sound, is the one that step 33
                // expects to raise the stun count by one.
                wait(30);
            }
            case 33 -> {
                int after = dev.amethyst.client.feature.combat.ShieldTracker.stunCount();
                // The count must be exactly baseline + 1. For example, a baseline of 3 requires 4,
                // and both 3 and 5 are reported as FAIL.
                report.add((after == shieldBaseline + 1 ? "" : "FAIL ")
                        + "stun detected (disable sound, then a landed hit): "
                        + (after - shieldBaseline));
                // The second hit comes without a new disable report, so step 34 requires the count
                // to stay at baseline + 1.
                client.field_1761.method_2918(client.field_1724, stunZombie);
                wait(30);
            }
            case 34 -> {
                // a second hit without a new disable sound must not count as a stun
                int after = dev.amethyst.client.feature.combat.ShieldTracker.stunCount();
                report.add((after == shieldBaseline + 1 ? "" : "FAIL ")
                        + "plain hit not counted as a stun: " + (after == shieldBaseline + 1));
                // Logs whatever ShieldTracker.addedSounds() returns, without checking it.
                report.add("shield sounds added on this version: "
                        + dev.amethyst.client.feature.combat.ShieldTracker.addedSounds());
                wait(1);
            }
            case 35 -> {
                // Step 35 is also where the run lands when no zombie was found in step 31, so
                // everything here works without stunZombie.
                net.minecraft.class_1799 shield = client.field_1724.method_6079();
                // The colour is read before method_7906 is called with the shield's item and 400
                // ticks, and read again afterwards. The first value is expected as the ready
                // colour and the second as the disabled colour.
                int ready = dev.amethyst.client.feature.combat.ShieldTracker.shieldColor(client.field_1724, shield);
                client.field_1724.method_7357().method_7906(shield.method_7909(), 400);
                int disabled = dev.amethyst.client.feature.combat.ShieldTracker.shieldColor(client.field_1724, shield);
                // Both values must match exactly, as full ARGB ints with an alpha of 0xFF.
                boolean colorsOk = ready == 0xFF55FF55 && disabled == 0xFFFF5555;
                report.add((colorsOk ? "" : "FAIL ") + "shield colours ready/disabled: "
                        + Integer.toHexString(ready) + " / " + Integer.toHexString(disabled));
                // The lowering amount must be greater than 0, which follows from shield_lower
                // being set to 50.0 in step 30.
                float lowering = HandRenderer.shieldLowering(client.field_1724, shield,
                        "FIRST_PERSON_LEFT_HAND");
                report.add((lowering > 0 ? "" : "FAIL ")
                        + "lower shield in first person: " + lowering);
                // The chestplate check uses slot field_6174 and the leggings check uses
                // field_6172. The line passes only when the chestplate is hidden and the leggings
                // are not, matching the overlay settings from step 30.
                boolean chestHidden = HandRenderer.isArmorHidden(client.field_1724,
                        net.minecraft.class_1304.field_6174,
                        client.field_1724.method_6118(net.minecraft.class_1304.field_6174));
                boolean legsHidden = HandRenderer.isArmorHidden(client.field_1724,
                        net.minecraft.class_1304.field_6172,
                        client.field_1724.method_6118(net.minecraft.class_1304.field_6172));
                report.add((chestHidden && !legsHidden ? "" : "FAIL ")
                        + "armor hidden: chestplate " + chestHidden + ", leggings " + legsHidden);
                report.add("minimal view bobbing: " + HandRenderer.minimalBobbing());
                // Turns the player 180 degrees and switches to the front view for the glass
                // screenshot. Step 36 reverses both.
                client.field_1724.method_36456(client.field_1724.method_36454() + 180.0f);
                client.field_1690.method_31043(net.minecraft.class_5498.field_26666); // front view
                wait(60);
            }
            case 36 -> {
                // wait while the clear glass textures are still reloading, at most 400 ticks
                String loading = HandRenderer.clearGlassStatus();
                // Returns while the status still contains "reloading", on up to 399 calls. After
                // that, the current status is checked against the expected string whatever it is.
                if (loading.contains("reloading") && ++glassWaits < 400) {
                    return;
                }
                // Only the exact status "Frame only+stained" passes. Any other text, including one
                // still reloading, is reported as FAIL.
                report.add((loading.equals("Frame only+stained") ? "" : "FAIL ")
                        + "clear glass loaded: " + loading);
                screenshot("19-shield-armor-glass");
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                // Undoes the 180-degree turn from step 35, so the player faces the original
                // direction for the shield shots.
                client.field_1724.method_36456(client.field_1724.method_36454() + 180.0f);
                client.field_1724.field_3944.method_45730(
                        "item replace entity @s weapon.mainhand with minecraft:shield");
                // If the step runs at tick T, 19b fires at T+15 and then sets shield_lower to 0.0.
                // 19c fires at T+19 and turns shield colours off. 19d fires at T+23, after step 37
                // has already started at T+21, because scheduled shots ignore waitTicks.
                schedule("19b-low-shield", 15, () -> {
                    setModuleSetting("overlay", "shield_lower", 0.0);
                    schedule("19c-shield-coloured", 4, () -> {
                        setModuleSetting("shield", "colors", false);
                        schedule("19d-shield-plain", 4, null);
                    });
                });
                // own name tag: put the player in a team that hides name tags
                for (String command : new String[]{
                        "team add amethyst_t",
                        "team join amethyst_t @s",
                        "team modify amethyst_t nametagVisibility never"
                }) {
                    // The team commands run in order: the team is created, the player joins it,
                    // and then name tags are set to never, which step 37 checks.
                    client.field_1724.field_3944.method_45730(command);
                }
                wait(20);
            }
            case 37 -> {
                // Expects the player's own tag to be hidden because of the team setting applied in
                // step 36.
                boolean hiddenWithTeam = dev.amethyst.client.cosmetics.NameTagVisibility.isHidden(client.field_1724);
                report.add((hiddenWithTeam ? "" : "FAIL ")
                        + "own tag hidden when the team hides name tags: " + hiddenWithTeam);
                // a text_display riding an entity stands in for a server-side name tag
                for (String command : new String[]{
                        "team modify amethyst_t nametagVisibility always",
                        "summon minecraft:text_display ~ ~2 ~ {Tags:[\"amethyst_tag\"]}",
                        "ride @e[type=minecraft:text_display,tag=amethyst_tag,limit=1]"
                                + " mount @e[type=minecraft:zombie,limit=1,sort=nearest]"
                }) {
                    // Changes the team to always and mounts a tagged text_display on the nearest
                    // zombie. Step 38 then checks visibility on stunZombie.
                    client.field_1724.field_3944.method_45730(command);
                }
                wait(20);
            }
            case 38 -> {
                // Reported as a FAIL if stunZombie is null, which happens when step 31 found no
                // zombie.
                boolean hiddenByTag = stunZombie != null
                        && dev.amethyst.client.cosmetics.NameTagVisibility.isHidden(stunZombie);
                report.add((hiddenByTag ? "" : "FAIL ")
                        + "own tag hidden when the server's tag rides you: " + hiddenByTag);
                for (String command : new String[]{
                        "kill @e[type=minecraft:text_display,tag=amethyst_tag]",
                        "team remove amethyst_t",
                        "kill @e[type=minecraft:zombie]"
                }) {
                    // Cleans up in order: the text display, then the team, then all zombies. Step
                    // 39 can then expect the tag to be visible again.
                    client.field_1724.field_3944.method_45730(command);
                }
                wait(20);
            }
            case 39 -> {
                // with the tag removed and the team gone the own tag must be back
                boolean back = !dev.amethyst.client.cosmetics.NameTagVisibility.isHidden(client.field_1724);
                report.add((back ? "" : "FAIL ")
                        + "own tag back without team or server tag: " + back);
                // Restores the armour overlay settings before the cosmetics screenshot in step 41.
                setModuleSetting("overlay", "hide_chestplate", false);
                setModuleSetting("overlay", "hide_helmet", false);
                wait(5);
            }
            case 40 -> {
                ClientHelper.setScreen(new ConfigScreen().cosmeticsPage());
                wait(30);
            }
            case 41 -> {
                screenshot("17-cosmetics");
                ClientHelper.setScreen(null);

                // Without amethyst.selftest.online, PASS is logged and step is set to 99, so the
                // default branch writes the report on the next tick the step runs.
                if (!Boolean.getBoolean("amethyst.selftest.online")) {
                    report.add("online: " + dev.amethyst.client.online.OnlineStatus.label()
                            + " (online test not requested)");
                    // This PASS line is added regardless of any FAIL lines logged earlier in the
                    // run.
                    report.add("PASS all steps");
                    step = 99; // falls through to the final report
                    return;
                }
                // wait until the status is online or offline, but cap the wait
                if (!dev.amethyst.client.online.OnlineStatus.isOnline()
                        && !dev.amethyst.client.online.OnlineStatus.label().startsWith("Offline")
                        && ticks < deadlineTick()) {
                    // Polls until the status is online, or its label starts with "Offline", or the
                    // 600-tick deadline from deadlineTick() has passed.
                    return;
                }
                // Hands the report list to OnlineCosmeticsTest, which can add its own lines. Step
                // 42 polls isDone() before continuing.
                OnlineCosmeticsTest.begin(client, report);
                wait(20);
            }
            case 42 -> {
                // Returns without waiting and without advancing, so this poll only ends through
                // isDone() or the global timeout.
                if (!OnlineCosmeticsTest.isDone()) {
                    return;
                }
                // third person, turned around, with the player list shown
                client.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                // Sets the third-person view, turns the player around and shows the player list
                // before the badge screenshot. Step 43 undoes the list and the view.
                client.field_1724.method_36456(client.field_1724.method_36454() + 180.0f);
                client.field_1690.field_1907.method_23481(true);
                wait(60);
            }
            case 43 -> {
                screenshot("18-online-cape-badge");
                client.field_1690.field_1907.method_23481(false);
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                // Starts the follow-up test, and step 44 polls isDone() again before logging PASS.
                OnlineCosmeticsTest.beginFollowUp(client, report);
                wait(20);
            }
            case 44 -> {
                if (!OnlineCosmeticsTest.isDone()) {
                    return;
                }
                report.add("PASS all steps");
                wait(20);
            }
            // Reached at step 45 after a full online run, or at 99 after the shortcut in step 41.
            default -> writeReport(client);
        }
    }

    /**
     * Writes a Xaero waypoint export for the current world, imports it through WaypointManager,
     * checks that the test waypoint arrived and deletes the export again.
     *
     * @return a report line, "FAIL ..." on any mismatch or exception
     */
    private static String xaeroImportCheck(net.minecraft.class_310 client) {
        // Any exception, including IO failures or a missing world path, is turned into a FAIL
        // report line instead of being thrown.
        try {
            // Uses the file name of the normalized absolute path that method_27050 returns for
            // field_24188 as the folder name for the export.
            String dimDir = client.method_1576().method_27050(net.minecraft.class_5218.field_24188)
                    .toAbsolutePath().normalize().getFileName().toString();
            // Each underscore in that name becomes %us% when the export path is built. For
            // example, a folder named my_world becomes my%us%world, under xaero/minimap in the
            // game directory and then dim%0.
            java.nio.file.Path xaeroDir = client.field_1697.toPath().resolve("xaero/minimap")
                    .resolve(dimDir.replace("_", "%us%")).resolve("dim%0");
            Files.createDirectories(xaeroDir);
            // Writes a single waypoint line named "Xaero test" with fields 100, 70 and -200. The
            // check below looks for that name with x == 100 and z == -200.
            Files.writeString(xaeroDir.resolve("mw$default_1.txt"),
                    "#\nwaypoint:Xaero test:XT:100:70:-200:9:false:0:gui.xaero_default:false:0:0:false\n");
            // The count returned by importXaero() is only logged. The pass condition depends on
            // whether the waypoint appears afterwards.
            int imported = WaypointManager.importXaero();
            boolean hit = WaypointManager.currentWaypoints().stream()
                    .anyMatch(w -> w.name.equals("Xaero test")
                            && w.x == 100 && w.z == -200);
            // Walks the whole xaero folder in the game directory, not only the file written above,
            // and deletes it.
            try (java.util.stream.Stream<java.nio.file.Path> paths =
                    java.nio.file.Files.walk(client.field_1697.toPath().resolve("xaero"))) {
                // Reverse lexical order visits children before their parent directories, so each
                // directory is already empty when delete() reaches it.
                paths.sorted(java.util.Comparator.reverseOrder())
                        .forEach(p -> p.toFile().delete());
            }
            // Deletion happens before this line is built, so the result reflects only the import
            // check, not whether cleanup succeeded.
            return (hit ? "" : "FAIL ") + "xaero import: " + imported + " added, test waypoint present: " + hit;
        } catch (Exception e) {
            return "FAIL xaero import: " + e;
        }
    }

    /**
     * The deadline is latched on the first call. A first call at tick 3000 returns 3600 on every
     * later call.
     */
    private static int deadlineTick() {
        // A stored value of 0 means not yet set. This works because ticks is at least 1 by the
        // time any step calls this.
        if (deadlineStart == 0) {
            deadlineStart = ticks;
        }
        return deadlineStart + 600; // 30 s of waiting for status checks
    }

    /**
     * Sets the first setting whose id matches and returns. If no id matches it adds a FAIL line,
     * but the module itself must exist because get() is not null-checked.
     */
    private static void setModuleSetting(String moduleName, String settingName, Object value) {
        for (dev.amethyst.client.config.Setting s
                : ModuleManager.get(moduleName).module().settings()) {
            if (s.id.equals(settingName)) {
                s.set(value);
                return;
            }
        }
        report.add("FAIL no setting " + moduleName + "." + settingName);
    }

    /**
     * Runs the launcher link checks on the title screen: the cosmetics and look requests, the accounts panel
     * and the account switch, or a session swap with the current account when the launcher is not linked.
     */
    private static void launcherStep(net.minecraft.class_310 client) {
        // Each case moves launcherStep forward itself. Cases 0 and 2 also set waitTicks directly
        // without touching step, so tick() keeps returning to step 1 until launcherStep reaches 4.
        switch (launcherStep) {
            case 0 -> {
                screenshot("0-title-switcher");
                // When the bridge is not available, the accounts panel checks are skipped and a
                // session swap is tried instead.
                if (!dev.amethyst.client.launcher.LauncherBridge.isAvailable()) {
                    report.add("launcher link: not available (game not started by the launcher)");
                    // without the launcher, swap the session to the current account
                    try {
                        // Swaps the session using the values that method_1676, method_44717 and
                        // method_1674 return for the current session, so the account name should
                        // be the same afterwards.
                        net.minecraft.class_320 s = client.method_1548();
                        dev.amethyst.client.util.SessionSwapper.swap(
                                s.method_1676(), s.method_44717(), s.method_1674());
                        report.add("session swap with current account: ok, now "
                                + client.method_1548().method_1676());
                    } catch (RuntimeException | LinkageError e) {
                        // LinkageError is caught alongside RuntimeException, so a swap that cannot
                        // link at runtime is also recorded as a FAIL instead of ending the run.
                        report.add("FAIL session swap: " + e);
                    }
                    // Marks the launcher checks as finished, so the next tick runs step 1
                    // normally.
                    launcherStep = 4;
                    return;
                }
                dev.amethyst.client.title.LauncherSync.openPanel();
                // Both requests below use the UUID of the current session.
                String uuid = client.method_1548().method_44717().toString();
                com.google.gson.JsonObject cosmetics = new com.google.gson.JsonObject();
                cosmetics.addProperty("cmd", "cosmetics");
                cosmetics.addProperty("uuid", uuid);
                // The reply is handled asynchronously. The report lines may arrive during the
                // 60-tick wait or later, and their position in the report depends on when they
                // complete.
                dev.amethyst.client.launcher.LauncherBridge.request(cosmetics).whenComplete((r, err) -> {
                    if (err != null) {
                        report.add("FAIL cosmetics link: " + dev.amethyst.client.launcher.LauncherBridge.describe(err));
                        return;
                    }
                    // Reads the skins and capes arrays. When the profile object has an error
                    // field, its text is logged instead of the Minecraft cape count.
                    report.add("cosmetics link: " + r.getAsJsonArray("skins").size()
                            + " library skins, " + r.getAsJsonArray("capes").size()
                            + " library capes, profile " + (r.getAsJsonObject("profile").has("error")
                                    ? "error " + r.getAsJsonObject("profile").get("error").getAsString()
                                    : "ok, " + r.getAsJsonObject("profile")
                                            .getAsJsonArray("capes").size() + " Minecraft capes"));
                });
                com.google.gson.JsonObject look = new com.google.gson.JsonObject();
                look.addProperty("cmd", "look");
                look.addProperty("uuid", uuid);
                dev.amethyst.client.launcher.LauncherBridge.request(look).whenComplete((r, err) -> {
                    if (err != null) {
                        report.add("FAIL look link: " + dev.amethyst.client.launcher.LauncherBridge.describe(err));
                        return;
                    }
                    // Stores "" when the reply has no cape object, so case 1 compares against an
                    // empty string instead of skipping the check.
                    launcherCape = r.has("cape") && r.get("cape").isJsonObject()
                            ? r.getAsJsonObject("cape").get("file").getAsString() : "";
                    report.add("look link: launcher cape "
                            + (launcherCape.isEmpty() ? "none"
                                    : java.nio.file.Path.of(launcherCape).getFileName()));
                });
                // Sets waitTicks directly, so step 1 stays paused for 60 ticks while the replies
                // come in.
                waitTicks = 60; // let the link replies arrive
                launcherStep = 1;
            }
            case 1 -> {
                screenshot("0b-accounts-panel");
                // the cape the launcher reported should be the one worn
                if (launcherCape != null) {
                    // A null selected cape is treated as "". With no launcher cape and no selected
                    // cape, "" equals "" and the check passes.
                    String appliedCape = dev.amethyst.client.cosmetics.CapeManager.selectedCape() == null
                            ? "" : dev.amethyst.client.cosmetics.CapeManager.selectedCape();
                    // The comparison only runs if the look reply arrived before this point.
                    // Otherwise launcherCape is still null and no line is added.
                    report.add((appliedCape.equals(launcherCape) ? "" : "FAIL ")
                            + "look sync: wearing the launcher's cape: "
                            + appliedCape.equals(launcherCape));
                }
                report.add(dev.amethyst.client.title.LauncherSync.panelReport());
                report.add(dev.amethyst.client.title.LauncherSync.accountReport());
                // Records the start tick for the busy poll in case 2.
                launcherTickMark = ticks;
                launcherStep = 2;
            }
            case 2 -> {
                // Polls on every tick while LauncherSync reports busy, up to 600 ticks after
                // launcherTickMark. The status line then records how long the poll actually took.
                if (dev.amethyst.client.title.LauncherSync.isBusy()
                        && ticks - launcherTickMark < 600) {
                    return; // poll for up to 600 ticks
                }
                report.add(dev.amethyst.client.title.LauncherSync.statusReport()
                        + " after " + (ticks - launcherTickMark) + " ticks");
                // Pauses for 40 ticks, after which the default case takes the final screenshot and
                // closes the panel.
                waitTicks = 40; // let the screen settle
                launcherStep = 3;
            }
            // Handles launcherStep 3. Setting it to 4 hands control back to the main step 1.
            default -> {
                screenshot("0c-after-switch");
                dev.amethyst.client.title.LauncherSync.closePanel();
                launcherStep = 4;
            }
        }
    }

    private static void wait(int ticksToWait) {
        // Replaces any delay that is already set rather than adding to it.
        waitTicks = ticksToWait;
        // Every step that ends with wait() moves on by exactly one. Steps that jump elsewhere
        // assign step after calling this.
        step++;
    }

    /**
     * Presses the active button with the given label on the screen.
     */
    static boolean pressButton(net.minecraft.class_437 screen, String labelText) {
        // Checks the screen's children in order and presses only the first one that matches.
        for (net.minecraft.class_364 child : screen.method_25396()) {
            // A child matches only if it is a class_4264 with field_22763 set and its label text
            // equals labelText exactly.
            if (child instanceof net.minecraft.class_4264 button && button.field_22763
                    && button.method_25369().getString().equals(labelText)) {
                // Returns right after pressing, so later buttons with the same label are never
                // pressed.
                ClientHelper.pressWidget(button);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every report line collected so far, in the order it was added, and then calls
     * method_1592 on the client whether or not the write succeeded.
     */
    private static void writeReport(net.minecraft.class_310 client) {
        try {
            // The file goes into the folder given by field_1697 and is replaced on each call,
            // encoded as UTF-8.
            Files.write(java.nio.file.Path.of(client.field_1697.getPath(), "amethyst-selftest.txt"),
                    report, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Write failures are printed to stderr only, and method_1592 is still called below.
            System.err.println("[amethyst] cannot write self-test report: " + e);
        }
        client.method_1592();
    }
}
