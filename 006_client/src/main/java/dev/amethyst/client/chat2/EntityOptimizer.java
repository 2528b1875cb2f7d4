/*
 * Connects the performance settings to the renderer and the optimizer classes, working in two
 * ways. applySettings reads the registered, enabled instance and copies its values into static
 * fields of the culling, particle, mouse, latency, battery and timer classes. The per-entity and
 * per-block queries below read live setting values on each call instead. When the feature is
 * disabled or not registered, both paths fall back to no culling and no caps. System properties
 * checked in applySettings are reread on every call, while those held in static finals are read
 * once at class load.
 */
package dev.amethyst.client.chat2;

import java.util.Optional;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.SemanticVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

// Performance feature: culling of hidden entities and block entities, draw distance caps
// for items, holograms, sign text and name tags, particle limits, and mouse, latency,
// battery and process options. System properties can override most settings.
public final class EntityOptimizer extends Feature {
    public static final FeatureInfo ENTITY_OPTIMIZER = new FeatureInfo("entity_optimizer","Performance",
            "Skip drawing what is hidden behind blocks (mobs, chests, signs), reuse entity data between frames, and more.",
            Category.PERFORMANCE,false,true);

    /**
     * Computed once at class load; false when no "minecraft" mod container exists or the version
     * comparison throws.
     */
    private static final boolean MINECRAFT_1_21_9_OR_NEWER=isMinecraftAtLeast("1.21.9");
    /**
     * Culling is never switched on while the separate entityculling mod is loaded, so the two do
     * not both cull.
     */
    private static final boolean ENTITY_CULLING_LOADED=FabricLoader.getInstance().isModLoaded("entityculling");
    /**
     * Boolean.getBoolean is true only when the property is set to "true" (any case), so an absent
     * property leaves turbo and culling allowed.
     */
    private static final boolean TURBO_DISABLED=Boolean.getBoolean("amethyst.noturbo");
    private static final boolean CULLING_DISABLED=Boolean.getBoolean("amethyst.noculling");

    // Ambient menu effects and the name animation: each has its own setting.
    // FPS Mode can force-disable either one via FpsMode.isOptionActive.
    public static boolean isMenuEffectsEnabled() {
        // The effects stay on unless the feature is registered, enabled and has menu_effects off;
        // for example, a disabled feature leaves them on even if the checkbox is cleared.
        dev.amethyst.client.feature.FeatureRegistry.Entry e = dev.amethyst.client.feature.FeatureRegistry.find(ENTITY_OPTIMIZER.getId());
        boolean on = !(e != null && e.getFeature() instanceof EntityOptimizer f && f.isEnabled() && !f.menuEffects.isEnabled());
        return on && !FpsMode.isOptionActive("menufx");
    }
    public static boolean isNameAnimationEnabled() {
        // Same rule as isMenuEffectsEnabled, using the name_animation checkbox and the "nameanim"
        // FPS Mode option.
        dev.amethyst.client.feature.FeatureRegistry.Entry e = dev.amethyst.client.feature.FeatureRegistry.find(ENTITY_OPTIMIZER.getId());
        boolean on = !(e != null && e.getFeature() instanceof EntityOptimizer f && f.isEnabled() && !f.nameAnimation.isEnabled());
        return on && !FpsMode.isOptionActive("nameanim");
    }

