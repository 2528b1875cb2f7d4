/*
 * Runs a scripted client self-test from the end-of-tick callback and writes a pass/fail report
 * before stopping the game. Each tick, onTick first fires any due scheduled screenshot, then
 * checks the overall timeout, then either idles through waitTicks or runs the current step of a
 * numbered sequence. That sequence covers title-screen launcher checks, menu and HUD screens, a
 * created test world, module and cosmetic checks, and optional online tests. A step usually does
 * its work once, then calls waitFor, which sets the idle count and advances the step. Polling
 * steps return early instead, so they run again on the next tick. Every result goes into REPORT as
 * a line, prefixed "FAIL " when a check does not hold.
 */
package dev.amethyst.client.bench;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import dev.amethyst.client.config.BackgroundState;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.platform.ClientHelper;
import dev.amethyst.client.platform.SessionSwapper;
import dev.amethyst.client.cosmetics.CapeManager;
import dev.amethyst.client.cosmetics.CapeSwitcher;
import dev.amethyst.client.cosmetics.NameTagVisibility;
import dev.amethyst.client.cosmetics.SkinLoader;
import dev.amethyst.client.cosmetics.SkinManager;
import dev.amethyst.client.feature.chat.ScreenshotMessages;
import dev.amethyst.client.feature.combat.ShieldStunTracker;
import dev.amethyst.client.feature.combat.TotemTracker;
import dev.amethyst.client.feature.render.FogRenderer;
import dev.amethyst.client.feature.render.FreeLook;
import dev.amethyst.client.feature.render.HudState;
import dev.amethyst.client.feature.render.HudTicker;
import dev.amethyst.client.feature.render.Hitboxes;
import dev.amethyst.client.gui.CrosshairEditorScreen;
import dev.amethyst.client.gui.HudEditorScreen;
import dev.amethyst.client.gui.WaypointsScreen;
import dev.amethyst.client.hud.HudLayout;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.map.OptionsSaver;
import dev.amethyst.client.map.WaypointManager;
import dev.amethyst.client.module.Keybinds;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.online.AuxTicker;
import dev.amethyst.client.remote.LauncherSync;
import dev.amethyst.client.remote.TitleBackgrounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Automated test walk, only active with -Damethyst.selftest=true. Steps through
 * the title screen and a fresh test world, takes screenshots along the way and
 * writes the report to amethyst-selftest.txt before stopping the game.
 */
public final class SelfTest {
  /**
   * Modules switched on in step 2, while still on the title screen, before the second menu
   * screenshot.
   */
  private static final String[] MENU_MODULES = {"fps", "cps", "ping", "keystrokes",
      "armor_status", "coordinates", "direction", "toggle_sprint", "zoom"};

  /**
   * Modules switched on in step 14 once the player is in the world. Unlike MENU_MODULES, each id
   * is checked for a missing registry entry.
   */
  private static final String[] WORLD_MODULES = {"server_address", "view_angles",
      "potion_effects", "combo", "reach_display", "attack_indicator", "totem_counter",
      "potion_counter", "cooldowns", "tnt_countdown", "hit_color", "crosshair",
      "freelook", "weather_changer", "time_changer", "chat", "tab_list", "scoreboard",
      "boss_bar", "scrollable_tooltips", "screenshot_helper"};

  /**
   * Sent as server commands in step 14, in this order, to give the world-side HUD modules
   * something to show: a sidebar and list objective, a boss bar, effects, countable items, a
   * floating TNT and a still pig. The pig is the target of the hit-colour damage in step 19.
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
   * Modules enabled in step 21 for the visual checks that follow.
   */
  private static final String[] VISUAL_MODULES = {"fullbright", "fov_changer",
      "glint_colorizer", "totem_pops", "saturation", "minimap", "world_map",
      "hitboxes", "fog", "shield", "shulker_preview", "overlay"};

  private static final String[] VISUAL_COMMANDS = {
      "gamemode survival",
      "time set midnight",
      "item replace entity @s weapon.offhand with minecraft:totem_of_undying",
      "damage @s 50",
      "summon minecraft:horse ^ ^ ^3 {NoAI:1b,Tame:1b}",
      "item replace entity @s weapon.offhand with minecraft:golden_carrot 4",
      "effect give @s minecraft:hunger 3 200",
      "item replace entity @s weapon.mainhand with minecraft:diamond_sword[enchantments={sharpness:1}]"};

  /**
   * Synchronized because the launcher, background-download and online-test callbacks add lines
   * alongside the tick thread. finish writes it to disk in insertion order.
   */
  private static final List<String> REPORT = Collections.synchronizedList(new ArrayList<>());
  /**
   * Index of the main sequence in onTick. Values past the last case, such as 99 or 45, fall to
   * default and finish the run.
   */
  private static int step;
  /**
   * Progress of runTitleSwitcher. 0 to 3 are its phases and 4 means done, which lets step 1 run
   * its own case.
   */
  private static int titleStep;
  /**
   * Tick count when the launcher sync wait began, used for the 600-tick limit in titleStep 2.
   */
  private static int titleMark;
  /**
   * Set by the "look" reply handler and read on a later tick, hence volatile. It stays null when
   * no reply has come, which makes titleStep 1 skip its cape comparison.
   */
  private static volatile String launcherCape;
  /**
   * Remaining idle ticks. While above zero, onTick returns before running any step, but scheduled
   * screenshots still fire.
   */
  private static int waitTicks;
  /**
   * Counts every end-of-tick since registration, including idle ticks. Used for the timeout,
   * schedule delays and polling intervals.
   */
  private static int ticks;
  /**
   * Zombie found in step 31. It is attacked in steps 32 and 33 and checked for a riding tag in
   * step 38.
   */
  private static LivingEntity stunTarget;
  /**
   * Stun count before the shield test. Both stun checks compare against baseline + 1.
   */
  private static int stunBaseline;
  /**
   * Polls spent in step 36 waiting for the clear-glass state to leave "reloading". It is never
   * reset, so the 400-poll limit covers the whole run.
   */
  private static int reloadPolls;

