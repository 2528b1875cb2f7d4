/*
 * Runs a scripted self-test of the client, one tick at a time, when the amethyst.selftest system
 * property is true. Each check adds a line to a report, which is written to amethyst-selftest.txt
 * in the game folder at the end or on timeout. The end-of-tick callback registered in start moves
 * a step counter through a switch, and waitTicks pauses between steps. Before step 1 goes on,
 * runStartupStep runs the launcher and account checks. Separately, scheduleStep holds one pending
 * screenshot plus callback, and nested callbacks chain these into timed sequences that run
 * alongside the main steps. Static fields carry baselines and objects from one step to a later
 * one, so the steps must run in order, and failed checks prefix FAIL instead of stopping.
 */
package dev.amethyst.client.bench;

import dev.amethyst.client.background.AmethystScreen;
import dev.amethyst.client.background.LoadingScreen;
import dev.amethyst.client.background.ResourcePackScreens;
import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.CapeSync;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.hud2.CpsTracker;
import dev.amethyst.client.combat.HitMarkers;
import dev.amethyst.client.combat.ShieldModule;
import dev.amethyst.client.combat.TotemPops;
import dev.amethyst.client.hud3.FoodSaturationOverlay;
import dev.amethyst.client.hud3.OverlayGuard;
import dev.amethyst.client.feature.FpsMode;
import dev.amethyst.client.feature.ItemLockModule;
import dev.amethyst.client.feature.PerformanceModule;
import dev.amethyst.client.feature.ScreenshotHelper;
import dev.amethyst.client.modules.Fog;
import dev.amethyst.client.modules.Freelook;
import dev.amethyst.client.modules.HitboxHelper;
import dev.amethyst.client.modules.Hitboxes;
import dev.amethyst.client.modules.OverlayTweaks;
import dev.amethyst.client.modules.ZoomModule;
import dev.amethyst.client.helper.AccountSwitcher;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.panorama.BackgroundRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;

/**
 * Holds only static state and methods for one run; the private constructor keeps it from being
 * instantiated, so every field lives for the whole session.
 */
public final class SelfTest {
    /**
     * Module ids switched on in step 2 before the settings editor opens; each id is looked up
     * without a null check, so every one must be registered.
     */
    private static final String[] HUD_MODULES = {
            "fps", "cps", "ping", "keystrokes", "armor_status", "coordinates", "direction",
            "toggle_sprint", "zoom"};

    /**
     * Ids enabled in step 14; unlike the HUD list, an id missing from the registry only adds a
     * FAIL line and the loop goes on with the rest.
     */
    private static final String[] SETTINGS_MODULES = {
            "server_address", "view_angles", "potion_effects", "combo", "reach_display",
            "attack_indicator", "totem_counter", "potion_counter", "cooldowns", "tnt_countdown",
            "hit_color", "crosshair", "freelook", "weather_changer", "time_changer",
            "chat", "tab_list", "scoreboard", "boss_bar", "scrollable_tooltips",
            "screenshot_helper"};