    private final CategoryOption entityCategory =addSetting(new CategoryOption("Entities"));
    private final CategoryOption menusCategory =addSetting(new CategoryOption("Menus"));
    private final BooleanSetting menuEffects =addSetting(new BooleanSetting("menu_effects","Amethyst menu effects (drifting shards)",true));
    private final BooleanSetting nameAnimation =addSetting(new BooleanSetting("name_animation","Name animation when the menu opens",true));
    private final CategoryOption cullingCategory =addSetting(new CategoryOption("Entities"));
    private final BooleanSetting culling =addSetting(new BooleanSetting("culling","Skip entities hidden behind blocks",true));
    private final BooleanSetting turbo =(BooleanSetting)addSetting(new BooleanSetting("turbo","Turbo entities (reuse render data between frames)",true)).visibleWhen(()->MINECRAFT_1_21_9_OR_NEWER);
    private final BooleanSetting hideMobArmor =addSetting(new BooleanSetting("hide_mob_armor","Hide armor on mobs",false));
    /**
     * The armor and held-item checks cap distance only when the value is below 64, so the slider's
     * 64 means no cap.
     */
    private final SliderSetting mobArmorDistance =addSetting(new SliderSetting("mob_armor_distance","Draw mob armor up to",16,8,64,4," blocks"));
    private final BooleanSetting mobItems =addSetting(new BooleanSetting("mob_items","Also leave out far mobs' held items",true));
    /**
     * As with armor, a value of 64 disables the item cap in shouldCullEntity.
     */
    private final SliderSetting itemDistance =addSetting(new SliderSetting("item_distance","Draw dropped items up to",64,8,64,4," blocks"));
    private final CategoryOption blockEntitiesCategory =addSetting(new CategoryOption("Chests and other block entities"));
    private final BooleanSetting blockCulling =addSetting(new BooleanSetting("block_culling","Skip chests, signs, banners and beds hidden behind blocks",true));
    private final BooleanSetting bakeChests =(BooleanSetting)addSetting(new BooleanSetting("bake_chests","Draw closed chests, shulker boxes, beds and sign boards with the world (much faster with many)",true)).visibleWhen(()->dev.amethyst.client.optimize.BlockEntityFilter.active);
    /**
     * Shown only while bit 0x10 of BlockEntityFilter.settingsMask is set and chest baking is on.
     */
    private final BooleanSetting bakeBanners =(BooleanSetting)addSetting(new BooleanSetting("bake_banners","Draw banners with the world too (much faster; they stop waving)",false)).visibleWhen(()->(dev.amethyst.client.optimize.BlockEntityFilter.settingsMask & 0x10)!=0 && bakeChests.isEnabled());
    private final CategoryOption textCategory =addSetting(new CategoryOption("Text and holograms"));
    private final BooleanSetting textLimit =addSetting(new BooleanSetting("text_limit","Limit how far holograms are drawn",true));
    private final SliderSetting hologramDistance =(SliderSetting)addSetting(new SliderSetting("hologram_distance","Draw holograms up to",32,8,64,4," blocks")).visibleWhen(textLimit::isEnabled);
    private final BooleanSetting signLimit =addSetting(new BooleanSetting("sign_limit","Limit how far sign text is drawn",true));
    private final SliderSetting signDistance =(SliderSetting)addSetting(new SliderSetting("sign_distance","Draw sign text up to",32,8,64,4," blocks")).visibleWhen(signLimit::isEnabled);
    private final BooleanSetting nameTagLimit =addSetting(new BooleanSetting("name_tag_limit","Limit how far player name tags are drawn",false));
    private final SliderSetting nameTagDistance =(SliderSetting)addSetting(new SliderSetting("name_tag_distance","Draw player name tags up to",32,8,64,4," blocks")).visibleWhen(nameTagLimit::isEnabled);
    private final CategoryOption particlesCategory =addSetting(new CategoryOption("Particles"));
    private final ChoiceSetting totemParticles =addSetting(new ChoiceSetting("totem_particles","Totem pop particles","Fewer","All","Fewer","None"));
    private final ChoiceSetting hitParticles =addSetting(new ChoiceSetting("hit_particles","Hit particles (crits, sweeps, damage)","Fewer","All","Fewer","None"));
    private final ChoiceSetting blastParticles =addSetting(new ChoiceSetting("blast_particles","Explosion, wind charge and mace particles","Fewer","All","Fewer","None"));
    /**
     * "Off" becomes 0 (no limit) in applySettings, and the other choices are parsed as integers.
     */
    private final ChoiceSetting particleLimit =addSetting(new ChoiceSetting("particle_limit","Most new particles per tick","Off","Off","400","200","100","50"));
    private final CategoryOption mouseCategory   =addSetting(new CategoryOption("Mouse"));
    /**
     * Listed only on Windows and only while RawMouseInput reports itself active.
     */
    private final BooleanSetting batchedMouse    =(BooleanSetting)addSetting(new BooleanSetting("batched_mouse","Read mouse input in batches (for 4000-8000 Hz mice)",true))
            .visibleWhen(()->IS_WINDOWS && dev.amethyst.client.optimize.RawMouseInput.active);
    private final BooleanSetting lowLatency      =addSetting(new BooleanSetting("low_latency","Lower input delay (at most one frame waits for the graphics card)",false));
    private final CategoryOption laptopCategory  =(CategoryOption)addSetting(new CategoryOption("Laptop")).visibleWhen(dev.amethyst.client.optimize.BatteryMonitor::isLaptop);
    private final BooleanSetting batteryMode     =(BooleanSetting)addSetting(new BooleanSetting("battery_mode","Cap FPS on battery power",true)).visibleWhen(dev.amethyst.client.optimize.BatteryMonitor::isLaptop);
    private final SliderSetting batteryFps       =(SliderSetting)addSetting(new SliderSetting("battery_fps","FPS cap on battery",60,20,240,10," FPS")).visibleWhen(()->dev.amethyst.client.optimize.BatteryMonitor.isLaptop() && batteryMode.isEnabled());
    private final CategoryOption gameProcessCategory=(CategoryOption)addSetting(new CategoryOption("Game process")).visibleWhen(()->IS_WINDOWS);
    private final BooleanSetting highPriority    =(BooleanSetting)addSetting(new BooleanSetting("high_priority","High priority (other programs wait for the game)",false)).visibleWhen(()->IS_WINDOWS);
    private final BooleanSetting preciseTimer    =(BooleanSetting)addSetting(new BooleanSetting("precise_timer","Precise frame timing (1 ms timer, steadier frame cap)",false)).visibleWhen(()->IS_WINDOWS);
    /**
     * An absent os.name falls back to "", so IS_WINDOWS is false. The visibleWhen lambdas above
     * read this field only when they run, after class initialization has finished.
     */
    private static final boolean IS_WINDOWS=System.getProperty("os.name","").startsWith("Windows");

