/*
 * Decides, from the module's settings and amethyst.perf.* system properties, which entities, block
 * entities, name tags and mob gear are skipped while drawing, and pushes culling, particle, mouse,
 * latency, battery and process options into the perf classes. The static queries look up the
 * active instance through getInstance and treat a missing or inactive module as "draw everything".
 * applyConfig is the one writer of the perf classes' flags and must run every tick, since it also
 * rebuilds the culling snapshot and resets the particle count. Every distance cap is compared
 * squared against squared distances, so no square roots are taken.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.launch.InstantWindow;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.perf.BatteryState;
import dev.amethyst.client.perf.BlockEntityFilter;
import dev.amethyst.client.perf.EntityCulling;
import dev.amethyst.client.perf.FrameFencer;
import dev.amethyst.client.perf.ParticleLimiter;
import dev.amethyst.client.perf.RawMouseInput;
import dev.amethyst.client.perf.ResponsivenessBoost;
import dev.amethyst.client.perf.StateKeeper;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_8113;

/**
 * Performance: culling of hidden entities and block entities, draw distance caps for items,
 * holograms, sign text, mob gear and name tags, particle limits, and mouse, latency, battery and
 * process options. System properties (amethyst.perf.*) override most settings.
 */
public final class PerformanceModule extends Module {
    /**
     * getInstance finds the module by this id in ModuleRegistry, so every static query depends on
     * it matching the registered entry.
     */
    public static final ModuleInfo INFO = new ModuleInfo("entity_optimizer", "Performance",
            "Skip drawing what is hidden behind blocks (mobs, chests, signs), reuse entity data between frames, and more.",
            ModuleCategory.PERFORMANCE, false, true);

    /**
     * Read once at class load. Boolean.getBoolean is true only for the text "true", in any case.
     */
    private static final boolean ENTITY_CULLING_LOADED = FabricLoader.getInstance().isModLoaded("entityculling");
    /**
     * When set, applyConfig keeps StateKeeper off whatever the turbo setting says.
     */
    private static final boolean TURBO_DISABLED = Boolean.getBoolean("amethyst.noturbo");
    /**
     * When set, both entity and block entity culling stay off whatever their settings say, as they
     * also do when the entityculling mod is loaded.
     */
    private static final boolean CULLING_DISABLED = Boolean.getBoolean("amethyst.noculling");
    /**
     * Compared case-sensitively against "Windows"; a missing property gives "", so the
     * Windows-only settings stay hidden and their options apply nowhere.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /** -1 means the setting is used; 0 turns the sign cap off. */
    private static final int SIGN_DISTANCE_OVERRIDE = Integer.getInteger("amethyst.perf.sign_distance", -1);
    /** Only values above 0 override the mob armor distance. */
    private static final int MOB_ARMOR_DISTANCE_OVERRIDE = Integer.getInteger("amethyst.perf.mob_armor_distance", 0);
    /** -1 means the setting is used; 0 turns the hologram cap off. */
    private static final int HOLOGRAM_DISTANCE_OVERRIDE = Integer.getInteger("amethyst.perf.hologram_distance", -1);

    /**
     * Field initializers run top to bottom, so components are added in declaration order, and each
     * section header comes before the settings declared after it.
     */
    private final SettingTypes.SectionSetting menusSection = addComponent(new SettingTypes.SectionSetting("Menus"));
    private final SettingTypes.BooleanSetting menuEffects = addComponent(
            new SettingTypes.BooleanSetting("menu_effects", "Amethyst menu effects (drifting shards)", true));
    private final SettingTypes.BooleanSetting nameAnimation = addComponent(
            new SettingTypes.BooleanSetting("name_animation", "Name animation when the menu opens", true));

    private final SettingTypes.SectionSetting entitiesSection = addComponent(new SettingTypes.SectionSetting("Entities"));
    private final SettingTypes.BooleanSetting culling = addComponent(
            new SettingTypes.BooleanSetting("culling", "Skip entities hidden behind blocks", true));
    private final SettingTypes.BooleanSetting turbo = addComponent(
            new SettingTypes.BooleanSetting("turbo", "Turbo entities (reuse render data between frames)", true));
    private final SettingTypes.BooleanSetting hideMobArmor = addComponent(
            new SettingTypes.BooleanSetting("hide_mob_armor", "Hide armor on mobs", false));
    /**
     * The numbers are default, minimum, maximum and step; the maximum 64 means no cap, because
     * mobArmorDistance is only applied when below 64.
     */
    private final SettingTypes.DoubleSetting mobArmorDistance = addComponent(
            new SettingTypes.DoubleSetting("mob_armor_distance", "Draw mob armor up to", 16, 8, 64, 4, " blocks"));
    private final SettingTypes.BooleanSetting mobItems = addComponent(
            new SettingTypes.BooleanSetting("mob_items", "Also leave out far mobs' held items", true));
    /** 64, the maximum, means no cap on dropped items. */
    private final SettingTypes.DoubleSetting itemDistance = addComponent(
            new SettingTypes.DoubleSetting("item_distance", "Draw dropped items up to", 64, 8, 64, 4, " blocks"));

