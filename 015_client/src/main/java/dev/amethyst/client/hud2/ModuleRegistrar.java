/*
 * Fills ModuleRegistry through fifty-four register calls in one fixed sequence. Each call pairs a
 * module's descriptor with a constructor reference that makes a new instance. The modules come
 * from several packages: HUD elements, PvP helpers, and render or feature modules. registerAll
 * keeps no state of its own, so whatever persists lives in ModuleRegistry. HitFlashHud.getColor,
 * for example, looks up its own entry by descriptor id and returns its default colour when it
 * finds no entry or no instance.
 */
package dev.amethyst.client.hud2;

import dev.amethyst.client.combat.AttackIndicator;
import dev.amethyst.client.combat.ComboCounter;
import dev.amethyst.client.combat.CooldownsHud;
import dev.amethyst.client.combat.HitFlashHud;
import dev.amethyst.client.combat.HitMarkers;
import dev.amethyst.client.combat.PotionCounter;
import dev.amethyst.client.combat.ReachDisplay;
import dev.amethyst.client.combat.ShieldModule;
import dev.amethyst.client.combat.TntCountdownModule;
import dev.amethyst.client.combat.TotemAnimationModule;
import dev.amethyst.client.combat.TotemCounterModule;
import dev.amethyst.client.combat.TotemPops;
import dev.amethyst.client.feature.BossBarModule;
import dev.amethyst.client.feature.ChatModule;
import dev.amethyst.client.feature.EmojiModule;
import dev.amethyst.client.feature.FpsMode;
import dev.amethyst.client.feature.ItemLockModule;
import dev.amethyst.client.feature.PerformanceModule;
import dev.amethyst.client.feature.PieChartModule;
import dev.amethyst.client.feature.RefreshModule;
import dev.amethyst.client.feature.ScoreboardModule;
import dev.amethyst.client.feature.ScreenshotHelper;
import dev.amethyst.client.feature.ScrollableTooltips;
import dev.amethyst.client.feature.ShulkerPreview;
import dev.amethyst.client.feature.TabList;
import dev.amethyst.client.feature.WorldMap;
import dev.amethyst.client.hud3.ArmorStatusHud;
import dev.amethyst.client.hud3.ClockHud;
import dev.amethyst.client.hud3.CoordinatesHud;
import dev.amethyst.client.hud3.CpsHud;
import dev.amethyst.client.hud3.DirectionHud;
import dev.amethyst.client.hud3.FoodSaturationOverlay;
import dev.amethyst.client.hud3.FpsHud;
import dev.amethyst.client.hud3.KeystrokesHud;
import dev.amethyst.client.hud3.MusicHud;
import dev.amethyst.client.hud3.OverlayGuard;
import dev.amethyst.client.hud3.PingHud;
import dev.amethyst.client.hud3.PotionEffectsHud;
import dev.amethyst.client.hud3.SprintToggleOverlay;
import dev.amethyst.client.hud2.hud3.StatusHud;
import dev.amethyst.client.hud3.ViewAnglesOverlay;
import dev.amethyst.client.modules.ColourGrading;
import dev.amethyst.client.modules.Crosshair;
import dev.amethyst.client.modules.Fog;
import dev.amethyst.client.modules.FovChanger;
import dev.amethyst.client.modules.Freelook;
import dev.amethyst.client.modules.Fullbright;
import dev.amethyst.client.modules.GlintColorizer;
import dev.amethyst.client.modules.Hitboxes;
import dev.amethyst.client.modules.OverlayTweaks;
import dev.amethyst.client.modules.SpearModule;
import dev.amethyst.client.modules.TimeChangerModule;
import dev.amethyst.client.modules.WeatherChangerModule;
import dev.amethyst.client.modules.ZoomModule;
import dev.amethyst.client.module.ModuleRegistry;