    public EntityOptimizer(){ super(ENTITY_OPTIMIZER); }

    /**
     * Compares the loaded Minecraft version with the given semantic version; any exception, such
     * as a parse failure, yields false.
     */
    private static boolean isMinecraftAtLeast(String version){
        try{
            Optional<ModContainer> c=FabricLoader.getInstance().getModContainer("minecraft");
            return c.isPresent()&&c.get().getMetadata().getVersion().compareTo(SemanticVersion.parse(version))>=0;
        }catch(Exception ignored){ return false; }
    }

    // Returns the registered instance while this feature is enabled, else null.
    private static EntityOptimizer getActiveInstance(){
        // Every static query starts here, so a disabled feature makes them all report "nothing
        // hidden".
        dev.amethyst.client.feature.FeatureRegistry.Entry e=dev.amethyst.client.feature.FeatureRegistry.find(ENTITY_OPTIMIZER.getId());
        return(e!=null&&e.getFeature() instanceof EntityOptimizer f&&f.isEnabled())?f:null;
    }

    /**
     * The "!off&&" at the front of each expression short-circuits before f is dereferenced,
     * because f is null whenever the feature is off.
     */
    public static void applySettings(){
        EntityOptimizer f=getActiveInstance(); boolean off=f==null;
        // Entity and block culling each need the feature enabled, their own checkbox on, no
        // entityculling mod, and no amethyst.noculling property.
        dev.amethyst.client.optimize.EntityCulling.setEntityCulling(!off&&f.culling.isEnabled()&&!ENTITY_CULLING_LOADED&&!CULLING_DISABLED);
        dev.amethyst.client.optimize.EntityCulling.setBlockCulling(!off&&f.blockCulling.isEnabled()&&!ENTITY_CULLING_LOADED&&!CULLING_DISABLED);
        // The property defaults to "true", so it can only turn baking off; baking needs both the
        // checkbox and the property.
        dev.amethyst.client.optimize.BlockEntityFilter.setHidingEnabled(!off&&f.bakeChests.isEnabled()&&Boolean.parseBoolean(System.getProperty("amethyst.perf.bake_chests","true")));
        // Unlike bake_chests, a set amethyst.perf.bake_banners property fully replaces the
        // checkbox, and the checkbox only supplies the default.
        dev.amethyst.client.optimize.BlockEntityFilter.setBannerHiding(!off&&Boolean.parseBoolean(System.getProperty("amethyst.perf.bake_banners",String.valueOf(f.bakeBanners.isEnabled()))));
        dev.amethyst.client.optimize.EntityStateGate.enabled=!off&&f.turbo.isEnabled()&&!TURBO_DISABLED;
        // Runs after the culling flags and the state gate above have been written.
        dev.amethyst.client.optimize.EntityCulling.updateSnapshot();
        // An interval of 1 is used when the feature is off; otherwise the choice name, or a
        // property that overrides it, goes through parseLevel.
        dev.amethyst.client.optimize.ParticleFilter.totemInterval=off?1:dev.amethyst.client.optimize.ParticleFilter.parseLevel(System.getProperty("amethyst.perf.totem_particles",f.totemParticles.getSelected()));
        dev.amethyst.client.optimize.ParticleFilter.critInterval=off?1:dev.amethyst.client.optimize.ParticleFilter.parseLevel(System.getProperty("amethyst.perf.hit_particles",f.hitParticles.getSelected()));
        dev.amethyst.client.optimize.ParticleFilter.explosionInterval=off?1:dev.amethyst.client.optimize.ParticleFilter.parseLevel(System.getProperty("amethyst.perf.blast_particles",f.blastParticles.getSelected()));
        String limit=off?"Off":System.getProperty("amethyst.perf.particle_limit",f.particleLimit.getSelected());
        // A property value that is neither "Off" nor an integer makes Integer.parseInt throw here.
        dev.amethyst.client.optimize.ParticleFilter.particleLimit=limit.equals("Off")?0:Integer.parseInt(limit);
        // FPS Mode can only tighten the limit: with no own limit its value is taken; with own 400
        // and FPS Mode 100 the result is 100.
        if(FpsMode.particleLimit()>0)
            dev.amethyst.client.optimize.ParticleFilter.particleLimit=dev.amethyst.client.optimize.ParticleFilter.particleLimit==0
                    ?FpsMode.particleLimit()
                    :Math.min(dev.amethyst.client.optimize.ParticleFilter.particleLimit,FpsMode.particleLimit());
        // Called after the new intervals and limit are stored.
        dev.amethyst.client.optimize.ParticleFilter.reset();
        dev.amethyst.client.optimize.RawMouseInput.flushPending=!off&&Boolean.parseBoolean(System.getProperty("amethyst.perf.batched_mouse",String.valueOf(f.batchedMouse.isEnabled())));
        dev.amethyst.client.optimize.LatencyControl.enabled=!off&&Boolean.parseBoolean(System.getProperty("amethyst.perf.low_latency",String.valueOf(f.lowLatency.isEnabled())));
        // Chat shows a notice only when shouldCapFps returns true on a laptop; the text depends on
        // whether the machine is on battery.
        if(dev.amethyst.client.optimize.BatteryMonitor.shouldCapFps(!off&&f.batteryMode.isEnabled(),off?0:f.batteryFps.getIntValue())&&dev.amethyst.client.optimize.BatteryMonitor.isLaptop())
            dev.amethyst.client.ui.ChatOverlay.show(Component.literal(dev.amethyst.client.optimize.BatteryMonitor.isOnBattery()?"On battery: FPS capped at "+f.batteryFps.getIntValue()+" to save power (Performance settings)":"Plugged in: FPS cap off"));
        // The third argument passes on whether InstantLaunch is active alongside the precise timer
        // and priority flags.
        dev.amethyst.client.optimize.TimerControl.apply(!off&&Boolean.parseBoolean(System.getProperty("amethyst.perf.precise_timer",String.valueOf(f.preciseTimer.isEnabled()))),
                !off&&Boolean.parseBoolean(System.getProperty("amethyst.perf.high_priority",String.valueOf(f.highPriority.isEnabled()))),
                dev.amethyst.client.launch.InstantLaunch.isActive());
    }

