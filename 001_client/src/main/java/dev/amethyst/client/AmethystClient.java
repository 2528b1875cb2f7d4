/*
 * Client entry point that wires the mod into Fabric's lifecycle at startup and then drives its
 * features once per client tick. Initialisation loads modules and saved background state and swaps
 * in replacement renderers for six vanilla HUD elements. It also hooks drawing after container
 * screens, adds tooltip lines, and registers tick, stopping and started listeners. Each
 * end-of-tick callback first settles input and the HUD editor key, then ticks the feature
 * subsystems in a fixed order. On shutdown, background state is saved before options.
 */
package dev.amethyst.client;

import dev.amethyst.client.bench.Commands;
import dev.amethyst.client.bench.SelfTest;
import dev.amethyst.client.bench.ShowcaseRunner;
import dev.amethyst.client.extras.AuxTicker;
import dev.amethyst.client.features.ModuleInit;
import dev.amethyst.client.features.core.FeatureInit;
import dev.amethyst.client.features.core.RenderHooks;
import dev.amethyst.client.features.crosshair.CrosshairHud;
import dev.amethyst.client.features.crosshair.HudTicker;
import dev.amethyst.client.features.overlays.BossBarHud;
import dev.amethyst.client.features.overlays.PlayerListHud;
import dev.amethyst.client.features.overlays.ScoreboardHud;
import dev.amethyst.client.features.overlays.ScreenOverlays;
import dev.amethyst.client.features.stats.EffectsHud;
import dev.amethyst.client.features.stats.FoodHud;
import dev.amethyst.client.hud.HudSetup;
import dev.amethyst.client.launch.ClientLogger;
import dev.amethyst.client.modules.ModuleRegistry;
import dev.amethyst.client.options.OptionsSaver;
import dev.amethyst.client.platform.ClientHelper;
import dev.amethyst.client.settings.BackgroundState;
import dev.amethyst.client.skin.CapeManager;
import dev.amethyst.client.skin.CapeSwitcher;
import dev.amethyst.client.ui.HudEditorScreen;
import dev.amethyst.client.ui.InputState;
import dev.amethyst.client.ui.InventoryScreens;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;

public final class AmethystClient implements ClientModInitializer {
    /**
     * Editor key state from the previous tick; comparing it with the current state makes a held
     * key open the editor once, not on every tick.
     */
    private static boolean wasKeyDown;

    @Override
    public void onInitializeClient() {
        ClientLogger.mark("client_init");
        // Startup timing covers every registration below, up to the log line at the end.
        long startNanos = System.nanoTime();
        ModuleInit.init();
        // Loaded before the tick listener is registered, so whatever it restores is in place
        // before the first tick reads BackgroundState.hudEditorKey.
        BackgroundState.load();
        ClientHelper.registerHud(HudSetup::render);
        ClientHelper.replaceHudElement("crosshair", CrosshairHud::render);
        ClientHelper.replaceHudElement("boss_bar", BossBarHud::render);
        ClientHelper.replaceHudElement("scoreboard", ScoreboardHud::render);
        ClientHelper.replaceHudElement("effects", EffectsHud::render);
        ClientHelper.replaceHudElement("player_list", PlayerListHud::render);
        ClientHelper.replaceHudElement("food", FoodHud::render);
        // HorseInventoryScreen is itself a container screen, so horse screens match both
        // registrations because each one tests with isInstance.
        ClientHelper.registerScreenRenderer(HorseInventoryScreen.class, InventoryScreens::render);
        ClientHelper.registerScreenRenderer(AbstractContainerScreen.class, ScreenOverlays::render);
        // Only the stack and the line list are passed on; the tooltip context and type are
        // ignored.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> FoodHud.appendTooltip(stack, lines));
        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onClientTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            BackgroundState.save();
            OptionsSaver.save(true);
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(CapeManager::onClientStarted);
        SelfTest.init();
        Commands.register();
        ShowcaseRunner.init();
        // Integer division truncates to whole milliseconds, e.g. 12,345,678 ns prints as 12 ms.
        System.out.println("[amethyst] client set up in " + (System.nanoTime() - startNanos) / 1_000_000 + " ms");
    }

    private static void onClientTick(Minecraft client) {
        // Input state is cleared on every tick the window lacks focus, before the editor key is
        // read below.
        if (!client.isWindowActive()) InputState.reset();
        boolean down = InputState.isDown(BackgroundState.hudEditorKey);
        // Open the editor only on the key's press edge, and only when nothing else is shown.
        if (down
                && !wasKeyDown
                && ClientHelper.getScreen() == null
                && !ClientHelper.hasOverlay()) HudEditorScreen.open();
        // Stored after the check so the next tick can tell a fresh press from a held key.
        wasKeyDown = down;
        // Subsystems tick after the editor check, in this fixed order, every client tick.
        ModuleInit.tick(client);
        HudTicker.tick(client);
        CapeSwitcher.tick(client);
        RenderHooks.tick();
        FeatureInit.tick();
        ModuleRegistry.tick();
        AuxTicker.tick(client);
    }
}