  private SelfTest() {}

  /**
   * Must be called once at client start. Without the amethyst.selftest system property it does
   * nothing at all.
   */
  public static void init() {
    if (!Boolean.getBoolean("amethyst.selftest")) return;
    // Hooking END_CLIENT_TICK makes onTick the only driver of the run, once per client tick.
    ClientTickEvents.END_CLIENT_TICK.register(SelfTest::onTick);
    // STARTUP_MODULES is declared further down but is still filled when this runs, because static
    // field initializers finish before any static method can be called. A missing id here would
    // throw, because get's result is used without a null check.
    for (String id : STARTUP_MODULES) {
      ModuleRegistry.get(id).instance().setEnabled(true);
    }
    REPORT.add("modules on during start-up: " + STARTUP_MODULES.length);
  }

  /**
   * Modules switched on already in init(), to exercise the start-up enable path.
   */
  private static final String[] STARTUP_MODULES = {"toggle_sprint", "glint_colorizer",
      "fullbright", "fov_changer", "crosshair", "screenshot_helper", "saturation",
      "totem_pops", "zoom", "freelook", "weather_changer", "time_changer"};

  /**
   * Every screenshot gets a REPORT line, so the report shows the order in which images were
   * requested.
   */
  private static void takeScreenshot(String name) {
    ClientHelper.takeScreenshot("amethyst-selftest-" + name + ".png");
    REPORT.add("screenshot " + name);
  }

  // A screenshot due a number of ticks later, with an optional action after it
  private static String pendingShot;
  /**
   * Value of ticks at which pendingShot is due. There is only one slot, so a new schedule call
   * replaces any shot not yet taken.
   */
  private static int pendingShotTick;
  /**
   * Runs right after the pending shot and may call schedule again to chain further shots.
   */
  private static Runnable pendingAction;
  /**
   * Zero means not armed yet. armDeadline sets it on first use.
   */
  private static int deadlineTick;

  /**
   * The shot fires on the first tick where ticks has reached ticks + delay. For example, scheduled
   * at tick 500 with delay 3, it is taken at tick 503 regardless of waitTicks.
   */
  private static void schedule(String shot, int delay, Runnable action) {
    pendingShot = shot;
    pendingShotTick = ticks + delay;
    pendingAction = action;
  }

