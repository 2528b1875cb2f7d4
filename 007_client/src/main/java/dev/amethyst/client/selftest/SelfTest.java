/*
 * Runs a scripted check of the client when the game starts with the selftest system property set.
 * start() registers runStep for the end of every client tick. runStep advances a state machine
 * held in step: the launcher checks are interleaved at step 1, and most cases call waitFor, which
 * sets a tick countdown and moves to the next step. scheduleStep adds one side slot that holds a
 * pending screenshot and a callback; it fires even during waits, so chains of screenshots can run
 * alongside the main steps. Every result line goes into the shared report list, which
 * writeReportAndStop writes to disk before it stops the game, either at the end, on the tick
 * timeout or when the world cannot be created.
 */
package dev.amethyst.client.selftest;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import dev.amethyst.client.chat.ChatHeads;
import dev.amethyst.client.chat.Emojis;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.Settings;
import dev.amethyst.client.config.types.BooleanSetting;
import dev.amethyst.client.cosmetics.CapeManager;
import dev.amethyst.client.cosmetics.CapeVerifier;
import dev.amethyst.client.cosmetics.ProfileSkinLookup;
import dev.amethyst.client.cosmetics.SkinOverrides;
import dev.amethyst.client.feature.CpsCounter;
import dev.amethyst.client.feature.combat.HitMarkers;
import dev.amethyst.client.feature.combat.StunDetector;
import dev.amethyst.client.feature.combat.TotemPopCounter;
import dev.amethyst.client.feature.hud.FoodTooltip;
import dev.amethyst.client.feature.hud.MinimapModule;
import dev.amethyst.client.feature.misc.FpsModeOptions;
import dev.amethyst.client.feature.misc.HologramCulling;
import dev.amethyst.client.feature.misc.ItemLock;
import dev.amethyst.client.feature.misc.ScreenshotMessage;
import dev.amethyst.client.feature.visual.Fog;
import dev.amethyst.client.feature.visual.Freelook;
import dev.amethyst.client.feature.visual.HudState;
import dev.amethyst.client.feature.visual.Hitboxes;
import dev.amethyst.client.feature.visual.InRangeTint;
import dev.amethyst.client.feature.visual.ShieldRenderer;
import dev.amethyst.client.gui.ScreenFactory;
import dev.amethyst.client.launcher.LauncherApi;
import dev.amethyst.client.loading.HudEditorScreen;
import dev.amethyst.client.loading.LoadingScreen;
import dev.amethyst.client.loading.ResourcePackHelper;
import dev.amethyst.client.loading.WaypointScreen;
import dev.amethyst.client.loading.WorldMapScreen;
import dev.amethyst.client.map.ColourCodes;
import dev.amethyst.client.map.MapColors;
import dev.amethyst.client.map.Waypoints;
import dev.amethyst.client.map.WorldMap;
import dev.amethyst.client.module.Hotkeys;
import dev.amethyst.client.module.ModuleConfig;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.online.OnlineStatus;
import dev.amethyst.client.perf.BatteryFps;
import dev.amethyst.client.perf.ChestBaker;
import dev.amethyst.client.perf.EntityCulling;
import dev.amethyst.client.perf.ParticleLimiter;
import dev.amethyst.client.perf.entity.EntityStateAccess;
import dev.amethyst.client.render.AccountSwitcher;
import dev.amethyst.client.render.ClientUtils;
import dev.amethyst.client.skin.LauncherLink;
import dev.amethyst.client.skin.TitleBackgrounds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Self-test, run when the game starts with the {@code amethyst.selftest}
 * property set: it walks through the title screen, the menus and a freshly
 * created test world, takes screenshots along the way, checks what the modules
 * report and writes every result to {@code amethyst-selftest.txt} in the game
 * directory before it closes the game.
 */
public final class SelfTest {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private SelfTest() {}