    /**
     * Sent in step 14 so the enabled modules have something to show: a sidebar and player-list
     * objective, a boss bar, effects, totems, potions, pearls, a floating TNT and a still pig. The
     * pig is the target damaged in step 19 for the hit colour screenshot.
     */
    private static final String[] SERVER_COMMANDS = {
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
     * Every report line in order. It is synchronized because launcher and download callbacks
     * append from other threads, and finish writes it to disk while holding the same lock.
     */
    private static final List<String> report = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index of the current case in tick; it moves forward mostly through waitTicks(int), directly
     * in steps 0 and 9, and jumps to 35 or 45 when a stage is skipped.
     */
    private static int step;
    /**
     * Set once step 42 has done the resource pack checks, because step 42 runs again on later
     * ticks while the online test waits for sign-in.
     */
    private static boolean resourcePacksChecked;
    /**
     * Sub-step of the launcher and account checks that run in place of step 1; 4 means they are
     * done.
     */
    private static int startupStep;
    /**
     * Ticks left to skip before the step logic runs again; scheduled actions still fire during
     * this pause.
     */
    private static int waitTicks;
    /**
     * Ticks since start; it drives the timeout, the scheduled actions and every wait measured in
     * ticks.
     */
    private static int tickCount;
    /** Trident hit markers counted before the trident test. */
    private static int tridentSoundCount;
    /** The zombie summoned in step 30 for the stun and hitbox checks. */
    private static net.minecraft.class_1309 testZombie;
    /**
     * Spot three blocks above the test zombie, where the trident is summoned in step 34 and its
     * hit sound is played in step 35.
     */
    private static double[] hitboxSpawnPos = {0, 0, 0};
    private static boolean zombieInReach;
    /**
     * The two rotation values saved in step 34 before turning toward the zombie, and set back in
     * step 35.
     */
    private static float[] savedRotation = {0, 0};
    /**
     * Stun count read in step 31; steps 33 and 34 both expect exactly one more than this.
     */
    private static int shieldSoundBaseline;
    /**
     * Hit marker count read in step 31, compared in step 33 where exactly one new marker is
     * expected.
     */
    private static int hitMarkerBaseline;
    /** Polls spent waiting for the clear glass model to load. */
    private static int reloadWaits;

    private SelfTest() {
    }

    /**
     * Does nothing unless the JVM was started with -Damethyst.selftest=true; Boolean.getBoolean
     * reads a system property, not an environment variable.
     */
    public static void start() {
        if (!Boolean.getBoolean("amethyst.selftest")) {
            return;
        }
        // From here on every client tick goes through tick, which starts at step 0 and waits there
        // for the title screen.
        ClientTickEvents.END_CLIENT_TICK.register(SelfTest::tick);
        // Switched on while the game is still starting, so start-up handling of these modules is
        // exercised; each id must exist, since getEntry is used without a null check.
        for (String id : STARTUP_MODULES) {
            ModuleRegistry.getEntry(id).getModule().setEnabled(true);
        }
        report.add("modules on during start-up: " + STARTUP_MODULES.length);
    }

    /** Modules switched on while the game is still starting up. */
    private static final String[] STARTUP_MODULES = {
            "toggle_sprint", "glint_colorizer", "fullbright", "fov_changer", "crosshair",
            "screenshot_helper", "saturation",
            "totem_pops", "zoom", "freelook", "weather_changer", "time_changer"};

    /**
     * A non-null name marks a pending scheduled step. The three fields form a single slot, so a
     * new scheduleStep call replaces whatever was still pending.
     */
    private static String pendingScreenshotName;
    /**
     * Absolute tickCount at which the pending screenshot is taken and its action runs.
     */
    private static int pendingScreenshotTick;
    /**
     * Runs right after that screenshot; it may be null for a screenshot alone, as with
     * 19d-shield-plain.
     */
    private static Runnable pendingScreenshotAction;

    /**
     * Saves a screenshot named after the step and records the name in the report.
     */
    private static void takeScreenshot(String name) {
        // For 6-zoom this requests amethyst-selftest-6-zoom.png, and the report gets the line
        // screenshot 6-zoom so each image can be matched to the checks logged around it.
        ClientHooks.saveScreenshot("amethyst-selftest-" + name + ".png");
        report.add("screenshot " + name);
    }

    /**
     * Places a single chest, a double chest and, depending on bits of
     * BlockEntityFilter.filterFlags, a shulker box, bed, signs and banners near the player, then
     * chains scheduled steps: 17f checks the closed blocks are drawn with the world, 17g opens the
     * chest and box and expects them drawn alone, 17h closes them and expects none hidden, and 17i
     * turns chest baking off and on and clears every placed block. Called from the 17e callback of
     * step 21.
     */
    private static void bakeChestsTest(net.minecraft.class_310 client) {
        // When the feature is off on this game version nothing is placed or scheduled, so the 17f
        // to 17i screenshots never appear.
        if (!dev.amethyst.client.perf.BlockEntityFilter.featureEnabled) {
            report.add("chest baking: not on this version");
            return;
        }
        // Every position below is an offset from anchor, three blocks along look, so the whole
        // layout turns with the player.
        net.minecraft.class_2350 look = client.field_1724.method_5735();
        net.minecraft.class_2338 anchor = client.field_1724.method_24515().method_10079(look, 3);
        net.minecraft.class_2338 chest = anchor.method_10079(look.method_10160(), 2);
        // The name string of partnerFacing is written as the facing of the chests, the wall sign
        // and the wall banner.
        net.minecraft.class_2350 partnerFacing = look.method_10153();
        // A double chest next to the single one.
        net.minecraft.class_2338 pair1 = anchor.method_10093(look.method_10170());
        // pair1 and pair2 become the left and right halves of one double chest; both get the same
        // facing so the halves can join.
        net.minecraft.class_2338 pair2 = pair1.method_10093(partnerFacing.method_10170());
        String facing = partnerFacing.method_15434();
        // Each row pairs a position with its chest type. The blocks are sent as commands and only
        // exist once those have run, which is why the checks wait 8 ticks.
        for (Object[] data : new Object[][]{
                {chest, "single"}, {pair1, "left"}, {pair2, "right"}}) {
            net.minecraft.class_2338 pos = (net.minecraft.class_2338) data[0];
            client.field_1724.field_3944.method_45730("setblock " + pos.method_10263() + " "
                    + pos.method_10264() + " " + pos.method_10260()
                    + " chest[facing=" + facing + ",type=" + data[1] + "]");
        }

        // Which other block entities are baked on this version.
        int baked = dev.amethyst.client.perf.BlockEntityFilter.filterFlags;
        // filterFlags is a bit set: 2 shulker boxes, 4 beds, 8 signs, 16 banners. With a value of
        // 6, the shulker box and bed are placed and checked while signs and banners are skipped.
        boolean withShulker = (baked & 2) != 0;
        boolean withBed = (baked & 4) != 0;
        // The HUD stays hidden for the 17f to 17h screenshots and is shown again in 17i.
        dev.amethyst.client.helper.ClientHooks.setHudHidden(true);
        // The shulker box goes one block further out than the single chest, on the same side of
        // the anchor.
        net.minecraft.class_2338 shulker = anchor.method_10079(look.method_10160(), 3);
        // bedFoot is three blocks along look.method_10170() and one step along
        // look.method_10153(); bedHead is one block from it along look, matching the facing
        // written into both halves.
        net.minecraft.class_2338 bedFoot = anchor.method_10079(look.method_10170(), 3)
                .method_10093(look.method_10153());
        net.minecraft.class_2338 bedHead = bedFoot.method_10093(look);
        if (withShulker) {
            client.field_1724.field_3944.method_45730("setblock " + shulker.method_10263() + " "
                    + shulker.method_10264() + " " + shulker.method_10260()
                    + " purple_shulker_box[facing=up]");
        }
        if (withBed) {
            client.field_1724.field_3944.method_45730("setblock " + bedFoot.method_10263() + " "
                    + bedFoot.method_10264() + " " + bedFoot.method_10260()
                    + " red_bed[facing=" + look.method_15434() + ",part=foot]");
            client.field_1724.field_3944.method_45730("setblock " + bedHead.method_10263() + " "
                    + bedHead.method_10264() + " " + bedHead.method_10260()
                    + " red_bed[facing=" + look.method_15434() + ",part=head]");
        }
        boolean withSigns = (baked & 8) != 0;
        // A wall sign mounted on a stone block.
        net.minecraft.class_2338 wallStone = anchor.method_10093(look.method_10160());
        // The wall sign is one block from its stone in the partnerFacing direction and carries
        // that facing in its state.
        net.minecraft.class_2338 wallSign = wallStone.method_10093(partnerFacing);
        // A standing sign.
        net.minecraft.class_2338 backSign = anchor.method_10093(partnerFacing)
                .method_10079(look.method_10170(), 2);
        if (withSigns) {
            // Turns the float from method_10144 into a 0 to 15 rotation: 90 gives round(4.0) = 4,
            // while -90 gives -4, which & 15 wraps to 12. Without the mask a negative value would
            // not be a valid rotation.
            int rotation8 = Math.round(partnerFacing.method_10144() / 22.5f) & 15;
            client.field_1724.field_3944.method_45730("setblock " + wallStone.method_10263() + " "
                    + wallStone.method_10264() + " " + wallStone.method_10260() + " stone");
            client.field_1724.field_3944.method_45730("setblock " + wallSign.method_10263() + " "
                    + wallSign.method_10264() + " " + wallSign.method_10260()
                    + " oak_wall_sign[facing=" + facing + "]");
            client.field_1724.field_3944.method_45730("setblock " + backSign.method_10263() + " "
                    + backSign.method_10264() + " " + backSign.method_10260()
                    + " oak_sign[rotation=" + rotation8 + "]");
        }
        boolean withBanners = (baked & 16) != 0;
        // These positions are computed even when banners are off, like the shulker, bed and sign
        // ones, because 17i sets every one of them to air without looking at the flags.
        net.minecraft.class_2338 bannerAnchor = anchor.method_10079(look, 2);
        net.minecraft.class_2338 bannerGround = anchor.method_10079(look, 2)
                .method_10079(look.method_10170(), 2);
        net.minecraft.class_2338 bannerWallStone = bannerGround.method_10093(partnerFacing);
        if (withBanners) {
            // Banner baking is switched on only for this test and switched off again in 17i.
            setModuleSetting("entity_optimizer", "bake_banners", true);
            // One red stripe on a white base.
            String patterns = "{patterns:[{pattern:\"minecraft:stripe_top\",color:\"red\"}]}";
            // Same 22.5 step conversion as for the standing sign, so both standing blocks are
            // turned alike.
            int rotation16 = Math.round(partnerFacing.method_10144() / 22.5f) & 15;
            client.field_1724.field_3944.method_45730("setblock " + bannerAnchor.method_10263() + " "
                    + bannerAnchor.method_10264() + " " + bannerAnchor.method_10260()
                    + " white_banner[rotation=" + rotation16 + "]" + patterns);
            client.field_1724.field_3944.method_45730("setblock " + bannerGround.method_10263() + " "
                    + bannerGround.method_10264() + " " + bannerGround.method_10260() + " stone");
            client.field_1724.field_3944.method_45730("setblock " + bannerWallStone.method_10263() + " "
                    + bannerWallStone.method_10264() + " " + bannerWallStone.method_10260()
                    + " white_wall_banner[facing=" + facing + "]" + patterns);
        }
        // Number of blocks expected to be drawn separately while their lids move in 17g: the chest
        // alone, or the chest and the shulker box when boxes are baked.
        int movingBoxes = withShulker ? 2 : 1;
        // Runs after the 17f-chests-baked screenshot, 8 ticks from now, giving the setblock
        // commands time to arrive.
        scheduleStep("17f-chests-baked", 8, () -> {
            // The object found at the chest position is kept and reused by 17g and 17h, which
            // check the same object; a null result fails all three checks.
            net.minecraft.class_2586 entity = client.field_1687.method_8321(chest);
            boolean drawn = entity != null
                    && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(entity);
            report.add((drawn ? "" : "FAIL ") + "closed chest drawn with the world, not one by one: " + drawn);
            net.minecraft.class_2586 shulkerEntity = client.field_1687.method_8321(shulker);
            if (withShulker) {
                boolean baked2 = shulkerEntity != null
                        && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(shulkerEntity);
                report.add((baked2 ? "" : "FAIL ") + "closed shulker box drawn with the world: " + baked2);
                // Sends the box the same type 1, data 1 event as the chest below, right after its
                // check, so both start moving together and 17g can expect movingBoxes hidden.
                client.field_1687.method_8427(shulker,
                        client.field_1687.method_8320(shulker).method_26204(), 1, 1);
            }
            if (withBanners) {
                net.minecraft.class_2586 ground = client.field_1687.method_8321(bannerAnchor);
                net.minecraft.class_2586 wall = client.field_1687.method_8321(bannerWallStone);
                boolean baked4 = ground != null && wall != null
                        && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(ground)
                        && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(wall);
                report.add((baked4 ? "" : "FAIL ")
                        + "banners (standing and wall) drawn with the world: " + baked4);
            }
            if (withSigns) {
                // Signs are judged differently: only the filter's extra mode and the presence of
                // both sign entities count, since the sign text is still drawn by the sign itself.
                boolean baked3 = dev.amethyst.client.perf.BlockEntityFilter.isExtraFilterActive()
                        && client.field_1687.method_8321(backSign) != null
                        && client.field_1687.method_8321(wallSign) != null;
                report.add((baked3 ? "" : "FAIL ")
                        + "sign boards drawn with the world (text still drawn by the sign): "
                        + baked3);
            }
            if (withBed) {
                net.minecraft.class_2586 foot = client.field_1687.method_8321(bedFoot);
                net.minecraft.class_2586 head = client.field_1687.method_8321(bedHead);
                boolean baked2 = foot != null && head != null
                        && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(foot)
                        && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(head);
                report.add((baked2 ? "" : "FAIL ") + "bed (both halves) drawn with the world: " + baked2);
            }
            // Type 1 with data 1 on the chest, the call the 17g check treats as opening; 17g later
            // sends data 0 to shut it.
            client.field_1687.method_8427(chest, net.minecraft.class_2246.field_10034, 1, 1);
            scheduleStep("17g-chest-opening", 6, () -> {
                // Passes only if the chest is no longer drawn with the world and the hidden count
                // equals movingBoxes exactly, so an extra or a missing moving block fails.
                boolean animating = entity != null
                        && !dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(entity)
                        && dev.amethyst.client.perf.BlockEntityFilter.hiddenCount() == movingBoxes;
                report.add((animating ? "" : "FAIL ") + "opening chest"
                        + (withShulker ? " and shulker box" : "")
                        + " drawn normally while the lid moves: "
                        + animating + " (" + dev.amethyst.client.perf.BlockEntityFilter.hiddenCount() + " moving)");
                // Data 0 for the chest and box; the 14-tick delay before 17h gives the lids time
                // to finish before zero hidden is expected.
                client.field_1687.method_8427(chest, net.minecraft.class_2246.field_10034, 1, 0);
                if (withShulker) {
                    client.field_1687.method_8427(shulker,
                            client.field_1687.method_8320(shulker).method_26204(), 1, 0);
                }
                scheduleStep("17h-chest-shut", 14, () -> {
                    boolean shut = entity != null
                            && dev.amethyst.client.perf.BlockEntityFilter.isDrawnWithWorld(entity)
                            && dev.amethyst.client.perf.BlockEntityFilter.hiddenCount() == 0;
                    report.add((shut ? "" : "FAIL ") + "shut chest"
                            + (withShulker ? " and shulker box" : "")
                            + " back with the world: " + shut);
                    // Chest baking goes off for the 17i screenshot and back on inside 17i, so the
                    // plain look is captured and the setting ends where it started.
                    setModuleSetting("entity_optimizer", "bake_chests", false);
                    scheduleStep("17i-chests-plain", 6, () -> {
                        setModuleSetting("entity_optimizer", "bake_chests", true);
                        if (withBanners) {
                            setModuleSetting("entity_optimizer", "bake_banners", false);
                        }
                        dev.amethyst.client.helper.ClientHooks.setHudHidden(false);
                        // Every position is cleared to air whatever the flags were, including
                        // wallStone and bannerGround, the stone blocks the wall pieces hang on.
                        for (net.minecraft.class_2338 pos : new net.minecraft.class_2338[]{
                                chest, pair1, pair2, shulker, bedFoot, bedHead,
                                wallSign, wallStone, backSign,
                                bannerAnchor, bannerWallStone, bannerGround}) {
                            client.field_1724.field_3944.method_45730("setblock " + pos.method_10263() + " "
                                    + pos.method_10264() + " " + pos.method_10260() + " air");
                        }
                    });
                });
            });
        });
    }

    /**
     * Fills the single pending slot: tick takes the screenshot named name once tickCount reaches
     * now plus delayTicks, then runs action. A later call before that tick replaces this one, so
     * sequences are built by calling this from inside the previous action.
     */
    private static void scheduleStep(String name, int delayTicks, Runnable action) {
        pendingScreenshotName = name;
        // The delay is relative: a call at tickCount 500 with delay 6 fires on the tick where
        // tickCount becomes 506.
        pendingScreenshotTick = tickCount + delayTicks;
        pendingScreenshotAction = action;
    }

    private static void tick(net.minecraft.class_310 client) {
        // Counted before anything else, so waits, deadlines and the timeout keep moving while a
        // step polls and returns early.
        tickCount++;
        // Scheduled actions fire even while waitTicks pauses the main steps, so a chain started in
        // one step overlaps the steps after it.
        if (pendingScreenshotName != null && tickCount >= pendingScreenshotTick) {
            takeScreenshot(pendingScreenshotName);
            // The slot is cleared before the action runs, so an action that calls scheduleStep
            // installs the next link instead of having it wiped right afterwards.
            pendingScreenshotName = null;
            Runnable action = pendingScreenshotAction;
            pendingScreenshotAction = null;
            if (action != null) {
                action.run();
            }
        }
        // One limit for the whole run; the report names the step that was reached, and finish
        // writes everything gathered so far.
        if (tickCount > 6600) {
            report.add("FAIL timeout at step " + step);
            finish(client);
            return;
        }
        // While waiting, the step logic is skipped entirely; waitTicks(20) therefore lets the next
        // step run on the 21st following tick.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // The launcher and account checks take over step 1 until runStartupStep has brought
        // startupStep to 4; only then does case 1 take the title screenshot.
        if (step == 1 && startupStep < 4) {
            runStartupStep(client);
            return;
        }
        switch (step) {
            case 0:
                // Polled every tick until the title screen class is open with no overlay; then
                // field_1837 of field_1690 is set to false and step is advanced by hand with a
                // 40-tick pause.
                if (ClientHooks.getCurrentScreen() instanceof net.minecraft.class_442
                        && !ClientHooks.isOverlayShown()) {
                    client.field_1690.field_1837 = false;
                    waitTicks = 40;
                    step++;
                }
                break;
            case 1:
                // Title screenshot, then the menu screen opened for step 2.
                takeScreenshot("1-title");
                ClientHooks.setScreen(new AmethystScreen());
                waitTicks(20);
                break;
            case 2:
                takeScreenshot("2-menu");
                // HUD modules are switched on before the editor opens, so this and the later world
                // screenshots show them.
                for (String id : HUD_MODULES) {
                    ModuleRegistry.getEntry(id).getModule().setEnabled(true);
                }
                // Keystrokes has a text colour: open its editor
                ClientHooks.setScreen(new AmethystScreen(
                        ModuleRegistry.getEntry("keystrokes").getModule()).openEditor("text_color"));
                waitTicks(20);
                break;
            case 3: {
                takeScreenshot("3-menu-settings");
                // Optional skin file named by amethyst.selftest.skin; a read error adds a FAIL
                // line and the test goes on with the cosmetics screen.
                String testSkin = System.getProperty("amethyst.selftest.skin");
                if (testSkin != null) {
                    try {
                        // The file bytes are registered as a preview under selftest_skin and the
                        // result handed to setSkin with Boolean.FALSE.
                        dev.amethyst.client.cape.SkinManager.setSkin(
                                CapeCache.registerPreview("selftest_skin",
                                        java.nio.file.Files.readAllBytes(java.nio.file.Path.of(testSkin))),
                                Boolean.FALSE);
                    } catch (IOException e) {
                        report.add("FAIL test skin: " + e);
                    }
                }
                ClientHooks.setScreen(new AmethystScreen().openCosmetics());
                // A long 60-tick pause before the cosmetics screenshot in step 4.
                waitTicks(60);
                break;
            }
            case 4:
                takeScreenshot("3b-cosmetics-title");
                // Three screenshots 3 ticks apart while the cosmetics screen stays open, then the
                // hidden cosmetics view and, 15 ticks later, 3b2-cosmetics-back before the
                // backgrounds screen opens. The chain spans 24 ticks, well inside the 240-tick
                // pause below.
                scheduleStep("3b-f1", 3, () -> {
                    scheduleStep("3b-f2", 3, () -> {
                        scheduleStep("3b-f3", 3, () -> {
                            ClientHooks.setScreen(new AmethystScreen().openHiddenCosmetics());
                            scheduleStep("3b2-cosmetics-back", 15,
                                    () -> ClientHooks.setScreen(
                                            new AmethystScreen().openBackgrounds()));
                        });
                    });
                });
                // Download a title background; step 6 reports whether it is in use.
                BackgroundRegistry.fetch("snowy_peaks")
                        .whenComplete((file, error) -> report.add(
                                (error == null ? "" : "FAIL ") + "title background download: "
                                        + (error == null ? "ok" : error.getMessage())));
                // 240 ticks lets the chained screenshots finish and gives the download time before
                // step 6 reads isReady.
                waitTicks(240);
                break;
            case 5:
                takeScreenshot("3c-backgrounds");
                // A fresh title screen so the downloaded background, if it is ready, is drawn for
                // 3d-title-snowy-peaks.
                ClientHooks.setScreen(new net.minecraft.class_442());
                waitTicks(40);
                break;
            case 6:
                takeScreenshot("3d-title-snowy-peaks");
                // Logged only, not a pass or fail check: the panorama setting and whether
                // snowy_peaks is ready.
                report.add("title background: " + SettingsManager.panorama
                        + ", ready " + BackgroundRegistry.isReady("snowy_peaks"));
                // Back to the default background.
                BackgroundRegistry.fetch("default");
                waitTicks(10);
                break;
            case 7:
                // The HUD editor over the title screen.
                ClientHooks.setScreen(HudEditScreen.openAmethyst());
                waitTicks(20);
                break;
            case 8:
                takeScreenshot("4-hud-editor-title");
                // Title screen first, then openTestWorld; step 9 then waits, over as many ticks as
                // needed, for a class_525 screen.
                ClientHooks.setScreen(new net.minecraft.class_442());
                ClientHooks.openTestWorld();
                waitTicks(40);
                break;
            case 9:
                // No pause is set here, so this case is checked every tick until that screen
                // appears; only the timeout limits the wait.
                if (ClientHooks.getCurrentScreen() instanceof net.minecraft.class_525 selectWorld) {
                    // onScreenInit runs on the screen before its buttons are searched.
                    ClientHooks.onScreenInit(selectWorld);
                    // The button is matched by the translated text of selectWorld.create, so the
                    // lookup works in any game language.
                    if (pressButtonWithText(selectWorld, class_2561.method_43471("selectWorld.create").getString())) {
                        report.add("created test world");
                        // Advanced directly with no pause, so step 10 starts on the next tick.
                        step++;
                    } else {
                        report.add("FAIL no Create button");
                        // Without a Create button no world can be reached, so the report is
                        // written now.
                        finish(client);
                    }
                }
                break;
            case 10: {
                // Ready means a level and a player exist and no screen is open; then a 100-tick
                // pause lets the world settle before step 11.
                if (client.field_1687 != null && client.field_1724 != null
                        && ClientHooks.getCurrentScreen() == null) {
                    waitTicks(100);
                } else {
                    // Every 100 ticks while not ready: log the screen and whether a level exists,
                    // take a screenshot every 400 ticks, and press at most one known confirmation
                    // button.
                    if (tickCount % 100 == 0) {
                        net.minecraft.class_437 screen = ClientHooks.getCurrentScreen();
                        report.add("waiting for world, screen: "
                                + (screen == null ? "none" : screen.getClass().getName())
                                + ", level: " + (client.field_1687 != null));
                        if (tickCount % 400 == 0) {
                            takeScreenshot("stuck-" + tickCount);
                        }
                        // Click through confirmation screens until the world is reached.
                        if (screen != null) {
                            // Keys are tried in this order and only the first matching button is
                            // pressed per check, so a screen is clicked at most once every 100
                            // ticks.
                            for (String key : new String[]{"selectWorld.create", "gui.proceed",
                                    "gui.yes", "gui.continue", "gui.done", "selectWorld.backupJoinSkipButton"}) {
                                if (pressButtonWithText(screen, class_2561.method_43471(key).getString())) {
                                    report.add("pressed " + key);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 11:
                takeScreenshot("5-hud-world");
                // Zoom needs to be held: force it for a screenshot
                ZoomModule.forcedZoom = true;
                waitTicks(30);
                break;
            case 12:
                takeScreenshot("6-zoom");
                ZoomModule.forcedZoom = false;
                ClientHooks.setScreen(HudEditScreen.openAmethyst());
                waitTicks(20);
                break;
            case 13:
                takeScreenshot("7-hud-editor-world");
                ClientHooks.setScreen(new AmethystScreen());
                waitTicks(20);
                break;
            case 14: {
                takeScreenshot("8-menu-world");
                // The screen is closed before the modules are enabled and the commands sent, so
                // the 9-m3-world screenshot shows the world.
                ClientHooks.setScreen((net.minecraft.class_437) null);
                for (String id : SETTINGS_MODULES) {
                    ModuleRegistry.Entry entry = ModuleRegistry.getEntry(id);
                    if (entry == null) {
                        report.add("FAIL module missing: " + id);
                    } else {
                        entry.getModule().setEnabled(true);
                    }
                }
                // Thunder and the sunset preset are set right after their modules are enabled;
                // screenshot_helper copy is turned off.
                setModuleSetting("weather_changer", "weather", "Thunder");
                setModuleSetting("time_changer", "preset", "Sunset");
                setModuleSetting("screenshot_helper", "copy", false);
                // Every command is sent in array order on this same tick; the 60-tick pause lets
                // them take effect before the step 15 screenshot.
                for (String command : SERVER_COMMANDS) {
                    client.field_1724.field_3944.method_45730(command);
                }
                report.add("active modules: " + ModuleRegistry.getActiveModules().size());
                waitTicks(60);
                break;
            }
            case 15:
                takeScreenshot("9-m3-world");
                // Released again in step 16, after the 10-tick pause and the 10-tab-list
                // screenshot.
                client.field_1690.field_1907.method_23481(true);  // tab list held down
                waitTicks(10);
                break;
            case 16:
                takeScreenshot("10-tab-list");
                client.field_1690.field_1907.method_23481(false);
                // Freelook is turned on through its static flag, and step 17 reports isFreelooking
                // after a 5-tick pause.
                Freelook.freelookActive = true;
                waitTicks(5);
                break;
            case 17:
                report.add("freelook looking: " + Freelook.isFreelooking());
                // Turns the freelook camera by 140 and 15 so the 11-freelook screenshot shows a
                // different view.
                Freelook.rotateCamera(140.0f, 15.0f);
                waitTicks(20);
                break;
            case 18:
                takeScreenshot("11-freelook");
                Freelook.freelookActive = false;
                waitTicks(10);
                break;
            case 19:
                // Logged after freelook is released, as a record rather than a check.
                report.add("freelook released, camera: " + client.field_1690.method_31044());
                // Damage the test pig for the hit colour screenshot.
                client.field_1724.field_3944.method_45730(
                        "damage @e[type=minecraft:pig,limit=1,sort=nearest] 1");
                // Only 3 ticks before 12-hit-colour, so the screenshot comes right after the
                // damage.
                waitTicks(3);
                break;
            case 20: {
                takeScreenshot("12-hit-colour");
                // Window size, the fullscreen option value and whether the mod with id cwb is
                // loaded are logged to help read the screenshots.
                net.minecraft.class_1041 window = client.method_22683();
                report.add("window: " + window.method_4480() + "x" + window.method_4507()
                        + ", fullscreen option: " + client.field_1690.method_42447().method_41753()
                        + ", Cubes Without Borders: "
                        + net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("cwb"));
                // Optional: equip elytra for the cape screenshot.
                if (Boolean.getBoolean("amethyst.selftest.elytra")) {
                    client.field_1724.field_3944.method_45730(
                            "item replace entity @s armor.chest with minecraft:elytra");
                }
                // When a local cape frame exists it must equal what ClientHooks returns for the
                // player, and the view switches to third person for 13-cape.
                if (CapeManager.currentFrame() != null) {
                    boolean localIsAmethyst = CapeManager.currentFrame()
                            .equals(ClientHooks.getPlayerCape(client.field_1724));
                    report.add((localIsAmethyst ? "" : "FAIL ")
                            + "local cape on own player: " + localIsAmethyst);
                    client.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                } else {
                    report.add("local cape: none set");
                }
                waitTicks(20);
                break;
            }
            case 21: {
                takeScreenshot("13-cape");
                if (Boolean.getBoolean("amethyst.selftest.elytra")) {
                    client.field_1724.field_3944.method_45730(
                            "item replace entity @s armor.chest with minecraft:air");
                }
                // A second cape: it stays hidden until the check approves it.
                String capePath2 = System.getProperty("amethyst.selftest.cape2");
                if (capePath2 != null) {
                    // checkCape reports whether the check was requested; right after the call the
                    // frame must already be null, since the new cape stays hidden until approved.
                    boolean verifiedRequested = CapeSync.checkCape(capePath2, 150);
                    boolean hiddenWhileChecking = CapeManager.currentFrame() == null;
                    report.add((hiddenWhileChecking ? "" : "FAIL ")
                            + "cape hidden until the check approves it: " + hiddenWhileChecking);
                    // Passes the current image bytes to setWornBytes, then expects the path, the
                    // frame and the player's cape all to match the second cape.
                    CapeManager.setWornBytes(CapeManager.getImageBytes());
                    boolean switched = verifiedRequested
                            && capePath2.equals(CapeManager.getPath())
                            && CapeManager.currentFrame() != null
                            && CapeManager.currentFrame()
                                    .equals(ClientHooks.getPlayerCape(client.field_1724));
                    report.add((switched ? "" : "FAIL ") + "cape switched while playing: " + switched);
                    // A null path turns the cape off, after which the frame must be null.
                    CapeSync.checkCape(null, 100);
                    report.add((CapeManager.currentFrame() == null ? "" : "FAIL ")
                            + "cape off while playing: " + (CapeManager.currentFrame() == null));
                }
                // Back to first person
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                // A missing id only logs FAIL; every existing entry is switched on.
                for (String id : EXTRA_MODULES) {
                    ModuleRegistry.Entry entry = ModuleRegistry.getEntry(id);
                    if (entry == null) {
                        report.add("FAIL module missing: " + id);
                    } else {
                        entry.getModule().setEnabled(true);
                    }
                }
                setModuleSetting("crosshair", "shape", "Custom");
                setModuleSetting("glint_colorizer", "item_color", 0xFF46C784);
                setModuleSetting("minimap", "shape", "Circle");
                setModuleSetting("minimap", "rotate", true);
                // Survival mode, midnight, a small landscape, a totem in the offhand and then 50
                // damage, so one totem pops, which step 22 expects exactly once for self; a horse
                // for step 27, food and hunger for the saturation view, and a sword.
                for (String command : SURVIVAL_COMMANDS) {
                    client.field_1724.field_3944.method_45730(command);
                }
                // Screenshots 6 ticks apart: 17c, the Refresh module page, the HUD behind the
                // inventory, the minimap over it, and mono colour grading, after which
                // bakeChestsTest schedules 17f onward. The chain, up to 30 plus 34 ticks, ends
                // before any later step calls scheduleStep again.
                scheduleStep("17c-totem-small", 6, () -> {
                    ClientHooks.setScreen(new AmethystScreen(
                            ModuleRegistry.getEntry("refresh").getModule()));
                    scheduleStep("17d-refresh-page", 6, () -> {
                        ClientHooks.setScreen(new net.minecraft.class_490(client.field_1724));
                        scheduleStep("17d2-hud-behind-inventory", 6, () -> {
                            setModuleSetting("minimap", "over_menus", true);
                            scheduleStep("17d3-minimap-over-inventory", 6, () -> {
                                setModuleSetting("minimap", "over_menus", false);
                                ClientHooks.setScreen(null);
                                ClientHooks.setColorGrade("mono");
                                scheduleStep("17e-grading-mono", 6, () -> {
                                    String active = ClientHooks.getColorGrade();
                                    // A grading id starting with amethyst: counts as shown;
                                    // setColorGrade(null) clears it before the chest test.
                                    report.add((active.startsWith("amethyst:") ? "" : "FAIL ")
                                            + "colour grading post effect shown: " + active);
                                    ClientHooks.setColorGrade(null);
                                    bakeChestsTest(client);
                                });
                            });
                        });
                    });
                });
                // A "Base" waypoint 30 blocks ahead.
                client.field_1724.method_36457(25.0f);
                net.minecraft.class_243 aim = client.field_1724.method_5720();
                // Any earlier Base waypoint is removed first, so reruns in the same world keep a
                // single one.
                dev.amethyst.client.map.WaypointUtil.waypoints()
                        .removeIf(waypoint -> waypoint.name.equals("Base"));
                // x and z are the player position plus 30 times the aim vector, cut to int: x 10.5
                // with an aim x of 0.5 gives 25; y is method_31478 unchanged.
                dev.amethyst.client.map.WaypointUtil.addWaypoint("Base",
                        (int) (client.field_1724.method_23317() + aim.field_1352 * 30),
                        client.field_1724.method_31478(),
                        (int) (client.field_1724.method_23321() + aim.field_1350 * 30), 12, false);
                waitTicks(60);
                break;
            }
            case 22: {
                // Module hotkeys: toggle, then toggle back.
                ModuleRegistry.Entry bright = ModuleRegistry.getEntry("fullbright");
                // Remembers the start state so the test works whether fullbright was on or off:
                // the first press must flip it and the second must bring it back.
                boolean wasBright = bright != null && bright.isEnabled();
                ModuleBindings.setBinding("fullbright", "key.keyboard.f9");
                ModuleBindings.onBindingPressed("key.keyboard.f9");
                boolean toggledUp = bright != null && bright.isEnabled() != wasBright;
                ModuleBindings.onBindingPressed("key.keyboard.f9");
                boolean toggledDown = bright != null && bright.isEnabled() == wasBright;
                // The binding is cleared with an empty string so F9 is free again for the rest of
                // the run.
                ModuleBindings.setBinding("fullbright", "");
                report.add((toggledUp && toggledDown ? "" : "FAIL ")
                        + "module hotkey toggles: " + (toggledUp && toggledDown));
                // Logged only: whether hitboxes are forced on, and Fog.startDistance for 96 and
                // 128 with false.
                report.add("hitboxes forced on: " + Hitboxes.isHitboxesActive()
                        + ", fog distance start: " + Fog.startDistance(96.0f, 128.0f, false));
                // CPS counts past 64.
                int before = CpsTracker.getLeftCps();
                CpsTracker.recordLeftClicks(150);
                int after = CpsTracker.getLeftCps();
                report.add((after >= before + 150 ? "" : "FAIL ") + "CPS counts past 64: " + after);
                // Per-entity rules: own colour, hidden, then cleared.
                Hitboxes.setCustomEntry("minecraft:player", false, 0xFF000000);
                boolean appliesOwnColour = Hitboxes.getBoxColour(client.field_1724) == 0xFF000000
                        && Hitboxes.isHitboxVisible(client.field_1724);
                Hitboxes.setCustomEntry("minecraft:player", true, 0xFF000000);
                boolean showHidden = !Hitboxes.isHitboxVisible(client.field_1724);
                Hitboxes.clearCustomEntries();
                boolean restored = Hitboxes.isHitboxVisible(client.field_1724)
                        && Hitboxes.getBoxColour(client.field_1724) != 0;
                report.add((appliesOwnColour && showHidden && restored ? "" : "FAIL ")
                        + "hitboxes per entity (own colour, hidden, removed): "
                        + appliesOwnColour + " " + showHidden + " " + restored);
                // A setting of a module that is off: saved and loaded twice,
                // without the module being created at load.
                ModuleRegistry.Entry hitboxes = ModuleRegistry.getEntry("hitboxes");
                ((SettingTypes.BooleanSetting) hitboxes.getModule().getComponents().stream()
                        .filter(setting -> setting.id.equals("eye")).findFirst().orElseThrow())
                        .setValue(false);
                // The module is switched off before saving, so the value is stored for a module
                // that is off.
                hitboxes.getModule().setEnabled(false);
                // Two full save, reset and load rounds: the second save follows a load that did
                // not create the module, so the value must survive being saved again from that
                // state.
                SettingsManager.flush();
                hitboxes.reset();
                SettingsManager.load();
                SettingsManager.flush();
                hitboxes.reset();
                SettingsManager.load();
                // Read before getModule is called below, since the point is whether loading alone
                // created the module.
                boolean notCreated = hitboxes.getExistingModule() == null;
                Module hitboxesModule = hitboxes.getModule();
                SettingTypes.BooleanSetting reloadedEye = (SettingTypes.BooleanSetting) hitboxesModule
                        .getComponents().stream()
                        .filter(setting -> setting.id.equals("eye")).findFirst().orElseThrow();
                boolean survived = notCreated && !reloadedEye.booleanValue();
                // The test value goes back to true and the module is enabled and saved again, so
                // the saved settings end with eye on.
                reloadedEye.setValue(true);
                hitboxesModule.setEnabled(true);
                SettingsManager.flush();
                report.add((survived ? "" : "FAIL ")
                        + "settings of a module that is off survive a restart and saves: "
                        + survived + " (not created at start " + notCreated + ")");

                // Pie chart opens and closes with its module.
                boolean hadHudHidden = dev.amethyst.client.helper.ClientHooks.isHudHidden();
                dev.amethyst.client.helper.ClientHooks.setHudHidden(false);
                var pie = ModuleRegistry.getEntry("pie_chart").getModule();
                pie.setEnabled(true);
                // Each state is read right after its toggle on the same tick, the open one after
                // enabling and the closed one after disabling.
                boolean pieOpened = client.method_53526().method_53537();
                pie.setEnabled(false);
                boolean pieClosed = !client.method_53526().method_53536();
                // The hidden-HUD value read before the check is put back, so the pie chart test
                // leaves it as it was.
                dev.amethyst.client.helper.ClientHooks.setHudHidden(hadHudHidden);
                report.add((pieOpened && pieClosed ? "" : "FAIL ")
                        + "pie chart opens and closes: " + pieOpened + " " + pieClosed);
                // The eye position is the start of both culling rays and the origin of the
                // particle, hologram and sign positions below.
                net.minecraft.class_243 eye = client.field_1724.method_33571();
                // rockBox is the box the report calls under the ground and must be hidden; airBox
                // must be seen.
                net.minecraft.class_238 rockBox = new net.minecraft.class_238(
                        client.field_1724.method_24515().method_10087(4)).method_1011(0.25);
                net.minecraft.class_238 airBox = new net.minecraft.class_238(
                        client.field_1724.method_24515().method_10086(4)).method_1011(0.25);
                // A fresh cache, so no earlier culling result is reused; both calls share it.
                it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap occlusionCache =
                        new it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap();
                boolean underGround = !dev.amethyst.client.perf.EntityCulling.isBoxVisible(
                        client.field_1687, eye, rockBox, occlusionCache, new net.minecraft.class_2338.class_2339());
                boolean inAir = dev.amethyst.client.perf.EntityCulling.isBoxVisible(
                        client.field_1687, eye, airBox, occlusionCache, new net.minecraft.class_2338.class_2339());
                report.add((underGround && inAir ? "" : "FAIL ")
                        + "entity culling: under the ground hidden " + underGround + ", in the air seen " + inAir);

                // Particles at the player: totems left out and back, crits
                // kept 1 in 4, a cap per tick, and firework sparks kept over the cap.
                net.minecraft.class_702 particles = client.field_1713;
                double ox = eye.field_1352, oy = eye.field_1351, oz = eye.field_1350;
                // Limiter state reset so earlier spawns don't affect the checks; primaryInterval 0
                // leaves totem particles out and 1 lets them through.
                dev.amethyst.client.perf.ParticleLimiter.reset();
                dev.amethyst.client.perf.ParticleLimiter.primaryInterval = 0; // totems off
                boolean totemShort = particles.method_3056(
                        net.minecraft.class_2398.field_11220, ox, oy, oz, 0, 0, 0) == null;
                dev.amethyst.client.perf.ParticleLimiter.primaryInterval = 1;
                boolean totemLands = particles.method_3056(
                        net.minecraft.class_2398.field_11220, ox, oy, oz, 0, 0, 0) != null;
                // With an interval of 4, eight crit spawns must keep 8 / 4 = 2.
                dev.amethyst.client.perf.ParticleLimiter.secondaryInterval = 4; // crits: 1 in 4
                int crits = 0;
                for (int i = 0; i < 8; i++) {
                    if (particles.method_3056(net.minecraft.class_2398.field_11205,
                            ox, oy, oz, 0, 0, 0) != null) {
                        crits++;
                    }
                }
                dev.amethyst.client.perf.ParticleLimiter.secondaryInterval = 1;
                // Reset again before the cap test, so the totem and crit spawns don't count toward
                // the cap of 3; six spawns must then keep exactly 3.
                dev.amethyst.client.perf.ParticleLimiter.reset();
                dev.amethyst.client.perf.ParticleLimiter.maxCount = 3;
                int capped = 0;
                for (int i = 0; i < 6; i++) {
                    if (particles.method_3056(net.minecraft.class_2398.field_11240,
                            ox, oy, oz, 0, 0, 0) != null) {
                        capped++;
                    }
                }
                // One firework spark after the cap is reached must still spawn.
                boolean sparkSurvives = particles.method_3056(
                        net.minecraft.class_2398.field_11248, ox, oy, oz, 0, 0, 0) != null;
                // maxCount goes back to 0; both intervals are already back at 1.
                dev.amethyst.client.perf.ParticleLimiter.maxCount = 0;
                boolean particlesOk = totemShort && totemLands && crits == 2
                        && capped == 3 && sparkSurvives;
                report.add((particlesOk ? "" : "FAIL ") + "particles: totem left out " + totemShort
                        + ", back " + totemLands + ", crits kept 1 in 4: " + crits + "/8"
                        + ", cap 3 per tick: " + capped + "/6"
                        + ", firework spark kept over the cap: " + sparkSurvives);

                // Holograms past 32 blocks: text entities and bare armour
                // stands are left out, a decorated stand is kept.
                net.minecraft.class_1297 farText = dev.amethyst.client.helper.ClientHooks
                        .createPreviewEntity(true, client.field_1687);
                // Text entity 40 blocks along x, past the 32-block limit; nearText is 10 blocks
                // away and must be kept.
                farText.method_5814(eye.field_1352 + 40, eye.field_1351, eye.field_1350);
                net.minecraft.class_1297 nearText = dev.amethyst.client.helper.ClientHooks
                        .createPreviewEntity(true, client.field_1687);
                nearText.method_5814(eye.field_1352 + 10, eye.field_1351, eye.field_1350);
                net.minecraft.class_1531 farStand = (net.minecraft.class_1531)
                        dev.amethyst.client.helper.ClientHooks
                                .createPreviewEntity(false, client.field_1687);
                // Both stands get the same two flags, so the only difference between them is the
                // item given to farDecorated.
                farStand.method_5648(true);
                farStand.method_5880(true);
                farStand.method_5814(eye.field_1352, eye.field_1351, eye.field_1350 + 40);
                net.minecraft.class_1531 farDecorated = (net.minecraft.class_1531)
                        dev.amethyst.client.helper.ClientHooks
                                .createPreviewEntity(false, client.field_1687);
                farDecorated.method_5648(true);
                farDecorated.method_5880(true);
                farDecorated.method_5673(net.minecraft.class_1304.field_6169,
                        new net.minecraft.class_1799(net.minecraft.class_1802.field_17519));
                farDecorated.method_5814(eye.field_1352, eye.field_1351, eye.field_1350 - 40);
                farText.method_5838(-1001);
                nearText.method_5838(-1002);
                farStand.method_5838(-1003);
                farDecorated.method_5838(-1004);
                // Passes only on the exact pattern: far text culled, near text kept, far bare
                // stand culled, far decorated stand kept.
                boolean holoOk =
                        PerformanceModule.shouldCullEntity(farText)
                        && !PerformanceModule.shouldCullEntity(nearText)
                        && PerformanceModule.shouldCullEntity(farStand)
                        && !PerformanceModule.shouldCullEntity(farDecorated);
                report.add((holoOk ? "" : "FAIL ")
                        + "holograms past 32 blocks left out (text far, text near, stand far,"
                        + " decorated stand far): "
                        + PerformanceModule.shouldCullEntity(farText)
                        + " " + PerformanceModule.shouldCullEntity(nearText)
                        + " " + PerformanceModule.shouldCullEntity(farStand)
                        + " " + PerformanceModule.shouldCullEntity(farDecorated));

                // Sign text over 32 blocks is not drawn; nearby text is.
                net.minecraft.class_2338 farSign = net.minecraft.class_2338.method_49637(
                        eye.field_1352 + 40, eye.field_1351, eye.field_1350);
                net.minecraft.class_2338 nearSign = net.minecraft.class_2338.method_49637(
                        eye.field_1352 + 5, eye.field_1351, eye.field_1350);
                boolean signOk = PerformanceModule.shouldCullBlockEntity(farSign)
                        && !PerformanceModule.shouldCullBlockEntity(nearSign);
                report.add((signOk ? "" : "FAIL ")
                        + "sign text past 32 blocks left out (far, near): "
                        + PerformanceModule.shouldCullBlockEntity(farSign)
                        + " " + PerformanceModule.shouldCullBlockEntity(nearSign));

                // Emojis: the shortcode becomes the character, and the emoji
                // font glyph is used where one is registered.
                String emojiOutput = dev.amethyst.client.chat.Emoji
                        .replaceShortcodes("gg :fire: :thumbsup:");
                net.minecraft.class_2561 emojiLine = dev.amethyst.client.chat.Emoji
                        .withEmojiGlyphs(net.minecraft.class_2561.method_43470("nice \uD83D\uDD25 ▶"));
                // All four parts must hold: shortcodes replaced in place, the fire character
                // swapped in the glyph line, the plain arrow left alone, and more than 3000 known
                // glyphs.
                boolean emojiOk = emojiOutput.equals("gg \uD83D\uDD25 \uD83D\uDC4D")
                        && emojiLine.getString().contains("\udb82\udf07")  // fire in the emoji font
                        && emojiLine.getString().contains("▶")            // plain text untouched
                        && dev.amethyst.client.chat.Emoji.glyphCount() > 3000;
                report.add((emojiOk ? "" : "FAIL ")
                        + "emojis: names to emojis \"" + emojiOutput + "\", fire drawn as Twemoji "
                        + emojiLine.getString().contains("\udb82\udf07") + ", "
                        + dev.amethyst.client.chat.Emoji.glyphCount() + " emojis");

                // Battery mode: capped on battery, free when plugged in.
                dev.amethyst.client.perf.BatteryState.override = true;
                dev.amethyst.client.perf.BatteryState.applyLevel(true, 60);
                boolean cappedOnBattery = dev.amethyst.client.perf.BatteryState.clampTo(260) == 60
                        && dev.amethyst.client.perf.BatteryState.clampTo(30) == 30;
                dev.amethyst.client.perf.BatteryState.override = false;
                dev.amethyst.client.perf.BatteryState.applyLevel(true, 60);
                boolean freeWhenPlugged = dev.amethyst.client.perf.BatteryState.clampTo(260) == 260;
                dev.amethyst.client.perf.BatteryState.override = null;
                report.add((cappedOnBattery && freeWhenPlugged ? "" : "FAIL ")
                        + "battery mode caps FPS on battery and not plugged in: "
                        + cappedOnBattery + " " + freeWhenPlugged);

                // Turbo entities: remember each entity's state; step 24
                // checks that the same objects are still there.
                savedEntityStates = new java.util.IdentityHashMap<>();
                for (net.minecraft.class_1297 entity : client.field_1687.method_18112()) {
                    if (entity instanceof dev.amethyst.client.perf.StateKeeper.StateHolder holder
                            && holder.amethyst$state() != null) {
                        savedEntityStates.put(entity, holder.amethyst$state());
                    }
                }
                // A test chest placed on the integrated server for block entity culling.
                net.minecraft.class_1132 integrated = client.method_1576();
                net.minecraft.class_2338 testChest = client.field_1724.method_24515()
                        .method_10079(client.field_1724.method_5735(), 3);
                net.minecraft.class_5321<net.minecraft.class_1937> testDim =
                        client.field_1687.method_27983();
                if (integrated != null) {
                    integrated.execute(() -> integrated.method_3847(testDim).method_8652(
                            testChest, net.minecraft.class_2246.field_10034.method_9564(), 3));
                }
                // Counter reset so step 24 only counts culling queries made after the chest was
                // placed.
                dev.amethyst.client.perf.EntityCulling.tickCounter = 0;

                // The offhand totem and the 50 damage from step 21 should have popped exactly one
                // totem.
                int localPops = TotemPops.popCountOf(client.field_1724.method_5667());
                report.add((localPops == 1 ? "" : "FAIL ")
                        + "totem pops counted for self: " + localPops);

                // Logs the type id of client.field_1692, or nothing, to help read the screenshot.
                report.add("looking at: " + (client.field_1692 == null
                        ? "nothing"
                        : client.field_1692.method_5864().method_35050()));

                report.add("food " + client.field_1724.method_7344().method_7586()
                        + ", saturation " + client.field_1724.method_7344().method_7589());

                takeScreenshot("14-new-modules");
                waitTicks(5);
                break;
            }
            case 23: {
                // The screenshot message gets its buttons.
                net.minecraft.class_2561 first = net.minecraft.class_2561.method_43469(
                        "screenshot.success", "test.png");
                net.minecraft.class_2561 rebuilt = ScreenshotHelper.handleChatMessage(
                        client.field_1697, first);
                boolean buttonsReady = rebuilt != null && rebuilt != first;
                report.add((buttonsReady ? "" : "FAIL ")
                        + "screenshot message with buttons: "
                        + (rebuilt == null ? "none" : rebuilt.getString()));
                if (rebuilt != null) {
                    // The rebuilt message is posted so it appears in the 15-screenshot-message
                    // screenshot of step 24.
                    dev.amethyst.client.helper.ClientHooks.sendPlayerMessage(rebuilt);
                }
                waitTicks(10);
                break;
            }
            case 24: {
                // Turbo entities: the state object outlives the frames.
                int sameAgain = 0;
                // Counts entities whose current state is the very object saved in step 22.
                for (java.util.Map.Entry<Object, Object> e : savedEntityStates.entrySet()) {
                    if (e.getKey() instanceof dev.amethyst.client.perf.StateKeeper.StateHolder h
                            && h.amethyst$state() == e.getValue()) {
                        sameAgain++;
                    }
                }
                // Fails only when states were saved and none is the same object; with nothing
                // saved the line passes with zero counts.
                report.add(((!savedEntityStates.isEmpty() && sameAgain <= 0) ? "FAIL " : "")
                        + "turbo entities: states kept for " + savedEntityStates.size()
                        + " entities, same object a few frames later for " + sameAgain);
                // Non-zero means the culling code ran at least once since step 22 reset the
                // counter.
                int checked = dev.amethyst.client.perf.EntityCulling.tickCounter;
                report.add((checked > 0 ? "" : "FAIL ")
                        + "block entity culling asked about the test chest: " + checked);
                takeScreenshot("15-screenshot-message");
                ClientHooks.setScreen(new AmethystScreen(
                        ModuleRegistry.getEntry("crosshair").getModule()));
                waitTicks(20);
                break;
            }
            case 25:
                takeScreenshot("16-crosshair-editor");
                ClientHooks.setScreen(new dev.amethyst.client.hud.WaypointScreen(null));
                waitTicks(20);
                break;
            case 26:
                takeScreenshot("16b-waypoints");
                report.add("waypoints in this world: "
                        + dev.amethyst.client.map.WaypointUtil.waypoints().size());
                // xaeroImportTest returns a complete report line, with FAIL already included when
                // it fails.
                report.add(xaeroImportTest(client));
                ClientHooks.setScreen(new dev.amethyst.client.background.MapScreen(null));
                waitTicks(30);
                break;
            case 27:
                takeScreenshot("16c-world-map");
                // Logged count of the explored regions the world map has saved.
                report.add("world map regions explored: "
                        + dev.amethyst.client.map.WorldMap.getSavedTileCoords().size());
                // Mount the test horse for the horse inventory screen.
                ClientHooks.setScreen(null);
                client.field_1724.field_3944.method_45730(
                        "ride @s mount @e[type=minecraft:horse,limit=1,sort=nearest]");
                waitTicks(20);
                break;
            case 28:
                // Logs the type id of what the player rides, or nothing, after the ride command
                // from step 27.
                report.add("riding: " + (client.field_1724.method_5854() == null
                        ? "nothing" : client.field_1724.method_5854().method_5864().method_35050()));
                // Called on the player while riding; step 29 then expects a class_491 screen to be
                // open.
                client.field_1724.method_3132();
                waitTicks(20);
                break;
            case 29: {
                boolean horseScreen = ClientHooks.getCurrentScreen()
                        instanceof net.minecraft.class_491;
                report.add((horseScreen ? "" : "FAIL ") + "horse inventory open: " + horseScreen);
                takeScreenshot("16d-horse-inventory");
                ClientHooks.setScreen(null);
                // Closing the screen and dismounting before the switch to third person for the own
                // name tag shot.
                client.field_1724.field_3944.method_45730("ride @s dismount");
                client.field_1690.method_31043(net.minecraft.class_5498.field_26665);  // third person
                waitTicks(30);
                break;
            }
            case 30:
                takeScreenshot("16e-own-name-tag");
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);  // back to first person
                // Shield status: stun with an alert, and colours.
                setModuleSetting("shield", "stun", true);
                setModuleSetting("shield", "colors", true);
                setModuleSetting("shield", "stun_alert", "Chat");

                // Overlay: hidden armour, clear glass, minimal bobbing, lowered shield.
                setModuleSetting("overlay", "hide_chestplate", true);
                setModuleSetting("overlay", "hide_helmet", true);
                setModuleSetting("overlay", "clear_glass", "Frame only");
                setModuleSetting("overlay", "minimal_bobbing", true);
                setModuleSetting("overlay", "shield_lower", 50.0);
                // A test zombie, gear and glass for the next steps.
                for (String command : new String[]{
                        "kill @e[type=minecraft:horse]",
                        // A dummy mob in front of the player, so a hit can
                        // be made for the stun check.
                        "summon minecraft:zombie ^ ^ ^2 "
                                + "{NoAI:1b,PersistenceRequired:1b,Silent:1b}",
                        "item replace entity @s weapon.mainhand with minecraft:iron_axe",
                        "item replace entity @s weapon.offhand with minecraft:shield",
                        "item replace entity @s armor.chest with minecraft:diamond_chestplate",
                        "item replace entity @s armor.head with minecraft:diamond_helmet",
                        "item replace entity @s armor.legs with minecraft:iron_leggings",
                        "fill ^2 ^ ^1 ^2 ^2 ^3 minecraft:glass",
                        "fill ^-2 ^ ^1 ^-2 ^2 ^3 minecraft:white_stained_glass"}) {
                    // The horse is removed so only the new zombie is near; the two glass walls
                    // stand on both sides ahead of the player, plain on one side and white stained
                    // on the other.
                    client.field_1724.field_3944.method_45730(command);
                }
                // 40 ticks for the zombie and gear to arrive before step 31 looks for them.
                waitTicks(40);
                break;
            case 31:
                // Stun check: a shield break sound, then a landed hit.
                testZombie = null;
                for (net.minecraft.class_1297 entity : client.field_1687.method_18112()) {
                    if (entity.method_5864().method_35050().equals("zombie")
                            && entity instanceof net.minecraft.class_1309 zombie
                            && zombie.method_5739(client.field_1724) < 6) {
                        testZombie = zombie;
                    }
                }
                // Without a zombie the stun, hit and trident steps are skipped: waitTicks(5) moves
                // step to 32, and the assignment then sets it to 35.
                if (testZombie == null) {
                    report.add("FAIL stun test: no zombie");
                    waitTicks(5);
                    step = 35;
                    return;
                }
                shieldSoundBaseline = ShieldModule.getStunCount();
                hitMarkerBaseline = HitMarkers.getHitCount();
                // onAttack first, then the shield break sound at the zombie; step 32 lands a hit 8
                // ticks later, and together these must count as one stun.
                ShieldModule.onAttack(client.field_1724, testZombie);
                // Locale.ROOT keeps the decimal point a dot, so 1.5 is written 1.50 and not 1,50
                // in languages that use a comma.
                client.field_1724.field_3944.method_45730(String.format(java.util.Locale.ROOT,
                        "playsound minecraft:item.shield.break player @s %.2f %.2f %.2f 1 1",
                        testZombie.method_23317(), testZombie.method_23318(), testZombie.method_23321()));
                waitTicks(8);
                break;
            case 32:
                // The landed hit.
                client.field_1761.method_2918(client.field_1724, testZombie);
                waitTicks(30);
                break;
            case 33: {
                int stuns = ShieldModule.getStunCount();
                report.add((stuns == shieldSoundBaseline + 1 ? "" : "FAIL ")
                        + "stun detected (disable sound, then a landed hit): "
                        + (stuns - shieldSoundBaseline));
                // Hit markers since step 31 must be exactly one, from the landed hit in step 32.
                int hits = HitMarkers.getHitCount() - hitMarkerBaseline;
                report.add((hits == 1 ? "" : "FAIL ") + "hit marker on the landed hit: " + hits);

                // Reload the chunks like the Refresh module does.
                ClientHooks.reloadWorldRenderer();
                report.add("chunks reloaded (Refresh module)");

                // A plain hit, which must not count as a stun.
                client.field_1761.method_2918(client.field_1724, testZombie);
                waitTicks(30);
                break;
            }
            case 34: {
                int stuns = ShieldModule.getStunCount();
                report.add((stuns == shieldSoundBaseline + 1 ? "" : "FAIL ")
                        + "plain hit not counted as a stun: "
                        + (stuns == shieldSoundBaseline + 1));
                // Logged only: whether shield sounds are added on this game version.
                report.add("shield sounds added on this version: " + ShieldModule.isEnabled2());

                // A trident above the zombie, owned by this player.
                int[] own = net.minecraft.class_4844.method_26275(client.field_1724.method_5667());
                // Baseline for the trident hit marker; step 36 expects exactly one more, from the
                // sound played in step 35.
                tridentSoundCount = HitMarkers.getTridentHits();
                hitboxSpawnPos = new double[]{testZombie.method_23317(),
                        testZombie.method_23318() + 3, testZombie.method_23321()};
                // Hitboxes with the in-range colour on.
                ModuleRegistry.getEntry("hitboxes").getModule().setEnabled(true);
                setModuleSetting("hitboxes", "in_range_mobs", true);
                Hitboxes.setInRangeEnabled(true);
                // Read now, while the zombie stands in front of the player, and reported in step
                // 35 together with the tint count.
                zombieInReach = HitboxHelper.shouldHighlight(testZombie);

                // The two rotation values are saved so step 35 can turn the player back after the
                // tint screenshot.
                savedRotation = new float[]{client.field_1724.method_36454(),
                        client.field_1724.method_36455()};
                // Look at the zombie's body for the next screenshot.
                double ix = testZombie.method_23317() - client.field_1724.method_23317();
                double iz = testZombie.method_23321() - client.field_1724.method_23321();
                double ik = testZombie.method_23318() + 1.0 - client.field_1724.method_23320();
                client.field_1724.method_36456(
                        (float) Math.toDegrees(Math.atan2(-ix, iz)));
                client.field_1724.method_36457(
                        (float) -Math.toDegrees(Math.atan2(ik, Math.sqrt(ix * ix + iz * iz))));
                // HUD hidden for the 17f-in-range-tint screenshot and shown again in step 35.
                dev.amethyst.client.helper.ClientHooks.setHudHidden(true);
                client.field_1724.field_3944.method_45730(String.format(java.util.Locale.ROOT,
                        "summon minecraft:trident %.2f %.2f %.2f "
                                + "{NoGravity:1b,Owner:[I;%d,%d,%d,%d]}",
                        testZombie.method_23317(), testZombie.method_23318() + 3,
                        testZombie.method_23321(), own[0], own[1], own[2], own[3]));
                waitTicks(10);
                break;
            }
            case 35: {
                takeScreenshot("17f-in-range-tint");
                dev.amethyst.client.helper.ClientHooks.setHudHidden(false);
                client.field_1724.method_36456(savedRotation[0]);
                client.field_1724.method_36457(savedRotation[1]);
                // remapCount from HitboxHelper must be above zero, meaning some bodies were drawn
                // with the in-range tint.
                int tinted = HitboxHelper.remapCount;
                report.add((zombieInReach && tinted > 0 ? "" : "FAIL ")
                        + "in-range colour: in reach " + zombieInReach
                        + ", bodies drawn tinted " + tinted);

                // In-range colouring and the hitboxes module go off again once the tint check is
                // logged.
                Hitboxes.setInRangeEnabled(false);
                setModuleSetting("hitboxes", "in_range_mobs", false);
                ModuleRegistry.getEntry("hitboxes").getModule().setEnabled(false);

                // FPS Mode on, then off must put the options back.
                String beforeFps = FpsMode.describeOptions();
                setModuleSetting("fps_mode", "strength", "Strong");
                ModuleRegistry.getEntry("fps_mode").getModule().setEnabled(true);
                String halfway = FpsMode.describeOptions();
                ModuleRegistry.getEntry("fps_mode").getModule().setEnabled(false);
                String afterFps = FpsMode.describeOptions();
                boolean restored = halfway.contains("clouds=OFF")
                        && (halfway.contains("x.graphics=FAST") || halfway.contains("x.weather=3"))
                        && afterFps.equals(beforeFps);
                report.add((restored ? "" : "FAIL ")
                        + "FPS Mode on, then off puts settings back: " + halfway
                        + (restored ? "" : " | before " + beforeFps + " | after " + afterFps));
                // Maximum strength: short render distance and a frame cap.
                setModuleSetting("fps_mode", "maximum_mipmaps", false);
                setModuleSetting("fps_mode", "strength", "Maximum");
                ModuleRegistry.getEntry("fps_mode").getModule().setEnabled(true);
                String maxFps = FpsMode.describeOptions();
                ModuleRegistry.getEntry("fps_mode").getModule().setEnabled(false);
                String afterMax = FpsMode.describeOptions();
                // 8 is the length of ;render=, so this takes the text after it up to the next
                // semicolon: for ...;render=6;fps=260;... maxRender is 6.
                String renderPart = maxFps.substring(maxFps.indexOf(";render=") + 8);
                int maxRender = Integer.parseInt(renderPart.substring(0, renderPart.indexOf(';')));
                // Maximum must set render 8 or less, fps 260 and vsync off, and turning it off
                // must again match the starting text.
                boolean maxToggles = maxRender <= 8
                        && maxFps.contains(";fps=260") && maxFps.contains(";vsync=false")
                        && afterMax.equals(beforeFps);
                report.add((maxToggles ? "" : "FAIL ")
                        + "FPS Mode Maximum (render " + maxRender + ", frame cap) and back: "
                        + maxToggles + (maxToggles ? "" : " | on " + maxFps + " | after " + afterMax));
                // Strength and mipmaps go back to Light and true after the test.
                setModuleSetting("fps_mode", "strength", "Light");
                setModuleSetting("fps_mode", "maximum_mipmaps", true);

                // The trident hit sound at the trident's spot; step 36 counts the marker it should
                // cause.
                client.field_1724.field_3944.method_45730(String.format(java.util.Locale.ROOT,
                        "playsound minecraft:item.trident.hit player @s %.2f %.2f %.2f 1 1",
                        hitboxSpawnPos[0], hitboxSpawnPos[1], hitboxSpawnPos[2]));

                // Shield colours: green when ready, red while disabled.
                net.minecraft.class_1799 shield = client.field_1724.method_6079();
                int shieldReady = ShieldModule.shieldColor(client.field_1724, shield);
                // method_62835 with 400 on the shield item; afterwards shieldColor must have
                // changed from 0xFF55FF55 to 0xFFFF5555.
                client.field_1724.method_7357().method_62835(shield, 400);
                int shieldStunned = ShieldModule.shieldColor(client.field_1724, shield);
                boolean shieldColorsOk = shieldReady == 0xFF55FF55 && shieldStunned == 0xFFFF5555;
                report.add((shieldColorsOk ? "" : "FAIL ")
                        + "shield colours ready/disabled: "
                        + Integer.toHexString(shieldReady) + " / "
                        + Integer.toHexString(shieldStunned)
                        + (shieldColorsOk ? "" : " (offhand " + shield
                        + ", shield module "
                        + ModuleRegistry.getEntry("shield").isEnabled() + ")"));

                // With shield_lower at 50 from step 30, the lowered amount for the left hand in
                // first person must be above zero.
                float lowered = OverlayTweaks.getShieldLowerAmount(
                        client.field_1724, shield, "FIRST_PERSON_LEFT_HAND");
                report.add((lowered > 0 ? "" : "FAIL ") + "lower shield in first person: " + lowered);

                // Armour hiding: chest off, legs kept.
                boolean chestHidden = OverlayTweaks.shouldHideArmor(
                        client.field_1724, net.minecraft.class_1304.field_6174,
                        client.field_1724.method_6118(net.minecraft.class_1304.field_6174));
                boolean legsHidden = OverlayTweaks.shouldHideArmor(
                        client.field_1724, net.minecraft.class_1304.field_6172,
                        client.field_1724.method_6118(net.minecraft.class_1304.field_6172));
                report.add((chestHidden && !legsHidden ? "" : "FAIL ")
                        + "armor hidden: chestplate " + chestHidden + ", leggings " + legsHidden);

                // Logged only, not judged: whether minimal bobbing is active.
                report.add("minimal view bobbing: " + OverlayTweaks.shouldMinimalBob());

                // Turn around and look at the glass from the front.
                client.field_1724.method_36456(client.field_1724.method_36454() + 180.0f);
                client.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                waitTicks(60);
                break;
            }
            case 36: {
                // Poll until the clear glass model has loaded.
                String glassDescription = OverlayTweaks.describeStatus();
                // Returns each tick with no pause while the status says reloading, for up to 400
                // polls; after that the status is judged whatever it says.
                if (glassDescription.contains("reloading") && ++reloadWaits < 400) {
                    return;
                }
                // Expects exactly Frame only+stained, the mode set in step 30 plus stained glass.
                report.add((glassDescription.equals("Frame only+stained") ? "" : "FAIL ")
                        + "clear glass loaded: " + glassDescription);

                int tridentHits = HitMarkers.getTridentHits() - tridentSoundCount;
                report.add((tridentHits == 1 ? "" : "FAIL ")
                        + "trident hit marker (your trident's hit sound): " + tridentHits);
                // The trident is removed after counting so it can't add hits later.
                client.field_1724.field_3944.method_45730("kill @e[type=minecraft:trident]");

                takeScreenshot("19-shield-armor-glass");
                // Back to first person and turned back by 180, with a shield also put in the main
                // hand for the low shield screenshots.
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                client.field_1724.method_36456(client.field_1724.method_36454() + 180.0f);
                client.field_1724.field_3944.method_45730(
                        "item replace entity @s weapon.mainhand with minecraft:shield");
                // 19b with the shield lowered, 19c after shield_lower goes to 0, 19d after colours
                // are turned off; 15 plus 4 plus 4 ticks fit inside the 60-tick pause.
                scheduleStep("19b-low-shield", 15, () -> {
                    setModuleSetting("overlay", "shield_lower", 0.0);
                    scheduleStep("19c-shield-coloured", 4, () -> {
                        setModuleSetting("shield", "colors", false);
                        scheduleStep("19d-shield-plain", 4, null);
                    });
                });
                client.field_1724.field_3944.method_45730("kill @e[type=minecraft:zombie]");

                // Minimap rebuilds while standing still, counted until step 37.
                ModuleRegistry.Entry minimapEntry = ModuleRegistry.getEntry("minimap");
                // -1 when the minimap module doesn't exist or isn't an OverlayGuard; step 37 then
                // fails the rebuild check.
                minimapRebuildBaseline = minimapEntry != null && minimapEntry.getExistingModule()
                        instanceof OverlayGuard guard
                        ? guard.rebuildCount() : -1;
                waitTicks(60);
                break;
            }
            case 37: {
                ModuleRegistry.Entry minimapEntry = ModuleRegistry.getEntry("minimap");
                // Rebuilds counted over the 60-tick stand-still; at most 12 pass.
                int rebuilds = (minimapEntry != null && minimapEntry.getExistingModule()
                        instanceof OverlayGuard guard ? guard.rebuildCount() : -1) - minimapRebuildBaseline;
                report.add((minimapRebuildBaseline >= 0 && rebuilds <= 12 ? "" : "FAIL ")
                        + "minimap rebuilds in 3 s standing still: " + rebuilds);

                // Server limit tags: fair, nether caves, no minimap, reset.
                dev.amethyst.client.map.ServerLimits.parseServerTags("§f§a§i§r§x§a§e§r§o");
                boolean fairParsed = !dev.amethyst.client.map.ServerLimits.isRadarAllowed()
                        && !dev.amethyst.client.map.ServerLimits.isCaveModeAllowed(false)
                        && dev.amethyst.client.map.ServerLimits.isMinimapAllowed();
                dev.amethyst.client.map.ServerLimits.parseServerTags(
                        "§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r");
                boolean netherParsed = dev.amethyst.client.map.ServerLimits.isCaveModeAllowed(true)
                        && !dev.amethyst.client.map.ServerLimits.isCaveModeAllowed(false);
                dev.amethyst.client.map.ServerLimits.parseServerTags("§n§o§m§i§n§i§m§a§p");
                boolean minimapGone = !dev.amethyst.client.map.ServerLimits.isMinimapAllowed();
                dev.amethyst.client.map.ServerLimits.parseServerTags("§r§e§s§e§t§x§a§e§r§o");
                boolean reset = dev.amethyst.client.map.ServerLimits.isMinimapAllowed()
                        && dev.amethyst.client.map.ServerLimits.isRadarAllowed()
                        && dev.amethyst.client.map.ServerLimits.isCaveModeAllowed(false);
                report.add((fairParsed && netherParsed && minimapGone && reset ? "" : "FAIL ")
                        + "minimap follows server limits (fair, nether caves, off, reset): "
                        + fairParsed + " " + netherParsed + " " + minimapGone + " " + reset);

                // The minimap darkens at night.
                float darkness = minimapEntry != null && minimapEntry.getExistingModule()
                        instanceof OverlayGuard minimapOverlay
                        ? minimapOverlay.skyDarkness() : -1f;
                // Night was set in step 21, so the darkness value must lie strictly between 0 and
                // 0.6; the level's own value is logged beside it.
                report.add((darkness > 0 && darkness < 0.6f ? "" : "FAIL ")
                        + "minimap darker at night: sky " + darkness
                        + ", sky darken " + client.field_1687.method_8594());

                // Map colours come from block textures, not the material colour.
                int stoneColor = dev.amethyst.client.map.BlockColors
                        .getColor(net.minecraft.class_2246.field_10340);
                // A non-zero colour whose RGB part differs from the material colour of
                // class_3620.field_16023 counts as taken from the texture.
                boolean stoneGrey = stoneColor != 0
                        && (stoneColor & 0x00FFFFFF) != net.minecraft.class_3620.field_16023.field_16011;
                report.add((stoneGrey ? "" : "FAIL ")
                        + "map colours from block textures (stone " + Integer.toHexString(stoneColor) + ")");

                // Waypoint beam pieces are cut to the screen.
                double[] clipped = OverlayGuard
                        .clipBeam(-1e6, 50, 400, 60, -20, -20, 660, 380);
                boolean beamsOk = clipped != null
                        && clipped[0] > -20.01 && Math.abs(clipped[2] - 400) < 1e-6 // cut at the frame
                        && OverlayGuard
                            .clipBeam(-1e6, -500, -900, -400, -20, -20, 660, 380) == null; // fully offscreen
                report.add((beamsOk ? "" : "FAIL ") + "waypoint beam pieces cut to the screen");

                // A temporary waypoint is removed once reached, and a
                // waypoint shared in chat is added.
                var reachedWaypoint = dev.amethyst.client.map.WaypointUtil.waypointAt(
                        client.field_1724.method_31477() + 100,
                        client.field_1724.method_31478(),
                        client.field_1724.method_31479());
                boolean createdOk = dev.amethyst.client.map.WaypointUtil.waypoints()
                        .contains(reachedWaypoint);
                dev.amethyst.client.map.WaypointUtil.markReached(
                        reachedWaypoint.x + 0.5, reachedWaypoint.z + 0.5);
                boolean removedOnReach = !dev.amethyst.client.map.WaypointUtil.waypoints()
                        .contains(reachedWaypoint);

                // A chat line in the shared waypoint format; sharedLine returns what shareFromChat
                // kept, addWaypoint must accept it, and the waypoint named Shared spot at 123,
                // -456 must be found and is removed again.
                dev.amethyst.client.map.WaypointUtil.shareFromChat(
                        "<Steve> xaero-waypoint:Shared spot:S:123:70:-456:3:false:0:Internal-overworld-waypoints");
                boolean pickedUp = dev.amethyst.client.map.WaypointUtil.addWaypoint(
                        dev.amethyst.client.map.WaypointUtil.sharedLine());
                var sharedLoaded = dev.amethyst.client.map.WaypointUtil.waypoints().stream()
                        .filter(w -> w.name.equals("Shared spot") && w.x == 123 && w.z == -456)
                        .findFirst();
                sharedLoaded.ifPresent(dev.amethyst.client.map.WaypointUtil::remove);
                report.add((createdOk && removedOnReach && pickedUp && sharedLoaded.isPresent()
                        ? "" : "FAIL ")
                        + "temporary waypoint gone when reached, chat-shared waypoint added: "
                        + createdOk + " " + removedOnReach + " " + pickedUp + " "
                        + sharedLoaded.isPresent());

                // The minimap channels the server sees.
                net.minecraft.class_1132 integrated = client.method_1576();
                net.minecraft.class_3222 player = integrated == null ? null
                        : integrated.method_3760().method_14602(client.field_1724.method_5667());
                net.minecraft.class_2960 channel =
                        net.minecraft.class_2960.method_60655("xaerominimap", "main");
                ModuleRegistry.Entry mapEntry2 = ModuleRegistry.getEntry("minimap");
                // With the module on, the server side must be able to send to this player on the
                // channel; the result is kept for the check in step 39.
                boolean seenWhileOn = player != null && ServerPlayNetworking.canSend(player, channel);
                java.util.List<String> receivers = ClientPlayNetworking.getGlobalReceivers().stream()
                        .map(Object::toString).toList();
                // Channel ids taken as strings from the global receivers; all three must be
                // present.
                boolean registered = receivers.contains("xaerominimap:main")
                        && receivers.contains("xaeroworldmap:main")
                        && receivers.contains("amethyst:minimap");
                report.add((registered ? "" : "FAIL ")
                        + "minimap announced to servers (amethyst, Xaero minimap and world map channels): "
                        + registered);

                // Minimap off: step 38 checks the channel is gone.
                mapEntry2.getModule().setEnabled(false);
                // refreshState right after disabling, so step 38 can expect the channel gone.
                dev.amethyst.client.map.ServerLimits.refreshState();
                serverMinimapFlags = new boolean[]{seenWhileOn, false};
                setModuleSetting("overlay", "hide_chestplate", false);
                setModuleSetting("overlay", "hide_helmet", false);
                // Kept in a field so steps 38 and 39 scroll and read the same screen; the map and
                // waypoint sections are expanded first.
                minimapSettingsScreen = new AmethystScreen(minimapEntry != null ? minimapEntry.getModule() : null)
                        .setExpandedGroups("section_map", "section_waypoints");
                ClientHooks.setScreen(minimapSettingsScreen);
                waitTicks(10);
                break;
            }
            case 38: {
                net.minecraft.class_1132 singleplayer = client.method_1576();
                net.minecraft.class_3222 self = singleplayer == null ? null
                        : singleplayer.method_3760().method_14602(client.field_1724.method_5667());
                net.minecraft.class_2960 minimapChannel =
                        net.minecraft.class_2960.method_60655("xaerominimap", "main");
                // Second flag: with the module off, the server must no longer be able to send on
                // the channel.
                serverMinimapFlags[1] = self != null
                        && !ServerPlayNetworking.canSend(self, minimapChannel);
                ModuleRegistry.getEntry("minimap").getModule().setEnabled(true);
                dev.amethyst.client.map.ServerLimits.refreshState();

                // Scroll far past the end; step 39 checks where it stopped.
                for (int i = 0; i < 40; i++) {
                    // Forty scroll events of -1 at 200, 200, far more than the list needs, so the
                    // stop at the end is tested.
                    minimapSettingsScreen.method_25401(200, 200, 0, -1);
                }
                waitTicks(15);
                break;
            }
            case 39: {
                // Armour status in a horizontal row with percent values on the right, shown in the
                // 17b-armor-row screenshot of step 40.
                ModuleRegistry.getEntry("armor_status").getModule().setEnabled(true);
                setModuleSetting("armor_status", "layout", "Horizontal");
                setModuleSetting("armor_status", "value", "Percent");
                setModuleSetting("armor_status", "side", "Right");
                // The minimap channel is announced again now that the module is back on.
                net.minecraft.class_1132 singleplayer = client.method_1576();
                net.minecraft.class_3222 self = singleplayer == null ? null
                        : singleplayer.method_3760().method_14602(client.field_1724.method_5667());
                boolean announcedAgain = self != null && ServerPlayNetworking.canSend(self,
                        net.minecraft.class_2960.method_60655("xaerominimap", "main"));
                boolean followsSwitch = serverMinimapFlags[0] && serverMinimapFlags[1] && announcedAgain;
                report.add((followsSwitch ? "" : "FAIL ")
                        + "server sees the minimap switched mid-session (on, off, on again): "
                        + serverMinimapFlags[0] + " " + serverMinimapFlags[1] + " " + announcedAgain);
                // The label is read as current/maximum: 12/12 passes and 13/12 fails.
                String[] scroll = minimapSettingsScreen.getScrollLabel().split("/");
                boolean scrollStops = Integer.parseInt(scroll[0]) <= Integer.parseInt(scroll[1]);
                report.add((scrollStops ? "" : "FAIL ")
                        + "settings scroll stops at the end: " + minimapSettingsScreen.getScrollLabel());
                takeScreenshot("20-minimap-settings");
                ClientHooks.setScreen(null);
                // Explored ground 600 blocks north for the Maximum view distance.
                int[] tileColors = new int[256];
                Arrays.fill(tileColors, -3129280);
                int chunkX = client.field_1724.method_31477() >> 4;
                int chunkZ = (client.field_1724.method_31479() - 600) >> 4;
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        dev.amethyst.client.map.WorldMap.putPixels(chunkX + dx, chunkZ + dz, tileColors);
                    }
                }
                setModuleSetting("minimap", "range", "Maximum");
                // After 30 ticks the map is refreshed and the centre pixel of the middle chunk
                // must hold the fill colour; the range goes back to Normal afterwards.
                scheduleStep("20b-minimap-maximum", 30, () -> {
                    dev.amethyst.client.map.WorldMap.refresh();
                    int color = dev.amethyst.client.map.WorldMap.getPixel(chunkX * 16 + 8, chunkZ * 16 + 8);
                    report.add((color == -3129280 ? "" : "FAIL ")
                            + "minimap view distance Maximum reads explored ground 600 blocks away: "
                            + Integer.toHexString(color));
                    setModuleSetting("minimap", "range", "Normal");
                });
                waitTicks(40);
                break;
            }
            case 40:
                // Cleared first so a match from an earlier message can't pass step 41; the line
                // chat heads test goes out through method_45729, and step 41 expects the last
                // matched name to be the player's own.
                dev.amethyst.client.chathead.ChatHeads.lastMatchedName = null;
                client.field_1724.field_3944.method_45729("chat heads test");
                takeScreenshot("17b-armor-row");
                ClientHooks.setScreen(new AmethystScreen().openCosmetics());
                waitTicks(30);
                break;
            case 41: {
                takeScreenshot("17-cosmetics");
                ClientHooks.setScreen(null);
                String hoveredName = dev.amethyst.client.chathead.ChatHeads.lastMatchedName;
                report.add((client.field_1724.method_5477().getString().equals(hoveredName) ? "" : "FAIL ")
                        + "chat heads: face for " + hoveredName);

                // Item lock: drop and swap refused, hands locked, then unlocked.
                ModuleRegistry.getEntry("item_lock").getModule().setEnabled(true);
                // Locks only the selected slot from method_67532; drop, swap and hand checks must
                // all see it, and a call with no slots must unlock it.
                ItemLockModule.setLockedSlots(
                        new int[]{client.field_1724.method_31548().method_67532()});
                boolean blocksDrop = ItemLockModule.isHeldSlotLocked(client.field_1724);
                boolean blocksSwap = ItemLockModule.shouldCancelClick(
                        -999, client.field_1724.method_31548().method_67532(), "SWAP", client.field_1724);
                boolean ownHand = ItemLockModule.isSelectedOrOffhandLocked(client.field_1724);
                ItemLockModule.setLockedSlots();
                boolean offAfterUnlock = !ItemLockModule.isHeldSlotLocked(client.field_1724);
                report.add((blocksDrop && blocksSwap && ownHand && offAfterUnlock ? "" : "FAIL ")
                        + "item lock (drop, swap, hands, unlocked again): "
                        + blocksDrop + " " + blocksSwap + " " + ownHand + " " + offAfterUnlock);

                // Double-press drop: the first press is held, the second drops.
                if (!client.field_1724.method_6047().method_7960()) {
                    ItemLockModule.setDoubleDropEnabled(true);
                    boolean held1 = ItemLockModule.isHeldSlotLocked(client.field_1724);
                    boolean held2 = !ItemLockModule.isHeldSlotLocked(client.field_1724);
                    ItemLockModule.setDoubleDropEnabled(false);
                    report.add((held1 && held2 ? "" : "FAIL ")
                            + "double-press drop: first press held " + held1
                            + ", second drops " + held2);
                }

                // Saturation tooltip rows on a food item.
                java.util.List<net.minecraft.class_2561> saturationTooltip = new java.util.ArrayList<>(
                        java.util.List.of(net.minecraft.class_2561.method_43470("Golden Apple")));
                FoodSaturationOverlay.appendFoodTooltip(
                        new net.minecraft.class_1799(net.minecraft.class_1802.field_8463), saturationTooltip);
                // The list starts with one name line, so size 3 means two rows were added.
                report.add((saturationTooltip.size() == 3 ? "" : "FAIL ")
                        + "saturation tooltip rows: " + (saturationTooltip.size() - 1));

                // Two per-entity rules, shown in the hitboxes menu section.
                Hitboxes.setCustomEntry("minecraft:wind_charge", false, 0xFF000000);
                Hitboxes.setCustomEntry("minecraft:item", true, 0xFF000000);
                ClientHooks.setScreen(new AmethystScreen(
                        ModuleRegistry.getEntry("hitboxes").getModule())
                        .setExpandedGroups("section_per_entity"));
                scheduleStep("22-hitboxes-per-entity", 10, () -> {
                    Hitboxes.clearCustomEntries();
                    // Built with method_1520, a callback that does nothing, method_1479 and the
                    // resourcePack.title text; vanilla is selected so its preview can be checked
                    // in step 42.
                    ClientHooks.setScreen(new net.minecraft.class_5375(
                            client.method_1520(), toggled -> {},
                            client.method_1479(),
                            net.minecraft.class_2561.method_43471("resourcePack.title")));
                    ResourcePackScreens.setSelectedPackName("vanilla");
                });
                // The 10-tick scheduled step opens the pack screen long before step 42 reads it.
                waitTicks(50);
                break;
            }
            case 42:
                // Done once only, because step 42 is revisited on later ticks while the online
                // test waits for sign-in.
                if (!resourcePacksChecked) {
                    resourcePacksChecked = true;
                    takeScreenshot("21-resource-packs");
                    if (ClientHooks.getCurrentScreen() instanceof net.minecraft.class_5375 packScreen
                            && packScreen instanceof ResourcePackScreens.PackToggleHost host) {
                        // Counts the toggles whose field_22764 is set; the check wants exactly 6.
                        long lunarSwitches = host.amethyst$toggles().stream()
                                .filter(s -> s.field_22764).count();
                        // method_55443 of list 1 must be smaller than that of list 0.
                        boolean sortedBySelected = ((net.minecraft.class_350) host.amethyst$lists()
                                .get(1)).method_55443() < ((net.minecraft.class_350) host.amethyst$lists()
                                .get(0)).method_55443();
                        boolean previewReady = ResourcePackScreens.isPreviewCached("vanilla");
                        // Flipping Colored String must ask for a texture reload.
                        boolean assetLoader = OverlayTweaks.glassModeChanged();
                        SettingsManager.packColoredString = !SettingsManager.packColoredString;
                        boolean colorStringToggle = OverlayTweaks.glassModeChanged();
                        SettingsManager.packColoredString = !SettingsManager.packColoredString;
                        // Show Incompatible twice must not add pack lists.
                        host.amethyst$press(1);
                        host.amethyst$press(1);
                        long compatBoxes = packScreen.method_25396().stream()
                                .filter(w -> w instanceof net.minecraft.class_521)
                                .count();
                        // The selection is cleared and method_25419 called on the screen before
                        // the result line is added.
                        ResourcePackScreens.setSelectedPackName(null);
                        packScreen.method_25419();
                        boolean ok = lunarSwitches == 6 && sortedBySelected && previewReady
                                && !assetLoader && colorStringToggle && compatBoxes == 2;
                        report.add((ok ? "" : "FAIL ")
                                + "resource packs: Minecraft's screen, " + lunarSwitches
                                + " Lunar switches, Selected list shorter " + sortedBySelected
                                + ", pack preview loaded " + previewReady
                                + ", Colored String needs a texture reload " + (colorStringToggle && !assetLoader)
                                + ", pack lists after Show Incompatible twice: " + compatBoxes);
                    } else {
                        report.add("FAIL resource packs: screen is "
                                + (ClientHooks.getCurrentScreen() == null
                                ? "none" : ClientHooks.getCurrentScreen().getClass().getSimpleName()));
                    }
                    ClientHooks.setScreen(null);
                }
                // Online checks run only when requested.
                if (!Boolean.getBoolean("amethyst.selftest.online")) {
                    report.add("online: " + dev.amethyst.client.online.AmethystOnline.getStatus()
                            + " (online test not requested)");
                    step = 45;
                    return;
                }
                // Checked each tick until signed in, offline or past the deadline; onlineDeadline
                // is only reached when both others are false, and its first call fixes the
                // deadline 600 ticks ahead.
                if (dev.amethyst.client.online.AmethystOnline.isSignedIn()
                        || dev.amethyst.client.online.AmethystOnline.getStatus()
                        .startsWith("Offline") || tickCount >= onlineDeadline()) {
                    CapeDiagnostics.testCapeUpload(client, report);
                    waitTicks(20);
                }
                break;
            case 43:
                // Polls each tick with no pause until the upload is done.
                if (!CapeDiagnostics.isUploadDone()) {
                    return;
                }
                // Third person, turned around and the player list held for the badge screenshot in
                // step 44.
                client.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                client.field_1724.method_36456(client.field_1724.method_36454() + 180.0f);
                client.field_1690.field_1907.method_23481(true);  // player list up
                waitTicks(60);
                break;
            case 44:
                takeScreenshot("18-online-cape-badge");
                client.field_1690.field_1907.method_23481(false);
                client.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                // Cleanup of the online cape test, after the badge screenshot and the return to
                // first person.
                CapeDiagnostics.testCapeCleanup(client, report);
                waitTicks(20);
                break;
            case 45:
                // With the online test on, waits for the upload to be done before reloading
                // resources.
                if (Boolean.getBoolean("amethyst.selftest.online")
                        && !CapeDiagnostics.isUploadDone()) {
                    return;
                }
                // Reload resources for the loading screen check.
                client.method_1521();
                // 14 ticks later the loading overlay should still be up for step 46 to inspect.
                waitTicks(14);
                break;
            case 46: {
                // The overlay must be LoadingScreen's Fadeable type and the theme must be custom.
                boolean loadingScreenShown = ClientHooks.getLoadingOverlay()
                        instanceof LoadingScreen.Fadeable;
                takeScreenshot("22-loading-screen");
                report.add((loadingScreenShown
                        && LoadingScreen.isCustomTheme() ? "" : "FAIL ")
                        + "loading screen on a reload: Amethyst's ("
                        + LoadingScreen.themeLabel() + ") " + loadingScreenShown);
                // A single tick, so step 47 starts polling right away.
                waitTicks(1);
                break;
            }
            case 47:
                // Waits each tick until the loading overlay is gone before the final line.
                if (ClientHooks.getLoadingOverlay() != null) {
                    return;
                }
                // Means the script reached the end, not that no line above says FAIL.
                report.add("PASS all steps");
                waitTicks(20);
                break;
            default:
                // Every step past 47 ends the run through finish.
                finish(client);
        }
    }

    /** Tests the Xaero waypoint import with a temporary Xaero folder. */
    private static String xaeroImportTest(net.minecraft.class_310 client) {
        try {
            // Folder name of the integrated server's world save, with underscores written as %us%:
            // New_World becomes New%us%World.
            String world = client.method_1576().method_27050(net.minecraft.class_5218.field_24188)
                    .toAbsolutePath().normalize().getFileName().toString();
            String encoded = world.replace("_", "%us%");
            // A dim%0 folder under xaero/minimap in the game folder, holding mw$default_1.txt with
            // a header line and one waypoint at 100, 70, -200.
            java.nio.file.Path dim = client.field_1697.toPath()
                    .resolve("xaero/minimap").resolve(encoded).resolve("dim%0");
            java.nio.file.Files.createDirectories(dim);
            java.nio.file.Files.writeString(dim.resolve("mw$default_1.txt"),
                    "#\nwaypoint:Xaero test:XT:100:70:-200:9:false:0:gui.xaero_default:false:0:0:false\n");
            // importedCount is read right after the file is written; the test waypoint at x 100, z
            // -200 must then be in the list.
            int newOnes = dev.amethyst.client.map.WaypointUtil.importedCount();
            boolean loaded = dev.amethyst.client.map.WaypointUtil.waypoints().stream()
                    .anyMatch(w -> w.name.equals("Xaero test") && w.x == 100 && w.z == -200);
            // The walk covers the whole tree under the game folder's xaero folder, not only the
            // file written above.
            try (java.util.stream.Stream<java.nio.file.Path> paths =
                    java.nio.file.Files.walk(client.field_1697.toPath().resolve("xaero"))) {
                // Reverse order puts each file before the folder holding it, so folders are empty
                // when their turn comes; delete results are not looked at.
                paths.sorted(java.util.Comparator.reverseOrder())
                        .forEach(p -> p.toFile().delete());
            }
            return (loaded ? "" : "FAIL ") + "xaero import: " + newOnes
                    + " added, test waypoint present: " + loaded;
        } catch (Exception e) {
            // Any exception, a missing integrated server included, becomes one FAIL line instead
            // of ending the run.
            return "FAIL xaero import: " + e;
        }
    }

    /** Tick after which the online test stops waiting for sign-in. */
    private static int onlineDeadline() {
        // 0 means not set yet; the first call fixes the deadline at the current tick plus 600, and
        // later calls return the same value.
        if (onlineDeadlineTick == 0) onlineDeadlineTick = tickCount;
        return onlineDeadlineTick + 600;
    }

    private static int onlineDeadlineTick;

    /**
     * Sets the first setting whose id matches and stops; an unknown setting id adds a FAIL line,
     * while the module id must exist, since getEntry is used without a check.
     */
    private static void setModuleSetting(String moduleId, String settingId, Object value) {
        for (Setting setting : ModuleRegistry.getEntry(moduleId).getModule().getComponents()) {
            if (setting.id.equals(settingId)) {
                setting.setValue(value);
                return;
            }
        }
        report.add("FAIL no setting " + moduleId + "." + settingId);
    }

    /**
     * Enabled in step 21, after the cape checks and before the survival commands, so those
     * commands run with these modules on.
     */
    private static final String[] EXTRA_MODULES = {
            "fullbright", "fov_changer", "glint_colorizer", "totem_pops", "saturation",
            "minimap", "world_map", "hitboxes", "fog", "shield", "shulker_preview",
            "overlay", "totem_animation", "hit_markers", "refresh",
            "music"};

    /**
     * Tilde positions are relative to the player, so the water, stone and grass hills land 18 to
     * 34 blocks toward -z wherever the test world starts.
     */
    private static final String[] SURVIVAL_COMMANDS = {
            "gamemode survival", "time set midnight",
            "fill ~-22 ~-4 ~-34 ~-8 ~-1 ~-20 minecraft:water",
            "fill ~-14 ~-4 ~-30 ~-10 ~-4 ~-24 minecraft:stone",
            "fill ~-4 ~-1 ~-34 ~8 ~ ~-22 minecraft:grass_block",
            "fill ~-2 ~1 ~-32 ~6 ~2 ~-24 minecraft:grass_block",
            "fill ~0 ~3 ~-30 ~4 ~4 ~-26 minecraft:grass_block",
            "setblock ~-6 ~ ~-18 minecraft:torch",
            "setblock ~10 ~ ~-28 minecraft:torch",
            "item replace entity @s weapon.offhand with minecraft:totem_of_undying",
            "damage @s 50",
            "summon minecraft:horse ^ ^ ^3 {NoAI:1b,Tame:1b}",
            "item replace entity @s weapon.offhand with minecraft:golden_carrot 4",
            "effect give @s minecraft:hunger 3 200",
            "item replace entity @s weapon.mainhand with minecraft:diamond_sword[enchantments={sharpness:1}]"};

    /**
     * Runs in place of step 1 while startupStep is below 4. It sets the waitTicks field directly,
     * not through waitTicks(int), because that method would also advance step and skip the title
     * screenshot.
     */
    private static void runStartupStep(net.minecraft.class_310 client) {
        switch (startupStep) {
            case 0:
                takeScreenshot("0-title-switcher");
                // Without the launcher link, a session swap with the current account's own values
                // is tested instead, and startupStep jumps straight to 4.
                if (!LauncherLink.isAvailable()) {
                    report.add("launcher link: not available (game not started by the launcher)");
                    // The re-login path, driven with the current account.
                    try {
                        net.minecraft.class_320 current = client.method_1548();
                        // The current session's method_1676, method_44717 and method_1674 values
                        // are handed back to switchAccount unchanged.
                        AccountSwitcher.switchAccount(current.method_1676(),
                                current.method_44717(), current.method_1674());
                        report.add("session swap with current account: ok, now "
                                + client.method_1548().method_1676());
                    } catch (RuntimeException | LinkageError e) {
                        report.add("FAIL session swap: " + e);
                    }
                    startupStep = 4;
                    return;
                }
                dev.amethyst.client.account.AccountSwitcher.openDropdown();
                com.google.gson.JsonObject cosmeticsQuery = new com.google.gson.JsonObject();
                cosmeticsQuery.addProperty("cmd", "cosmetics");
                cosmeticsQuery.addProperty("uuid", client.method_1548().method_44717().toString());
                // The reply callback adds to the report from whatever thread completes it; an
                // error gives a FAIL line, otherwise the skin and cape counts from the JSON.
                LauncherLink.sendRequest(cosmeticsQuery).whenComplete((res, err) -> report.add(err != null
                        ? "FAIL cosmetics link: " + LauncherLink.messageOf(err)
                        : "cosmetics link: " + res.getAsJsonArray("skins").size()
                        + " library skins, " + res.getAsJsonArray("capes").size()
                        + " library capes, profile "
                        + (res.getAsJsonObject("profile").has("error")
                        ? "error " + res.getAsJsonObject("profile").get("error").getAsString()
                        : "ok, " + res.getAsJsonObject("profile").getAsJsonArray("capes").size()
                        + " Minecraft capes")));
                // The cape the launcher has applied, checked in the next step.
                com.google.gson.JsonObject lookQuery = new com.google.gson.JsonObject();
                lookQuery.addProperty("cmd", "look");
                lookQuery.addProperty("uuid", client.method_1548().method_44717().toString());
                LauncherLink.sendRequest(lookQuery).whenComplete((res, err) -> {
                    if (err != null) {
                        report.add("FAIL look link: " + LauncherLink.messageOf(err));
                        return;
                    }
                    // An empty string means the launcher reported no cape; the field stays null if
                    // no reply has come, and case 1 then skips the look sync check.
                    launcherCapePath = res.has("cape") && res.get("cape").isJsonObject()
                            ? res.getAsJsonObject("cape").get("file").getAsString() : "";
                    report.add("look link: launcher cape "
                            + (launcherCapePath.isEmpty() ? "none" : java.nio.file.Path.of(launcherCapePath).getFileName()));
                });
                // 60 ticks for both replies before the accounts panel screenshot.
                waitTicks = 60;
                startupStep++;
                break;
            case 1:
                takeScreenshot("0b-accounts-panel");
                if (launcherCapePath != null) {
                    // A null path is compared as an empty string, so wearing no cape matches a
                    // launcher reply with no cape.
                    String applied = dev.amethyst.client.cape.CapeManager.getPath() == null
                            ? "" : dev.amethyst.client.cape.CapeManager.getPath();
                    report.add((applied.equals(launcherCapePath) ? "" : "FAIL ")
                            + "look sync: wearing the launcher's cape: "
                            + applied.equals(launcherCapePath));
                }
                report.add(dev.amethyst.client.account.AccountSwitcher.getStatusText());
                report.add(dev.amethyst.client.account.AccountSwitcher.switchToCurrentAccount());
                // Start of the 600-tick limit on the account switch.
                startStartupTick = tickCount;
                startupStep++;
                break;
            case 2:
                // Wait up to 600 ticks for the probe to finish.
                if (dev.amethyst.client.account.AccountSwitcher.isSwitching()
                        && tickCount - startStartupTick < 600) {
                    return;
                }
                report.add(dev.amethyst.client.account.AccountSwitcher.getSwitchStatus()
                        + " after " + (tickCount - startStartupTick) + " ticks");
                waitTicks = 40;
                startupStep++;
                break;
            default:
                // startupStep becomes 4 here, so case 1 of tick runs on the next tick.
                takeScreenshot("0c-after-switch");
                dev.amethyst.client.account.AccountSwitcher.closeDropdown();
                startupStep++;
                break;
        }
    }

    /** Cape file the launcher's look link reported; set from another thread. */
    private static volatile String launcherCapePath;
    private static int startStartupTick;

    /**
     * Sets the pause and moves to the next step in one call; most cases end with it.
     */
    private static void waitTicks(int ticks) {
        waitTicks = ticks;
        step++;
    }

    /**
     * Presses the first child that is a class_4264 with field_22763 set and a label equal to text,
     * and reports whether one was pressed.
     */
    static boolean pressButtonWithText(net.minecraft.class_437 screen, String text) {
        for (net.minecraft.class_364 child : screen.method_25396()) {
            if (child instanceof net.minecraft.class_4264 button
                    && button.field_22763
                    && button.method_25369().getString().equals(text)) {
                ClientHooks.pressButton(button);
                return true;
            }
        }
        return false;
    }

    /**
     * Called on timeout, when the Create button is missing, and from the default case after the
     * last step.
     */
    private static void finish(net.minecraft.class_310 client) {
        try {
            // The report is written with one line per entry into the game folder. A write error
            // goes only to standard error, and the client call after it still runs.
            // Callbacks on other threads add to the report, so it is written under its lock.
            synchronized (report) {
                Files.write(Path.of(client.field_1697.getPath(), "amethyst-selftest.txt"),
                        report, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.err.println("[amethyst] cannot write self-test report: " + e);
        }
        client.method_1592();
    }

    /**
     * Rebuild count read in step 36, or -1 when the minimap module was not available.
     */
    private static int minimapRebuildBaseline;
    /** Minimap channel seen by the server with the module on, and gone with it off. */
    private static boolean[] serverMinimapFlags = new boolean[2];
    /** Turbo states per entity, compared a few frames later. */
    private static java.util.Map<Object, Object> savedEntityStates = new java.util.IdentityHashMap<>();
    /** The minimap settings screen scrolled in steps 38 and 39. */
    private static AmethystScreen minimapSettingsScreen;
}