  private static void onTick(Minecraft client) {
    ticks++;
    // Runs before the timeout and idle checks, so chained screenshots keep firing while a step is
    // waiting.
    if (pendingShot != null && ticks >= pendingShotTick) {
      takeScreenshot(pendingShot);
      // Both slots are cleared before the action runs. This lets an action schedule the next shot;
      // clearing afterwards would wipe that chained schedule.
      pendingShot = null;
      Runnable action = pendingAction;
      pendingAction = null;
      if (action != null) action.run();
    }
    // 6600 ticks, about five and a half minutes at 20 ticks per second, bounds the whole run.
    // finish still writes the partial report.
    if (ticks > 110 * 60) {
      REPORT.add("FAIL timeout at step " + step);
      finish(client);
      return;
    }
    // Example: waitFor(20) on tick T sets 20, ticks T+1 to T+20 count it down to 0, and the next
    // step runs on tick T+21.
    if (waitTicks > 0) {
      waitTicks--;
      return;
    }
    // The title-screen launcher checks run before step 1
    if (step == 1 && titleStep < 4) {
      // Step 1's own case runs only after runTitleSwitcher has reached titleStep 4. Until then,
      // each active tick goes to the title checks.
      runTitleSwitcher(client);
      return;
    }

    switch (step) {
      case 0 -> {
        // Polls until the title screen shows with no overlay. Turning off pauseOnLostFocus keeps
        // the game from pausing if the window loses focus during the run.
        if (ClientHelper.getScreen() instanceof TitleScreen && !ClientHelper.hasOverlay()) {
          client.options.pauseOnLostFocus = false;
          // Sets the idle time and step directly rather than through waitFor, which would do the
          // same.
          waitTicks = 40;
          step++;
        }
      }
      case 1 -> {
        takeScreenshot("1-title");
        ClientHelper.setScreen(new HudEditorScreen());
        waitFor(20);
      }
      case 2 -> {
        takeScreenshot("2-menu");
        // Enabled only after the plain menu shot, so "2-menu" and "3-menu-settings" show the menu
        // before and after these modules.
        for (String id : MENU_MODULES) ModuleRegistry.get(id).instance().setEnabled(true);
        ClientHelper.setScreen(new HudEditorScreen(ModuleRegistry.get("keystrokes").instance())
            .focusSetting("text_color"));
        waitFor(20);
      }
      case 3 -> {
        takeScreenshot("3-menu-settings");
        // Optional test skin read from a file
        String skin = System.getProperty("amethyst.selftest.skin");
        // The skin file is optional. A read failure is reported but does not stop the run.
        if (skin != null) {
          try {
            SkinManager.apply(SkinLoader.load("selftest_skin",
                Files.readAllBytes(Path.of(skin))), false);
          } catch (IOException e) {
            REPORT.add("FAIL test skin: " + e);
          }
        }
        ClientHelper.setScreen(new HudEditorScreen().cosmeticsTab());
        waitFor(60);
      }
      case 4 -> {
        takeScreenshot("3b-cosmetics-title");
        // Three screenshots a few ticks apart, then the next two views
        schedule("3b-f1", 3, () -> schedule("3b-f2", 3, () -> schedule("3b-f3", 3, () -> {
          ClientHelper.setScreen(new HudEditorScreen().cosmeticsBack());
          schedule("3b2-cosmetics-back", 15,
              () -> ClientHelper.setScreen(new HudEditorScreen().backgroundsTab()));
        })));
        // The download result arrives through the callback and is reported whenever it completes,
        // not at a fixed step.
        TitleBackgrounds.select("snowy_peaks").whenComplete((v, e) -> REPORT.add(
            (e == null ? "" : "FAIL ") + "title background download: "
                + (e == null ? "ok" : e.getMessage())));
        // The long wait gives the background download time before step 5 takes its screenshot and
        // step 6 reads isReady.
        waitFor(240);
      }
      case 5 -> {
        takeScreenshot("3c-backgrounds");
        ClientHelper.setScreen(new TitleScreen());
        waitFor(40);
      }
      case 6 -> {
        takeScreenshot("3d-title-snowy-peaks");
        REPORT.add("title background: " + BackgroundState.current
            + ", ready " + TitleBackgrounds.isReady("snowy_peaks"));
        // Switches back to the default background so later title shots are not affected by the
        // test background.
        TitleBackgrounds.select("default");
        waitFor(10);
      }
      case 7 -> {
        ClientHelper.setScreen(HudLayout.editorScreen());
        waitFor(20);
      }
      case 8 -> {
        takeScreenshot("4-hud-editor-title");
        ClientHelper.setScreen(new TitleScreen());
        // Steps 9 and 10 poll for the results of this call: the create-world screen, then the
        // joined world.
        ClientHelper.openTestWorld();
        waitFor(40);
      }
      case 9 -> {
        // Does nothing until the create-world screen appears. If it never does, only the overall
        // timeout ends the run.
        if (ClientHelper.getScreen() instanceof CreateWorldScreen screen) {
          ClientHelper.setScreen(screen);
          // The label is looked up through the current language, so the match works whatever
          // language the client uses.
          if (pressButton(screen, Component.translatable("selectWorld.create").getString())) {
            REPORT.add("created test world");
            step++;
          } else {
            REPORT.add("FAIL no Create button");
            finish(client);
          }
        }
      }
      case 10 -> {
        // Polls until a level and player exist and no screen is open. Until then the step stays at
        // 10.
        if (client.level == null || client.player == null
            || ClientHelper.getScreen() != null) {
          // Reports every 100 ticks and screenshots every 400, so a stuck join leaves traces
          // without flooding the report.
          if (ticks % 100 == 0) {
            Screen screen = ClientHelper.getScreen();
            REPORT.add("waiting for world, screen: "
                + (screen == null ? "none" : screen.getClass().getName())
                + ", level: " + (client.level != null));
            if (ticks % 400 == 0) takeScreenshot("stuck-" + ticks);
            // Step through pre-join dialogs
            if (screen != null) {
              // Tries the labels in order and presses at most one button per poll. A chain of
              // dialogs is cleared one per 100 ticks.
              for (String key : new String[] {"selectWorld.create", "gui.proceed",
                  "gui.yes", "gui.continue", "gui.done", "selectWorld.backupJoinSkipButton"}) {
                if (pressButton(screen, Component.translatable(key).getString())) {
                  REPORT.add("pressed " + key);
                  break;
                }
              }
            }
          }
        } else {
          // Once in the world, waits 100 ticks for the world to settle before the first in-world
          // screenshot.
          waitFor(100);
        }
      }
      case 11 -> {
        takeScreenshot("5-hud-world");
        // Setting the zoom state directly, without a key press, gives the zoom module something to
        // draw for shot 6.
        HudState.zooming = true;
        waitFor(30);
      }
      case 12 -> {
        takeScreenshot("6-zoom");
        HudState.zooming = false;
        ClientHelper.setScreen(HudLayout.editorScreen());
        waitFor(20);
      }
      case 13 -> {
        takeScreenshot("7-hud-editor-world");
        ClientHelper.setScreen(new HudEditorScreen());
        waitFor(20);
      }
      case 14 -> {
        takeScreenshot("8-menu-world");
        ClientHelper.setScreen(null);
        // Missing ids are reported and skipped rather than throwing, so one absent module does not
        // end the run.
        for (String id : WORLD_MODULES) {
          ModuleRegistry.Module m = ModuleRegistry.get(id);
          if (m == null) REPORT.add("FAIL module missing: " + id);
          else m.instance().setEnabled(true);
        }
        setSetting("weather_changer", "weather", "Thunder");
        setSetting("time_changer", "preset", "Sunset");
        setSetting("screenshot_helper", "copy", false);
        // Commands go to the integrated server and take effect on later ticks, hence the 60-tick
        // wait before shot 9.
        for (String command : WORLD_COMMANDS) client.player.connection.sendCommand(command);
        REPORT.add("active modules: " + ModuleRegistry.active().size());
        waitFor(60);
      }
      case 15 -> {
        takeScreenshot("9-m3-world");
        // Holding the player-list key down programmatically shows the tab list for the next shot.
        // Step 16 releases it.
        client.options.keyPlayerList.setDown(true);
        waitFor(10);
      }
      case 16 -> {
        takeScreenshot("10-tab-list");
        client.options.keyPlayerList.setDown(false);
        FreeLook.active = true;
        waitFor(5);
      }
      case 17 -> {
        REPORT.add("freelook looking: " + FreeLook.isLooking());
        // Freelook is switched on in step 16 with a 5-tick gap before it is turned here, and the
        // view is checked 20 ticks later.
        FreeLook.turn(140, 15);
        waitFor(20);
      }
      case 18 -> {
        takeScreenshot("11-freelook");
        FreeLook.active = false;
        waitFor(10);
      }
      case 19 -> {
        REPORT.add("freelook released, camera: "
            + client.options.getCameraType());
        // Damages the nearest pig by 1 so the hit-colour shot three ticks later can catch the
        // damage tint.
        client.player.connection.sendCommand(
            "damage @e[type=minecraft:pig,limit=1,sort=nearest] 1");
        waitFor(3);
      }
      case 20 -> {
        takeScreenshot("12-hit-colour");
        Window window = client.getWindow();
        REPORT.add("window: " + window.getScreenWidth() + "x" + window.getScreenHeight()
            + ", fullscreen option: " + client.options.fullscreen().get()
            + ", borderless requested: " + Boolean.getBoolean("amethyst.borderless"));
        if (Boolean.getBoolean("amethyst.selftest.elytra")) {
          client.player.connection.sendCommand(
              "item replace entity @s armor.chest with minecraft:elytra");
        }
        // The local cape should resolve onto the own player; back view for the shot
        if (CapeManager.texture() != null) {
          // The camera switches to the back view only when a cape is set, so the screenshot shows
          // it.
          boolean assigned = CapeManager.texture()
              .equals(ClientHelper.getCapeTexture(client.player));
          REPORT.add((assigned ? "" : "FAIL ") + "local cape on own player: " + assigned);
          client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        } else {
          REPORT.add("local cape: none set");
        }
        waitFor(20);
      }
      // Swap the cape while playing and back off again
      case 21 -> {
        takeScreenshot("13-cape");
        if (Boolean.getBoolean("amethyst.selftest.elytra")) {
          client.player.connection.sendCommand(
              "item replace entity @s armor.chest with minecraft:air");
        }
        String other = System.getProperty("amethyst.selftest.cape2");
        if (other != null) {
          // Short-circuit order matters: the selected-file and texture checks run only if select
          // returned true. Any false step reports FAIL.
          boolean swapped = CapeSwitcher.select(other, 150)
              && other.equals(CapeManager.selectedFile())
              && CapeManager.texture() != null
              && CapeManager.texture().equals(
              ClientHelper.getCapeTexture(client.player));
          REPORT.add((swapped ? "" : "FAIL ") + "cape switched while playing: " + swapped);
          // Turns the cape off again, then checks that no texture remains.
          CapeSwitcher.select(null, 100);
          REPORT.add((CapeManager.texture() == null ? "" : "FAIL ")
              + "cape off while playing: " + (CapeManager.texture() == null));
        }
        client.options.setCameraType(CameraType.FIRST_PERSON);
        for (String id : VISUAL_MODULES) {
          ModuleRegistry.Module m = ModuleRegistry.get(id);
          if (m == null) REPORT.add("FAIL module missing: " + id);
          else m.instance().setEnabled(true);
        }
        setSetting("crosshair", "shape", "Custom");
        setSetting("glint_colorizer", "item_color", 0xFF46C784);
        setSetting("minimap", "shape", "Circle");
        setSetting("minimap", "rotate", true);
        for (String command : VISUAL_COMMANDS) client.player.connection.sendCommand(command);
        // A "Base" waypoint 30 blocks ahead of the player
        client.player.setXRot(25);
        // The pitch is set on the line above, before reading the look vector. The waypoint's x and
        // z are the player position plus 30 times the look vector's x and z, and its y is the
        // player's block Y.
        Vec3 look = client.player.getLookAngle();
        // The int casts truncate toward zero, so -12.7 becomes -12, not -13.
        WaypointManager.add("Base",
            (int) (client.player.getX() + look.x * 30),
            client.player.getBlockY(),
            (int) (client.player.getZ() + look.z * 30),
            12, false);
        waitFor(60);
      }
      case 22 -> {
        // Module hotkey: bind fullbright to F9, press twice, unbind
        ModuleRegistry.Module fullbright = ModuleRegistry.get("fullbright");
        // With fullbright missing, before, toggled and restored are all false, and the check
        // reports FAIL.
        boolean before = fullbright != null && fullbright.isEnabled();
        Keybinds.bind("fullbright", "key.keyboard.f9");
        Keybinds.press("key.keyboard.f9");
        boolean toggled = fullbright != null && fullbright.isEnabled() != before;
        Keybinds.press("key.keyboard.f9");
        boolean restored = fullbright != null && fullbright.isEnabled() == before;
        // Binding the empty key removes the F9 binding again after the two presses.
        Keybinds.bind("fullbright", "");
        REPORT.add((toggled && restored ? "" : "FAIL ") + "module hotkey toggles: "
            + (toggled && restored));
        REPORT.add("hitboxes forced on: " + Hitboxes.forced()
            + ", fog distance start: " + FogRenderer.fogStart(96, 128, false));
        // Expects exactly one pop, from the totem and "damage @s 50" pair sent in step 21.
        int pops = TotemTracker.pops(client.player.getUUID());
        REPORT.add((pops == 1 ? "" : "FAIL ") + "totem pops counted for self: " + pops);
        REPORT.add("looking at: " + (client.crosshairPickEntity == null ? "nothing"
            : client.crosshairPickEntity.getType().toShortString()));
        REPORT.add("food " + client.player.getFoodData().getFoodLevel()
            + ", saturation " + client.player.getFoodData().getSaturationLevel());
        takeScreenshot("14-new-modules");
        waitFor(5);
      }
      case 23 -> {
        // Screenshot chat message with the added buttons
        MutableComponent base = Component.translatable("screenshot.success", "test.png");
        Component message = ScreenshotMessages.withButtons(
            client.gameDirectory, base);
        // Identity comparison: the check passes only if withButtons returned a component other
        // than the one passed in.
        REPORT.add((message != null && message != base ? "" : "FAIL ")
            + "screenshot message with buttons: "
            + (message == null ? "none" : message.getString()));
        if (message != null) ClientHelper.sendChatMessage(message);
        waitFor(10);
      }
      case 24 -> {
        takeScreenshot("15-screenshot-message");
        ClientHelper.setScreen(new HudEditorScreen(ModuleRegistry.get("crosshair").instance()));
        waitFor(20);
      }
      case 25 -> {
        takeScreenshot("16-crosshair-editor");
        // Opened with null, and the resulting screen is captured as "16b-waypoints" in step 26.
        ClientHelper.setScreen(new CrosshairEditorScreen(null));
        waitFor(20);
      }
      case 26 -> {
        takeScreenshot("16b-waypoints");
        REPORT.add("waypoints in this world: " + WaypointManager.waypoints().size());
        // The import check runs while the world is loaded, because it derives the waypoint folder
        // from the integrated server's world path.
        REPORT.add(checkXaeroImport(client));
        ClientHelper.setScreen(new WaypointsScreen(null));
        waitFor(30);
      }
      case 27 -> {
        takeScreenshot("16c-world-map");
        REPORT.add("world map regions explored: " + OptionsSaver.exploredRegions().size());
        ClientHelper.setScreen(null);
        client.player.connection.sendCommand(
            "ride @s mount @e[type=minecraft:horse,limit=1,sort=nearest]");
        waitFor(20);
      }
      case 28 -> {
        REPORT.add("riding: " + (client.player.getVehicle() == null ? "nothing"
            : client.player.getVehicle().getType().toShortString()));
        client.player.sendOpenInventory();
        waitFor(20);
      }
      case 29 -> {
        boolean opened = ClientHelper.getScreen() instanceof HorseInventoryScreen;
        REPORT.add((opened ? "" : "FAIL ") + "horse inventory open: " + opened);
        takeScreenshot("16d-horse-inventory");
        ClientHelper.setScreen(null);
        client.player.connection.sendCommand("ride @s dismount");
        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        waitFor(30);
      }
      // Own name tag in third person, then the shield, armor and glass setup
      case 30 -> {
        takeScreenshot("16e-own-name-tag");
        client.options.setCameraType(CameraType.FIRST_PERSON);
        setSetting("shield", "stun", true);
        setSetting("shield", "stun_alert", "Chat");
        setSetting("overlay", "hide_chestplate", true);
        setSetting("overlay", "hide_helmet", true);
        setSetting("overlay", "clear_glass", "Frame only");
        setSetting("overlay", "minimal_bobbing", true);
        setSetting("overlay", "shield_lower", 50.0);
        for (String command : new String[] {
            "kill @e[type=minecraft:horse]",
            "summon minecraft:zombie ^ ^ ^2 {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
            "item replace entity @s weapon.mainhand with minecraft:iron_axe",
            "item replace entity @s weapon.offhand with minecraft:shield",
            "item replace entity @s armor.chest with minecraft:diamond_chestplate",
            "item replace entity @s armor.head with minecraft:diamond_helmet",
            "item replace entity @s armor.legs with minecraft:iron_leggings",
            "fill ^2 ^ ^1 ^2 ^2 ^3 minecraft:glass",
            "fill ^-2 ^ ^1 ^-2 ^2 ^3 minecraft:white_stained_glass"}) {
          client.player.connection.sendCommand(command);
        }
        waitFor(40);
      }
      case 31 -> {
        stunTarget = null;
        // Keeps the last zombie within 6 blocks in iteration order, not necessarily the nearest
        // one.
        for (Entity e : client.level.entitiesForRendering()) {
          if (e.getType().toShortString().equals("zombie")
              && e instanceof LivingEntity z && z.distanceTo(client.player) < 6) {
            stunTarget = z;
          }
        }
        // Without a zombie, the three stun steps are skipped. waitFor first moves to 32 and keeps
        // its 5-tick idle, then step is overwritten with 35.
        if (stunTarget == null) {
          REPORT.add("FAIL stun test: no zombie");
          waitFor(5);
          step = 35;
          return;
        }
        // The count is read before watch starts, so only stuns from this test move it past the
        // baseline.
        stunBaseline = ShieldStunTracker.stunCount();
        // Shield break sound at the zombie's position, then the hits follow
        ShieldStunTracker.watch(client.player, stunTarget);
        // Locale.ROOT keeps the decimal point a dot in any system locale. Each coordinate is
        // printed with two decimals, e.g. 3.14159 as 3.14.
        client.player.connection.sendCommand(String.format(Locale.ROOT,
            "playsound minecraft:item.shield.break player @s %.2f %.2f %.2f 1 1",
            stunTarget.getX(), stunTarget.getY(), stunTarget.getZ()));
        waitFor(8);
      }
      case 32 -> {
        // The first hit after the shield break sound should count as one stun.
        client.gameMode.attack(client.player, stunTarget);
        waitFor(30);
      }
      case 33 -> {
        int stuns = ShieldStunTracker.stunCount();
        REPORT.add((stuns == stunBaseline + 1 ? "" : "FAIL ")
            + "stun detected (disable sound, then a landed hit): "
            + (stuns - stunBaseline));
        // A second, plain hit. Step 34 expects the count to still be baseline + 1.
        client.gameMode.attack(client.player, stunTarget);
        waitFor(30);
      }
      case 34 -> {
        int stuns = ShieldStunTracker.stunCount();
        REPORT.add((stuns == stunBaseline + 1 ? "" : "FAIL ")
            + "plain hit not counted as a stun: " + (stuns == stunBaseline + 1));
        REPORT.add("shield sounds added on this version: "
            + ShieldStunTracker.addedSounds());
        waitFor(1);
      }
      case 35 -> {
        // Shield colours while ready and while on cooldown
        ItemStack shield = client.player.getOffhandItem();
        int ready = ShieldStunTracker.shieldColor(client.player, shield);
        // The cooldown of 400 ticks puts the shield into the disabled state, so the two colour
        // reads show ready and then disabled.
        client.player.getCooldowns().addCooldown(shield, 400);
        int disabled = ShieldStunTracker.shieldColor(client.player, shield);
        // Both colours must match these exact ARGB values. Any other value reports FAIL with both
        // values in hex.
        boolean tinted = ready == 0xFF55FF55 && disabled == 0xFFFF5555;
        REPORT.add((tinted ? "" : "FAIL ") + "shield colours ready/disabled: "
            + Integer.toHexString(ready) + " / " + Integer.toHexString(disabled));
        // The 50.0 shield_lower set in step 30 should give a positive offset for the left-hand
        // first-person view.
        float lowered = HudTicker.shieldOffset(client.player,
            shield, "FIRST_PERSON_LEFT_HAND");
        REPORT.add((lowered > 0 ? "" : "FAIL ")
            + "lower shield in first person: " + lowered);
        // The chestplate is hidden, the leggings are not
        boolean chestHidden = HudTicker.isArmorHidden(client.player,
            EquipmentSlot.CHEST, client.player.getItemBySlot(EquipmentSlot.CHEST));
        boolean legsHidden = HudTicker.isArmorHidden(client.player,
            EquipmentSlot.LEGS, client.player.getItemBySlot(EquipmentSlot.LEGS));
        REPORT.add((chestHidden && !legsHidden ? "" : "FAIL ")
            + "armor hidden: chestplate " + chestHidden
            + ", leggings " + legsHidden);
        REPORT.add("minimal view bobbing: "
            + HudTicker.minimalBobbing());
        // Turning 180 degrees in front view puts the glass walls and armor in frame for shot 19.
        // Step 36 turns back.
        client.player.setYRot(client.player.getYRot() + 180);
        client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        waitFor(60);
      }
      case 36 -> {
        String glass = HudTicker.clearGlassState();
        // Returning without waitFor repeats this step next tick, for up to 400 polls. After that
        // the state is recorded as it stands.
        if (glass.contains("reloading") && ++reloadPolls < 400) {
          return; // re-run next tick
        }
        // Passes only on this exact state string, matching the "Frame only" setting with stained
        // glass present.
        REPORT.add((glass.equals("Frame only+stained") ? "" : "FAIL ")
            + "clear glass loaded: " + glass);
        takeScreenshot("19-shield-armor-glass");
        client.options.setCameraType(CameraType.FIRST_PERSON);
        client.player.setYRot(client.player.getYRot() + 180);
        client.player.connection.sendCommand(
            "item replace entity @s weapon.mainhand with minecraft:shield");
        // Shots after the mainhand shield arrives: 19b at +15 ticks, which then sets shield_lower
        // to 0. 19c follows 4 ticks later, which then turns off shield colours, and 19d 4 ticks
        // after that. No further action follows.
        schedule("19b-low-shield", 15, () -> {
          setSetting("overlay", "shield_lower", 0.0);
          schedule("19c-shield-coloured", 4, () -> {
            setSetting("shield", "colors", false);
            schedule("19d-shield-plain", 4, null);
          });
        });
        // A team that hides name tags
        for (String command : new String[] {
            "team add amethyst_t",
            "team join amethyst_t @s",
            "team modify amethyst_t nametagVisibility never"}) {
          client.player.connection.sendCommand(command);
        }
        waitFor(20);
      }
      case 37 -> {
        // The team was told to hide name tags in step 36, so the player's own tag should count as
        // hidden.
        boolean teamHides = NameTagVisibility.isHidden(client.player);
        REPORT.add((teamHides ? "" : "FAIL ")
            + "own tag hidden when the team hides name tags: " + teamHides);
        // A text display riding the zombie
        for (String command : new String[] {
            "team modify amethyst_t nametagVisibility always",
            "summon minecraft:text_display ~ ~2 ~ {Tags:[\"amethyst_tag\"]}",
            "ride @e[type=minecraft:text_display,tag=amethyst_tag,limit=1]"
                + " mount @e[type=minecraft:zombie,limit=1,sort=nearest]"}) {
          client.player.connection.sendCommand(command);
        }
        waitFor(20);
      }
      case 38 -> {
        // Checks the zombie that the text display was made to ride in step 37, with the team set
        // back to "always".
        boolean tagHides = stunTarget != null
            && NameTagVisibility.isHidden(stunTarget);
        REPORT.add((tagHides ? "" : "FAIL ")
            + "own tag hidden when the server's tag rides you: " + tagHides);
        for (String command : new String[] {
            "kill @e[type=minecraft:text_display,tag=amethyst_tag]",
            "team remove amethyst_t",
            "kill @e[type=minecraft:zombie]"}) {
          client.player.connection.sendCommand(command);
        }
        waitFor(20);
      }
      case 39 -> {
        // Back to plain, no team and no tag display
        boolean plainAgain = !NameTagVisibility.isHidden(client.player);
        REPORT.add((plainAgain ? "" : "FAIL ")
            + "own tag back without team or server tag: " + plainAgain);
        setSetting("overlay", "hide_chestplate", false);
        setSetting("overlay", "hide_helmet", false);
        waitFor(5);
      }
      case 40 -> {
        ClientHelper.setScreen(new HudEditorScreen().cosmeticsTab());
        waitFor(30);
      }
      case 41 -> {
        takeScreenshot("17-cosmetics");
        ClientHelper.setScreen(null);
        // Without the online property, it reports PASS and jumps to 99, which the default case
        // finishes on the next active tick.
        if (!Boolean.getBoolean("amethyst.selftest.online")) {
          REPORT.add("online: " + AuxTicker.status() + " (online test not requested)");
          REPORT.add("PASS all steps");
          step = 99;
          return;
        }
        // Give the online status a bounded wait to settle
        if (!(AuxTicker.isReady() || AuxTicker.status().startsWith("Offline"))
            && ticks < armDeadline()) {
          // Stays on this step until the status is ready, starts with "Offline", or the deadline
          // passes. armDeadline is armed only on the first tick the status is not settled.
          return; // re-run next tick
        }
        // The online checks add their lines to the same REPORT. Step 42 polls isDone before going
        // on.
        OnlineTests.start(client, REPORT);
        waitFor(20);
      }
      case 42 -> {
        // Polls without a time limit of its own. Only the overall timeout bounds it.
        if (!OnlineTests.isDone()) return; // re-run next tick
        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        client.player.setYRot(client.player.getYRot() + 180);
        client.options.keyPlayerList.setDown(true);
        waitFor(60);
      }
      case 43 -> {
        takeScreenshot("18-online-cape-badge");
        client.options.keyPlayerList.setDown(false);
        client.options.setCameraType(CameraType.FIRST_PERSON);
        OnlineTests.startFollowUp(client, REPORT);
        waitFor(20);
      }
      case 44 -> {
        if (!OnlineTests.isDone()) return; // re-run next tick
        REPORT.add("PASS all steps");
        waitFor(20);
      }
      // Covers the 99 set by the offline path and step 45, which follows step 44.
      default -> finish(client);
    }
  }

