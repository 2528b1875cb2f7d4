/*
 * Sets up the client mod when Fabric runs its client initializer, but only if the launcher check
 * passes; otherwise it logs a warning and registers nothing. When the check passes, it registers
 * modules and hooks, loads settings, hands several vanilla HUD elements to module renderers,
 * attaches overlays to specific screen classes, and subscribes to tooltip, end-of-tick, start and
 * stop events. onEndClientTick then runs per-tick work in a fixed order. It opens the HUD editor
 * when the menu key goes down, using wasActive as the only state kept between ticks.
 */
package dev.amethyst.client;

import dev.amethyst.client.tick.TickHandler;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.launcher.PresenceReporter;
import dev.amethyst.client.hud2.ModuleRegistrar;
import dev.amethyst.client.feature.BossBarModule;
import dev.amethyst.client.feature.ItemLockModule;
import dev.amethyst.client.feature.ShulkerPreview;
import dev.amethyst.client.feature.PerformanceModule;
import dev.amethyst.client.feature.TabList;
import dev.amethyst.client.feature.ScoreboardModule;
import dev.amethyst.client.combat.HitFlashHud;
import dev.amethyst.client.combat.CombatTracker;
import dev.amethyst.client.hud3.PotionEffectsHud;
import dev.amethyst.client.hud3.FoodSaturationOverlay;
import dev.amethyst.client.modules.Crosshair;
import dev.amethyst.client.modules.OverlayTweaks;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.background.AmethystScreen;
import dev.amethyst.client.background.HorseHud;
import dev.amethyst.client.background.ResourcePackScreens;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.launch.LaunchMarks;
import dev.amethyst.client.launch.InstantWindow;
import dev.amethyst.client.cape.CapeSync;
import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.hud.HudRenderer;
import dev.amethyst.client.bench.FpsBench;
import dev.amethyst.client.bench.ShowcaseRunner;
import dev.amethyst.client.bench.SelfTest;
import dev.amethyst.client.bench.WindowCheck;
import dev.amethyst.client.online.AmethystOnline;
import dev.amethyst.client.map.WorldMap;
import dev.amethyst.client.map.ServerLimits;
import dev.amethyst.client.feature.EmojiModule;
import dev.amethyst.client.feature.FpsMode;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_491;
import net.minecraft.class_5375;

import org.slf4j.LoggerFactory;

public final class AmethystClient implements ClientModInitializer {
    public void onInitializeClient() {
        // When fromLauncher is false the method returns before any registration, so no HUD, tick
        // handler or shutdown save is installed for that session.
        if (!AmethystMixinPlugin.fromLauncher()) {
            LoggerFactory.getLogger("Amethyst").warn("Amethyst Client only runs from the Amethyst launcher, so it is switched off here. Remove amethyst-client-*.jar from this mods folder.");
            return;
        }
        LaunchMarks.mark("client_init");
        long t0 = System.nanoTime();
        ModuleRegistrar.registerAll();
        ClientHooks.initHooks();
        SettingsManager.load();
        FpsMode.syncBoost();
        ClientHooks.registerHud(HudRenderer::renderAll);
        // Each override names a vanilla HUD element by string id and hands its drawing to a module
        // method.
        ClientHooks.overrideHudElement("crosshair", Crosshair::renderCrosshair);
        ClientHooks.overrideHudElement("boss_bar", BossBarModule::render);
        ClientHooks.overrideHudElement("scoreboard", ScoreboardModule::renderScaledAt);
        ClientHooks.overrideHudElement("effects", PotionEffectsHud::renderUnlessHidden);
        ClientHooks.overrideHudElement("player_list", TabList::render);
        ClientHooks.overrideHudElement("food", FoodSaturationOverlay::renderFoodBar);
        // Overlays are keyed by screen class; class_465 gets two, one from ShulkerPreview and one
        // from ItemLockModule.
        ClientHooks.registerScreenOverlay(class_437.class, HudRenderer::renderOverScreen);
        ClientHooks.registerScreenOverlay(class_491.class, HorseHud::drawHorseHud);
        ClientHooks.registerScreenOverlay(class_465.class, ShulkerPreview::onScreenRender);
        ClientHooks.registerScreenOverlay(class_465.class, ItemLockModule::renderScreen);
        ClientHooks.registerScreenOverlay(class_408.class, EmojiModule::renderSuggestions);
        ClientHooks.registerScreenOverlay(class_5375.class, ResourcePackScreens::renderPackScreen);

        // Only the stack and the tooltip lines are passed on; the context and type arguments are
        // ignored.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> FoodSaturationOverlay.appendFoodTooltip(stack, lines));

        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onEndClientTick);
        // On shutdown, settings are saved only if changed, then awaitWrites blocks until queued
        // writes finish so the process does not exit mid-write; map tiles are saved last with the
        // flag set to true.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            SettingsManager.saveIfDirty();
            SettingsManager.awaitWrites();
            WorldMap.saveTiles(true);
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(CapeManager::init);

        SelfTest.start();
        WindowCheck.register();
        TickHandler.register();
        FpsBench.start();
        ShowcaseRunner.start();
        ServerLimits.register();
        PresenceReporter.registerListeners();
        // Elapsed time uses integer division, so 2,750,000 ns prints as 2 ms.
        System.out.println("[amethyst] client set up in " + (System.nanoTime() - t0) / 1_000_000 + " ms");
    }

    /**
     * Menu key state from the previous tick, used to detect the moment the key goes down; true as
     * well when a screen was open then, as that screen received the press (the hub closes on it).
     */
    private static boolean wasActive;

    /**
     * Runs at the end of every client tick; InstantWindow is ticked first, before the key and
     * screen checks.
     */
    private static void onEndClientTick(class_310 client) {
        InstantWindow.tick(client);
        // When method_1569 returns false every held key is cleared, so isHeld below reads false on
        // that tick.
        if (!client.method_1569()) {
            HeldKeys.clearAll();
        }
        boolean active = HeldKeys.isHeld(SettingsManager.menuKey);
        // Opens the editor only on the tick the key goes from up to down, and only with no screen
        // and no overlay showing; holding the key for many ticks opens it once.
        if (active && !wasActive && ClientHooks.getCurrentScreen() == null && !ClientHooks.isOverlayShown()) {
            AmethystScreen.openHudEditor();
        }
        // Example: the key is pressed while a screen is open, so wasActive stays true; if the
        // screen closes and the key is still held next tick, active && !wasActive is false and the
        // editor does not reopen.
        wasActive = active || ClientHooks.getCurrentScreen() != null;
        ServerPackCleaner.clearLeftoverPacks(client);
        OverlayTweaks.reloadGlassOnTick(client);
        CapeSync.tick(client);
        CombatTracker.tick();
        HitFlashHud.update();
        ModuleRegistry.tick();
        AmethystOnline.tick(client);
        // saveIfDue is polled every tick, so when saves happen is decided inside SettingsManager.
        SettingsManager.saveIfDue();
        PerformanceModule.applyConfig();
    }
}
