package dev.amethyst.client;

import dev.amethyst.client.addons.AddonLoader;
import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.display.DisplaySetup;
import dev.amethyst.client.features.FeatureSetup;
import dev.amethyst.client.features.hud.BossBarHud;
import dev.amethyst.client.features.hud.ContainerInfo;
import dev.amethyst.client.features.hud.ContainerOverlay;
import dev.amethyst.client.hud.EntityOptimizer;
import dev.amethyst.client.features.hud.PlayerListHud;
import dev.amethyst.client.features.hud.ScoreboardHud;
import dev.amethyst.client.features.misc.Counters;
import dev.amethyst.client.features.misc.Timers;
import dev.amethyst.client.features.status.EffectsHud;
import dev.amethyst.client.features.status.FoodHud;
import dev.amethyst.client.features.view.CrosshairHud;
import dev.amethyst.client.view.OverlayModule;
import dev.amethyst.client.gui.KeyInput;
import dev.amethyst.client.gui.MenuScreens;
import dev.amethyst.client.gui.ScreenButtons;
import dev.amethyst.client.gui.ScreenPanel;
import dev.amethyst.client.hooks.RenderHooks;
import dev.amethyst.client.launch.LaunchTimings;
import dev.amethyst.client.launch.LauncherLink;
import dev.amethyst.client.lifecycle.SessionTracker;
import dev.amethyst.client.lifecycle.StartupTasks;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.services.CoreService;
import dev.amethyst.client.services.EventService;
import dev.amethyst.client.services.StartupService;
import dev.amethyst.client.services.StateService;
import dev.amethyst.client.state.StateTracker;
import dev.amethyst.client.storage.DataStore;
import dev.amethyst.client.storage.DataStoreSetup;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_491;
import net.minecraft.class_5375;

import org.slf4j.LoggerFactory;

public final class AmethystClient implements ClientModInitializer {
    public void onInitializeClient() {
        // Outside the launcher nothing is registered at all (no hooks, tick handler or services),
        // so the mod stays inert for the whole session.
        if (!AmethystMixinPlugin.fromLauncher()) {
            LoggerFactory.getLogger("Amethyst").warn("Amethyst Client only runs from the Amethyst launcher, so it is switched off here. Remove amethyst-client-*.jar from this mods folder.");
            return;
        }
        LaunchTimings.mark("client_init");
        // Startup time is measured from here to the final print. Integer division truncates, so
        // 1,999,999 ns is reported as 1 ms.
        long t0 = System.nanoTime();
        FeatureSetup.init();
        ClientConfig.load();
        RenderHooks.addRenderCallback(HudRenderer::render);
        RenderHooks.addHudElement("crosshair", CrosshairHud::render);
        RenderHooks.addHudElement("boss_bar", BossBarHud::render);
        RenderHooks.addHudElement("scoreboard", ScoreboardHud::render);
        RenderHooks.addHudElement("effects", EffectsHud::render);
        RenderHooks.addHudElement("player_list", PlayerListHud::render);
        RenderHooks.addHudElement("food", FoodHud::render);
        RenderHooks.addScreenHook(class_491.class, ScreenButtons::attach);
        RenderHooks.addScreenHook(class_465.class, ContainerOverlay::attach);
        RenderHooks.addScreenHook(class_465.class, ContainerInfo::attach);
        RenderHooks.addScreenHook(class_5375.class, ScreenPanel::attach);

        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> FoodHud.appendTooltip(stack, lines));

        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onEndClientTick);
        // Config is saved before it is closed, and the data store is flushed last, with true.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            ClientConfig.save();
            ClientConfig.close();
            DataStore.flush(true);
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(StartupTasks::run);

        StartupService.init();
        StateService.init();
        AddonLoader.init();
        CoreService.init();
        EventService.init();
        DataStoreSetup.init();
        DisplaySetup.init();
        System.out.println("[amethyst] client set up in " + (System.nanoTime() - t0) / 1_000_000 + " ms");
    }

    /**
     * Menu key state from the previous tick, used to detect the moment the key goes down.
     */
    private static boolean wasActive;

    private static void onEndClientTick(class_310 client) {
        LauncherLink.tick(client);
        if (!client.method_1569()) {
            KeyInput.reset();
        }
        boolean active = KeyInput.isPressed(ClientConfig.menuKey);
        // Opens the menu only on the press edge, so holding the key does not reopen it every tick.
        // It never opens while an editor is active or editing.
        if (active && !wasActive && RenderHooks.activeEditor() == null && !RenderHooks.isEditing()) {
            MenuScreens.openMenu();
        }
        wasActive = active;
        ClientTicker.tick(client);
        OverlayModule.onClientTick(client);
        SessionTracker.tick(client);
        Timers.tick();
        Counters.update();
        ModuleRegistry.tick();
        StateTracker.update(client);
        ClientConfig.tick();
        // Runs last, so it pushes settings after ModuleRegistry and ClientConfig have ticked in
        // the same tick. Because it runs every tick, setting changes and property overrides take
        // effect within one tick.
        EntityOptimizer.applyConfig();
    }
}