  /**
   * Writes a Xaero's Minimap waypoint file for the current world, runs the
   * import and looks for the test waypoint, then deletes the xaero folder again.
   */
  private static String checkXaeroImport(Minecraft client) {
    // Any failure, including a missing integrated server or file errors, becomes a FAIL line
    // instead of ending the run.
    try {
      // The normalized absolute world path's last element is the world folder name.
      String world = client.getSingleplayerServer()
          .getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
          .getFileName().toString();
      // Underscores in the folder name are replaced before it is used as the directory name, and
      // the file goes into the "dim%0" subfolder.
      Path dir = client.gameDirectory.toPath()
          .resolve("xaero/minimap")
          .resolve(world.replace("_", "%us%")).resolve("dim%0");
      Files.createDirectories(dir);
      // One test waypoint line. The check below looks for its name with x 100 and z -200.
      Files.writeString(dir.resolve("mw$default_1.txt"),
          "#\nwaypoint:Xaero test:XT:100:70:-200:9:false:0:gui.xaero_default:false:0:0:false\n");
      // Returns how many waypoints the import added, and this goes into the report next to the
      // presence check.
      int added = WaypointManager.importXaero();
      boolean found = WaypointManager.waypoints().stream().anyMatch(w ->
          w.name.equals("Xaero test") && w.x == 100 && w.z == -200);
      // Deletes deepest paths first through reverse order, so each folder is empty when its turn
      // comes and the whole xaero tree goes.
      Files.walk(client.gameDirectory.toPath().resolve("xaero"))
          .sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      return (found ? "" : "FAIL ") + "xaero import: " + added
          + " added, test waypoint present: " + found;
    } catch (Exception e) {
      return "FAIL xaero import: " + e;
    }
  }

