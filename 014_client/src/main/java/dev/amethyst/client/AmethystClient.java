/*
 * Sets up the client when the session was started from the Amethyst launcher, and otherwise logs a
 * warning and does nothing else. Setup runs module init and the controller, adds an overlay
 * renderer, swaps six vanilla HUD elements for module renderers, attaches screen renderers and a
 * tooltip hook, and registers tick and lifecycle handlers. It then starts the self-test, module
 * manager, showcase and minimap, and prints how long setup took. Each client tick runs a fixed
 * chain of updates and keeps one static flag, launcherReady, so the click GUI opens only on the
 * tick the gate turns on.
 */
package dev.amethyst.client;

import dev.amethyst.client.core.ClientController;
import dev.amethyst.client.cosmetics.ClickGuiScreen;
import dev.amethyst.client.cosmetics.ContainerScreenTweaks;
import dev.amethyst.client.cosmetics.FeatureGate;
import dev.amethyst.client.hud.InitHook;
import dev.amethyst.client.info.ClientInfo;
import dev.amethyst.client.launch.LauncherBridge;
import dev.amethyst.client.map.MapController;
import dev.amethyst.client.map.Minimap;
import dev.amethyst.client.modules.ClientInit;
import dev.amethyst.client.hud.modules.SaturationHud;
import dev.amethyst.client.hud.modules.StatusEffectHud;
import dev.amethyst.client.modules.tasks.ClientTaskRunner;
import dev.amethyst.client.modules.tasks.ClientTickTasks;
import dev.amethyst.client.modules.utility.BossBarHud;
import dev.amethyst.client.modules.utility.InventoryHud;
import dev.amethyst.client.modules.utility.PlayerListHud;
import dev.amethyst.client.modules.utility.ScoreboardHud;
import dev.amethyst.client.modules.view.CrosshairModule;
import dev.amethyst.client.modules.view.OverlayModule;
import dev.amethyst.client.preview.CapeManager;
import dev.amethyst.client.preview.CapeSwitcher;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.selftest.ModuleManager;
import dev.amethyst.client.selftest.SelfTest;
import dev.amethyst.client.selftest.ShowcaseDriver;
import dev.amethyst.client.util.ClientHelper;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_491;

import org.slf4j.LoggerFactory;

/**
 * Single client entrypoint.
 */
public final class AmethystClient implements ClientModInitializer {

    /** Gate result from the previous tick. */
    private static boolean launcherReady;

    @Override
    public void onInitializeClient() {
        // Only runs when the session was started from the Amethyst launcher.
        if (!AmethystMixinPlugin.fromLauncher()) {
            LoggerFactory.getLogger("Amethyst")
                    .warn("Amethyst Client only runs from the Amethyst launcher, so it is switched off here. Remove amethyst-client-*.jar from this mods folder.");
            // Returning here registers no handlers at all, so none of the client's tick, render or
            // lifecycle code runs for this session.
            return;
        }

        LauncherBridge.reportStage("client_init");

        // The timer covers only the synchronous setup below; CLIENT_STARTED work registered here
        // runs later and is not counted.
        long startedAt = System.nanoTime();

        ClientInit.init();
        ClientController.start();

        ClientHelper.registerHudRenderer(InitHook::render);

        // Each name must be one of the six cases in replaceHudElement's switch; any other name
        // throws IllegalArgumentException and aborts the rest of setup.
        ClientHelper.replaceHudElement("crosshair", CrosshairModule::render);
        ClientHelper.replaceHudElement("boss_bar", BossBarHud::render);
        ClientHelper.replaceHudElement("scoreboard", ScoreboardHud::render);
        ClientHelper.replaceHudElement("effects", StatusEffectHud::render);
        ClientHelper.replaceHudElement("player_list", PlayerListHud::render);
        ClientHelper.replaceHudElement("food", SaturationHud::render);

        ClientHelper.registerScreenRenderer(class_491.class, ContainerScreenTweaks::render);
        ClientHelper.registerScreenRenderer(class_465.class, InventoryHud::render);

        // The tooltip hook passes only the stack and the line list on, so SaturationHud can add
        // lines to any item tooltip.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> SaturationHud.addTooltip(stack, lines));

        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onClientTick);
        // On shutdown the controller is stopped before the map state is reset with true.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            ClientController.stop();
            MapController.reset(true);
        });

        ClientLifecycleEvents.CLIENT_STARTED.register(CapeManager::onClientStarted);
        SelfTest.start();
        ModuleManager.init();
        ShowcaseDriver.run();

        Minimap.init();

        // Integer division drops the fraction, for example 2_750_000 ns prints as 2 ms.
        long elapsedNanos = System.nanoTime() - startedAt;
        System.out.println("[amethyst] client set up in " + (elapsedNanos / 1_000_000) + " ms");
    }

    private static void onClientTick(class_310 client) {
        // When client.method_1569() is false, the gate is reset on every tick, so no gate state
        // carries over until it turns true.
        if (!client.method_1569()) {
            FeatureGate.reset();
        }
        boolean enabled = FeatureGate.isEnabled(ClientController.gateKey);
        // Open the click GUI once, on the tick the gate turns on, when no screen or overlay is up.
        if (enabled && !launcherReady && ClientHelper.getCurrentScreen() == null && !ClientHelper.isInLevel()) {
            ClickGuiScreen.openClickGui();
        }
        // Storing the flag after the check lets the next tick compare against this one: a gate
        // that stays on never reopens the GUI, and only an off-to-on change does.
        launcherReady = enabled;
        // The remaining updates run in this fixed order every tick, after the gate check, so they
        // see the GUI already opened on that tick.
        ClientTicker.tick(client);
        OverlayModule.reloadGlassTextures(client);
        CapeSwitcher.update(client);
        ClientTickTasks.run();
        ClientTaskRunner.runQueued();
        ModuleRegistry.tick();
        ClientInfo.tick(client);
    }

}