    /**
     * Switched on at step 2, before the keystrokes settings screenshot, so the menu and the later
     * world screenshots show these HUD elements. The loop calls config() on each lookup without a
     * null check, so every id here must be registered.
     */
    private static final String[] hudModules = {
        "fps", "cps", "ping", "keystrokes", "armor_status", "coordinates", "direction",
        "toggle_sprint", "zoom"
    };
    /**
     * Switched on at step 14, right after the first world screenshots. A missing id only adds a
     * "FAIL module missing" line and the loop goes on with the rest.
     */
    private static final String[] worldModules = {
        "server_address", "view_angles", "potion_effects", "combo", "reach_display",
        "attack_indicator", "totem_counter", "potion_counter", "cooldowns", "tnt_countdown",
        "hit_color", "crosshair", "freelook", "weather_changer", "time_changer", "chat",
        "tab_list", "scoreboard", "boss_bar", "scrollable_tooltips", "screenshot_helper"
    };
    /**
     * Sent in this order at step 14 through the player's connection. The objective is created
     * before it is displayed or scored, and the boss bar before players are added to it. Caret
     * coordinates are relative to where the player looks (left, up, forward), so ^-2 ^2 ^6 puts
     * the TNT two to the right, two up and six ahead. With fuse 600 the TNT countdown runs for 600
     * ticks, and NoGravity keeps it in the air. The pig has NoAI so it stays in place to be hurt
     * at step 19.
     */
    private static final String[] worldCommands = {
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
     * Switched on at step 21, with the same handling of missing ids as worldModules.
     */
    private static final String[] extraModules = {
        "fullbright", "fov_changer", "glint_colorizer", "totem_pops", "saturation", "minimap",
        "world_map", "hitboxes", "fog", "shield", "shulker_preview", "overlay",
        "totem_animation", "hit_markers", "refresh", "music"
    };
    private static final String[] setupCommands = {
        "gamemode survival",
        "time set midnight",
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
        "item replace entity @s weapon.mainhand with minecraft:diamond_sword[enchantments={sharpness:1}]"
    };

    /**
     * Synchronized because the whenComplete callbacks of the title background download and of the
     * launcher requests add lines from the thread that completes their future, while the tick code
     * adds lines on the client thread. Reading it as a whole has to happen under its own lock,
     * which is what writeReportAndStop does.
     */
    private static final List<String> report = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index into the switch in runStep. waitFor advances it by one. A few cases advance or set it
     * directly: 9 goes on without a wait, 31 jumps to 35 when there is no zombie, and 42 jumps to
     * 45 when the online test is off. Any value past 47 reaches the default branch, which writes
     * the report.
     */
    private static int step = 0;
    /**
     * Step 42 can return without advancing for many ticks while it waits on the online status.
     * This flag keeps its resource pack screenshot and checks to a single run.
     */
    private static boolean resourcePacksChecked = false;
    /**
     * Runs 0 to 3 while step is 1. Reaching 4 hands control back to the main switch.
     * launcherStartTick is the tick at which stage 2 began waiting for the link.
     */
    private static int launcherStep = 0;
    private static int launcherStartTick = 0;
    /**
     * Written by the callback of the look request, possibly off the client thread, hence volatile.
     * null means no answer has arrived yet, an empty string means the launcher reported no cape,
     * and any other value is the cape file path the launcher gave.
     */
    private static volatile String launcherCape = null;
    /**
     * Countdown set by waitFor. While it is positive, runStep returns after the pending-shot and
     * timeout checks, so scheduled screenshots still fire during a wait.
     */
    private static int waitTicks = 0;
    /**
     * Counts every end-of-tick call since start(), waits included. The timeout, the scheduleStep
     * deadlines, the launcher wait and the online deadline are all measured against it.
     */
    private static int tick = 0;
    /**
     * HitMarkers.soundHitCount() as read at step 34, before the trident sound plays. Step 36
     * expects exactly one more.
     */
    private static int tridentHitCount = 0;
    /**
     * The zombie found at step 31. It is attacked at steps 32 and 33 and is aimed at at step 34.
     * Its position three blocks up is copied into targetPos, and step 35 plays the trident hit
     * sound there.
     */
    private static net.minecraft.world.entity.LivingEntity stunTarget = null;
    private static double[] targetPos = new double[] {0, 0, 0};
    /**
     * InRangeTint's answer for the zombie, read at step 34 and reported at step 35. savedRotation
     * holds the yaw and the pitch from before the player was turned to face the zombie, and step
     * 35 puts them back.
     */
    private static boolean inReach = false;
    private static float[] savedRotation = new float[] {0, 0};
    /**
     * Baselines read at step 31, before the marked attack. Steps 33 and 34 compare the counters
     * against them, so any stuns or markers counted before the test do not change the result.
     */
    private static int stunCount = 0;
    private static int hitMarkerCount = 0;
    /**
     * Counts the extra ticks step 36 has waited for the clear glass to reload. At 400 it stops
     * waiting and reports whatever state it has.
     */
    private static int reloadWaits = 0;
    /**
     * Rebuild count of the minimap instance at step 36, or -1 when the module has no MinimapModule
     * instance. A -1 makes step 37 report a FAIL.
     */
    private static int minimapRebuilds = 0;
    /**
     * Index 0 holds whether the server saw the minimap channel while the minimap was on (step 37),
     * and index 1 whether it stopped seeing it once the minimap was switched off (step 38). Step
     * 39 combines both with a third check made after the minimap is back on.
     */
    private static boolean[] minimapSwitches = new boolean[2];

    /** Entities and the state each one had when the snapshot was taken. */
    private static java.util.Map<Object, Object> entityStates = new java.util.IdentityHashMap<>();

    /** The editor the minimap scrolling step uses, kept to read its scroll position. */
    private static HudEditorScreen settingsScreen = null;

    /**
     * Called once at client start-up. Boolean.getBoolean is true only when the system property is
     * the text "true", ignoring case, so without it nothing is registered and the game runs
     * normally.
     */
    public static void start() {
        if (!Boolean.getBoolean("amethyst.selftest")) return;
        ClientTickEvents.END_CLIENT_TICK.register(SelfTest::runStep);
        // No null check here either, so every id in selfTestModules must be registered. These stay
        // on for the whole run, so the title screenshots already show their effects.
        for (String id : selfTestModules)
            ModuleRegistry.get(id).config().setEnabled(true);
        report.add("modules on during start-up: " + selfTestModules.length);
    }

    /** Modules switched on during start-up. */
    private static final String[] selfTestModules = {
        "toggle_sprint", "glint_colorizer", "fullbright", "fov_changer", "crosshair",
        "screenshot_helper", "saturation", "totem_pops", "zoom", "freelook",
        "weather_changer", "time_changer"
    };

    /**
     * Only one scheduled step can be pending. scheduleStep overwrites all three fields, so a chain
     * works only because each callback schedules the next one after runStep has already cleared
     * the slot. pendingDelay is an absolute tick, not a count.
     */
    private static String pendingShot = null;
    private static int pendingDelay = 0;
    private static Runnable pendingAction = null;

    /**
     * 0 means not yet set. The first call to onlineDeadline stores the current tick here, and
     * later calls measure from it.
     */
    private static int baseTick = 0;

    /**
     * The report line is added next to each screenshot, so the report also shows the order in
     * which the screenshots were taken.
     */
    private static void takeScreenshot(String name) {
        ClientUtils.takeScreenshot("amethyst-selftest-" + name + ".png");
        report.add("screenshot " + name);
    }

    /**
     * The chest baking test: a single and a double chest in front of the
     * player, and, where this version bakes them, a shulker box, a bed, signs
     * and banners. Closed they must be drawn with the world, while a lid
     * moves they must be drawn on their own.
     */
    private static void testChestBaking(Minecraft client) {
        // On versions without chest baking, nothing is placed, no chain is scheduled and the HUD
        // is left as it is.
        if (!ChestBaker.supported) {
            report.add("chest baking: not on this version");
            return;
        }
        // Worked example with the player facing north: base is three blocks north, single is two
        // blocks west of base, left is one block east of base, and right works out to base itself.
        // Each chest faces south, toward the player.
        Direction facing = client.player.getDirection();
        BlockPos base = client.player.blockPosition().relative(facing, 3);
        BlockPos single = base.relative(facing.getCounterClockWise(), 2);
        Direction away = facing.getOpposite();
        BlockPos left = base.relative(facing.getClockWise());
        // away.getClockWise() is the same direction as facing.getCounterClockWise(), so right ends
        // one block back from left, on base. The two halves of the double chest therefore sit side
        // by side at base and one block clockwise of it.
        BlockPos right = left.relative(away.getClockWise());

        // Every chest, wall sign and wall banner is given the facing opposite to the player's, so
        // its front is toward the camera.
        String awayName = away.getSerializedName();
        // The second entry of each pair becomes the chest's type property. The "left" and "right"
        // pair forms one double chest, and "single" stays on its own two blocks away.
        for (Object[] place : new Object[][] {
            {single, "single"}, {left, "left"}, {right, "right"}
        }) {
            BlockPos pos = (BlockPos) place[0];
            client.player.connection.sendCommand("setblock " + pos.getX() + " " + pos.getY() + " " +
                pos.getZ() + " chest[facing=" + awayName + ",type=" + place[1] + "]");
        }

        // The bits read here are 2 for shulker boxes, 4 for beds, 8 for signs and 16 for banners.
        // Every later check and placement depends on the matching bit.
        int mask = ChestBaker.features;
        boolean withShulker = (mask & 2) != 0;
        boolean withBed = (mask & 4) != 0;

        // the HUD stays hidden for the chest screenshots
        ClientUtils.setHudHidden(true);
        // The shulker box is placed three blocks counter-clockwise of base, past the single chest.
        // Its position is computed even when it is not placed, because the clean-up step clears
        // every position anyway.
        BlockPos shulker = base.relative(facing.getCounterClockWise(), 3);
        // The foot is three blocks clockwise of base and one step back toward the player, and the
        // head is one step forward from the foot. The bed's facing property is the player's
        // facing, so the head half lies on the far side.
        BlockPos bedFoot = base.relative(facing.getClockWise(), 3).relative(facing.getOpposite());
        BlockPos bedHead = bedFoot.relative(facing);
        // Facing up puts the lid on top, where the opening at 17g can be seen.
        if (withShulker)
            client.player.connection.sendCommand("setblock " + shulker.getX() + " " + shulker.getY() +
                " " + shulker.getZ() + " purple_shulker_box[facing=up]");
        if (withBed) {
            client.player.connection.sendCommand("setblock " + bedFoot.getX() + " " + bedFoot.getY() +
                " " + bedFoot.getZ() + " red_bed[facing=" + facing.getSerializedName() + ",part=foot]");
            client.player.connection.sendCommand("setblock " + bedHead.getX() + " " + bedHead.getY() +
                " " + bedHead.getZ() + " red_bed[facing=" + facing.getSerializedName() + ",part=head]");
        }

        // A standing sign, and a wall sign on a stone block.
        boolean withSign = (mask & 8) != 0;
        // signFloor actually receives a stone block. signWall is one block toward the player from
        // that stone, and its wall sign faces away so it hangs on the side of the stone that faces
        // the player. floorSign is a free-standing sign one step back and two blocks clockwise of
        // base.
        BlockPos signFloor = base.relative(facing.getCounterClockWise());
        BlockPos signWall = signFloor.relative(away);
        BlockPos floorSign = base.relative(away).relative(facing.getClockWise(), 2);
        if (withSign) {
            // Standing sign rotations count 16 steps of 22.5 degrees. Facing north makes away
            // south, and toYRot gives 0, so the rotation is 0. Facing south gives 180 / 22.5 = 8.
            // The & 15 keeps the result within 0 to 15.
            int rotation = Math.round(away.toYRot() / 22.5f) & 15;
            client.player.connection.sendCommand("setblock " + signFloor.getX() + " " + signFloor.getY() + " " +
                signFloor.getZ() + " stone");
            client.player.connection.sendCommand("setblock " + signWall.getX() + " " + signWall.getY() + " " +
                signWall.getZ() + " oak_wall_sign[facing=" + awayName + "]");
            client.player.connection.sendCommand("setblock " + floorSign.getX() + " " + floorSign.getY() + " " +
                floorSign.getZ() + " oak_sign[rotation=" + rotation + "]");
        }

        // A standing banner, and a wall banner on a stone block; banner
        // baking is switched on for the test.
        boolean withBanners = (mask & 16) != 0;
        // The standing banner is two blocks ahead of base. The stone block is two ahead and two
        // clockwise, and the wall banner hangs on that stone's side toward the player, just as the
        // wall sign does.
        BlockPos bannerStanding = base.relative(facing, 2);
        BlockPos bannerFloor = base.relative(facing, 2).relative(facing.getClockWise(), 2);
        BlockPos bannerWall = bannerFloor.relative(away);
        if (withBanners) {
            // Banner baking is switched on before the banners are placed, so they are baked from
            // the start. It is switched back off in the 17i step.
            setSetting("entity_optimizer", "bake_banners", Boolean.valueOf(true));
            // Both banners get the same block entity data, appended right after the block state in
            // the setblock command, so they carry one red top stripe.
            String banner = "{patterns:[{pattern:\"minecraft:stripe_top\",color:\"red\"}]}";
            // The same rotation formula as for the standing sign, so the standing banner also
            // faces the player.
            int angle = Math.round(away.toYRot() / 22.5f) & 15;
            client.player.connection.sendCommand("setblock " + bannerStanding.getX() + " "
                + bannerStanding.getY() + " " + bannerStanding.getZ()
                + " white_banner[rotation=" + angle + "]" + banner);
            client.player.connection.sendCommand("setblock " + bannerFloor.getX() + " "
                + bannerFloor.getY() + " " + bannerFloor.getZ() + " stone");
            client.player.connection.sendCommand("setblock " + bannerWall.getX() + " "
                + bannerWall.getY() + " " + bannerWall.getZ()
                + " white_wall_banner[facing=" + awayName + "]" + banner);
        }

        // The shulker box is opened in the 17f step together with the single chest, so two lids
        // are expected to move when it exists and one when it does not. The double chest is never
        // opened.
        int openExpected = withShulker ? 2 : 1;
        // Eight ticks after the setblock commands, the closed set is photographed first, and then
        // the checks run against the same state.
        scheduleStep("17f-chests-baked", 8, () -> {
            // chest is captured here and reused by the nested callbacks. It is the same block
            // entity object in all of them, not a fresh lookup.
            BlockEntity chest = client.level.getBlockEntity(single);
            boolean singleBaked = chest != null && ChestBaker.isBaked(chest);
            report.add((singleBaked ? "" : "FAIL ") + "closed chest drawn with the world, not one by one: " + singleBaked);
            BlockEntity shulkerEntity = client.level.getBlockEntity(shulker);
            if (withShulker) {
                boolean shulkerBaked = shulkerEntity != null && ChestBaker.isBaked(shulkerEntity);
                report.add((shulkerBaked ? "" : "FAIL ") + "closed shulker box drawn with the world: " + shulkerBaked);
                // Block event 1 with value 1 starts the lid opening on the client only, without
                // the server. The shulker is opened here, ahead of the chest, so both lids are
                // moving by the 17g screenshot.
                client.level.blockEvent(shulker, client.level.getBlockState(shulker).getBlock(), 1, 1);
            }
            if (withBanners) {
                BlockEntity standingBanner = client.level.getBlockEntity(bannerStanding);
                BlockEntity wallBanner = client.level.getBlockEntity(bannerWall);
                boolean bannersBaked = standingBanner != null && wallBanner != null
                    && ChestBaker.isBaked(standingBanner) && ChestBaker.isBaked(wallBanner);
                report.add((bannersBaked ? "" : "FAIL ") + "banners (standing and wall) drawn with the world: " + bannersBaked);
            }
            if (withSign) {
                // Signs are checked through ChestBaker.signsBaked() and the presence of both sign
                // block entities, not per block entity with isBaked.
                boolean signBaked = ChestBaker.signsBaked()
                    && client.level.getBlockEntity(floorSign) != null
                    && client.level.getBlockEntity(signWall) != null;
                report.add((signBaked ? "" : "FAIL ") + "sign boards drawn with the world (text still drawn by the sign): " + signBaked);
            }
            if (withBed) {
                BlockEntity foot = client.level.getBlockEntity(bedFoot);
                BlockEntity head = client.level.getBlockEntity(bedHead);
                boolean bedBaked = foot != null && head != null
                    && ChestBaker.isBaked(foot) && ChestBaker.isBaked(head);
                report.add((bedBaked ? "" : "FAIL ") + "bed (both halves) drawn with the world: " + bedBaked);
            }

            // open the single chest (the shulker box was opened above)
            client.level.blockEvent(single, Blocks.CHEST, 1, 1);
            // Six ticks later the lids are still moving, so the opened blocks must be drawn on
            // their own and the count of moving blocks must equal openExpected.
            scheduleStep("17g-chest-opening", 6, () -> {
                // Example: with shulker boxes on this version, the check needs ChestBaker.moving()
                // to be 2. Without them it needs 1. The chest must also no longer be reported as
                // baked.
                boolean singleOpen = chest != null && !ChestBaker.isBaked(chest)
                    && ChestBaker.moving() == openExpected;
                report.add((singleOpen ? "" : "FAIL ") + "opening chest" + (withShulker ? " and shulker box" : "")
                    + " drawn normally while the lid moves: " + singleOpen
                    + " (" + ChestBaker.moving() + " moving)");

                // Block event 1 with value 0 closes the lids again, mirroring the opening events.
                client.level.blockEvent(single, Blocks.CHEST, 1, 0);
                if (withShulker)
                    client.level.blockEvent(shulker, client.level.getBlockState(shulker).getBlock(), 1, 0);

                // Fourteen ticks leave the closing lids time to finish. After that the chest must
                // be baked again and nothing may be counted as moving.
                scheduleStep("17h-chest-shut", 14, () -> {
                    boolean singleShut = chest != null && ChestBaker.isBaked(chest) && ChestBaker.moving() == 0;
                    report.add((singleShut ? "" : "FAIL ") + "shut chest" + (withShulker ? " and shulker box" : "")
                        + " back with the world: " + singleShut);
                    // Chest baking is switched off so that the 17i screenshot shows the normal
                    // drawing for comparison.
                    setSetting("entity_optimizer", "bake_chests", Boolean.valueOf(false));

                    scheduleStep("17i-chests-plain", 6, () -> {
                        // Chest baking goes back on, banner baking goes back off only if it was
                        // switched on, and the HUD returns. Every position is set to air,
                        // including those of features this version did not place.
                        setSetting("entity_optimizer", "bake_chests", Boolean.valueOf(true));
                        if (withBanners) setSetting("entity_optimizer", "bake_banners", Boolean.valueOf(false));
                        ClientUtils.setHudHidden(false);
                        for (BlockPos pos : new BlockPos[] {single, left, right, shulker, bedFoot, bedHead,
                            signWall, signFloor, floorSign, bannerStanding, bannerWall, bannerFloor})
                            client.player.connection.sendCommand("setblock " + pos.getX() + " " +
                                pos.getY() + " " + pos.getZ() + " air");
                    });
                });
            });
        });
    }

    /** Takes the screenshot {@code shot} after {@code delay} ticks, then runs {@code action}. */
    private static void scheduleStep(String shot, int delay, Runnable action) {
        // Replaces any pending shot. The delay is stored as an absolute tick, so a delay of 8 set
        // at tick 1000 fires on the first runStep call where tick is at least 1008.
        pendingShot = shot;
        pendingDelay = tick + delay;
        pendingAction = action;
    }

    /**
     * Order per tick: count the tick, fire a due scheduled step, check the timeout, honour
     * waitTicks, run the launcher stage, then run the current step. Firing scheduled steps before
     * the wait check is what lets chains run during long waits.
     */
    private static void runStep(Minecraft client) {
        tick++;
        // The slot is cleared before the callback runs, so the callback can set up the next link
        // of a chain without it being wiped afterwards.
        if (pendingShot != null && tick >= pendingDelay) {
            takeScreenshot(pendingShot);
            pendingShot = null;
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) action.run();
        }
        // 6600 ticks is about 330 seconds at the normal 20 ticks per second. The report then
        // records which step was reached, and the game is stopped.
        if (tick > 6600) {
            report.add("FAIL timeout at step " + step);
            writeReportAndStop(client);
            return;
        }
        // Each call only counts one tick down. The step logic resumes on the call after the
        // countdown reaches zero.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }

        // The launcher checks run after the 40-tick wait from step 0 and before the title
        // screenshot of step 1. Each stage returns right away, so at most one stage runs per tick.
        if (step == 1 && launcherStep < 4) {
            runLauncherStep(client);
            return;
        }

        switch (step) {
            case 0 -> {
                // Waits until the title screen is up with no overlay, such as the loading overlay.
                // pauseOnLostFocus is switched off so the game does not open the pause menu while
                // the test window is in the background.
                if (ClientUtils.getScreen() instanceof TitleScreen && !ClientUtils.hasOverlay()) {
                    client.options.pauseOnLostFocus = false;
                    waitTicks = 40;
                    step++;
                }
            }
            case 1 -> {
                takeScreenshot("1-title");
                ClientUtils.setScreen(new HudEditorScreen());
                waitFor(20);
            }
            case 2 -> {
                takeScreenshot("2-menu");
                for (String id : hudModules) ModuleRegistry.get(id).config().setEnabled(true);
                // Opens the settings page of the keystrokes module with its text colour section
                // already expanded.
                ClientUtils.setScreen(new HudEditorScreen(ModuleRegistry.get("keystrokes").config()).expand("text_color"));
                waitFor(20);
            }
            case 3 -> {
                takeScreenshot("3-menu-settings");
                // An optional skin file can be given through the amethyst.selftest.skin property.
                // The whole file is read and applied. An I/O error only adds a FAIL line, and the
                // run goes on to the cosmetics screen.
                String skin = System.getProperty("amethyst.selftest.skin");
                if (skin != null) {
                    try {
                        SkinOverrides.apply(ProfileSkinLookup.create("selftest_skin", Files.readAllBytes(Path.of(skin))),
                            Boolean.valueOf(false));
                    } catch (IOException e) {
                        report.add("FAIL test skin: " + e);
                    }
                }
                ClientUtils.setScreen(new HudEditorScreen().cosmetics());
                waitFor(60);
            }
            case 4 -> {
                takeScreenshot("3b-cosmetics-title");
                // Three more screenshots are taken 3 ticks apart while the cosmetics title
                // animates. Then the back view opens, and 15 ticks later the front view opens. All
                // of this fits inside the 240-tick wait set below.
                scheduleStep("3b-f1", 3, () -> scheduleStep("3b-f2", 3, () -> scheduleStep("3b-f3", 3, () -> {
                    ClientUtils.setScreen(new HudEditorScreen().cosmeticsBack());
                    scheduleStep("3b2-cosmetics-back", 15, () -> ClientUtils.setScreen(new HudEditorScreen().cosmeticsFront()));
                })));
                // download a title background and report when it is ready
                TitleBackgrounds.select("snowy_peaks")
                    .whenComplete((u, error) -> report.add((error == null ? "" : "FAIL ") + "title background download: " + (error == null ? "ok" : error.getMessage())));
                // The 240 ticks give the background download time before the step 5 screenshot.
                // The download's report line is added whenever the future completes, so it can
                // appear anywhere in the report.
                waitFor(240);
            }
            case 5 -> {
                takeScreenshot("3c-backgrounds");
                // A fresh title screen, so the selected background is drawn on it.
                ClientUtils.setScreen(new TitleScreen());
                waitFor(40);
            }
            case 6 -> {
                takeScreenshot("3d-title-snowy-peaks");
                // Records the stored background setting and whether snowy_peaks finished loading,
                // then switches back to the default for the rest of the run.
                report.add("title background: " + Settings.titleBackground + ", ready "
                    + TitleBackgrounds.isReady("snowy_peaks"));
                // back to the default background
                TitleBackgrounds.select("default");
                waitFor(10);
            }
            case 7 -> {
                ClientUtils.setScreen(ScreenFactory.createHudEditor());
                waitFor(20);
            }
            case 8 -> {
                takeScreenshot("4-hud-editor-title");
                ClientUtils.setScreen(new TitleScreen());
                // A title screen is set first and the fresh-world flow starts from it. Step 9 then
                // waits for the create-world screen to appear.
                ClientUtils.openFreshWorld();
                waitFor(40);
            }
            case 9 -> {
                // Polls every tick until the create-world screen is shown. The button is matched
                // by its label translated into the current language, so the match works in any
                // game language. If the button is missing, the report is written and the game
                // stops.
                if (ClientUtils.getScreen() instanceof CreateWorldScreen create) {
                    ClientUtils.onCreateWorldScreen(create);
                    String createLabel = Component.translatable("selectWorld.create").getString();
                    if (pressButton(create, createLabel)) {
                        report.add("created test world");
                        // step advances without a wait, so the world check of step 10 begins on
                        // the next tick.
                        step++;
                    } else {
                        report.add("FAIL no Create button");
                        writeReportAndStop(client);
                    }
                }
            }
            case 10 -> {
                // The world counts as ready only when both level and player exist and no screen is
                // open. Until then, every 100 ticks the current screen is logged, and every 400
                // ticks a "stuck" screenshot named after the tick is taken.
                if (client.level == null || client.player == null || ClientUtils.getScreen() != null) {
                    if (tick % 100 == 0) {
                        Screen screen = ClientUtils.getScreen();
                        report.add("waiting for world, screen: " + (screen == null ? "none" : screen.getClass().getName())
                            + ", level: " + (client.level != null));
                        if (tick % 400 == 0) takeScreenshot("stuck-" + tick);
                        if (screen != null) {
                            // Known confirmation buttons, matched in this order by their
                            // translated labels. At most one is pressed per 100-tick round, so
                            // screens that follow one another are handled over successive rounds.
                            for (String key : new String[] {"selectWorld.create", "gui.proceed", "gui.yes", "gui.continue", "gui.done", "selectWorld.backupJoinSkipButton"}) {
                                if (pressButton(screen, Component.translatable(key).getString())) {
                                    report.add("pressed " + key);
                                    break;
                                }
                            }
                        }
                    }
                    // Leaves the switch without advancing, so step 10 is checked again on the next
                    // tick.
                    break;
                }
                // Once in the world, 100 ticks let chunks and the HUD settle before the first
                // world screenshot.
                waitFor(100);
            }
            case 11 -> {
                takeScreenshot("5-hud-world");
                // The zoom flag is set directly instead of through the key, and it is reset at
                // step 12.
                HudState.zoomed = true;
                waitFor(30);
            }
            case 12 -> {
                takeScreenshot("6-zoom");
                HudState.zoomed = false;
                ClientUtils.setScreen(ScreenFactory.createHudEditor());
                waitFor(20);
            }
            case 13 -> {
                takeScreenshot("7-hud-editor-world");
                ClientUtils.setScreen(new HudEditorScreen());
                waitFor(20);
            }
            case 14 -> {
                takeScreenshot("8-menu-world");
                // Closes the menu first, so the HUD is drawn without a screen over it in the step
                // 15 screenshot.
                ClientUtils.setScreen(null);
                for (String id : worldModules) {
                    ModuleRegistry.Module module = ModuleRegistry.get(id);
                    if (module == null) report.add("FAIL module missing: " + id);
                    else module.config().setEnabled(true);
                }
                // The weather and time changers are set to values that show up in screenshots. The
                // screenshot helper's copy option is switched off for the run.
                setSetting("weather_changer", "weather", "Thunder");
                setSetting("time_changer", "preset", "Sunset");
                setSetting("screenshot_helper", "copy", Boolean.valueOf(false));
                for (String command : worldCommands) client.player.connection.sendCommand(command);
                // Logs how many modules are active at this point, after the world modules were
                // added.
                report.add("active modules: " + ModuleRegistry.active().size());
                waitFor(60);
            }
            case 15 -> {
                takeScreenshot("9-m3-world");
                // Holds the player-list key down as if pressed. It is released at step 16, after
                // the tab list screenshot.
                client.options.keyPlayerList.setDown(true);
                waitFor(10);
            }
            case 16 -> {
                takeScreenshot("10-tab-list");
                client.options.keyPlayerList.setDown(false);
                // Freelook is activated here, step 17 turns the free camera to a fixed angle, and
                // step 18 releases it. Step 19 then reports which camera type the game returned
                // to.
                Freelook.active = true;
                waitFor(5);
            }
            case 17 -> {
                report.add("freelook looking: " + Freelook.isLooking());
                // turn the freelook camera to a known angle for the screenshot
                Freelook.look(140.0f, 15.0f);
                waitFor(20);
            }
            case 18 -> {
                takeScreenshot("11-freelook");
                // Release it, so the camera goes back.
                Freelook.active = false;
                waitFor(10);
            }
            case 19 -> {
                report.add("freelook released, camera: " + client.options.getCameraType());
                // hurt the nearest pig for the hit colour screenshot
                client.player.connection.sendCommand("damage @e[type=minecraft:pig,limit=1,sort=nearest] 1");
                waitFor(3);
            }
            case 20 -> {
                takeScreenshot("12-hit-colour");
                Window window = client.getWindow();
                // Logs the window size, the fullscreen option and whether the mod with id "cwb" is
                // loaded, for reading the screenshots.
                report.add("window: " + window.getScreenWidth() + "x" + window.getScreenHeight()
                    + ", fullscreen option: " + client.options.fullscreen().get()
                    + ", Cubes Without Borders: "
                    + net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("cwb"));
                // The optional elytra is worn only for the cape screenshot, and step 21 removes it
                // again.
                if (Boolean.getBoolean("amethyst.selftest.elytra"))
                    client.player.connection.sendCommand("item replace entity @s armor.chest with minecraft:elytra");
                // The local cape must be the texture the own player is given;
                // third person shows it in the next screenshot.
                if (CapeManager.getTexture() != null) {
                    // The texture CapeManager holds must be the very one ClientUtils reports for
                    // the player's cape. Third person is used only when a cape exists, so the back
                    // shows in the 13-cape screenshot.
                    boolean worn = CapeManager.getTexture().equals(ClientUtils.getCapeTexture(client.player));
                    report.add((worn ? "" : "FAIL ") + "local cape on own player: " + worn);
                    client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                } else {
                    report.add("local cape: none set");
                }
                waitFor(20);
            }
            case 21 -> {
                takeScreenshot("13-cape");
                if (Boolean.getBoolean("amethyst.selftest.elytra"))
                    client.player.connection.sendCommand("item replace entity @s armor.chest with minecraft:air");

                // amethyst.selftest.cape2 names a second cape: nothing may
                // appear before the check answers, the switch must change the
                // texture the player is given, and turning it off removes it.
                String cape2 = System.getProperty("amethyst.selftest.cape2");
                // Runs only when a second cape id is given. The CapeVerifier.verify calls return
                // before the next lines read the state, so the check is done by the time
                // getTexture is read.
                if (cape2 != null) {
                    boolean approved = CapeVerifier.verify(cape2, 150);
                    boolean nothingBefore = CapeManager.getTexture() == null;
                    report.add((nothingBefore ? "" : "FAIL ") + "cape hidden until the check approves it: " + nothingBefore);

                    // Selects whatever cape is approved. The switch passes only if that approved
                    // cape is cape2 and its texture is the one the player is now given.
                    CapeManager.select(CapeManager.getApproved());
                    boolean switched = approved && cape2.equals(CapeManager.getSelected())
                        && CapeManager.getTexture() != null
                        && CapeManager.getTexture().equals(ClientUtils.getCapeTexture(client.player));
                    report.add((switched ? "" : "FAIL ") + "cape switched while playing: " + switched);

                    // Verifying with null must clear the texture, which is the "cape off" case.
                    CapeVerifier.verify(null, 100);
                    boolean off = CapeManager.getTexture() == null;
                    report.add((off ? "" : "FAIL ") + "cape off while playing: " + off);
                }

                // Back to first person for the rest of the setup. The cape checks above left the
                // camera in third person.
                client.options.setCameraType(CameraType.FIRST_PERSON);
                for (String id : extraModules) {
                    ModuleRegistry.Module module = ModuleRegistry.get(id);
                    if (module == null) report.add("FAIL module missing: " + id);
                    else module.config().setEnabled(true);
                }
                setSetting("crosshair", "shape", "Custom");
                setSetting("glint_colorizer", "item_color", Integer.valueOf(0xFF46C784));
                // The minimap is made circular and rotating, as it appears in the 14-new-modules
                // screenshot.
                setSetting("minimap", "shape", "Circle");
                setSetting("minimap", "rotate", Boolean.valueOf(true));
                for (String command : setupCommands) client.player.connection.sendCommand(command);

                // A chain of screenshots 6 ticks apart: 17c, the Refresh page, the inventory, the
                // minimap drawn over the inventory, the mono post effect, and then the chest
                // baking chain. It is driven only by tick counts, so it keeps running while steps
                // 22 and later advance.
                scheduleStep("17c-totem-small", 6, () -> {
                    // the Refresh module's page in the menu
                    ClientUtils.setScreen(new HudEditorScreen(ModuleRegistry.get("refresh").config()));
                    scheduleStep("17d-refresh-page", 6, () -> {
                        // the inventory, to see the HUD behind it
                        ClientUtils.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(client.player));
                        scheduleStep("17d2-hud-behind-inventory", 6, () -> {
                            // the minimap drawn over the menus
                            setSetting("minimap", "over_menus", Boolean.valueOf(true));
                            scheduleStep("17d3-minimap-over-inventory", 6, () -> {
                                setSetting("minimap", "over_menus", Boolean.valueOf(false));
                                ClientUtils.setScreen(null);
                                ClientUtils.setPostEffect("mono");
                                scheduleStep("17e-grading-mono", 6, () -> {
                                    String effect = ClientUtils.getPostEffectId();
                                    // Only the "amethyst:" prefix of the effect id is checked. The
                                    // full id appears in the report line.
                                    report.add((effect.startsWith("amethyst:") ? "" : "FAIL ")
                                        + "colour grading post effect shown: " + effect);
                                    ClientUtils.setPostEffect(null);
                                    testChestBaking(client);
                                });
                            });
                        });
                    });
                });
                // Look down a little and put a waypoint 30 blocks ahead.
                client.player.setXRot(25.0f);
                var look = client.player.getLookAngle();
                // Any previous "Base" waypoint is removed first, so runs in a world that already
                // has one do not leave duplicates.
                Waypoints.all().removeIf(w -> w.name.equals("Base"));
                // The x and z values are truncated to int, and the height is the player's block y,
                // so the waypoint sits at the player's level.
                Waypoints.add("Base", (int) (client.player.getX() + look.x * 30), client.player.getBlockY(),
                    (int) (client.player.getZ() + look.z * 30), 12, false);
                waitFor(60);
            }
            case 22 -> {
                // A module hotkey toggles the module, and a second press
                // toggles it back.
                ModuleRegistry.Module fb = ModuleRegistry.get("fullbright");
                // before is read first, so the test works whether fullbright starts on or off. Two
                // presses must flip the state and then restore it. Binding the key to an empty
                // string removes the binding afterwards.
                boolean before = fb != null && fb.isEnabled();
                Hotkeys.bind("fullbright", "key.keyboard.f9");
                Hotkeys.press("key.keyboard.f9");
                boolean toggled = fb != null && fb.isEnabled() != before;
                Hotkeys.press("key.keyboard.f9");
                boolean restored = fb != null && fb.isEnabled() == before;
                Hotkeys.bind("fullbright", "");
                report.add((toggled && restored ? "" : "FAIL ") + "module hotkey toggles: "
                    + (toggled && restored));

                // Logs whether hitboxes are forced on, and the fog start Fog.start returns for the
                // inputs 96, 128 and false.
                report.add("hitboxes forced on: " + Hitboxes.isForced() + ", fog distance start: "
                    + Fog.start(96f, 128f, false));

                // The CPS counter counts every click it is told about.
                int before2 = CpsCounter.count();
                // The count must grow by at least 150, so a counter capped at 64 fails this check.
                CpsCounter.addClicks(150);
                int batch = CpsCounter.count();
                report.add((batch >= before2 + 150 ? "" : "FAIL ") + "CPS counts past 64: " + batch);

                // Hitboxes per entity type: an own colour, hidden, and the
                // override removed again.
                Hitboxes.setOverride("minecraft:player", false, 0xFF000000);
                // The first override keeps hitboxes shown but with the given colour. The second
                // hides them. Clearing the overrides must bring back a shown hitbox with a nonzero
                // colour.
                boolean painted = Hitboxes.colorOf(client.player) == 0xFF000000
                    && Hitboxes.isShown(client.player);
                Hitboxes.setOverride("minecraft:player", true, 0xFF000000);
                boolean hiddenOne = !Hitboxes.isShown(client.player);
                Hitboxes.clearOverrides();
                boolean restored2 = Hitboxes.isShown(client.player)
                    && Hitboxes.colorOf(client.player) != 0;
                report.add((painted && hiddenOne && restored2 ? "" : "FAIL ")
                    + "hitboxes per entity (own colour, hidden, removed): "
                    + painted + " " + hiddenOne + " " + restored2);

                // A setting changed on a module that is off must survive a
                // save and a reload of the settings.
                ModuleRegistry.Module hitboxes = ModuleRegistry.get("hitboxes");
                // The "eye" setting is switched off while the module is disabled. Then there are
                // two rounds of save, init and load. A disabled module must have no instance
                // afterwards, and the setting must read false in the config that is current after
                // the reload.
                var eyeCheck = (BooleanSetting)
                    hitboxes.config().settings().stream().filter(s -> s.id.equals("eye")).findFirst().orElseThrow();
                eyeCheck.set(Boolean.valueOf(false));
                hitboxes.config().setEnabled(false);
                Settings.save();
                hitboxes.init();
                Settings.load();

                Settings.save();
                hitboxes.init();
                Settings.load();
                boolean notCreated = hitboxes.instance() == null;

                ModuleConfig copy = hitboxes.config();
                var eyeAgain = (BooleanSetting)
                    copy.settings().stream().filter(s -> s.id.equals("eye")).findFirst().orElseThrow();
                boolean stillOff = notCreated && !eyeAgain.isOn();
                // Puts the setting and the module back on and saves, so the test leaves the stored
                // settings as it found them.
                eyeAgain.set(Boolean.valueOf(true));
                copy.setEnabled(true);
                Settings.save();
                report.add((stillOff ? "" : "FAIL ")
                    + "settings of a module that is off survive a restart and saves: "
                    + stillOff + " (not created at start " + notCreated + ")");

                // The pie chart module opens the profiler chart and closes the
                // debug screen again.
                boolean wasHidden = ClientUtils.isHudHidden();
                ClientUtils.setHudHidden(false);
                // Enabling the pie chart module must open the profiler chart in the debug overlay,
                // and disabling it must leave the debug screen closed.
                ModuleRegistry.Module pie = ModuleRegistry.get("pie_chart");
                ModuleConfig pieConfig = pie.config();
                pieConfig.setEnabled(true);
                boolean opened = client.getDebugOverlay().showProfilerChart();
                pieConfig.setEnabled(false);
                boolean closed = !client.getDebugOverlay().showDebugScreen();
                ClientUtils.setHudHidden(wasHidden);
                report.add((opened && closed ? "" : "FAIL ") + "pie chart opens and closes: "
                    + opened + " " + closed);

                // Entity culling: a box down in the ground must stay hidden,
                // a box in the air must be seen.
                net.minecraft.world.phys.Vec3 eye = client.player.getEyePosition();
                // Both boxes are one block, shrunk by 0.25 on every side to a half-block cube,
                // four blocks below and four blocks above the player. The same visibility cache
                // map is passed to both calls.
                net.minecraft.world.phys.AABB under = new net.minecraft.world.phys.AABB(
                    client.player.blockPosition().below(4)).deflate(0.25);
                net.minecraft.world.phys.AABB above = new net.minecraft.world.phys.AABB(
                    client.player.blockPosition().above(4)).deflate(0.25);
                var visible = new it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap();
                boolean hiddenInGround = !EntityCulling.isVisible(client.level, eye, under, visible,
                    new net.minecraft.core.BlockPos.MutableBlockPos());
                boolean shownInAir = EntityCulling.isVisible(client.level, eye, above, visible,
                    new net.minecraft.core.BlockPos.MutableBlockPos());
                report.add((hiddenInGround && shownInAir ? "" : "FAIL ")
                    + "entity culling: under the ground hidden " + hiddenInGround
                    + ", in the air seen " + shownInAir);

                // Particles: totem particles left out and back.
                net.minecraft.client.particle.ParticleEngine engine = client.particleEngine;
                // Every test particle is spawned at the player's eyes.
                double px = eye.x, py = eye.y, pz = eye.z;
                // With totemMode 0 the engine must return null for a totem particle, and with
                // totemMode 1 it must return one.
                ParticleLimiter.reset();
                ParticleLimiter.totemMode = 0;
                boolean totemOff = engine.createParticle(
                    net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, px, py, pz, 0, 0, 0) == null;
                ParticleLimiter.totemMode = 1;
                boolean totemOn = engine.createParticle(
                    net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, px, py, pz, 0, 0, 0) != null;
                // Crits: one in four kept. Flames: at most three per tick.
                ParticleLimiter.critDivisor = 4;
                int kept = 0;
                for (int j = 0; j < 8; j++) {
                    if (engine.createParticle(
                        net.minecraft.core.particles.ParticleTypes.CRIT, px, py, pz, 0, 0, 0) != null) kept++;
                }
                ParticleLimiter.critDivisor = 1;
                ParticleLimiter.reset();
                // With a cap of 3 per tick, three of the six flames are expected. The firework
                // spark comes after the cap is reached and must still be created. A cap of 0 is
                // set again afterwards.
                ParticleLimiter.perTickCap = 3;
                int flames = 0;
                for (int j = 0; j < 6; j++) {
                    if (engine.createParticle(
                        net.minecraft.core.particles.ParticleTypes.FLAME, px, py, pz, 0, 0, 0) != null) flames++;
                }
                // a firework spark is kept over the cap
                boolean sparkPassed = engine.createParticle(
                    net.minecraft.core.particles.ParticleTypes.FIREWORK, px, py, pz, 0, 0, 0) != null;
                ParticleLimiter.perTickCap = 0;
                boolean particlesOk = totemOff && totemOn && kept == 2 && flames == 3 && sparkPassed;
                report.add((particlesOk ? "" : "FAIL ")
                    + "particles: totem left out " + totemOff + ", back " + totemOn
                    + ", crits kept 1 in 4: " + kept + "/8, cap 3 per tick: " + flames
                    + "/6, firework spark kept over the cap: " + sparkPassed);

                // Holograms: text far, text near, a name-only stand far and a
                // decorated stand far; only the far text and the far plain
                // stand are left out. Ids set by hand.
                net.minecraft.world.entity.Entity farText = ClientUtils.createTextEntity(true, client.level);
                // The two text entities are 40 and 10 blocks out along x. The report expects
                // culling past 32 blocks, so only the first may be left out.
                farText.setPos(eye.x + 40, eye.y, eye.z);
                net.minecraft.world.entity.Entity nearText = ClientUtils.createTextEntity(true, client.level);
                nearText.setPos(eye.x + 10, eye.y, eye.z);
                // an invisible stand showing only its custom name
                net.minecraft.world.entity.decoration.ArmorStand farStand = (net.minecraft.world.entity.decoration.ArmorStand)
                    ClientUtils.createTextEntity(false, client.level);
                farStand.setInvisible(true);
                farStand.setCustomNameVisible(true);
                farStand.setPos(eye.x, eye.y, eye.z + 40);
                // the same with a carved pumpkin on its head
                net.minecraft.world.entity.decoration.ArmorStand decorated = (net.minecraft.world.entity.decoration.ArmorStand)
                    ClientUtils.createTextEntity(false, client.level);
                decorated.setInvisible(true);
                decorated.setCustomNameVisible(true);
                decorated.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
                decorated.setPos(eye.x, eye.y, eye.z - 40);
                // Each of the four test entities gets its own negative id.
                farText.setId(-1001);
                nearText.setId(-1002);
                farStand.setId(-1003);
                decorated.setId(-1004);
                // The far invisible stand that shows only its name must be culled. The far stand
                // with a carved pumpkin on its head must not be, even though both are 40 blocks
                // out.
                boolean hologramsOk = HologramCulling.isCulled(farText) && !HologramCulling.isCulled(nearText)
                    && HologramCulling.isCulled(farStand) && !HologramCulling.isCulled(decorated);
                report.add((hologramsOk ? "" : "FAIL ")
                    + "holograms past 32 blocks left out (text far, text near, stand far, decorated stand far): "
                    + HologramCulling.isCulled(farText) + " " + HologramCulling.isCulled(nearText) + " "
                    + HologramCulling.isCulled(farStand) + " " + HologramCulling.isCulled(decorated));
                // Sign text: 40 blocks out is left out, 5 blocks out is kept.
                boolean signFar = HologramCulling.isSignTextCulled(BlockPos.containing(eye.x + 40, eye.y, eye.z));
                boolean signNear = HologramCulling.isSignTextCulled(BlockPos.containing(eye.x + 5, eye.y, eye.z));
                report.add((signFar && !signNear ? "" : "FAIL ")
                    + "sign text past 32 blocks left out (far, near): " + signFar + " " + signNear);

                // Emojis: typed names become emojis, the fire is drawn from
                // Twemoji, other symbols are kept as they are.
                String typed = Emojis.replaceNames("gg :fire: :thumbsup:");
                // The typed names must turn into exactly the characters in the expected string.
                // render must keep the non-emoji symbol and add the drawn piece. More than 3000
                // emojis must be known.
                Component drawn = Emojis.render(Component.literal("nice \uD83D\uDD25 \u25B6"));
                boolean emojisOk = typed.equals("gg \uD83D\uDD25 \uD83D\uDC4D")
                    && drawn.getString().contains("\uDB82\uDF07") // fire piece
                    && drawn.getString().contains("\u25B6") // native text kept as it is
                    && Emojis.count() > 3000;
                report.add((emojisOk ? "" : "FAIL ")
                    + "emojis: names to emojis \"" + typed + "\", fire drawn as Twemoji "
                    + drawn.getString().contains("\uDB82\uDF07") + ", "
                    + Emojis.count() + " emojis");

                // Battery mode caps the framerate while the PC runs on its
                // battery; plugged in, the limit stays off.
                BatteryFps.onBattery = true;
                // On battery, a 60 cap must lower 260 to 60 and leave 30 at 30, so it only lowers
                // the limit. Plugged in, 260 must stay 260. onBattery is set back to null
                // afterwards.
                BatteryFps.configure(true, 60);
                boolean onBattery = BatteryFps.limit(260) == 60
                    && BatteryFps.limit(30) == 30;
                BatteryFps.onBattery = false;
                BatteryFps.configure(true, 60);
                boolean plugged = BatteryFps.limit(260) == 260;
                BatteryFps.onBattery = null;
                report.add((onBattery && plugged ? "" : "FAIL ")
                    + "battery mode caps FPS on battery and not plugged in: "
                    + onBattery + " " + plugged);

                // A snapshot of the current entities with the state each has now.
                entityStates = new java.util.IdentityHashMap<>();
                for (net.minecraft.world.entity.Entity e : client.level.entitiesForRendering()) {
                    if (e instanceof EntityStateAccess access && access.amethyst$state() != null)
                        entityStates.put(e, access.amethyst$state());
                }

                // A chest placed by the server in front of the player, for the
                // block entity culling check.
                var server = client.getSingleplayerServer();
                net.minecraft.core.BlockPos chestNear = client.player.blockPosition().relative(client.player.getDirection(), 3);
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = client.level.dimension();
                if (server != null) {
                    // The block is set on the server thread through execute. Flag 3 combines the
                    // neighbour update and the update sent to clients, so the client receives the
                    // chest.
                    server.execute(() -> server.getLevel(dimension).setBlock(chestNear, Blocks.CHEST.defaultBlockState(), 3));
                }

                // The counter is reset just before the chest reaches the client. Step 24 then
                // requires that culling was asked about block entities at least once.
                EntityCulling.blockEntityChecks = 0;
                // The totem used up by the damage above counts as one pop.
                int pops = TotemPopCounter.popsOf(client.player.getUUID());
                report.add((pops == 1 ? "" : "FAIL ") + "totem pops counted for self: " + pops);

                report.add("looking at: " + (client.crosshairPickEntity == null ? "nothing"
                    : client.crosshairPickEntity.getType().toShortString()));
                report.add("food " + client.player.getFoodData().getFoodLevel()
                    + ", saturation " + client.player.getFoodData().getSaturationLevel());

                // This screenshot is taken on the spot, without a scheduled delay.
                takeScreenshot("14-new-modules");

                waitFor(5);
            }
            case 23 -> {
                net.minecraft.network.chat.MutableComponent base = net.minecraft.network.chat.Component
                    .translatable("screenshot.success", "test.png");
                Component message = ScreenshotMessage.decorate(client.gameDirectory, base);
                report.add((message != null && message != base ? "" : "FAIL ")
                    + "screenshot message with buttons: " + (message == null ? "none" : message.getString()));
                // The decorated message is sent to chat so that it shows in the
                // 15-screenshot-message screenshot taken at step 24, ten ticks later.
                if (message != null) ClientUtils.sendSystemMessage(message);

                waitFor(10);
            }
            case 24 -> {
                // Counts entities whose state object is still the very same one seen at step 22,
                // compared by reference. The line fails only when there were states to check and
                // none of them were kept.
                int checked = 0;
                for (var entry : entityStates.entrySet()) {
                    if (entry.getKey() instanceof EntityStateAccess access
                        && access.amethyst$state() == entry.getValue()) checked++;
                }
                report.add((!entityStates.isEmpty() && checked <= 0 ? "FAIL " : "") + "turbo entities: states kept for "
                    + entityStates.size() + " entities, same object a few frames later for "
                    + checked);

                int asked = EntityCulling.blockEntityChecks;
                report.add((asked > 0 ? "" : "FAIL ") + "block entity culling asked about the test chest: " + asked);

                takeScreenshot("15-screenshot-message");

                ClientUtils.setScreen(new HudEditorScreen(ModuleRegistry.get("crosshair").config()));
                waitFor(20);
            }
            case 25 -> {
                takeScreenshot("16-crosshair-editor");
                // The waypoint list screenshot is taken at step 26. Step 26 then runs the Xaero
                // import, so the screenshot shows the list before that import.
                ClientUtils.setScreen(new WaypointScreen(null));
                waitFor(20);
            }
            case 26 -> {
                takeScreenshot("16b-waypoints");
                report.add("waypoints in this world: " + Waypoints.all().size());
                // testXaeroImport returns its report line, and turns any exception into a FAIL
                // line, so the run continues either way.
                report.add(testXaeroImport(client));

                ClientUtils.setScreen(new WorldMapScreen(null));
                waitFor(30);
            }
            case 27 -> {
                takeScreenshot("16c-world-map");
                // Logs how many map regions exist after exploring this far.
                report.add("world map regions explored: " + WorldMap.regions().size());

                // Riding a horse, to see the horse inventory in the next step.
                ClientUtils.setScreen(null);
                // Mounts the tame NoAI horse summoned by setupCommands, so step 28 opens the horse
                // inventory.
                client.player.connection.sendCommand("ride @s mount @e[type=minecraft:horse,limit=1,sort=nearest]");
                waitFor(20);
            }
            case 28 -> {
                report.add("riding: " + (client.player.getVehicle() == null ? "nothing"
                    : client.player.getVehicle().getType().toShortString()));
                // Open the inventory the way the inventory key does.
                client.player.sendOpenInventory();
                // Twenty ticks for the inventory screen to open. Step 29 then requires a
                // HorseInventoryScreen, which the game opens only while riding a horse.
                waitFor(20);
            }
            case 29 -> {
                boolean open = ClientUtils.getScreen() instanceof net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
                report.add((open ? "" : "FAIL ") + "horse inventory open: " + open);
                takeScreenshot("16d-horse-inventory");
                ClientUtils.setScreen(null);
                // Dismounts before the horse is killed at step 30, and switches to third person to
                // show the player's own name tag.
                client.player.connection.sendCommand("ride @s dismount");

                // third person for the own name tag screenshot
                client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                waitFor(30);
            }
            case 30 -> {
                takeScreenshot("16e-own-name-tag");
                client.options.setCameraType(CameraType.FIRST_PERSON);

                // Shield and Overlay settings, then a zombie, a shield, armour
                // and glass walls for the next steps.
                setSetting("shield", "stun", Boolean.valueOf(true));
                setSetting("shield", "colors", Boolean.valueOf(true));
                setSetting("shield", "stun_alert", "Chat");
                setSetting("overlay", "hide_chestplate", Boolean.valueOf(true));
                setSetting("overlay", "hide_helmet", Boolean.valueOf(true));
                setSetting("overlay", "clear_glass", "Frame only");
                setSetting("overlay", "minimal_bobbing", Boolean.valueOf(true));
                // Shield lowering is set to 50 for the first-person checks at step 35. Step 36
                // sets it back to 0 for the comparison screenshot.
                setSetting("overlay", "shield_lower", Double.valueOf(50));
                // Kills the horse, summons a still, persistent, silent zombie two blocks ahead,
                // and gives the player an axe, a shield and armour. The two glass walls run from
                // one to three blocks ahead: plain glass two to the left and stained glass two to
                // the right.
                for (String command : new String[] {
                    "kill @e[type=minecraft:horse]",
                    "summon minecraft:zombie ^ ^ ^2 {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
                    "item replace entity @s weapon.mainhand with minecraft:iron_axe",
                    "item replace entity @s weapon.offhand with minecraft:shield",
                    "item replace entity @s armor.chest with minecraft:diamond_chestplate",
                    "item replace entity @s armor.head with minecraft:diamond_helmet",
                    "item replace entity @s armor.legs with minecraft:iron_leggings",
                    "fill ^2 ^ ^1 ^2 ^2 ^3 minecraft:glass",
                    "fill ^-2 ^ ^1 ^-2 ^2 ^3 minecraft:white_stained_glass",
                }) client.player.connection.sendCommand(command);

                waitFor(40);
            }
            case 31 -> {
                // Shield stun: an attack on the zombie is recorded, then the
                // shield break sound is played where it stands.
                stunTarget = null;
                // Looks for zombies within 6 blocks of the player. When several match, the last
                // one in the iteration is kept.
                for (net.minecraft.world.entity.Entity entity : client.level.entitiesForRendering()) {
                    if (entity.getType().toShortString().equals("zombie") && entity instanceof net.minecraft.world.entity.LivingEntity live
                        && live.distanceTo(client.player) < 6) stunTarget = live;
                }
                // waitFor advances the step, and the assignment then moves it to 35, so the run
                // picks up at the in-range step five ticks later.
                if (stunTarget == null) {
                    report.add("FAIL stun test: no zombie");
                    waitFor(5); // then jump to the in-range step
                    step = 35;
                    return;
                }
                stunCount = StunDetector.stunCount();
                hitMarkerCount = HitMarkers.hitCount();
                // The attack is marked first, and then the shield break sound is played at the
                // zombie's position. Step 32's landed hit should then count as a stun.
                StunDetector.markAttack(client.player, stunTarget);
                client.player.connection.sendCommand(String.format(
                    java.util.Locale.ROOT,
                    "playsound minecraft:item.shield.break player @s %.2f %.2f %.2f 1 1",
                    stunTarget.getX(), stunTarget.getY(), stunTarget.getZ()));
                waitFor(8);
            }
            case 32 -> {
                // A real attack through the game mode. It should land and complete the stun that
                // was set up at step 31.
                client.gameMode.attack(client.player, stunTarget);
                waitFor(30);
            }
            case 33 -> {
                // Exactly one stun and exactly one hit marker are expected above the step 31
                // baselines.
                int counted = StunDetector.stunCount();
                report.add((counted == stunCount + 1 ? "" : "FAIL ")
                    + "stun detected (disable sound, then a landed hit): " + (counted - stunCount));
                // the attack above landed, so exactly one marker fires
                int markers = HitMarkers.hitCount() - hitMarkerCount;
                report.add((markers == 1 ? "" : "FAIL ") + "hit marker on the landed hit: " + markers);
                // Reloads the chunks the way the Refresh module does. Only the report line records
                // it.
                ClientUtils.reloadLevelExtractor();
                report.add("chunks reloaded (Refresh module)");
                // A second landed hit with no shield sound before it. Step 34 requires that the
                // stun count is still only one above the baseline.
                client.gameMode.attack(client.player, stunTarget);
                waitFor(30);
            }
            case 34 -> {
                int after = StunDetector.stunCount();
                report.add((after == stunCount + 1 ? "" : "FAIL ")
                    + "plain hit not counted as a stun: " + (after == stunCount + 1));
                // Logs what StunDetector reports for the shield sounds on this version.
                report.add("shield sounds added on this version: " + StunDetector.soundsAdded());

                // A trident owned by the player, hanging above the zombie, and
                // the in-range tint with the player facing the zombie.
                int[] mine = UUIDUtil.uuidToIntArray(client.player.getUUID());
                tridentHitCount = HitMarkers.soundHitCount();
                targetPos = new double[] { stunTarget.getX(), stunTarget.getY() + 3, stunTarget.getZ() };
                ModuleRegistry.get("hitboxes").config().setEnabled(true);
                setSetting("hitboxes", "in_range_mobs", Boolean.valueOf(true));
                Hitboxes.setForced(true);
                inReach = InRangeTint.inReach(stunTarget);
                savedRotation = new float[] { client.player.getYRot(), client.player.getXRot() };
                // The player is aimed at the zombie's body, one block above its feet. Example:
                // zombie 2 blocks toward +z on level ground: dx 0 and dz 2 give yaw atan2(-0, 2) =
                // 0. With eyes about 1.62 above the feet, dy is about -0.62, and the pitch is
                // -atan2(-0.62, 2), about +17 degrees, looking slightly down.
                double dx = stunTarget.getX() - client.player.getX();
                double dz = stunTarget.getZ() - client.player.getZ();
                double dy = (stunTarget.getY() + 1) - client.player.getEyeY();
                client.player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                client.player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
                // The HUD is hidden for the in-range tint screenshot and shown again at step 35.
                ClientUtils.setHudHidden(true);
                // Locale.ROOT keeps a dot as the decimal separator in the command whatever the
                // system locale is. The trident hangs three blocks above the zombie, held there by
                // NoGravity.
                client.player.connection.sendCommand(String.format(
                    java.util.Locale.ROOT,
                    "summon minecraft:trident %.2f %.2f %.2f {NoGravity:1b,Owner:[I;%d,%d,%d,%d]}",
                    stunTarget.getX(), stunTarget.getY() + 3, stunTarget.getZ(),
                    mine[0], mine[1], mine[2], mine[3]));
                waitFor(10);
            }
            case 35 -> {
                takeScreenshot("17f-in-range-tint");
                ClientUtils.setHudHidden(false);
                client.player.setYRot(savedRotation[0]);
                client.player.setXRot(savedRotation[1]);
                // Passes only if the zombie was in reach when step 34 checked and at least one
                // body was drawn tinted.
                int tinted = InRangeTint.tintedCount;
                report.add((inReach && tinted > 0 ? "" : "FAIL ")
                    + "in-range colour: in reach " + inReach + ", bodies drawn tinted " + tinted);
                Hitboxes.setForced(false);
                setSetting("hitboxes", "in_range_mobs", Boolean.valueOf(false));
                ModuleRegistry.get("hitboxes").config().setEnabled(false);

                // FPS Mode: switched on it changes the options, switched off
                // it puts them back exactly as they were.
                String before = FpsModeOptions.snapshot();
                setSetting("fps_mode", "strength", "Strong");
                ModuleRegistry.get("fps_mode").config().setEnabled(true);
                String on = FpsModeOptions.snapshot();
                ModuleRegistry.get("fps_mode").config().setEnabled(false);
                String back = FpsModeOptions.snapshot();
                // Strong must turn clouds off and either set graphics to fast or set the weather
                // entry to 3. A mismatch adds the before and after snapshots to the report line.
                boolean fpsOk = on.contains("clouds=OFF") && (on.contains("x.graphics=FAST")
                    || on.contains("x.weather=3")) && back.equals(before);
                report.add((fpsOk ? "" : "FAIL ") + "FPS Mode on, then off puts settings back: "
                    + on + (fpsOk ? "" : " | before " + before + " | after " + back));

                // Maximum: render distance capped, the frame cap at 260 and
                // vsync off, all put back when switched off.
                setSetting("fps_mode", "maximum_mipmaps", Boolean.valueOf(false));
                setSetting("fps_mode", "strength", "Maximum");
                ModuleRegistry.get("fps_mode").config().setEnabled(true);
                String maximum = FpsModeOptions.snapshot();
                ModuleRegistry.get("fps_mode").config().setEnabled(false);
                String maximumOff = FpsModeOptions.snapshot();
                // Reads the number after ";render=" (8 characters long) up to the next semicolon.
                // Example: "...;render=8;fps=260..." gives 8, which passes the limit of at most 8.
                int renderAtMaximum = Integer.parseInt(maximum.substring(
                    maximum.indexOf(";render=") + 8,
                    maximum.indexOf(';', maximum.indexOf(";render=") + 8)));
                boolean maximumOk = renderAtMaximum <= 8 && maximum.contains(";fps=260")
                    && maximum.contains(";vsync=false") && maximumOff.equals(before);
                report.add((maximumOk ? "" : "FAIL ")
                    + "FPS Mode Maximum (render " + renderAtMaximum + ", frame cap) and back: "
                    + maximumOk + (maximumOk ? "" : " | on " + maximum + " | after " + maximumOff));
                // Puts the FPS Mode settings back to Light with mipmaps on, for the rest of the
                // run.
                setSetting("fps_mode", "strength", "Light");
                setSetting("fps_mode", "maximum_mipmaps", Boolean.valueOf(true));

                // The trident hit sound is played where the trident hangs, to the player only.
                // Step 36 expects it to count as one hit marker.
                client.player.connection.sendCommand(String.format(
                    java.util.Locale.ROOT,
                    "playsound minecraft:item.trident.hit player @s %.2f %.2f %.2f 1 1",
                    targetPos[0], targetPos[1], targetPos[2]));

                // The shield colour when ready and while on cooldown.
                var shield = client.player.getOffhandItem();
                // The shield colour is read twice, before and after a 400-tick cooldown on the
                // offhand shield. Two fixed colour values are expected. On a mismatch the offhand
                // item and the shield module state are added to the report.
                int ready = StunDetector.shieldColor(client.player, shield);
                client.player.getCooldowns().addCooldown(shield, 400);
                int broken = StunDetector.shieldColor(client.player, shield);
                boolean colorsOk = ready == 0xFF55FF55 && broken == 0xFFFF5555;
                report.add((colorsOk ? "" : "FAIL ") + "shield colours ready/disabled: "
                    + Integer.toHexString(ready) + " / " + Integer.toHexString(broken)
                    + (colorsOk ? "" : " (offhand " + shield + ", shield module "
                        + ModuleRegistry.get("shield").isEnabled() + ")"));

                // The shield in first person, lowered.
                float shieldLower = ShieldRenderer.shieldLowering(client.player, shield, "FIRST_PERSON_LEFT_HAND");
                report.add((shieldLower > 0 ? "" : "FAIL ") + "lower shield in first person: " + shieldLower);
                // The chestplate is hidden, the leggings are not.
                boolean chestOff = ShieldRenderer.hidesArmor(
                    client.player, net.minecraft.world.entity.EquipmentSlot.CHEST,
                    client.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST));
                boolean legsOff = ShieldRenderer.hidesArmor(
                    client.player, net.minecraft.world.entity.EquipmentSlot.LEGS,
                    client.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS));
                report.add((chestOff && !legsOff ? "" : "FAIL ") + "armor hidden: chestplate "
                    + chestOff + ", leggings " + legsOff);

