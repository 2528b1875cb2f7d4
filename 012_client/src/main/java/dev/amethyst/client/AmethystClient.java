/*
 * Sets up the client side of the mod once at startup, then drives it on every tick.
 * onInitializeClient wires HUD, button and screen renderers through ClientHelper and hooks the
 * tooltip, tick, stopping and started events. ClientHelper keeps the button renderers in a map
 * keyed by id, which its renderButton reads later. onClientTick reacts to a fresh press of the
 * configured menu key, then advances HUD, hand, cape, module and online-status state in the same
 * fixed order on every tick.
 */
package dev.amethyst.client;

import dev.amethyst.client.config.ClientInfo;
import dev.amethyst.client.cosmetics.CapeManager;
import dev.amethyst.client.cosmetics.CapeSwitcher;
import dev.amethyst.client.hud.HudManager;
import dev.amethyst.client.hud.base.HudTickHandler;
import dev.amethyst.client.hud.base.HudUpdater;
import dev.amethyst.client.hud.overlay.BossBarHud;
import dev.amethyst.client.hud.overlay.ContainerOverlay;
import dev.amethyst.client.hud.overlay.PlayerListHud;
import dev.amethyst.client.hud.overlay.ScoreboardHud;
import dev.amethyst.client.hud.player.EffectsHud;
import dev.amethyst.client.hud.player.FoodHud;
import dev.amethyst.client.hud.view.CrosshairHud;
import dev.amethyst.client.hud.view.HandRenderer;
import dev.amethyst.client.launch.LaunchTimings;
import dev.amethyst.client.map.WorldMapRegions;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.online.OnlineStatus;
import dev.amethyst.client.render.HudLayers;
import dev.amethyst.client.screen.ConfigScreen;
import dev.amethyst.client.screen.KeyInput;
import dev.amethyst.client.screen.MenuOverlay;
import dev.amethyst.client.selftest.SelfTest;
import dev.amethyst.client.selftest.ShowcaseRunner;
import dev.amethyst.client.selftest.TestHooks;
import dev.amethyst.client.util.ClientHelper;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_491;

public final class AmethystClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        LaunchTimings.mark("client_init");
        // The elapsed time printed at the end of setup is measured from here, so the launch mark
        // above is not counted.
        long start = System.nanoTime();
        HudManager.init();
        ClientInfo.load();
        ClientHelper.registerHudRender(HudLayers::render);
        // Each id goes into ClientHelper's handler map, so registering an id a second time
        // replaces the earlier renderer. An id that was never registered falls back to default
        // drawing.
        ClientHelper.registerButtonHandler("crosshair", CrosshairHud::render);
        ClientHelper.registerButtonHandler("boss_bar", BossBarHud::render);
        ClientHelper.registerButtonHandler("scoreboard", ScoreboardHud::render);
        ClientHelper.registerButtonHandler("effects", EffectsHud::render);
        ClientHelper.registerButtonHandler("player_list", PlayerListHud::render);
        ClientHelper.registerButtonHandler("food", FoodHud::render);
        ClientHelper.registerScreenRender(class_491.class, MenuOverlay::render);
        ClientHelper.registerScreenRender(class_465.class, ContainerOverlay::render);
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> FoodHud.appendTooltip(stack, lines));
        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onClientTick);
        // On shutdown the config is saved first, then world map regions are flushed with the true
        // flag.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            ClientInfo.save();
            WorldMapRegions.flush(true);
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(CapeManager::onClientStarted);
        SelfTest.start();
        TestHooks.register();
        ShowcaseRunner.start();
        // Integer division gives whole milliseconds, so 2_750_000 ns prints as 2 ms.
        System.out.println("[amethyst] client set up in " + (System.nanoTime() - start) / 1_000_000L + " ms");
    }

    /**
     * Holds the menu key's pressed state from the previous tick. Comparing it with the current
     * state lets a held key open the screen once, not on every tick.
     */
    private static boolean wasInWorld;

    private static void onClientTick(class_310 mc) {
        if (!mc.method_1569()) {
            // This runs before the key is read below, so on a tick where method_1569 returns false
            // the read sees the state left by the reset.
            KeyInput.reset();
        }
        // Despite its name, this holds whether the menu key is pressed right now.
        boolean inWorld = KeyInput.isPressed(ClientInfo.openMenuKey);
        // Open the config screen only on the first tick the key goes down and nothing else is shown
        if (inWorld && !wasInWorld && ClientHelper.getCurrentScreen() == null && !ClientHelper.hasOverlay()) {
            ConfigScreen.open();
        }
        // This is stored on every tick, including ticks where the screen did not open, so the next
        // tick compares against this one.
        wasInWorld = inWorld;
        HudManager.tick(mc);
        HandRenderer.tick(mc);
        CapeSwitcher.tick(mc);
        HudTickHandler.tick();
        HudUpdater.update();
        ModuleManager.tick();
        OnlineStatus.tick(mc);
    }
}