    /**
     * Entities hidden by occlusion culling are culled first; later checks apply only distance
     * caps.
     */
    public static boolean shouldCullEntity(Entity entity){
        if(dev.amethyst.client.optimize.EntityCulling.isEntityHidden(entity)) return true;
        // Text displays and invisible armor-stand holograms get the hologram distance cap; dropped items get the item distance cap.
        if(!(entity instanceof Display.TextDisplay)&&!isHiddenArmorStand(entity)){
            // Example: item distance 32 gives d=32, so an item is culled when its squared distance
            // to the camera exceeds 1024.
            if(entity instanceof ItemEntity){
                EntityOptimizer f=getActiveInstance();
                Entity cam=Minecraft.getInstance().getCameraEntity();
                double d=f==null?64:FpsMode.capDistance("items",f.itemDistance.getValue());
                if(f!=null&&cam!=null&&d<64) return entity.distanceToSqr(cam)>d*d;
            }
            return false;
        }
        EntityOptimizer f=getActiveInstance();
        Entity cam=Minecraft.getInstance().getCameraEntity();
        // A non-negative hologram_distance property wins over everything; otherwise the slider is
        // used while text_limit is on, else 0, and FpsMode.capDistance may still apply a cap to
        // either value.
        double d=hologramDistanceOverride>=0?hologramDistanceOverride:f!=null?FpsMode.capDistance("holograms",f.textLimit.isEnabled()?f.hologramDistance.getValue():0):0;
        // d of 0 means no cap, and nothing is culled without an enabled instance and a camera
        // entity.
        return f!=null&&cam!=null&&d>0&&entity.distanceToSqr(cam)>d*d;
    }

