/*
 * Fills the module registry by pairing each module's metadata with a constructor reference, one
 * ModuleRegistry.register call per module. Nothing is constructed here: each entry keeps its
 * factory until ModuleEntry.getOrCreate first runs it, though reading each INFO field does load
 * that class. The call order becomes the registry's iteration order. That order sets the order of
 * all(), of the onEnable and onTick passes in ModuleRegistry.tick, and of the labels from
 * Keybinds.describeBindings. Until this runs, lookups by id return null, and Keybinds skips or
 * shows the raw id for such bindings.
 */
package dev.amethyst.client.features;

import dev.amethyst.client.features.combat.ArrowCounter;
import dev.amethyst.client.features.combat.AttackIndicator;
import dev.amethyst.client.features.combat.BadgeRenderer;
import dev.amethyst.client.features.combat.ComboModule;
import dev.amethyst.client.features.combat.CooldownsModule;
import dev.amethyst.client.features.combat.HitColorModule;
import dev.amethyst.client.features.combat.PotionCounterModule;
import dev.amethyst.client.features.combat.ReachDisplayModule;
import dev.amethyst.client.features.combat.SoundLogger;
import dev.amethyst.client.features.combat.TargetHud;
import dev.amethyst.client.features.hud.ArmorHud;
import dev.amethyst.client.features.hud.BiomeHud;
import dev.amethyst.client.features.hud.ClockHud;
import dev.amethyst.client.features.hud.CoordinatesHud;
import dev.amethyst.client.features.hud.CpsHud;
import dev.amethyst.client.features.hud.DirectionHud;
import dev.amethyst.client.features.hud.EffectsHud;
import dev.amethyst.client.features.hud.FpsHud;
import dev.amethyst.client.features.hud.InventoryHud;
import dev.amethyst.client.features.hud.KeystrokesHud;
import dev.amethyst.client.features.hud.MemoryHud;
import dev.amethyst.client.features.hud.ServerHud;
import dev.amethyst.client.features.hud.SpeedHud;
import dev.amethyst.client.features.utility.ChatFilter;
import dev.amethyst.client.features.utility.ChatHistoryHelper;
import dev.amethyst.client.features.utility.ChatTimestamps;
import dev.amethyst.client.features.utility.ContainerSearch;
import dev.amethyst.client.features.utility.PingDisplay;
import dev.amethyst.client.features.utility.ToggleSneak;
import dev.amethyst.client.features.utility.ToggleSprint;
import dev.amethyst.client.features.utility.TooltipScroll;
import dev.amethyst.client.features.view.ArrowRenderToggle;
import dev.amethyst.client.features.view.BlockOutline;
import dev.amethyst.client.features.view.Crosshair;
import dev.amethyst.client.features.view.FovSmoothing;
import dev.amethyst.client.features.view.FreeLook;
import dev.amethyst.client.features.view.Fullbright;
import dev.amethyst.client.features.view.LowFire;
import dev.amethyst.client.features.view.TimeOverride;
import dev.amethyst.client.features.view.WeatherOverride;
import dev.amethyst.client.features.view.Zoom;
import dev.amethyst.client.features.view.ZoomCurve;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * Registers every Amethyst module with the {@link ModuleRegistry}, in registration order.
 */
public final class HudModules {

    /**
     * Private constructor - this class only has static members.
     */
    private HudModules() {
    }

