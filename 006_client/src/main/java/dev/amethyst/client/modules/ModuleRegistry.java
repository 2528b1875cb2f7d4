/*
 * Registers the client features with FeatureRegistry in a single call, pairing each feature's
 * descriptor with a constructor reference for that feature class. The descriptor fields have
 * several names (DESCRIPTOR, INFO, info, option, ENTITY_OPTIMIZER), but every call has the same
 * shape. A feature that is never registered here cannot be found through FeatureRegistry.find.
 * HitMarkerHud.getActiveModule relies on that lookup, so it stays null until registerAll has run.
 */
package dev.amethyst.client.modules;

import dev.amethyst.client.feature.FeatureRegistry;

public final class ModuleRegistry {
    private ModuleRegistry() {}

    /**
     * Every class is named by its fully qualified name, so this file needs no imports beyond
     * FeatureRegistry. Adding a feature means adding one more call of the same form, and each
     * constructor reference must match the parameter type that register expects.
     */
    public static void registerAll() {
        FeatureRegistry.register(dev.amethyst.client.modules.hud.TpsHud.DESCRIPTOR, dev.amethyst.client.modules.hud.TpsHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.chat2.ChatTimestamps.DESCRIPTOR, dev.amethyst.client.modules.chat2.ChatTimestamps::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.ArmorHud.DESCRIPTOR, dev.amethyst.client.modules.hud.ArmorHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.ClockHud.DESCRIPTOR, dev.amethyst.client.modules.hud.ClockHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.BiomeHud.DESCRIPTOR, dev.amethyst.client.modules.hud.BiomeHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.CoordsHud.DESCRIPTOR, dev.amethyst.client.modules.hud.CoordsHud::new);

        FeatureRegistry.register(dev.amethyst.client.visual.SpearTweaks.INFO, dev.amethyst.client.visual.SpearTweaks::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.FpsMode.info, dev.amethyst.client.chat2.FpsMode::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.EmojiChatHud.option, dev.amethyst.client.chat2.EmojiChatHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.MemoryHud.DESCRIPTOR, dev.amethyst.client.modules.hud.MemoryHud::new);

        // HitMarkerHud's static hooks look it up by DESCRIPTOR.id() ("hit_markers"). Without this
        // line, renderCrosshair and onTridentSound return early every time.
        FeatureRegistry.register(dev.amethyst.client.events.HitMarkerHud.DESCRIPTOR, dev.amethyst.client.events.HitMarkerHud::new);

        FeatureRegistry.register(dev.amethyst.client.events.TotemScale.DESCRIPTOR, dev.amethyst.client.events.TotemScale::new);

        FeatureRegistry.register(dev.amethyst.client.modules.chat2.ChatFilter.DESCRIPTOR, dev.amethyst.client.modules.chat2.ChatFilter::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.ComboHud.DESCRIPTOR, dev.amethyst.client.modules.hud.ComboHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.HotbarHud.DESCRIPTOR, dev.amethyst.client.modules.hud.HotbarHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.LightHud.DESCRIPTOR, dev.amethyst.client.modules.hud.LightHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.DirectionHud.DESCRIPTOR, dev.amethyst.client.modules.hud.DirectionHud::new);

        FeatureRegistry.register(dev.amethyst.client.hud.player.EffectsHud.DESCRIPTOR, dev.amethyst.client.hud.player.EffectsHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.hud.SpeedHud.DESCRIPTOR, dev.amethyst.client.modules.hud.SpeedHud::new);

        FeatureRegistry.register(dev.amethyst.client.hud.player.ViewAnglesHud.option, dev.amethyst.client.hud.player.ViewAnglesHud::new);

        FeatureRegistry.register(dev.amethyst.client.hud.player.FoodHud.DESCRIPTOR, dev.amethyst.client.hud.player.FoodHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.events.ArrowCounterHud.DESCRIPTOR, dev.amethyst.client.modules.events.ArrowCounterHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.events.ShieldHud.DESCRIPTOR, dev.amethyst.client.modules.events.ShieldHud::new);

        // AttackIndicatorHud's no-argument constructor sets its CENTER anchor and (0, 12) offset,
        // so the reference needs no arguments.
        FeatureRegistry.register(dev.amethyst.client.events.AttackIndicatorHud.DESCRIPTOR, dev.amethyst.client.events.AttackIndicatorHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.events.ElytraHud.DESCRIPTOR, dev.amethyst.client.modules.events.ElytraHud::new);

        FeatureRegistry.register(dev.amethyst.client.events.ChatRecorder.DESCRIPTOR, dev.amethyst.client.events.ChatRecorder::new);

        FeatureRegistry.register(dev.amethyst.client.visual.OverlayTweaks.INFO, dev.amethyst.client.visual.OverlayTweaks::new);

        FeatureRegistry.register(dev.amethyst.client.visual.Hitboxes.INFO, dev.amethyst.client.visual.Hitboxes::new);

        FeatureRegistry.register(dev.amethyst.client.modules.visual.FogTweaks.DESCRIPTOR, dev.amethyst.client.modules.visual.FogTweaks::new);

        FeatureRegistry.register(dev.amethyst.client.events.EntityEffects.DESCRIPTOR, dev.amethyst.client.events.EntityEffects::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.ContainerHud.DESCRIPTOR, dev.amethyst.client.chat2.ContainerHud::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.ItemLock.info, dev.amethyst.client.chat2.ItemLock::new);

        // PotionCounterHud supplies its own anchor, offset and "pots" label to ItemCounterHud
        // inside its no-argument constructor.
        FeatureRegistry.register(dev.amethyst.client.events.PotionCounterHud.DESCRIPTOR, dev.amethyst.client.events.PotionCounterHud::new);

        // CooldownHud shares the bottom anchor at x 126 with PotionCounterHud, 18 pixels higher at
        // y -40.
        FeatureRegistry.register(dev.amethyst.client.events.CooldownHud.DESCRIPTOR, dev.amethyst.client.events.CooldownHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.events.ArmorDurabilityHud.DESCRIPTOR, dev.amethyst.client.modules.events.ArmorDurabilityHud::new);

        FeatureRegistry.register(dev.amethyst.client.events.OverlayHud.DESCRIPTOR, dev.amethyst.client.events.OverlayHud::new);

        FeatureRegistry.register(dev.amethyst.client.visual.CrosshairHud.DESCRIPTOR, dev.amethyst.client.visual.CrosshairHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.visual.CameraTweaks.DESCRIPTOR, dev.amethyst.client.modules.visual.CameraTweaks::new);

        FeatureRegistry.register(dev.amethyst.client.modules.visual.ParticleTweaks.DESCRIPTOR, dev.amethyst.client.modules.visual.ParticleTweaks::new);

        FeatureRegistry.register(dev.amethyst.client.visual.ZoomCurve.DESCRIPTOR, dev.amethyst.client.visual.ZoomCurve::new);

        FeatureRegistry.register(dev.amethyst.client.modules.visual.SkyTweaks.DESCRIPTOR, dev.amethyst.client.modules.visual.SkyTweaks::new);

        FeatureRegistry.register(dev.amethyst.client.visual.WeatherOverride.DESCRIPTOR, dev.amethyst.client.visual.WeatherOverride::new);

        FeatureRegistry.register(dev.amethyst.client.visual.TimeOverride.DESCRIPTOR, dev.amethyst.client.visual.TimeOverride::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.ChatHud.option, dev.amethyst.client.chat2.ChatHud::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.PingDisplay.DESCRIPTOR, dev.amethyst.client.chat2.PingDisplay::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.ScoreboardHud.DESCRIPTOR, dev.amethyst.client.chat2.ScoreboardHud::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.BossBarHud.option, dev.amethyst.client.chat2.BossBarHud::new);

        FeatureRegistry.register(dev.amethyst.client.chat2.EntityOptimizer.ENTITY_OPTIMIZER, dev.amethyst.client.chat2.EntityOptimizer::new);

        FeatureRegistry.register(dev.amethyst.client.modules.chat2.InventoryHud.DESCRIPTOR, dev.amethyst.client.modules.chat2.InventoryHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.chat2.TabListHud.DESCRIPTOR, dev.amethyst.client.modules.chat2.TabListHud::new);

        FeatureRegistry.register(dev.amethyst.client.modules.chat2.SignHud.DESCRIPTOR, dev.amethyst.client.modules.chat2.SignHud::new);

        FeatureRegistry.register(dev.amethyst.client.visual.BobSuppressor.DESCRIPTOR, dev.amethyst.client.visual.BobSuppressor::new);

        FeatureRegistry.register(dev.amethyst.client.hud.player.SprintFlyHud.option, dev.amethyst.client.hud.player.SprintFlyHud::new);
    }
}