/** Registers every module with the registry. */
public final class ModuleRegistrar {
    /**
     * No instances are made; the class only exposes the static registerAll.
     */
    private ModuleRegistrar() {}
    /**
     * Each call passes a factory, not a ready module. A method reference like X::new compiles only
     * if X has an accessible constructor that takes no arguments. The constructors shown set their
     * own anchor and offsets, so no position is passed in here.
     */
    public static void registerAll() {
        ModuleRegistry.register(OverlayGuard.descriptor, OverlayGuard::new);
        ModuleRegistry.register(WorldMap.INFO, WorldMap::new);
        ModuleRegistry.register(FpsHud.INFO, FpsHud::new);
        ModuleRegistry.register(CpsHud.INFO, CpsHud::new);
        ModuleRegistry.register(PingHud.INFO, PingHud::new);
        ModuleRegistry.register(ClockHud.INFO, ClockHud::new);
        ModuleRegistry.register(ColourGrading.INFO, ColourGrading::new);
        ModuleRegistry.register(SpearModule.INFO, SpearModule::new);
        ModuleRegistry.register(FpsMode.FPS_MODE_INFO, FpsMode::new);
        ModuleRegistry.register(EmojiModule.INFO, EmojiModule::new);
        ModuleRegistry.register(MusicHud.INFO, MusicHud::new);
        // CombatTracker.onAttack also calls HitMarkers.trackEntity directly, as a static call, for
        // each hit it records.
        ModuleRegistry.register(HitMarkers.HIT_MARKERS, HitMarkers::new);
        ModuleRegistry.register(TotemAnimationModule.INFO, TotemAnimationModule::new);
        ModuleRegistry.register(RefreshModule.REFRESH_INFO, RefreshModule::new);
        ModuleRegistry.register(KeystrokesHud.INFO, KeystrokesHud::new);
        ModuleRegistry.register(ArmorStatusHud.INFO, ArmorStatusHud::new);
        ModuleRegistry.register(CoordinatesHud.INFO, CoordinatesHud::new);
        ModuleRegistry.register(DirectionHud.INFO, DirectionHud::new);
        ModuleRegistry.register(PotionEffectsHud.INFO, PotionEffectsHud::new);
        ModuleRegistry.register(StatusHud.INFO, StatusHud::new);
        ModuleRegistry.register(ViewAnglesOverlay.VIEW_ANGLES, ViewAnglesOverlay::new);
        ModuleRegistry.register(FoodSaturationOverlay.SATURATION, FoodSaturationOverlay::new);
        // ComboCounter shows CombatTracker.comboHits, whose value comes from
        // CombatTracker.onAttack and tick. Its constructor places it at CENTER offset (60, 20).
        ModuleRegistry.register(ComboCounter.descriptor, ComboCounter::new);
        ModuleRegistry.register(ReachDisplay.reachInfo, ReachDisplay::new);
        // AttackIndicator's descriptor has the id "attack_indicator". Its constructor places the
        // 36 by 5 bar at CENTER offset (0, 12) and adds its colour and hide settings.
        ModuleRegistry.register(AttackIndicator.descriptor, AttackIndicator::new);
        ModuleRegistry.register(TotemCounterModule.INFO, TotemCounterModule::new);
        ModuleRegistry.register(TotemPops.INFO, TotemPops::new);
        ModuleRegistry.register(OverlayTweaks.INFO, OverlayTweaks::new);
        ModuleRegistry.register(Hitboxes.INFO, Hitboxes::new);
        ModuleRegistry.register(Fog.INFO, Fog::new);
        // CombatTracker.onAttack also calls ShieldModule.onAttack statically, before the
        // hit-marker call and before any distance or combo update.
        ModuleRegistry.register(ShieldModule.INFO, ShieldModule::new);
        ModuleRegistry.register(ShulkerPreview.INFO, ShulkerPreview::new);
        ModuleRegistry.register(ItemLockModule.ITEM_LOCK, ItemLockModule::new);
        ModuleRegistry.register(PotionCounter.potionInfo, PotionCounter::new);
        // CooldownsHud's constructor anchors it at BOTTOM offset (126, -40) and registers its text
        // settings.
        ModuleRegistry.register(CooldownsHud.descriptor, CooldownsHud::new);
        ModuleRegistry.register(TntCountdownModule.INFO, TntCountdownModule::new);
        // HitFlashHud.getColor finds its module through ModuleRegistry.getEntry using the id
        // "hit_color" from this same descriptor. With no entry, no existing instance or an
        // inactive module, it returns DEFAULT_COLOR.
        ModuleRegistry.register(HitFlashHud.descriptor, HitFlashHud::new);
        ModuleRegistry.register(Crosshair.INFO, Crosshair::new);
        ModuleRegistry.register(Freelook.INFO, Freelook::new);
        ModuleRegistry.register(Fullbright.INFO, Fullbright::new);
        ModuleRegistry.register(FovChanger.INFO, FovChanger::new);
        ModuleRegistry.register(GlintColorizer.INFO, GlintColorizer::new);
        ModuleRegistry.register(WeatherChangerModule.INFO, WeatherChangerModule::new);
        ModuleRegistry.register(TimeChangerModule.INFO, TimeChangerModule::new);
        ModuleRegistry.register(ChatModule.INFO, ChatModule::new);
        ModuleRegistry.register(TabList.INFO, TabList::new);
        ModuleRegistry.register(ScoreboardModule.SCOREBOARD_INFO, ScoreboardModule::new);
        ModuleRegistry.register(BossBarModule.INFO, BossBarModule::new);
        ModuleRegistry.register(PerformanceModule.INFO, PerformanceModule::new);
        ModuleRegistry.register(PieChartModule.PIE_CHART_INFO, PieChartModule::new);
        ModuleRegistry.register(ScrollableTooltips.INFO, ScrollableTooltips::new);
        ModuleRegistry.register(ScreenshotHelper.INFO, ScreenshotHelper::new);
        ModuleRegistry.register(ZoomModule.INFO, ZoomModule::new);
        ModuleRegistry.register(SprintToggleOverlay.TOGGLE_SPRINT, SprintToggleOverlay::new);
    }
}