  /**
   * Called only from step 41. Example: first called at tick 3000, it returns 3600 then and on
   * every later call.
   */
  private static int armDeadline() {
    // Zero works as "unset" because ticks is at least 1 by the time any step runs.
    if (deadlineTick == 0) deadlineTick = ticks;
    return deadlineTick + 600; // 30s at 20 ticks per second
  }

  /**
   * Sets the first setting of the module whose id matches. No match is reported as FAIL rather
   * than thrown.
   */
  private static void setSetting(String module, String name, Object value) {
    // The value is passed as given (Boolean, Double, Integer or String), and setValue receives it
    // unchanged.
    for (Setting s : ModuleRegistry.get(module).instance().settings()) {
      if (s.id.equals(name)) {
        s.setValue(value);
        return;
      }
    }
    REPORT.add("FAIL no setting " + module + "." + name);
  }

  // Launcher link checks on the title screen, run before step 1
  private static void runTitleSwitcher(Minecraft client) {
    // Runs on active ticks while step is 1, one phase per tick, with waitTicks giving the idle
    // gaps between phases.
    switch (titleStep) {
      case 0 -> {
        takeScreenshot("0-title-switcher");
        // Without the launcher, the session swap is tried with the logged-in account and all
        // launcher phases are skipped.
        if (!LauncherLink.isAvailable()) {
          REPORT.add("launcher link: not available (game not started by the launcher)");
          // Session swap with the account that is already logged in
          try {
            // Swapping to the same name, id and token tests the swap path without changing
            // accounts.
            User u = client.getUser();
            SessionSwapper.swap(u.getName(), u.getProfileId(),
                u.getAccessToken());
            REPORT.add("session swap with current account: ok, now "
                + client.getUser().getName());
          } catch (RuntimeException | LinkageError e) {
            REPORT.add("FAIL session swap: " + e);
          }
          // Setting 4 here hands control straight to step 1.
          titleStep = 4;
          return;
        }
        // The sync status and result are read in phases 1 and 2 and restored in phase 3.
        LauncherSync.begin();
        JsonObject cosmetics = new JsonObject();
        cosmetics.addProperty("cmd", "cosmetics");
        cosmetics.addProperty("uuid", client.getUser().getProfileId().toString());
        // The reply handler counts library skins, library capes and profile capes, or reports the
        // profile's error field.
        LauncherLink.send(cosmetics).whenComplete((r, e) ->
            REPORT.add(e != null ? "FAIL cosmetics link: " + LauncherLink.describe(e)
                : "cosmetics link: " + r.getAsJsonArray("skins").size()
                + " library skins, " + r.getAsJsonArray("capes").size() + " library capes, "
                + "profile " + (r.getAsJsonObject("profile").has("error")
                    ? "error " + r.getAsJsonObject("profile").get("error").getAsString()
                    : "ok, " + r.getAsJsonObject("profile")
                        .getAsJsonArray("capes").size() + " Minecraft capes")));
        // The launcher's cape pick, checked against the worn cape in the next step
        JsonObject look = new JsonObject();
        look.addProperty("cmd", "look");
        look.addProperty("uuid", client.getUser().getProfileId().toString());
        LauncherLink.send(look).whenComplete((r, e) -> {
          if (e != null) {
            REPORT.add("FAIL look link: " + LauncherLink.describe(e));
          } else {
            // An absent or non-object cape becomes an empty string, reported as "none".
            launcherCape = r.has("cape") && r.get("cape").isJsonObject()
                ? r.getAsJsonObject("cape").get("file").getAsString() : "";
            REPORT.add("look link: launcher cape "
                + (launcherCape.isEmpty() ? "none" : Path.of(launcherCape).getFileName()));
          }
        });
        waitTicks = 60;
        titleStep = 1;
      }
      case 1 -> {
        takeScreenshot("0b-accounts-panel");
        // Null means the look reply has not arrived within the 60-tick wait, and the comparison is
        // skipped.
        if (launcherCape != null) {
          // With no selected cape, mine is empty, so it matches a launcher reply that had no cape.
          String mine = CapeManager.selectedFile() == null
              ? "" : CapeManager.selectedFile();
          REPORT.add((mine.equals(launcherCape) ? "" : "FAIL ")
              + "look sync: wearing the launcher's cape: " + mine.equals(launcherCape));
        }
        REPORT.add(LauncherSync.statusLine());
        REPORT.add(LauncherSync.detailLine());
        // Marks the start of the sync wait that phase 2 measures.
        titleMark = ticks;
        titleStep = 2;
      }
      case 2 -> {
        // Wait for the sync, at most 600 ticks
        if (!LauncherSync.isBusy()
            || ticks - titleMark >= 600) {
          // Reports the sync result with the elapsed ticks, whether it finished or hit the
          // 600-tick limit.
          REPORT.add(LauncherSync.result()
              + " after " + (ticks - titleMark) + " ticks");
          waitTicks = 40;
          titleStep = 3;
        }
      }
      // Phase 3 runs after the 40-tick gap, undoes the launcher sync and hands control back to
      // step 1.
      default -> {
        takeScreenshot("0c-after-switch");
        LauncherSync.restore();
        titleStep = 4;
      }
    }
  }

  /**
   * Idle first, then advance: the next step runs after "attempts" idle ticks.
   */
  private static void waitFor(int attempts) {
    waitTicks = attempts;
    step++;
  }

  /**
   * Presses the first active button whose shown text equals the label exactly. Inactive buttons
   * are skipped, so a disabled button gives false.
   */
  static boolean pressButton(Screen screen, String label) {
    for (GuiEventListener child : screen.children()) {
      // Only direct children of the screen are searched, not widgets nested inside them.
      if (child instanceof AbstractButton button && button.active
          && button.getMessage().getString().equals(label)) {
        ClientHelper.pressButton(button);
        return true;
      }
    }
    return false;
  }

  /**
   * Used for the timeout, a missing Create button and the normal end. The report write comes
   * first, and the game stops even if that write fails.
   */
  private static void finish(Minecraft client) {
    try {
      // Each REPORT entry becomes one UTF-8 line in the game directory.
      Files.write(Path.of(client.gameDirectory.getPath(), "amethyst-selftest.txt"),
          REPORT, StandardCharsets.UTF_8);
    } catch (IOException e) {
      System.err.println("[amethyst] cannot write self-test report: " + e);
    }
    // Stopping the client ends the run, so no later tick runs another step.
    client.stop();
  }
}