    /**
     * Read once at class load; -1 means use the slider, and 0 turns the sign cap off, since only
     * d>0 hides text.
     */
    private static final int signDistanceOverride=Integer.getInteger("amethyst.perf.sign_distance",-1);

    public static boolean isSignTextHidden(BlockPos pos){
        EntityOptimizer f=getActiveInstance(); Entity cam=Minecraft.getInstance().getCameraEntity();
        if(f==null||cam==null||pos==null) return false;
        double d=signDistanceOverride>=0?signDistanceOverride:(f.signLimit.isEnabled()?f.signDistance.getValue():0);
        // Distance is measured to the block's center; with d=32 text is hidden beyond a squared
        // distance of 1024.
        return d>0&&cam.distanceToSqr(pos.getX()+0.5,pos.getY()+0.5,pos.getZ()+0.5)>d*d;
    }
    /**
     * The caller passes the squared distance already computed; non-players and the local player
     * are never hidden.
     */
    public static boolean isNameTagHidden(Entity entity,double squaredDistance){
        if(!(entity instanceof Player)||entity==Minecraft.getInstance().player) return false;
        EntityOptimizer f=getActiveInstance();
        if(f==null||!f.nameTagLimit.isEnabled()) return false;
        double d=f.nameTagDistance.getValue(); return squaredDistance>d*d;
    }

    /**
     * Treats an armor stand as a hologram when it is invisible, shows its custom name, and has an
     * empty head slot and both hands empty.
     */
    private static boolean isHiddenArmorStand(Entity entity){return entity instanceof ArmorStand s&&s.isInvisible()&&s.isCustomNameVisible()&&s.getItemBySlot(EquipmentSlot.HEAD).isEmpty()&&s.getMainHandItem().isEmpty()&&s.getOffhandItem().isEmpty();}

    /**
     * Only positive values override the mob armor slider, so the default 0 leaves the slider in
     * charge.
     */
    private static final int mobArmorDistanceOverride=Integer.getInteger("amethyst.perf.mob_armor_distance",0);
    /**
     * -1 defers to the settings; 0 forces no hologram cap even if the slider is set.
     */
    private static final int hologramDistanceOverride=Integer.getInteger("amethyst.perf.hologram_distance",-1);
    /**
     * Player held items are never hidden; mobs use the same distance as armor, for example 16
     * hides beyond a squared distance of 256.
     */
    public static boolean shouldHideHeldItems(Entity e){
        if(e instanceof Player) return false;
        EntityOptimizer f=getActiveInstance();
        Entity cam=Minecraft.getInstance().getCameraEntity();
        if(f==null||!f.mobItems.isEnabled()||cam==null) return false;
        double d=mobArmorDistanceOverride>0?mobArmorDistanceOverride:FpsMode.capDistance("armor",f.mobArmorDistance.getValue());
        return d<64&&e.distanceToSqr(cam)>d*d;
    }
    /**
     * With hide_mob_armor on, all mob armor is hidden at any distance; otherwise armor past the
     * distance cap is hidden, and 64 or more means no cap.
     */
    public static boolean shouldHideArmor(Entity e){EntityOptimizer f=getActiveInstance(); if(f==null)return false; double d=mobArmorDistanceOverride>0?mobArmorDistanceOverride:FpsMode.capDistance("armor",f.mobArmorDistance.getValue()); Entity cam=Minecraft.getInstance().getCameraEntity(); return f.hideMobArmor.isEnabled()||(d<64&&cam!=null&&e.distanceToSqr(cam)>d*d);}
}