    /**
     * Registers each Amethyst module.
     */
    public static void registerAll() {
        // Entries are keyed by INFO.id() in a LinkedHashMap, so a second registration with the
        // same id replaces the factory but keeps the first call's position. Ids must stay stable
        // because saved keybinds refer to them.
        ModuleRegistry.register(CoordinatesHud.INFO, CoordinatesHud::new);
        ModuleRegistry.register(ToggleSprint.INFO, ToggleSprint::new);
        ModuleRegistry.register(FpsHud.INFO,
                FpsHud::new);
        ModuleRegistry.register(ArmorHud.INFO, ArmorHud::new);
        ModuleRegistry.register(DirectionHud.INFO, DirectionHud::new);
        ModuleRegistry.register(EffectsHud.INFO, EffectsHud::new);
        ModuleRegistry.register(BiomeHud.INFO, BiomeHud::new);
        ModuleRegistry.register(ClockHud.INFO, ClockHud::new);
        ModuleRegistry.register(KeystrokesHud.INFO, KeystrokesHud::new);
        ModuleRegistry.register(SpeedHud.INFO, SpeedHud::new);
        ModuleRegistry.register(ServerHud.INFO, ServerHud::new);
        ModuleRegistry.register(MemoryHud.INFO, MemoryHud::new);
        ModuleRegistry.register(InventoryHud.INFO, InventoryHud::new);

        // The category shown in the module browser comes from each ModuleInfo, not from where the
        // call sits in this list.
        ModuleRegistry.register(ComboModule.INFO,
                ComboModule::new);
        ModuleRegistry.register(ReachDisplayModule.INFO,
                ReachDisplayModule::new);
        ModuleRegistry.register(AttackIndicator.INFO,
                AttackIndicator::new);
        ModuleRegistry.register(TargetHud.INFO, TargetHud::new);
        ModuleRegistry.register(BadgeRenderer.INFO, BadgeRenderer::new);
        ModuleRegistry.register(ArrowRenderToggle.INFO,
                ArrowRenderToggle::new);
        ModuleRegistry.register(Crosshair.INFO, Crosshair::new);
        ModuleRegistry.register(LowFire.INFO, LowFire::new);
        ModuleRegistry.register(SoundLogger.INFO, SoundLogger::new);
        ModuleRegistry.register(ToggleSneak.INFO, ToggleSneak::new);
        ModuleRegistry.register(PotionCounterModule.INFO,
                PotionCounterModule::new);
        ModuleRegistry.register(CooldownsModule.INFO,
                CooldownsModule::new);
        ModuleRegistry.register(ArrowCounter.INFO, ArrowCounter::new);
        // HitColorModule.getColor looks this entry up by id. It falls back to the default colour
        // when the entry is missing, not yet constructed or inactive, so registering it alone does
        // not change the flash.
        ModuleRegistry.register(HitColorModule.INFO,
                HitColorModule::new);

        // Within each registry tick, active modules run onTick in this order, so a module listed
        // earlier runs its hook before any listed later.
        ModuleRegistry.register(Zoom.INFO, Zoom::new);
        ModuleRegistry.register(Fullbright.INFO, Fullbright::new);
        ModuleRegistry.register(FreeLook.INFO, FreeLook::new);
        ModuleRegistry.register(ZoomCurve.INFO,
                ZoomCurve::new);
        ModuleRegistry.register(BlockOutline.INFO, BlockOutline::new);
        ModuleRegistry.register(WeatherOverride.INFO,
                WeatherOverride::new);
        ModuleRegistry.register(TimeOverride.INFO,
                TimeOverride::new);
        // A module registered here but never constructed is left out of refreshEnabled, so neither
        // its onEnable nor its onTick runs until something calls getOrCreate on its entry.
        ModuleRegistry.register(ChatHistoryHelper.INFO,
                ChatHistoryHelper::new);
        ModuleRegistry.register(PingDisplay.INFO,
                PingDisplay::new);
        ModuleRegistry.register(ChatTimestamps.INFO,
                ChatTimestamps::new);
        ModuleRegistry.register(ChatFilter.INFO,
                ChatFilter::new);
        ModuleRegistry.register(TooltipScroll.INFO,
                TooltipScroll::new);
        ModuleRegistry.register(ContainerSearch.INFO,
                ContainerSearch::new);
        ModuleRegistry.register(FovSmoothing.INFO,
                FovSmoothing::new);
        // Appending a module at the end places it last in every registry pass; moving an existing
        // call changes when its hooks fire relative to the others.
        ModuleRegistry.register(CpsHud.INFO,
                CpsHud::new);
    }
}
