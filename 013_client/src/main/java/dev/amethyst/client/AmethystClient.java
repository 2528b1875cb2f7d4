/*
 * Client startup that registers HUD element renderers, screen overlays, a tooltip hook and
 * lifecycle handlers, then runs one tick handler for the rest of the session. onInitializeClient
 * loads ClientConfig before anything reads it. The END_CLIENT_TICK handler later reads
 * ClientConfig.toggleKey and passes the client to the pack cleaner, overlay reload and each
 * tracker in a fixed order. The only state kept here is the previous tick's key state, used to
 * detect a press edge. On shutdown the config is saved first and the saver is flushed after it.
 */
package dev.amethyst.client;

import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.event.ClientStartedHandler;
import dev.amethyst.client.event.HudTicker;
import dev.amethyst.client.setup.ClientSetup;
import dev.amethyst.client.setup.RendererFactory;
import dev.amethyst.client.storage.ConfigSaver;
import dev.amethyst.client.fpsbench.ClientInitializer;
import dev.amethyst.client.fpsbench.FpsBench;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.hud.HudInit;
import dev.amethyst.client.hud.tracker.ChatTracker;
import dev.amethyst.client.hud.tracker.CooldownTracker;
import dev.amethyst.client.hud.overlay.BossBarRenderer;
import dev.amethyst.client.hud.overlay.InventoryOverlay;
import dev.amethyst.client.hud.overlay.PlayerListRenderer;
import dev.amethyst.client.hud.overlay.ScoreboardRenderer;
import dev.amethyst.client.online.OnlineService;
import dev.amethyst.client.launch.Log;
import dev.amethyst.client.minimap.EffectsOverlay;
import dev.amethyst.client.minimap.FoodHud;
import dev.amethyst.client.gui.ContainerOverlay;
import dev.amethyst.client.gui.KeyState;
import dev.amethyst.client.gui.ResourceReload;
import dev.amethyst.client.util.ClientUtils;
import dev.amethyst.client.visual.CrosshairRenderer;
import dev.amethyst.client.visual.Overlay;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_491;

/**
 * Client entry point: sets up the subsystems and wires them to Fabric's client lifecycle events.
 */
public final class AmethystClient implements ClientModInitializer {
    /**
     * Key state seen on the previous tick. Comparing it to the current state turns a held key into
     * a single press, and it is written every tick whether or not the action fires.
     */
    private static boolean wasKeyDown;

    /**
     * Runs once at client start.
     */
    @Override
    public void onInitializeClient() {
        Log.mark("client_init");
        // Start time for the setup report printed at the end, so the reported time covers
        // everything from HudInit onward.
        long t0 = System.nanoTime();
        HudInit.init();

        ClientConfig.load();

        ClientUtils.setRendererFactory((RendererFactory) ClientSetup::createRenderer);

        // HUD elements by key, then overlays bound to screen classes.
        ClientUtils.registerHudElement("crosshair", CrosshairRenderer::render);
        ClientUtils.registerHudElement("boss_bar", BossBarRenderer::render);
        ClientUtils.registerHudElement("scoreboard", ScoreboardRenderer::render);
        ClientUtils.registerHudElement("effects", EffectsOverlay::render);
        ClientUtils.registerHudElement("player_list", PlayerListRenderer::render);
        ClientUtils.registerHudElement("food", FoodHud::render);
        ClientUtils.registerScreenOverlay(class_491.class, ContainerOverlay::render);
        ClientUtils.registerScreenOverlay(class_465.class, InventoryOverlay::render);

        // Extra tooltip lines for the hovered item stack.
        ItemTooltipCallback.EVENT.register(((stack, ctx, type, lines) -> FoodHud.appendTooltip(stack, lines)));

        ClientTickEvents.END_CLIENT_TICK.register(AmethystClient::onClientTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Persist state before the client shuts down.
            ClientConfig.save();
            ConfigSaver.flush(true);
        });

        ClientLifecycleEvents.CLIENT_STARTED.register(ClientStartedHandler::onClientStarted);

        ClientInitializer.init();
        FpsBench.init();

        // Nanoseconds are cut to whole milliseconds by integer division, so 12,345,678 ns prints
        // as 12 ms.
        System.out.println("[amethyst] client set up in " + (System.nanoTime() - t0) / 1_000_000L + " ms");
    }

    private static void onClientTick(class_310 client) {
        // Drop key state while the window has no focus.
        if (!client.method_1569()) KeyState.reset();
        // Reacts only on the press edge, and only when no screen is open.
        boolean keyDown = KeyState.isPressed(ClientConfig.toggleKey);
        // Besides the press edge and no open screen, the reload screen also needs no world to be
        // loaded. Holding the key for three ticks compares true, true, true against the previous
        // false, true, true, so only the first tick opens it.
        if (keyDown && !wasKeyDown && ClientUtils.getCurrentScreen() == null && !ClientUtils.isWorldLoaded()) {
            ResourceReload.open();
        }
        wasKeyDown = keyDown;

        // These hooks run every tick in this fixed order, after key handling, whether or not the
        // key fired.
        ServerPackCleaner.clearLeftoverPacks(client);
        Overlay.reloadGlassTextures(client);
        HudTicker.tick(client);
        CooldownTracker.tick();
        ChatTracker.tick();
        ModuleManager.tick();
        OnlineService.tick(client);
    }

}