    private final SettingTypes.SectionSetting blockEntitiesSection = addComponent(
            new SettingTypes.SectionSetting("Chests and other block entities"));
    private final SettingTypes.BooleanSetting blockCulling = addComponent(
            new SettingTypes.BooleanSetting("block_culling", "Skip chests, signs, banners and beds hidden behind blocks", true));
    /** Shown only once the baked models are registered (BlockEntityFilter.featureEnabled). */
    private final SettingTypes.BooleanSetting bakeChests = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("bake_chests", "Draw closed chests, shulker boxes, beds and sign boards with the world (much faster with many)", true))
            .visibleIf(() -> BlockEntityFilter.featureEnabled);
    /**
     * Visibility depends on bakeChests, but applyConfig passes bakeBanners to setExtraFilter on
     * its own, so a hidden but enabled banner setting still takes effect.
     */
    private final SettingTypes.BooleanSetting bakeBanners = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("bake_banners", "Draw banners with the world too (much faster; they stop waving)", false))
            .visibleIf(() -> (BlockEntityFilter.filterFlags & BlockEntityFilter.FILTER_FIFTH) != 0 && bakeChests.booleanValue());

    private final SettingTypes.SectionSetting textSection = addComponent(new SettingTypes.SectionSetting("Text and holograms"));
    private final SettingTypes.BooleanSetting textLimit = addComponent(
            new SettingTypes.BooleanSetting("text_limit", "Limit how far holograms are drawn", true));
    /**
     * With textLimit off, shouldCullEntity uses 0 instead of this value, which turns the hologram
     * cap off.
     */
    private final SettingTypes.DoubleSetting hologramDistance = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("hologram_distance", "Draw holograms up to", 32, 8, 64, 4, " blocks"))
            .visibleIf(textLimit::booleanValue);
    private final SettingTypes.BooleanSetting signLimit = addComponent(
            new SettingTypes.BooleanSetting("sign_limit", "Limit how far sign text is drawn", true));
    private final SettingTypes.DoubleSetting signDistance = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("sign_distance", "Draw sign text up to", 32, 8, 64, 4, " blocks"))
            .visibleIf(signLimit::booleanValue);
    private final SettingTypes.BooleanSetting nameTagLimit = addComponent(
            new SettingTypes.BooleanSetting("name_tag_limit", "Limit how far player name tags are drawn", false));
    private final SettingTypes.DoubleSetting nameTagDistance = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("name_tag_distance", "Draw player name tags up to", 32, 8, 64, 4, " blocks"))
            .visibleIf(nameTagLimit::booleanValue);

    private final SettingTypes.SectionSetting particlesSection = addComponent(new SettingTypes.SectionSetting("Particles"));
    /**
     * The first value after the label is the default and the rest are the choices; applyConfig
     * hands the chosen text to ParticleLimiter.parseMode, and an inactive module sets the interval
     * to 1 instead.
     */
    private final SettingTypes.ChoiceSetting totemParticles = addComponent(
            new SettingTypes.ChoiceSetting("totem_particles", "Totem pop particles", "Fewer", "All", "Fewer", "None"));
    private final SettingTypes.ChoiceSetting hitParticles = addComponent(
            new SettingTypes.ChoiceSetting("hit_particles", "Hit particles (crits, sweeps, damage)", "Fewer", "All", "Fewer", "None"));
    private final SettingTypes.ChoiceSetting blastParticles = addComponent(
            new SettingTypes.ChoiceSetting("blast_particles", "Explosion, wind charge and mace particles", "Fewer", "All", "Fewer", "None"));
    /**
     * The numeric choices are parsed with Integer.parseInt in applyConfig; "Off" becomes a max
     * count of 0, meaning no limit.
     */
    private final SettingTypes.ChoiceSetting particleLimit = addComponent(
            new SettingTypes.ChoiceSetting("particle_limit", "Most new particles per tick", "Off", "Off", "400", "200", "100", "50"));

    private final SettingTypes.SectionSetting mouseSection = addComponent(new SettingTypes.SectionSetting("Mouse"));
    /** Shown once the raw mouse poll has asked for batching (RawMousePollMixin sets flushRequested). */
    private final SettingTypes.BooleanSetting batchedMouse = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("batched_mouse", "Read mouse input in batches (for 4000-8000 Hz mice)", true))
            .visibleIf(() -> IS_WINDOWS && RawMouseInput.flushRequested);
    /**
     * Feeds FrameFencer.waitForGpu, unless amethyst.perf.low_latency replaces it.
     */
    private final SettingTypes.BooleanSetting lowLatency = addComponent(
            new SettingTypes.BooleanSetting("low_latency", "Lower input delay (at most one frame waits for the graphics card)", false));

    /**
     * The section and both battery settings are hidden while BatteryState does not know the power
     * source.
     */
    private final SettingTypes.SectionSetting laptopSection = (SettingTypes.SectionSetting) addComponent(
            new SettingTypes.SectionSetting("Laptop")).visibleIf(BatteryState::isKnown);
    private final SettingTypes.BooleanSetting batteryMode = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("battery_mode", "Cap FPS on battery power", true))
            .visibleIf(BatteryState::isKnown);
    private final SettingTypes.DoubleSetting batteryFps = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("battery_fps", "FPS cap on battery", 60, 20, 240, 10, " FPS"))
            .visibleIf(() -> BatteryState.isKnown() && batteryMode.booleanValue());

    /**
     * highPriority and preciseTimer are passed to ResponsivenessBoost.apply, and both are forced
     * false while the module is inactive.
     */
    private final SettingTypes.SectionSetting processSection = (SettingTypes.SectionSetting) addComponent(
            new SettingTypes.SectionSetting("Game process")).visibleIf(() -> IS_WINDOWS);
    private final SettingTypes.BooleanSetting highPriority = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("high_priority", "High priority (other programs wait for the game)", false))
            .visibleIf(() -> IS_WINDOWS);
    private final SettingTypes.BooleanSetting preciseTimer = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("precise_timer", "Precise frame timing (1 ms timer, steadier frame cap)", false))
            .visibleIf(() -> IS_WINDOWS);

    public PerformanceModule() {
        super(INFO);
    }

    /** The registered module while it is active, else null. */
    private static PerformanceModule getInstance() {
        // Returns null when the id is unregistered, no module has been created, the module is of
        // another type, or it is inactive; every caller treats null as "module off".
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());
        return entry != null && entry.getExistingModule() instanceof PerformanceModule module && module.isActive()
                ? module : null;
    }

    /**
     * False only when the module is active with the setting off, or when FPS Mode turns the
     * effects off.
     */
    public static boolean menuEffectsEnabled() {
        PerformanceModule module = getInstance();
        return !(module != null && !module.menuEffects.booleanValue()) && !FpsMode.isEnabled("menufx");
    }

    public static boolean nameAnimationEnabled() {
        PerformanceModule module = getInstance();
        // Same rule as menuEffectsEnabled: true while the module is inactive, unless FPS Mode
        // turns "nameanim" on.
        return !(module != null && !module.nameAnimation.booleanValue()) && !FpsMode.isEnabled("nameanim");
    }

    /**
     * Pushes the settings (or their amethyst.perf.* overrides) to the perf classes. Runs every
     * tick: it also rebuilds the culling snapshot and resets the per-tick particle count. With the
     * module off every output goes to its neutral value.
     */
    public static void applyConfig() {
        PerformanceModule m = getInstance();
        boolean on = m != null;
        // Each output starts with "on &&", so the module fields are only read when getInstance
        // returned a module.
        EntityCulling.setEntityCulling(on && m.culling.booleanValue() && !ENTITY_CULLING_LOADED && !CULLING_DISABLED);
        EntityCulling.setBlockCulling(on && m.blockCulling.booleanValue() && !ENTITY_CULLING_LOADED && !CULLING_DISABLED);
        // The bake_chests property defaults to "true" and is ANDed with the setting, so it can
        // only turn baking off, never on.
        BlockEntityFilter.updateState(on && m.bakeChests.booleanValue()
                && Boolean.parseBoolean(System.getProperty("amethyst.perf.bake_chests", "true")));
        // Here the property replaces the setting instead: amethyst.perf.bake_banners=true enables
        // the filter even with bake_banners off.
        BlockEntityFilter.setExtraFilter(on && Boolean.parseBoolean(
                System.getProperty("amethyst.perf.bake_banners", String.valueOf(m.bakeBanners.booleanValue()))));
        StateKeeper.enabled = on && m.turbo.booleanValue() && !TURBO_DISABLED;
        // Runs after both culling flags are set, so the snapshot is built with this tick's flags.
        EntityCulling.tick();

        // A set property replaces the chosen text before parsing, so the property must use the
        // same words as the choices.
        ParticleLimiter.primaryInterval = on ? ParticleLimiter.parseMode(
                System.getProperty("amethyst.perf.totem_particles", m.totemParticles.getValue())) : 1;
        ParticleLimiter.secondaryInterval = on ? ParticleLimiter.parseMode(
                System.getProperty("amethyst.perf.hit_particles", m.hitParticles.getValue())) : 1;
        ParticleLimiter.tertiaryInterval = on ? ParticleLimiter.parseMode(
                System.getProperty("amethyst.perf.blast_particles", m.blastParticles.getValue())) : 1;
        String limit = on ? System.getProperty("amethyst.perf.particle_limit", m.particleLimit.getValue()) : "Off";
        // Only "Off" means no limit; any other value must be a whole number.
        int maxCount = limit.equals("Off") ? 0 : Integer.parseInt(limit);
        // FPS Mode's cap applies too; the lower of two caps wins, and 0 means none.
        int fpsLimit = FpsMode.particleLimit();
        if (fpsLimit > 0) {
            // Example: a limit of 200 with an FPS Mode cap of 100 gives 100; a limit of Off (0)
            // with a cap of 150 gives 150.
            maxCount = maxCount == 0 ? fpsLimit : Math.min(maxCount, fpsLimit);
        }
        ParticleLimiter.maxCount = maxCount;
        // Every tick starts a fresh count, or the cap would drop every particle once reached.
        ParticleLimiter.reset();

        // As with bake_banners, the property fully replaces the setting, and the result is false
        // whenever the module is inactive.
        RawMouseInput.enabled = on && Boolean.parseBoolean(
                System.getProperty("amethyst.perf.batched_mouse", String.valueOf(m.batchedMouse.booleanValue())));
        FrameFencer.waitForGpu = on && Boolean.parseBoolean(
                System.getProperty("amethyst.perf.low_latency", String.valueOf(m.lowLatency.booleanValue())));
        // The message follows the new cap state, so it never reads the module while it is off.
        if (BatteryState.applyLevel(on && m.batteryMode.booleanValue(), on ? m.batteryFps.roundedValue() : 0)
                && BatteryState.isKnown()) {
            // Only shown when applyLevel returns true and the battery state is known; the text
            // follows isSaving, so a cap of 60 shows "FPS capped at 60".
            ClientHooks.setActionBar(class_2561.method_43470(BatteryState.isSaving()
                    ? "On battery: FPS capped at " + m.batteryFps.roundedValue() + " to save power (Performance settings)"
                    : "Battery FPS cap off"));
        }
        // Arguments are precise timer, high priority, then whether InstantWindow is active.
        ResponsivenessBoost.apply(
                on && Boolean.parseBoolean(System.getProperty("amethyst.perf.precise_timer", String.valueOf(m.preciseTimer.booleanValue()))),
                on && Boolean.parseBoolean(System.getProperty("amethyst.perf.high_priority", String.valueOf(m.highPriority.booleanValue()))),
                InstantWindow.isActive());
    }

    /**
     * Entities hidden behind blocks, far text displays and hologram armor stands, and far
     * dropped items.
     */
    public static boolean shouldCullEntity(class_1297 entity) {
        // Hidden entities are culled whether or not the module is active.
        if (EntityCulling.isEntityHidden(entity)) return true;
        PerformanceModule m = getInstance();
        class_1297 camera = class_310.method_1551().method_1560();
        // Entities that are neither the class_8113.class_8123 type nor a hologram stand only face
        // the dropped-item cap; the rest fall through to the hologram distance.
        if (!(entity instanceof class_8113.class_8123) && !isHologramStand(entity)) {
            if (entity instanceof class_1542 && m != null && camera != null) {
                // FpsMode.capDistance may lower the item distance; the result must still be below
                // 64 for any cap to apply.
                double distance = FpsMode.capDistance("items", m.itemDistance.doubleValue());
                // 64 is the slider maximum and means no cap. Compared squared: 32 hides items
                // beyond 1024.
                if (distance < 64) return entity.method_5858(camera) > distance * distance;
            }
            // Reached for non-item entities, or when the module is inactive or there is no camera
            // entity.
            return false;
        }
        // An override of 0 or more replaces the setting; 0 means no cap.
        double distance = HOLOGRAM_DISTANCE_OVERRIDE >= 0 ? HOLOGRAM_DISTANCE_OVERRIDE
                : m != null ? FpsMode.capDistance("holograms", m.textLimit.booleanValue() ? m.hologramDistance.doubleValue() : 0) : 0;
        // With the module inactive this is false even if the hologram override is set, because m
        // must be non-null.
        return m != null && camera != null && distance > 0 && entity.method_5858(camera) > distance * distance;
    }

    /** Sign text farther than the sign distance; measured to the block centre. */
    public static boolean shouldCullBlockEntity(class_2338 pos) {
        PerformanceModule m = getInstance();
        class_1297 camera = class_310.method_1551().method_1560();
        // Nothing is culled without an active module, a camera entity or a position.
        if (m == null || camera == null || pos == null) return false;
        // A non-negative override replaces the setting: a property of 24 caps at 24 even with
        // sign_limit off, and 0 disables the cap.
        double distance = SIGN_DISTANCE_OVERRIDE >= 0 ? SIGN_DISTANCE_OVERRIDE
                : m.signLimit.booleanValue() ? m.signDistance.doubleValue() : 0;
        // Adding 0.5 to each block coordinate measures to the block centre; a 32-block cap hides
        // text beyond a squared distance of 1024.
        return distance > 0 && camera.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5) > distance * distance;
    }

    /**
     * Name tags of other players beyond the name tag distance. squaredDistance arrives squared.
     */
    public static boolean isNameTagHidden(class_1297 entity, double squaredDistance) {
        // Only other players qualify; non-player entities and the local player always keep their
        // tags.
        if (!(entity instanceof class_1657) || entity == class_310.method_1551().field_1724) return false;
        PerformanceModule m = getInstance();
        if (m == null || !m.nameTagLimit.booleanValue()) return false;
        // Unlike the other caps, this one has no system property override and no FPS Mode cap.
        double distance = m.nameTagDistance.doubleValue();
        return squaredDistance > distance * distance;
    }

    /** A far mob's held items; players always keep theirs. */
    public static boolean shouldHideFarMobGear(class_1309 entity) {
        // Players are never checked; for mobs the held-item cap shares the armor distance.
        if (entity instanceof class_1657) return false;
        PerformanceModule m = getInstance();
        class_1297 camera = class_310.method_1551().method_1560();
        if (m == null || !m.mobItems.booleanValue() || camera == null) return false;
        double distance = mobArmorDistance(m);
        // Example: an armor distance of 20 hides held items beyond a squared distance of 400; a
        // distance of 64 never hides them.
        return distance < 64 && entity.method_5858(camera) > distance * distance;
    }

    /** A mob's armor: always with hide_mob_armor, otherwise beyond the armor distance. */
    public static boolean shouldHideMobArmor(class_1309 entity) {
        PerformanceModule m = getInstance();
        if (m == null) return false;
        double distance = mobArmorDistance(m);
        class_1297 camera = class_310.method_1551().method_1560();
        // hideMobArmor is checked first, so armor is hidden even when there is no camera entity.
        return m.hideMobArmor.booleanValue()
                || (distance < 64 && camera != null && entity.method_5858(camera) > distance * distance);
    }

    private static double mobArmorDistance(PerformanceModule m) {
        // A positive override skips the FPS Mode cap entirely; otherwise the slider value goes
        // through FpsMode.capDistance under "armor".
        return MOB_ARMOR_DISTANCE_OVERRIDE > 0 ? MOB_ARMOR_DISTANCE_OVERRIDE
                : FpsMode.capDistance("armor", m.mobArmorDistance.doubleValue());
    }

    /** An invisible armor stand that shows its name and holds nothing: a hologram line. */
    private static boolean isHologramStand(class_1297 entity) {
        // All five checks must pass; a stand with any of the three item checks non-empty counts as
        // a normal entity and faces only the hidden-behind-blocks test.
        return entity instanceof class_1531 stand && stand.method_5767() && stand.method_5807()
                && stand.method_6118(class_1304.field_6169).method_7960()
                && stand.method_6047().method_7960() && stand.method_6079().method_7960();
    }
}
