/*
 * When the showcase property is set, a tick-driven state machine tours a bench world and saves
 * named screenshots. Phase 0 waits for the title screen and sizes the window. Phase 1 captures the
 * title and then either loads the existing bench world or opens world creation. Phase 2 fills in
 * the creator, clicks through prompts, and once in the world sets options, runs setup commands and
 * builds the step list. Phase 3 runs one step per tick. waitTicks pauses the machine so the scene
 * can settle before each capture. Every tick after 8000 calls method_1592.
 */
package dev.amethyst.client.bench;

import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.background.AmethystScreen;
import dev.amethyst.client.background.MapScreen;
import dev.amethyst.client.hud.HudEditScreen;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.module.ModuleRegistry.Entry;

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

/** Scripted tour through a bench world that saves showcase screenshots, enabled by -Damethyst.showcase. */
public final class ShowcaseRunner {

	private ShowcaseRunner() {}

	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case;
	 * otherwise nothing is registered and the tour never runs.
	 */
	public static void start() {
		if (!Boolean.getBoolean("amethyst.showcase")) return;
		ClientTickEvents.END_CLIENT_TICK.register(ShowcaseRunner::onClientTick);
	}

	private static final String BENCH_WORLD_NAME = "amethyst-bench";

	/**
	 * Ids looked up in ModuleRegistry; setHudVisible silently skips any id with no entry.
	 */
	private static final String[] HUD_MODULES = {"fps", "cps", "ping", "keystrokes", "armor_status",
			"coordinates", "minimap", "potion_effects", "direction"};

	/**
	 * Saves under "showcase-" + label + ".png", e.g. label "noon-270" gives
	 * "showcase-noon-270.png".
	 */
	private static void captureShowcase(String label) {
		dev.amethyst.client.helper.ClientHooks.saveScreenshot("showcase-" + label + ".png");
	}

	private static void setHudVisible(boolean visible) {
		for (String id : HUD_MODULES) {
			Entry entry = ModuleRegistry.getEntry(id);
			if (entry != null) entry.getModule().setEnabled(visible);
		}
	}

	private static void setView(class_310 client, float yaw, float pitch) {
		client.field_1724.method_31549().field_7479 = true;
		client.field_1724.method_36456(yaw);
		client.field_1724.method_36457(pitch);
	}

	/**
	 * ticks counts every tick, including waiting ones; phase selects the switch case; waitTicks is
	 * a countdown of ticks to skip; stepIndex is the next entry of steps to run.
	 */
	private static int ticks = 0;
	private static int phase = 0;
	private static int waitTicks = 0;
	private static int stepIndex = 0;
	private static final List<Runnable> steps = new ArrayList<>();

	private static void onClientTick(class_310 client) {
		ticks++;
		// Hard limit: once 8000 ticks have passed, method_1592 is called on every tick, whatever
		// the phase.
		if (ticks > 8000) { client.method_1592(); return; }

		// Runs before the waitTicks check, so from phase 3 on field_7479 is forced true on every
		// tick, waiting ones included.
		if (phase >= 3 && client.field_1724 != null) {
			client.field_1724.method_31549().field_7479 = true;
		}

		// A waiting tick only counts down, e.g. waitTicks = 60 skips the next 60 ticks' phase
		// work.
		if (waitTicks > 0) { waitTicks--; return; }
		switch (phase) {
			case 0: {
				// Waits until the title screen is current with no overlay shown. Then it sets
				// field_1837 off, fixes the window at 1920x1080 so every shot has the same size,
				// and waits 60 ticks before the first capture.
				if (dev.amethyst.client.helper.ClientHooks.getCurrentScreen() instanceof class_442 && !dev.amethyst.client.helper.ClientHooks.isOverlayShown()) {
					client.field_1690.field_1837 = false;
					client.method_22683().method_36813(1920, 1080);
					waitTicks = 60;
					phase = 1;
				}
				break;
			}
			case 1: {
				captureShowcase("title");
				Path save = Path.of(client.field_1697.getPath(), "saves", BENCH_WORLD_NAME, "level.dat");
				// The presence of level.dat decides the path. An existing bench world is loaded,
				// with the second argument setting a fresh title screen; otherwise the
				// create-world flow is opened.
				if (Files.exists(save)) {
					client.method_41735().method_57784(BENCH_WORLD_NAME,
							() -> dev.amethyst.client.helper.ClientHooks.setScreen(new class_442()));
				} else {
					dev.amethyst.client.helper.ClientHooks.openCreateWorld();
				}
				phase = 2;
				break;
			}
			case 2: {
				// Only the create path shows this screen. On each tick it is current, the
				// creator's name and the "amethyst" value are re-applied and the button is pressed
				// by its translated label, so matching follows the game language.
				if (dev.amethyst.client.helper.ClientHooks.getCurrentScreen() instanceof class_525 select) {
					class_8100 creator = select.method_48657();
					creator.method_48710(BENCH_WORLD_NAME);
					creator.method_48716("amethyst");
					creator.method_48704(class_8100.class_4539.field_20626);
					SelfTest.pressButtonWithText(select,
							class_2561.method_43471("selectWorld.create").getString());
				}
				// The world counts as ready once the world and player both exist and no screen is
				// open; the setup below then runs exactly once, because phase moves to 3.
				if (client.field_1687 != null && client.field_1724 != null
						&& dev.amethyst.client.helper.ClientHooks.getCurrentScreen() == null) {
					client.field_1690.method_42503().method_41748(16);
					client.field_1690.method_42433().method_41748(false);
					client.field_1690.method_42524().method_41748(260);
					client.field_1690.method_61970().method_41748(class_9927.field_52743);
					// Commands are sent in order as chat commands. The final teleport fixes the
					// spot that the later camera angles and mob summons are placed around.
					for (String cmd : new String[] {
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
					}) client.field_1724.field_3944.method_45730(cmd);
					// Must follow the setup commands and run only once, because buildSteps appends
					// to the shared list and a second call would repeat the tour.
					buildSteps(client);
					client.field_1724.method_31549().field_7479 = true;
					// Long pause before the first step so the freshly joined world can settle.
					waitTicks = 500;
					phase = 3;
				} else {
					// Periodically click through confirmation screens while the world loads
					if (ticks % 100 == 0 && dev.amethyst.client.helper.ClientHooks.getCurrentScreen() != null) {
						for (String key : new String[] {"gui.proceed", "gui.yes", "gui.continue",
								"selectWorld.backupJoinSkipButton"}) {
							SelfTest.pressButtonWithText(dev.amethyst.client.helper.ClientHooks.getCurrentScreen(),
									class_2561.method_43471(key).getString());
						}
					}
				}
				break;
			}
			case 3: {
				// One step per tick. A setup step sets waitTicks and the following capture step
				// runs after that wait. After the last step the client's method_1592 is called.
				if (stepIndex < steps.size()) steps.get(stepIndex++).run();
				else client.method_1592();
				break;
			}
		}
	}

