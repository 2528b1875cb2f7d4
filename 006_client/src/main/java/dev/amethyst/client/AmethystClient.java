/*
 * Sets up the client mod once at startup, but only when AmethystMixinPlugin.fromLauncher() is
 * true; otherwise it logs a warning and registers nothing. When enabled it registers modules,
 * loads ClientState, adds HUD elements and screen hooks through ClientHooks, hooks item tooltips,
 * and wires one end-of-tick handler plus start and stop lifecycle callbacks. ClientState is loaded
 * here, read and ticked on every client tick, and saved and then closed when the client stops. The
 * tick handler runs the per-tick subsystems in a fixed order and opens the settings screen on a
 * fresh press of the configured key.
 */
package dev.amethyst.client;

import dev.amethyst.client.benchmark.FpsBenchmark;
import dev.amethyst.client.benchmark.MapCompareRunner;
import dev.amethyst.client.benchmark.ModuleInit;
import dev.amethyst.client.benchmark.ShowcaseBench;
import dev.amethyst.client.benchmark.WindowCheck;
import dev.amethyst.client.core.ClientHooks;
import dev.amethyst.client.presence.DiscordPresence;
import dev.amethyst.client.features.FeatureRegistry;
import dev.amethyst.client.hooks.ClientFrameHook;
import dev.amethyst.client.hooks.ClientStartHook;
import dev.amethyst.client.init.ClientInit;
import dev.amethyst.client.launch.InstantLaunch;
import dev.amethyst.client.loading.HorseInventoryHook;
import dev.amethyst.client.loading.KeyUtil;
import dev.amethyst.client.loading.ResourcePackToggles;
import dev.amethyst.client.loading.SettingsScreen;
import dev.amethyst.client.modules.ModuleRegistry;
import dev.amethyst.client.chat2.ContainerHud;
import dev.amethyst.client.chat2.EmojiChatHud;
import dev.amethyst.client.chat2.EntityOptimizer;
import dev.amethyst.client.chat2.FpsMode;
import dev.amethyst.client.chat2.ItemLock;
import dev.amethyst.client.events.CombatTracker;
import dev.amethyst.client.events.OverlayHud;
import dev.amethyst.client.visual.OverlayTweaks;
import dev.amethyst.client.render.RenderHooks;
import dev.amethyst.client.screen.ScreenHooks;
import dev.amethyst.client.state.ClientState;
import dev.amethyst.client.waypoint.MinimapChannels;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

public final class AmethystClient implements ClientModInitializer {

    /**
     * Hooks all client-side features together when the game starts.
     */
    @Override
    public void onInitializeClient() {
        // Outside the launcher the client stays switched off.
        if (!dev.amethyst.client.AmethystMixinPlugin.fromLauncher()) {
            // Returning here skips every registration below, so no HUD element, hook, tick handler
            // or lifecycle callback of this mod is installed.
            org.slf4j.LoggerFactory.getLogger("Amethyst")
                    .warn("Amethyst Client only runs from the Amethyst launcher, so it is switched off "
                            + "here. Remove amethyst-client-*.jar from this mods folder.");
            return;
        }

        dev.amethyst.client.launch.EventLog.mark("client_init");

        // This starts the boot timer that is read at the end of this method; the elapsed
        // nanoseconds are divided by 1,000,000 with integer division, so 12,700,000 ns prints as
        // 12 ms.
        long initStart = System.nanoTime();
        ModuleRegistry.registerAll();
        ClientHooks.init();
        // State is loaded before the tick handler that reads ClientState.settingsKey is
        // registered.
        dev.amethyst.client.state.ClientState.load();

        // HUD elements, by name.
        ClientHooks.addScreenHandler((dev.amethyst.client.screen.ScreenHandler)dev.amethyst.client.screen.ScreenHooks::handle);
        ClientHooks.addHudElement("crosshair", dev.amethyst.client.visual.CrosshairHud::render);
        ClientHooks.addHudElement("boss_bar", dev.amethyst.client.chat2.BossBarHud::render);
        ClientHooks.addHudElement("scoreboard", dev.amethyst.client.chat2.ScoreboardHud::render);
        ClientHooks.addHudElement("effects", dev.amethyst.client.hud.player.EffectsHud::render);
        ClientHooks.addHudElement("player_list", dev.amethyst.client.chat2.PingDisplay::render);
        ClientHooks.addHudElement("food", dev.amethyst.client.hud.player.FoodHud::render);

        // Screen hooks, by screen class.
        ClientHooks.addScreenHook(Screen.class, ScreenHooks::handle);
        ClientHooks.addScreenHook(HorseInventoryScreen.class, HorseInventoryHook::attach);
        // Two hooks are registered for AbstractContainerScreen, both under the same class key and
        // in this order.
        ClientHooks.addScreenHook(AbstractContainerScreen.class, ContainerHud::attach);
        ClientHooks.addScreenHook(AbstractContainerScreen.class, ItemLock::attach);
        ClientHooks.addScreenHook(ChatScreen.class, EmojiChatHud::attach);
        ClientHooks.addScreenHook(PackSelectionScreen.class, ResourcePackToggles::attach);

        // Item tooltips (FoodHud appends them).
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> dev.amethyst.client.hud.player.FoodHud.appendTooltip(stack, lines));

        // Client tick, frame, and lifecycle.
        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onClientTick);
        // On shutdown the state is saved before it is closed, and ClientShutdown.run(true) is
        // called last.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            dev.amethyst.client.state.ClientState.save();
            dev.amethyst.client.state.ClientState.close();
            dev.amethyst.client.waypoint.ClientShutdown.run(true);
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(ClientStartHook::onStarted);

        ModuleInit.init();
        WindowCheck.register();
        ClientInit.init();
        FpsBenchmark.start();
        MapCompareRunner.start();
        ShowcaseBench.register();
        MinimapChannels.registerEvents();
        DiscordPresence.registerPresence();
        long bootTime = System.nanoTime() - initStart;
        System.out.println("[amethyst] client set up in " + (bootTime / 1_000_000) + " ms");
    }

    /** The settings key state from the previous tick, so the settings screen opens only on the press. */
    private static boolean wasWindowActive;

    /** Runs at the end of every client tick. */
    private static void onClientTick(Minecraft client) {
        // Per-tick work runs in a fixed sequence: the launch step first, then the key handling,
        // then the other subsystems from pack cleanup to the FPS boost.
        InstantLaunch.tick(client);
        // When the window is not active, KeyUtil.releaseAll() is called before the settings key is
        // read on the next line.
        if (!client.isWindowActive()) KeyUtil.releaseAll();

        // Open the settings screen when the key goes down, not on every tick it is held.
        boolean windowFocused = KeyUtil.isDown(ClientState.settingsKey);
        // The screen opens only when no menu is shown and ClientHooks is not busy; a press made
        // while a menu is open is not retried, because the key state is still stored below, so the
        // key must be released and pressed again.
        if (windowFocused && !wasWindowActive && ClientHooks.currentMenu() == null
                && !ClientHooks.isBusy()) {
            SettingsScreen.open();
        }
        wasWindowActive = windowFocused;

        // This runs every tick but only counts ticks spent outside a world while server packs are
        // still selected.
        ServerResourcePackCleaner.removeStalePacks(client);
        OverlayTweaks.reloadIfNeeded(client);
        ClientFrameHook.tick(client);
        CombatTracker.tick();
        OverlayHud.update();
        EntityOptimizer.applySettings();
        FeatureRegistry.tick();
        RenderHooks.tick(client);
        ClientState.tick();
        FpsMode.applyFpsBoost();
    }
}
