/*
 * Holds the performance module's settings and turns them into flags on the culling, particle and
 * process code. applyConfig reads the enabled instance from ModuleRegistry and applies JVM system
 * property overrides on top of each setting. It writes the results into static fields of Culling,
 * TurboEntities, ParticleLimits and ProcessTweaks, then calls their refresh or apply. shouldCull
 * and shouldHideArmor are queried per entity and look the instance up on each call, so a disabled
 * module means no item distance culling and no mob armor hiding. Game version, other loaded mods,
 * OS and some properties are read once at class load.
 */
package dev.amethyst.client.hud;

import java.util.Optional;

import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.ChoiceSetting;
import dev.amethyst.client.config.settings.SettingGroup;
import dev.amethyst.client.config.settings.SliderSetting;
import dev.amethyst.client.launch.LauncherLink;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.performance.Culling;
import dev.amethyst.client.performance.ParticleLimits;
import dev.amethyst.client.performance.ProcessTweaks;
import dev.amethyst.client.performance.TurboEntities;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.SemanticVersion;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_310;

public final class EntityOptimizer extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("entity_optimizer", "Performance", "Skip drawing what is hidden behind blocks (mobs, chests, signs), reuse entity data between frames, and more.", Category.UTILITY, false, true);

    /**
     * Turbo is offered only from game version 1.21.9 on; this is fixed at class load, so the
     * setting's visibility never changes during a session.
     */
    private static final boolean TURBO_SUPPORTED = isVersionAtLeast("1.21.9");
    /**
     * Returns false if the game's mod container is absent, or if any exception is thrown while
     * reading, parsing or comparing versions.
     */
    private static boolean isVersionAtLeast(String min) {
        try {
            Optional<ModContainer> mc = FabricLoader.getInstance().getModContainer("minecraft");
            return mc.isPresent() && mc.get().getMetadata().getVersion().compareTo(SemanticVersion.parse(min)) >= 0;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * When a mod with id entityculling is loaded, applyConfig turns off both entity and block
     * entity culling regardless of the settings.
     */
    private static final boolean ENTITY_CULLING_LOADED = FabricLoader.getInstance().isModLoaded("entityculling");
    /**
     * Boolean.getBoolean is true only if the system property exists and equals true ignoring case,
     * e.g. -Damethyst.noturbo=true.
     */
    private static final boolean TURBO_DISABLED = Boolean.getBoolean("amethyst.noturbo");
    private static final boolean CULLING_DISABLED = Boolean.getBoolean("amethyst.noculling");

    private final SettingGroup entitiesGroup = add(new SettingGroup("Entities"));
    private final BooleanSetting culling = add(new BooleanSetting("culling", "Skip entities hidden behind blocks", true));
    private final BooleanSetting turbo = (BooleanSetting) add(new BooleanSetting("turbo", "Turbo entities (reuse render data between frames)", true)).visibleIf(() -> TURBO_SUPPORTED);
    private final BooleanSetting hideMobArmor = add(new BooleanSetting("hide_mob_armor", "Hide armor on mobs", false));
    private final SliderSetting mobArmorDistance = add(new SliderSetting("mob_armor_distance", "Draw mob armor up to",
        16.0, 8.0, 64.0, 4.0, " blocks"));
    private final SliderSetting itemDistance = add(new SliderSetting("item_distance", "Draw dropped items up to",
        64.0, 8.0, 64.0, 4.0, " blocks"));

    private final SettingGroup blockEntitiesGroup = add(new SettingGroup("Chests and other block entities"));
    private final BooleanSetting blockCulling = add(new BooleanSetting("block_culling",
        "Skip chests, signs, banners and beds hidden behind blocks", true));

    private final SettingGroup particlesGroup = add(new SettingGroup("Particles"));
    private final ChoiceSetting totemParticles = add(new ChoiceSetting("totem_particles", "Totem pop particles",
        "Fewer", "All", "Fewer", "None"));
    private final ChoiceSetting hitParticles = add(new ChoiceSetting("hit_particles", "Hit particles (crits, sweeps, damage)",
        "Fewer", "All", "Fewer", "None"));
    private final ChoiceSetting blastParticles = add(new ChoiceSetting("blast_particles", "Explosion, wind charge and mace particles",
        "Fewer", "All", "Fewer", "None"));
    private final ChoiceSetting particleLimit = add(new ChoiceSetting("particle_limit",
        "Most new particles per tick", "Off", "Off", "400", "200", "100", "50"));

    private final SettingGroup gameProcessGroup = (SettingGroup) add(new SettingGroup("Game process")).visibleIf(() -> IS_WINDOWS);
    private final BooleanSetting highPriority = (BooleanSetting) add(new BooleanSetting("high_priority", "High priority (other programs wait for the game)", false)).visibleIf(() -> IS_WINDOWS);
    private final BooleanSetting preciseTimer = (BooleanSetting) add(new BooleanSetting("precise_timer", "Precise frame timing (1 ms timer)", false)).visibleIf(() -> IS_WINDOWS);

    // The game process settings are only shown on Windows.
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * A positive value from amethyst.perf.mob_armor_distance replaces the slider in
     * shouldHideArmor; the default 0 leaves the slider in charge.
     */
    private static final int MOB_ARMOR_DISTANCE_OVERRIDE = Integer.getInteger("amethyst.perf.mob_armor_distance", 0);

    public EntityOptimizer() {
        super(INFO);
    }

    /**
     * Null when the module is not registered, is of another type, or is disabled; callers treat
     * null as the module being off.
     */
    private static EntityOptimizer findInstance() {
        ModuleRegistry.ModuleEntry entry = ModuleRegistry.find(INFO.id());
        return entry != null && entry.module() instanceof EntityOptimizer m && m.isEnabled() ? m : null;
    }

    // Pushes the current settings (or system property overrides) to the performance code.
    public static void applyConfig() {
        // With m null, every culling and turbo flag is false, each particle level is 1, the
        // per-tick limit is 0 and both process tweaks are off.
        EntityOptimizer m = findInstance();
        Culling.setEntityCulling(m != null && m.culling.get() && !ENTITY_CULLING_LOADED && !CULLING_DISABLED);
        Culling.setBlockEntityCulling(m != null && m.blockCulling.get() && !ENTITY_CULLING_LOADED && !CULLING_DISABLED);
        TurboEntities.enabled = m != null && m.turbo.get() && !TURBO_DISABLED;
        Culling.refresh();
        // A system property wins over the chosen option: when -Damethyst.perf.hit_particles is
        // set, the setting's selection is ignored and the property text goes to parseLevel.
        ParticleLimits.totemLevel = m == null ? 1 : ParticleLimits.parseLevel(System.getProperty("amethyst.perf.totem_particles", m.totemParticles.selected()));
        ParticleLimits.hitLevel = m == null ? 1 : ParticleLimits.parseLevel(System.getProperty("amethyst.perf.hit_particles", m.hitParticles.selected()));
        ParticleLimits.blastLevel = m == null ? 1 : ParticleLimits.parseLevel(System.getProperty("amethyst.perf.blast_particles", m.blastParticles.selected()));
        String limit = m == null ? "Off" : System.getProperty("amethyst.perf.particle_limit", m.particleLimit.selected());
        // Off maps to 0; any other text goes through Integer.parseInt, so 200 gives 200, and a
        // non-numeric property value throws NumberFormatException.
        ParticleLimits.maxPerTick = limit.equals("Off") ? 0 : Integer.parseInt(limit);
        ParticleLimits.refresh();
        // Overrides are parsed with Boolean.parseBoolean, so any text other than true in any case
        // turns the tweak off; the third argument passes whether LauncherLink is linked.
        ProcessTweaks.apply(
            m != null && Boolean.parseBoolean(System.getProperty("amethyst.perf.precise_timer", String.valueOf(m.preciseTimer.get()))),
            m != null && Boolean.parseBoolean(System.getProperty("amethyst.perf.high_priority", String.valueOf(m.highPriority.get()))),
            LauncherLink.isLinked()
        );
    }

    public static boolean shouldCull(class_1297 entity) {
        if (Culling.isCulled(entity)) return true;
        // Distance cull for dropped items.
        if (entity instanceof class_1542) {
            EntityOptimizer m = findInstance();
            class_1297 cameraEntity = class_310.method_1551().method_1560();
            // Item distance culling applies only below 64; at 64 dropped items are left to Culling
            // alone.
            if (m != null && cameraEntity != null && m.itemDistance.get() < 64) {
                double distance = m.itemDistance.get();
                // method_5858 is compared against the limit squared, e.g. a 32 block setting gives
                // a threshold of 1024.
                return entity.method_5858(cameraEntity) > distance * distance;
            }
        }
        return false;
    }

    public static boolean shouldHideArmor(class_1297 entity) {
        EntityOptimizer m = findInstance();
        if (m == null) return false;
        // Armor is hidden whenever hide_mob_armor is on, regardless of distance, or else beyond
        // the limit: a limit of 16 hides it where method_5858 exceeds 256, and a limit of 64 or
        // more never hides by distance.
        double limit = MOB_ARMOR_DISTANCE_OVERRIDE > 0 ? MOB_ARMOR_DISTANCE_OVERRIDE : m.mobArmorDistance.get();
        class_1297 cameraEntity = class_310.method_1551().method_1560();
        return m.hideMobArmor.get() || (limit < 64 && cameraEntity != null && entity.method_5858(cameraEntity) > limit * limit);
    }
}