                report.add("minimal view bobbing: " + ShieldRenderer.bobbing());

                // Turn around and look at the player from the front.
                client.player.setYRot(client.player.getYRot() + 180);
                client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);

                waitFor(60);
            }
            case 36 -> {
                // Wait while the clear glass is still reloading.
                String glass = ShieldRenderer.glassState();
                // Returning without advancing repeats this step on every tick while the glass is
                // reloading, up to 400 times. After that the state is reported as it is.
                if (glass.contains("reloading") && ++reloadWaits < 400) return;
                report.add((glass.equals("Frame only+stained") ? "" : "FAIL ")
                    + "clear glass loaded: " + glass);
                // the trident hit sound played in the previous step
                int tridentHits = HitMarkers.soundHitCount() - tridentHitCount;
                report.add((tridentHits == 1 ? "" : "FAIL ")
                    + "trident hit marker (your trident's hit sound): " + tridentHits);
                // The trident is removed before the shield screenshot. The second 180-degree turn
                // below brings the player's yaw back to its heading from before step 35.
                client.player.connection.sendCommand("kill @e[type=minecraft:trident]");
                takeScreenshot("19-shield-armor-glass");

                client.options.setCameraType(CameraType.FIRST_PERSON);
                client.player.setYRot(client.player.getYRot() + 180);
                client.player.connection.sendCommand("item replace entity @s weapon.mainhand with minecraft:shield");
                // The shield lowered, then not lowered, then without colours.
                scheduleStep("19b-low-shield", 15, () -> {
                    setSetting("overlay", "shield_lower", Double.valueOf(0));
                    scheduleStep("19c-shield-coloured", 4, () -> {
                        setSetting("shield", "colors", Boolean.valueOf(false));
                        scheduleStep("19d-shield-plain", 4, null);
                    });
                });
                // Minimap rebuilds while standing still, counted from here.
                client.player.connection.sendCommand("kill @e[type=minecraft:zombie]");
                ModuleRegistry.Module minimapModule = ModuleRegistry.get("minimap");
                minimapRebuilds = minimapModule != null && minimapModule.instance() instanceof MinimapModule moduleRebuilds
                    ? moduleRebuilds.rebuilds() : -1;
                waitFor(60);
            }
            case 37 -> {
                ModuleRegistry.Module minimapModule = ModuleRegistry.get("minimap");
                // The 60 ticks between steps 36 and 37 are about 3 seconds, and at most 12
                // rebuilds are allowed while standing still. A baseline of -1 fails the check.
                int fieldChanges = (minimapModule != null && minimapModule.instance() instanceof MinimapModule moduleRebuilds
                    ? moduleRebuilds.rebuilds() : -1) - minimapRebuilds;
                report.add((minimapRebuilds >= 0 && fieldChanges <= 12
                    ? "" : "FAIL ")
                    + "minimap rebuilds in 3 s standing still: " + fieldChanges);
                // Server limits sent as colour codes: fair, nether caves,
                // minimap off, reset.
                ColourCodes.handleMessage("§f§a§i§r§x§a§e§r§o");
                boolean fairPaper = !ColourCodes.entitiesAllowed() && !ColourCodes.cavesAllowed(false)
                    && ColourCodes.isEnabled();
                ColourCodes.handleMessage("§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r");
                boolean caveMinecraft = ColourCodes.cavesAllowed(true) && !ColourCodes.cavesAllowed(false);
                ColourCodes.handleMessage("§n§o§m§i§n§i§m§a§p");
                boolean cleared = !ColourCodes.isEnabled();
                ColourCodes.handleMessage("§r§e§s§e§t§x§a§e§r§o");
                boolean reset = ColourCodes.isEnabled() && ColourCodes.entitiesAllowed() && ColourCodes.cavesAllowed(false);
                report.add((fairPaper && caveMinecraft && cleared && reset ? "" : "FAIL ")
                    + "minimap follows server limits (fair, nether caves, off, reset): "
                    + fairPaper + " " + caveMinecraft + " " + cleared + " " + reset);

                // The minimap is darker at night.
                float darken = minimapModule != null && minimapModule.instance() instanceof MinimapModule night
                    ? night.skyBrightness() : -1;
                report.add((darken > 0 && darken < 0.6f ? "" : "FAIL ")
                    + "minimap darker at night: sky " + darken + ", sky darken " + client.level.getSkyDarken());

                // Map colours taken from the block textures, not the vanilla
                // map colours.
                int stone = MapColors.colorOf(Blocks.STONE);
                // Only the low 24 bits of the texture colour are compared with the vanilla stone
                // map colour, so the alpha does not count. The two must differ.
                boolean texturedOk = stone != 0 && (stone & 0xFFFFFF)
                    != net.minecraft.world.level.material.MapColor.STONE.col;
                report.add((texturedOk ? "" : "FAIL ") + "map colours from block textures (stone "
                    + Integer.toHexString(stone) + ")");

                // Waypoint beams: a beam piece is cut to the screen, a piece
                // wholly off screen is dropped.
                double[] beam = MinimapModule.clipBeam(-1e6, 50, 400, 60, -20, -20, 660, 380);
                boolean beamUp = beam != null && beam[0] > -20.01 && Math.abs(beam[2] - 400) < 1e-6
                    && MinimapModule.clipBeam(-1e6, -500, -900, -400, -20, -20, 660, 380) == null;
                report.add((beamUp ? "" : "FAIL ") + "waypoint beam pieces cut to the screen");

                // Temporary waypoints vanish when reached, chat-shared Xaero
                // waypoints are added.
                Waypoints.Waypoint temp = Waypoints.addTemporary(client.player.getBlockX() + 100,
                    client.player.getBlockY(), client.player.getBlockZ());
                boolean added = Waypoints.all().contains(temp);
                Waypoints.checkReached(temp.x + 0.5, temp.z + 0.5);
                boolean reached = !Waypoints.all().contains(temp);
                // A chat line in Xaero's sharing form. It is parsed and then accepted, and a
                // waypoint named "Shared spot" at x 123, z -456 must appear. It is removed again
                // after the check.
                Waypoints.handleChat("<Steve> xaero-waypoint:Shared spot:S:123:70:-456:3:false:0:Internal-overworld-waypoints");
                boolean chatShared = Waypoints.accept(Waypoints.lastShared());
                Optional<Waypoints.Waypoint> shared = Waypoints.all().stream()
                    .filter(w -> w.name.equals("Shared spot") && w.x == 123 && w.z == -456).findFirst();
                shared.ifPresent(Waypoints::remove);
                report.add((added && reached && chatShared && shared.isPresent() ? "" : "FAIL ")
                    + "temporary waypoint gone when reached, chat-shared waypoint added: "
                    + added + " " + reached + " " + chatShared + " " + shared.isPresent());

                // The minimap channels are announced to the server; the
                // minimap is switched off to check the server sees it.
                var integrated = client.getSingleplayerServer();
                // Uses the server-side player from the integrated server. Without one, both
                // network checks count as failed.
                var serverPlayer = integrated == null ? null
                    : integrated.getPlayerList().getPlayer(client.player.getUUID());
                var xaeroChannel = net.minecraft.resources.Identifier.fromNamespaceAndPath("xaerominimap", "main");
                var minimap = ModuleRegistry.get("minimap");
                boolean wasAnnounced = serverPlayer != null
                    && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(serverPlayer, xaeroChannel);
                // The client's registered global receivers are compared by their text ids. All
                // three channels must be present.
                var receivers = net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                    .getGlobalReceivers().stream().map(Object::toString).toList();
                boolean identifiersOk = receivers.contains("xaerominimap:main")
                    && receivers.contains("xaeroworldmap:main")
                    && receivers.contains("amethyst:minimap");
                report.add((identifiersOk ? "" : "FAIL ")
                    + "minimap announced to servers (amethyst, Xaero minimap and world map channels): "
                    + identifiersOk);
                // The minimap is switched off mid-session and ColourCodes is updated. Step 38 then
                // expects the server to no longer see the Xaero channel.
                minimap.config().setEnabled(false);
                ColourCodes.update();
                minimapSwitches = new boolean[] { wasAnnounced, false };

                setSetting("overlay", "hide_chestplate", Boolean.valueOf(false));
                setSetting("overlay", "hide_helmet", Boolean.valueOf(false));

                // The minimap settings, opened at its map and waypoint
                // sections; the next step scrolls them.
                settingsScreen = new HudEditorScreen(minimapModule != null ? minimapModule.config() : null)
                    .expand("section_map", "section_waypoints");
                ClientUtils.setScreen(settingsScreen);
                waitFor(10);
            }
            case 38 -> {
                // The server sees the minimap switched off.
                var integrated = client.getSingleplayerServer();
                var serverPlayer = integrated == null ? null
                    : integrated.getPlayerList().getPlayer(client.player.getUUID());
                // After ten ticks the server must no longer be able to send on the Xaero channel.
                // The minimap is then switched back on for the final check at step 39.
                minimapSwitches[1] = serverPlayer != null
                    && !net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(serverPlayer,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("xaerominimap", "main"));
                ModuleRegistry.get("minimap").config().setEnabled(true);
                ColourCodes.update();

                // Scroll well past the end of the settings list.
                for (int j = 0; j < 40; j++) settingsScreen.mouseScrolled(200, 200, 0, -1);

                waitFor(15);
            }
            case 39 -> {
                // Armour status, horizontal, in percent, on the right.
                ModuleRegistry.get("armor_status").config().setEnabled(true);
                setSetting("armor_status", "layout", "Horizontal");
                setSetting("armor_status", "value", "Percent");
                setSetting("armor_status", "side", "Right");
                var integrated2 = client.getSingleplayerServer();
                var selfPlayer = integrated2 == null ? null
                    : integrated2.getPlayerList().getPlayer(client.player.getUUID());
                boolean stillAnnounced = selfPlayer != null
                    && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(selfPlayer,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("xaerominimap", "main"));
                // Passes only if the channel was seen while on, gone while off, and seen again
                // after switching back on.
                boolean switchesOk = minimapSwitches[0] && minimapSwitches[1] && stillAnnounced;
                report.add((switchesOk ? "" : "FAIL ")
                    + "server sees the minimap switched mid-session (on, off, on again): "
                    + minimapSwitches[0] + " " + minimapSwitches[1] + " " + stillAnnounced);

                // The position is read as "current/maximum". It passes when the current value does
                // not exceed the maximum, for example "512/512".
                String[] scrolled = settingsScreen.scrollPosition().split("/");
                boolean clamped = Integer.parseInt(scrolled[0]) <= Integer.parseInt(scrolled[1]);
                report.add((clamped ? "" : "FAIL ") + "settings scroll stops at the end: " + settingsScreen.scrollPosition());
                takeScreenshot("20-minimap-settings");
                ClientUtils.setScreen(null);

                // Paint explored ground 600 blocks north, then read it back
                // with the minimap range on Maximum.
                int[] painted = new int[256];
                java.util.Arrays.fill(painted, 0xFFD04040);
                int chunkX = client.player.getBlockX() >> 4;
                int chunkZ = (client.player.getBlockZ() - 600) >> 4;
                for (int dx = -4; dx <= 4; dx++)
                    for (int dz = -2; dz <= 2; dz++)
                        WorldMap.putChunk(chunkX + dx, chunkZ + dz, painted);
                setSetting("minimap", "range", "Maximum");
                // Thirty ticks with the range on Maximum. Then the map is flushed, and the colour
                // at the middle of the centre chunk must be the painted one. The range goes back
                // to Normal afterwards.
                scheduleStep("20b-minimap-maximum", 30, () -> {
                    WorldMap.flush();
                    int south = WorldMap.colorAt(chunkX * 16 + 8, chunkZ * 16 + 8);
                    report.add((south == 0xFFD04040 ? "" : "FAIL ")
                        + "minimap view distance Maximum reads explored ground 600 blocks away: "
                        + Integer.toHexString(south));
                    setSetting("minimap", "range", "Normal");
                });
                waitFor(40);
            }
            case 40 -> {
                // Chat heads: a message from the player draws its face; the
                // name of the last face drawn is checked next step.
                ChatHeads.lastHead = null;
                client.player.connection.sendChat("chat heads test");

                takeScreenshot("17b-armor-row");
                ClientUtils.setScreen(new HudEditorScreen().cosmetics());
                waitFor(30);
            }
            case 41 -> {
                takeScreenshot("17-cosmetics");

                ClientUtils.setScreen(null);
                String head = ChatHeads.lastHead;
                // The last face drawn must carry the player's own name.
                report.add((client.player.getName().getString().equals(head) ? "" : "FAIL ")
                    + "chat heads: face for " + head);

                // Item lock: drop, swap and hand swap are refused for the
                // locked slot, and allowed again once it is unlocked.
                ModuleRegistry.get("item_lock").config().setEnabled(true);
                // The currently selected hotbar slot is locked. Drop, the swap click on that slot
                // and the hand swap must all be refused. After unlockAll, dropping must be allowed
                // again.
                ItemLock.lockSlots(new int[] { client.player.getInventory().getSelectedSlot() });
                boolean dropLocked = ItemLock.blocksDrop(client.player);
                boolean swapLocked = ItemLock.blocksClick(-999, client.player.getInventory().getSelectedSlot(), "SWAP", client.player);
                boolean handLocked = ItemLock.blocksHands(client.player);
                ItemLock.unlockAll();
                boolean unlocked = !ItemLock.blocksDrop(client.player);
                report.add((dropLocked && swapLocked && handLocked && unlocked ? "" : "FAIL ")
                    + "item lock (drop, swap, hands, unlocked again): "
                    + dropLocked + " " + swapLocked + " " + handLocked + " " + unlocked);

                // Double-press drop: the first press is held, the second
                // drops.
                if (!client.player.getMainHandItem().isEmpty()) {
                    ItemLock.setDoublePressDrop(true);
                    boolean firstPressed = ItemLock.blocksDrop(client.player);
                    boolean secondPassed = !ItemLock.blocksDrop(client.player);
                    ItemLock.setDoublePressDrop(false);
                    report.add((firstPressed && secondPassed ? "" : "FAIL ")
                        + "double-press drop: first press held " + firstPressed
                        + ", second drops " + secondPassed);
                }

                // Saturation tooltip: two rows added under the item name.
                List<Component> tip = new ArrayList<>(List.of(Component.literal("Golden Apple")));
                FoodTooltip.append(new ItemStack(Items.GOLDEN_APPLE), tip);
                report.add((tip.size() == 3 ? "" : "FAIL ") + "saturation tooltip rows: " + (tip.size() - 1));

                // Per-entity hitbox overrides, shown on the settings page.
                Hitboxes.setOverride("minecraft:wind_charge", false, 0xFF000000);
                Hitboxes.setOverride("minecraft:item", true, 0xFF000000);
                var hitboxesModule = ModuleRegistry.get("hitboxes").config();
                ClientUtils.setScreen(new HudEditorScreen(hitboxesModule).expand("section_per_entity"));
                scheduleStep("22-hitboxes-per-entity", 10, () -> {
                    Hitboxes.clearOverrides();
                    // The game's own pack screen is opened with a callback that ignores the chosen
                    // packs, and the vanilla preview is loaded. Step 42 runs the checks on both.
                    ClientUtils.setScreen(new PackSelectionScreen(
                        client.getResourcePackRepository(), repository -> {},
                        client.getResourcePackDirectory(),
                        Component.translatable("resourcePack.title")));
                    ResourcePackHelper.preview("vanilla");
                });
                waitFor(50);
            }
            case 42 -> {
                // The block is entered only once. Step 42 can be re-entered many times while it
                // waits for the online status further down.
                if (!resourcePacksChecked) {
                resourcePacksChecked = true;
                takeScreenshot("21-resource-packs");
                // Minecraft's own pack screen with the added switches and
                // the two pack lists.
                if (ClientUtils.getScreen() instanceof PackSelectionScreen packs
                    && packs instanceof ResourcePackHelper.PackSelectionAccess access) {
                    // Six visible added toggles are expected. The second list's bottom edge must
                    // be above the first's, meaning the selected list is shorter.
                    long controls = access.amethyst$toggles().stream().filter(b -> b.visible).count();
                    boolean twoLists = ((AbstractSelectionList<?>) access.amethyst$lists().get(1)).getBottom()
                        < ((AbstractSelectionList<?>) access.amethyst$lists().get(0)).getBottom();
                    boolean preview = ResourcePackHelper.isPreviewLoaded("vanilla");
                    // Colored String is flipped and flipped back. Only the flipped state may need
                    // a texture reload, and the restored state may not.
                    boolean flipped = ShieldRenderer.needsTextureReload();
                    Settings.coloredString = !Settings.coloredString;
                    boolean restored = ShieldRenderer.needsTextureReload();
                    Settings.coloredString = !Settings.coloredString;
                    // Show Incompatible pressed twice
                    access.amethyst$press(1);
                    access.amethyst$press(1);
                    long rebuilt = packs.children().stream()
                        .filter(w -> w instanceof net.minecraft.client.gui.screens.packs.TransferableSelectionList).count();
                    ResourcePackHelper.preview((String) null);
                    packs.onClose();
                    boolean ok = controls == 6 && twoLists && preview && !flipped
                        && restored && rebuilt == 2;
                    report.add((ok ? "" : "FAIL ")
                        + "resource packs: Minecraft's screen, " + controls
                        + " Lunar switches, Selected list shorter " + twoLists
                        + ", pack preview loaded " + preview
                        + ", Colored String needs a texture reload "
                        + (restored && !flipped)
                        + ", pack lists after Show Incompatible twice: " + rebuilt);
                } else {
                    report.add("FAIL resource packs: screen is "
                        + (ClientUtils.getScreen() == null ? "none" : ClientUtils.getScreen().getClass().getSimpleName()));
                }
                ClientUtils.setScreen(null);
                }

                // Without the online property, the status is only logged, and the run jumps to the
                // reload step at 45.
                if (!Boolean.getBoolean("amethyst.selftest.online")) {
                    report.add("online: " + OnlineStatus.describe() + " (online test not requested)");
                    step = 45;
                    return;
                }
                // Stays on this step until the client is online, the status reads "Offline…", or
                // 600 ticks have passed since the deadline was first asked for.
                if (!OnlineStatus.isOnline() && !OnlineStatus.describe().startsWith("Offline") && tick < onlineDeadline())
                    return;
                OnlineTest.start(client, report);
                waitFor(20);
            }
            case 43 -> {
                // Stays on step 43 until the online test reports done, and only then sets up the
                // tab-list screenshot.
                if (!OnlineTest.isDone()) return;
                // Cape and activity badge in the tab list.
                client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                client.player.setYRot(client.player.getYRot() + 180);
                client.options.keyPlayerList.setDown(true);
                waitFor(60);
            }
            case 44 -> {
                takeScreenshot("18-online-cape-badge");
                client.options.keyPlayerList.setDown(false);
                client.options.setCameraType(CameraType.FIRST_PERSON);
                OnlineTest.finish(client, report);
                waitFor(20);
            }
            case 45 -> {
                // A resource reload, to check the loading screen.
                if (Boolean.getBoolean("amethyst.selftest.online") && !OnlineTest.isDone())
                    return;
                client.reloadResourcePacks();
                // Fourteen ticks into the reload, the loading overlay should still be showing, for
                // step 46's screenshot and check.
                waitFor(14);
            }
            case 46 -> {
                boolean loading = ClientUtils.getOverlay() instanceof LoadingScreen.LoadingOverlay;
                takeScreenshot("22-loading-screen");
                report.add((loading && LoadingScreen.isActive() ? "" : "FAIL ")
                    + "loading screen on a reload: Amethyst's (" + LoadingScreen.describe() + ") " + loading);
                waitFor(1);
            }
            case 47 -> {
                // wait until the reload has finished
                if (ClientUtils.getOverlay() != null) return;
                report.add("PASS all steps");
                waitFor(20);
            }
            // Any step past 47 ends the run. The report is written and the game stops.
            default -> writeReportAndStop(client);
        }
    }

    /**
     * The Xaero's Minimap waypoint import: writes a waypoint file where Xaero's
     * Minimap keeps it for this world, imports it and deletes the xaero folder
     * again.
     */
    private static String testXaeroImport(Minecraft client) {
        try {
            // Takes the folder name of the single-player world, the last element of its normalized
            // absolute path.
            String path = client.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .toAbsolutePath().normalize().getFileName().toString();
            Path xaero = client.gameDirectory.toPath().resolve("xaero/minimap");
            // Underscores in the world name are written as "%us%", and the overworld folder is
            // dim%0, giving a path like xaero/minimap/<name>/dim%0.
            xaero = xaero.resolve(path.replace("_", "%us%")).resolve("dim%0");
            Files.createDirectories(xaero);
            // The file holds a "#" header and one waypoint, "Xaero test" at x 100, y 70, z -200.
            // The import must add a waypoint with that name and those x and z.
            Files.writeString(xaero.resolve("mw$default_1.txt"),
                "#\nwaypoint:Xaero test:XT:100:70:-200:9:false:0:gui.xaero_default:false:0:0:false\n");
            int added = Waypoints.importXaero();
            boolean imported = Waypoints.all().stream().anyMatch(w ->
                w.name.equals("Xaero test") && w.x == 100 && w.z == -200);
            // The whole xaero folder under the game directory is deleted afterwards. Reverse order
            // puts each entry before its parent folder, so files and subfolders are removed before
            // the folders that hold them.
            Files.walk(client.gameDirectory.toPath().resolve("xaero"))
                .sorted(java.util.Comparator.reverseOrder())
                .forEach(f -> f.toFile().delete());
            return (imported ? "" : "FAIL ") + "xaero import: " + added
                + " added, test waypoint present: " + imported;
        } catch (Exception e) {
            // Any failure, including a missing integrated server, becomes a FAIL line instead of
            // stopping the run.
            return "FAIL xaero import: " + e;
        }
    }

    private static int onlineDeadline() {
        // The first call fixes the start, so later calls return the same deadline. With tick 3000
        // at the first call, the deadline is 3600.
        if (baseTick == 0) baseTick = tick;
        return baseTick + 600; // thirty seconds for the network check
    }

    /**
     * Sets the first setting of the module whose id matches. If none matches, only a FAIL line is
     * added, and the test goes on without the change.
     */
    private static void setSetting(String moduleId, String settingId, Object value) {
        ModuleRegistry.Module module = ModuleRegistry.get(moduleId);
        for (Setting setting : module.config().settings()) {
            if (setting.id.equals(settingId)) {
                setting.set(value);
                return;
            }
        }
        report.add("FAIL no setting " + moduleId + "." + settingId);
    }

    /**
     * The launcher link checks, run on the title screen: cosmetics and look
     * requests to the launcher, then the account switch.
     */
    private static void runLauncherStep(Minecraft client) {
        switch (launcherStep) {
            case 0 -> {
                takeScreenshot("0-title-switcher");
                // Without the launcher, the session is swapped to the same account so the in-game
                // account switch still runs. launcherStep 4 then hands control to the main step 1
                // on the next tick.
                if (!LauncherApi.isAvailable()) {
                    report.add("launcher link: not available (game not started by the launcher)");
                    // Without the launcher, swap the session to the current
                    // account to check the in-game account switch.
                    try {
                        User current = client.getUser();
                        AccountSwitcher.switchAccount(
                            current.getName(), current.getProfileId(), current.getAccessToken());
                        report.add("session swap with current account: ok, now " + client.getUser().getName());
                    } catch (RuntimeException | LinkageError e) {
                        report.add("FAIL session swap: " + e);
                    }
                    launcherStep = 4;
                    return;
                }
                // The link is started before the requests are sent. The two requests run at the
                // same time, and their results land in the report whenever they complete.
                LauncherLink.start();
                JsonObject cosmetics = new JsonObject();
                cosmetics.addProperty("cmd", "cosmetics");
                cosmetics.addProperty("uuid", client.getUser().getProfileId().toString());
                // A successful answer is expected to hold "skins" and "capes" arrays and a
                // "profile" object. The profile either carries an error text or its own "capes"
                // array.
                LauncherApi.request(cosmetics)
                    .whenComplete((response, error) -> report.add(error != null
                        ? "FAIL cosmetics link: " + LauncherApi.describe(error)
                        : "cosmetics link: " + response.getAsJsonArray("skins").size() + " library skins, "
                            + response.getAsJsonArray("capes").size() + " library capes, profile "
                            + (response.getAsJsonObject("profile").has("error")
                                ? "error " + response.getAsJsonObject("profile").get("error").getAsString()
                                : "ok, " + response.getAsJsonObject("profile").getAsJsonArray("capes").size() + " Minecraft capes")));
                JsonObject look = new JsonObject();
                look.addProperty("cmd", "look");
                look.addProperty("uuid", client.getUser().getProfileId().toString());
                LauncherApi.request(look)
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            report.add("FAIL look link: " + LauncherApi.describe(error));
                            return;
                        }
                        // The cape's "file" string when the answer holds a cape object, otherwise
                        // an empty string. Any non-null value tells stage 1 that an answer
                        // arrived.
                        launcherCape = response.has("cape") && response.get("cape").isJsonObject()
                            ? response.getAsJsonObject("cape").get("file").getAsString() : "";
                        report.add("look link: launcher cape " + (launcherCape.isEmpty() ? "none" : Path.of(launcherCape).getFileName()));
                    });
                // Sixty ticks for both requests to answer before the accounts panel screenshot.
                waitTicks = 60;
                launcherStep = 1;
            }
            case 1 -> {
                takeScreenshot("0b-accounts-panel");
                // The cape the launcher reported must be the one worn.
                if (launcherCape != null) {
                    // Compared only when the look answer has arrived. No selected cape counts as
                    // an empty string, so it matches a launcher that reported none.
                    String wearing = CapeManager.getSelected() == null ? "" : CapeManager.getSelected();
                    report.add((wearing.equals(launcherCape) ? "" : "FAIL ")
                        + "look sync: wearing the launcher's cape: " + wearing.equals(launcherCape));
                }
                report.add(LauncherLink.accountsReport());
                report.add(LauncherLink.linkReport());
                // Stage 2 measures its thirty-second limit from this tick.
                launcherStartTick = tick;
                launcherStep = 2;
            }
            case 2 -> {
                // Wait for the link to answer or give up after thirty seconds.
                if (LauncherLink.isWaiting() && tick - launcherStartTick < 600) return;
                report.add(LauncherLink.statusReport() + " after " + (tick - launcherStartTick) + " ticks");
                waitTicks = 40;
                launcherStep = 3;
            }
            default -> {
                // The last stage for any value past 2: the screenshot after the switch is taken
                // and the link is finished. Reaching 4 returns control to the main switch.
                takeScreenshot("0c-after-switch");
                LauncherLink.finish();
                launcherStep = 4;
            }
        }
    }

    private static void waitFor(int ticks) {
        // The step advances now, but its code runs only after the countdown reaches zero.
        waitTicks = ticks;
        step++;
    }

    /** Presses the button whose label is {@code label}, if the screen has one. */
    static boolean pressButton(Screen screen, String label) {
        // Only active buttons whose displayed text equals label are considered, and the first
        // match is pressed. Inactive buttons are skipped even when their label matches.
        for (var child : screen.children()) {
            if (child instanceof AbstractButton button && button.active && button.getMessage().getString().equals(label)) {
                ClientUtils.pressButton(button);
                return true;
            }
        }
        return false;
    }

    private static void writeReportAndStop(Minecraft client) {
        try {
            List<String> lines;
            // Iterating a synchronizedList needs its own lock, so the lines are copied under it
            // before the file is written.
            synchronized (report) {
                lines = new ArrayList<>(report);
            }
            // The report is written as UTF-8 to amethyst-selftest.txt in the game directory,
            // replacing any earlier report.
            Files.write(Path.of(client.gameDirectory.getPath(), "amethyst-selftest.txt"), lines, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            System.err.println("[amethyst] cannot write self-test report: " + e);
        }
        // The game is stopped even when the report could not be written. In that case only the
        // error line on standard error remains.
        client.stop();
    }
}