	private static void buildSteps(class_310 client) {
		// Every enabled module is switched off first so each shot starts from a known set; later
		// steps turn the HUD modules and the hitboxes entry back on only where needed.
		for (Entry e : ModuleRegistry.getEntries()) if (e.isEnabled()) e.getModule().setEnabled(false);

		// Each yaw adds a setup step and a capture step, giving noon-270, noon-225, noon-315 and
		// noon-90; each lambda captures its own iteration's yaw.
		for (float yaw : new float[] {270, 225, 315, 90}) {
			steps.add(() -> { dev.amethyst.client.helper.ClientHooks.setHudHidden(true);
					setHudVisible(false); setView(client, yaw, 12); waitTicks = 60; });
			steps.add(() -> captureShowcase("noon-" + (int) yaw));
		}

		// Switches to the sunset time and shoots at yaw 90 and then 270; the second view needs no
		// time change, so it waits only 40 ticks.
		steps.add(() -> { client.field_1724.field_3944.method_45730("time set 12600");
				setView(client, 90, 6); waitTicks = 60; });
		steps.add(() -> captureShowcase("sunset-90"));

		steps.add(() -> { setView(client, 270, 6); waitTicks = 40; });
		steps.add(() -> captureShowcase("sunset-270"));

		// Restores the daytime time set during setup and turns the HUD back on before opening the
		// menu screen, so later shots match the noon lighting.
		steps.add(() -> {
			client.field_1724.field_3944.method_45730("time set 1000");
			setView(client, 270, 12); setHudVisible(true); dev.amethyst.client.helper.ClientHooks.setHudHidden(false);
			dev.amethyst.client.helper.ClientHooks.setScreen(new AmethystScreen());
			waitTicks = 50;
		});
		steps.add(() -> captureShowcase("menu"));

		steps.add(() -> {
			dev.amethyst.client.helper.ClientHooks.setScreen(new AmethystScreen().openCosmetics());
			waitTicks = 50;
		});
		steps.add(() -> captureShowcase("cosmetics"));

		steps.add(() -> { dev.amethyst.client.helper.ClientHooks.setScreen(null); setHudVisible(true); waitTicks = 60; });
		steps.add(() -> captureShowcase("hud"));

		steps.add(() -> {
			dev.amethyst.client.helper.ClientHooks.setScreen(HudEditScreen.openAmethyst());
			waitTicks = 40;
		});
		steps.add(() -> captureShowcase("hud-editor"));

		// Summons three mobs a few blocks from the teleport point with NoAI and
		// PersistenceRequired so they stay put and in frame while hitboxes are shown.
		steps.add(() -> {
			dev.amethyst.client.helper.ClientHooks.setScreen(null); setHudVisible(false);
			Entry hb = ModuleRegistry.getEntry("hitboxes");
			if (hb != null) hb.getModule().setEnabled(true);
			setView(client, 270, 8);
			for (String cmd : new String[] {
					"summon minecraft:zombie -210 103 -29 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
					"summon minecraft:pig -208 103 -26.5 {NoAI:1b,PersistenceRequired:1b}",
					"summon minecraft:skeleton -207 103 -31.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
			}) client.field_1724.field_3944.method_45730(cmd);
			waitTicks = 60;
		});
		steps.add(() -> captureShowcase("hitboxes"));

		steps.add(() -> {
			// Kills every non-player entity to remove the summoned mobs, and turns hitboxes off
			// before the world map capture.
			client.field_1724.field_3944.method_45730("kill @e[type=!minecraft:player]");
			Entry hb = ModuleRegistry.getEntry("hitboxes");
			if (hb != null) hb.getModule().setEnabled(false);
			dev.amethyst.client.helper.ClientHooks.setScreen(new dev.amethyst.client.background.MapScreen(null));
			waitTicks = 60;
		});
		steps.add(() -> captureShowcase("world-map"));
	}
}
