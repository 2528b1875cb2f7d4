/*
 * A toggleable feature that rendering code queries per entity for whether to draw a hitbox, what
 * colour to give it, and how to draw the eye and look lines. Each static accessor first resolves
 * the enabled instance through currentInstance and returns a fixed fallback when the feature is
 * off, so callers never handle a missing instance themselves. colourFor picks a colour in a fixed
 * order: crosshair target, then per-entity override, then colour mode and entity kind. Per-entity
 * overrides live in an EntityHitboxSetting and are turned into a map keyed by entity type, rebuilt
 * only when that setting's revision changes.
 */
package dev.amethyst.client.visual;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.ColourSetting;
import dev.amethyst.client.config.setting.EntityHitboxOverride;
import dev.amethyst.client.config.setting.EntityHitboxSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Hitboxes <b>without F3+B</b>, in a colour the player picks: one colour by default, or split by
 * entity kind. The crosshair target can get its own colour, and single entity types can be given
 * their own colour or be hidden.
 */
public final class Hitboxes extends Feature {

	/**
	 * The id in this info is what currentInstance, setCustomEntity and clearCustomEntities look up
	 * in the FeatureRegistry.
	 */
	public static final FeatureInfo INFO =
			new FeatureInfo("hitboxes", "Hitboxes",
					"Hitboxes without F3+B, in your colours, with your target in its own colour.",
					Category.PVP, false, false);

	/** Run whenever the feature is enabled or disabled. */
	public static Runnable onToggle = () -> {};

	// ──────────────────────────────────────────────
	//  Settings
	// ──────────────────────────────────────────────

	private final CategoryOption boxGroup = addSetting(new CategoryOption("Box"));
	/**
	 * When this is off, shouldRenderBox returns false, but colourFor still computes colours; the
	 * line settings below do not depend on it.
	 */
	private final BooleanSetting boxEnabled = addSetting(new BooleanSetting("box", "Box", true));
	/** One colour, or by kind. */
	private final ChoiceSetting colourMode = addSetting(new ChoiceSetting("colour_by", "Box colour", "One colour", "One colour", "By entity type"))
			.dependsOn(boxEnabled::get);

	/**
	 * colourFor reads this only when the mode is exactly "One colour", the same text the dependsOn
	 * test checks, so both must match the choice labels.
	 */
	private final ColourSetting boxColour = addSetting(new ColourSetting("box_color", "Colour", 0xFFFFFFFF))
			.dependsOn(() -> boxEnabled.get() && colourMode.is("One colour"));
	/**
	 * The five kind colours are picked in colourFor by instanceof checks in this order: Player,
	 * Enemy, Mob, item or projectile, then everything else.
	 */
	private final ColourSetting playerColour = addSetting(new ColourSetting("players", "Players", 0xFF55FFFF))
			.dependsOn(() -> boxEnabled.get() && colourMode.is("By entity type"));
	private final ColourSetting hostileColour = addSetting(new ColourSetting("hostile", "Hostile mobs", 0xFFFF5555))
			.dependsOn(() -> boxEnabled.get() && colourMode.is("By entity type"));
	private final ColourSetting passiveColour = addSetting(new ColourSetting("passive", "Other mobs", 0xFF55FF55))
			.dependsOn(() -> boxEnabled.get() && colourMode.is("By entity type"));
	private final ColourSetting itemColour = addSetting(new ColourSetting("items", "Items and projectiles", 0xFFFFFF55))
			.dependsOn(() -> boxEnabled.get() && colourMode.is("By entity type"));
	private final ColourSetting otherColour = addSetting(new ColourSetting("others", "Everything else", 0xFFFFFFFF))
			.dependsOn(() -> boxEnabled.get() && colourMode.is("By entity type"));

	/**
	 * A matching crosshair target takes this colour ahead of any per-entity override.
	 */
	private final BooleanSetting targetEnabled = addSetting(new BooleanSetting("target",
			"Your target in its own colour", true))
			.dependsOn(boxEnabled::get);
	private final ColourSetting targetColour = addSetting(new ColourSetting("target_color", "Target colour", 0xFFFF3B3B))
			.dependsOn(() -> boxEnabled.get() && targetEnabled.get());

	private final CategoryOption linesGroup = addSetting(new CategoryOption("Lines"));
	/**
	 * The eye and look lines stay available with the box off, because nothing here depends on
	 * boxEnabled.
	 */
	private final BooleanSetting eyeLineEnabled = addSetting(new BooleanSetting("eye", "Eye height line", true));
	private final ColourSetting eyeLineColour = addSetting(new ColourSetting("eye_color", "Eye line colour", 0xFFFF0000))
			.dependsOn(eyeLineEnabled::get);
	private final BooleanSetting lookLineEnabled = addSetting(new BooleanSetting("look", "Look direction", true));
	private final ColourSetting lookLineColour = addSetting(new ColourSetting("look_color", "Look direction colour", 0xFF0000FF))
			.dependsOn(lookLineEnabled::get);

	/** Only used on 1.21.11 and newer. */
	private final SliderSetting lineWidth = addSetting(new SliderSetting("width",
			"Line width (1.21.11 and newer)", 2.5, 1, 6, 0.5, ""));

	private final CategoryOption perEntityGroup = addSetting(new CategoryOption("Per entity"));
	/**
	 * Entries are matched to entity types by comparing each entry's id with the type's registry
	 * key as a string.
	 */
	private final EntityHitboxSetting customHitboxes = addSetting(new EntityHitboxSetting(
			"custom", "Entities with their own hitbox", 0xFF000000));

	private final CategoryOption inRangeGroup = addSetting(new CategoryOption("In range"));
	private final BooleanSetting inRangeEnabled = addSetting(new BooleanSetting("in_range",
			"Colour players in your reach", false));
	/**
	 * Read back through getInRangeColour, which RangeHighlight.reachColour returns while reach
	 * colouring is on.
	 */
	private final ColourSetting inRangeColour = addSetting(new ColourSetting("in_range_color",
			"Reach colour (see-through = lighter tint)", 0xA0FF4040))
			.dependsOn(inRangeEnabled::get);
	private final BooleanSetting inRangeMobsEnabled = addSetting(new BooleanSetting("in_range_mobs",
			"Mobs and NPCs too", false))
			.dependsOn(inRangeEnabled::get);

	// ──────────────────────────────────────────────
	//  Cached lookups
	// ──────────────────────────────────────────────

	/** Overrides keyed by entity type, so a lookup per entity is a single identity lookup. */
	private Map<EntityType<?>, EntityHitboxOverride> entityOverrides = Map.of();

	/** Revision of the override list that {@link #entityOverrides} was built from. */
	private int cachedRevision = -1;

	public Hitboxes() {
		super(INFO);
	}

	/**
	 * Looks up the override for an entity, or null if it has none.
	 */
	private EntityHitboxOverride findOverride(Entity entity) {
		// With no entries nothing can match, so the cache is neither checked nor rebuilt.
		if (customHitboxes.getEntries().isEmpty()) {
			return null;
		}

		// cachedRevision starts at -1, so the first call that has entries builds the map unless
		// the setting itself reports -1.
		if (cachedRevision != customHitboxes.getRevision()) {
			// Rebuild when the list changed.
			Map<String, EntityHitboxOverride> byName = new HashMap<>();
			for (EntityHitboxOverride override : customHitboxes.getEntries()) {
				// If two entries share an id, put keeps the later one.
				byName.put(override.id, override);
			}

			// Entity types are single registry instances, so identity comparison is enough for
			// entity.getType() lookups.
			Map<EntityType<?>, EntityHitboxOverride> byType = new IdentityHashMap<>();
			// Walking every registered type drops entries whose id names no registered type;
			// String.valueOf turns a null key into the text "null" rather than throwing.
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
				EntityHitboxOverride override = byName.get(String.valueOf(
						BuiltInRegistries.ENTITY_TYPE.getKey(type)));
				if (override != null) {
					byType.put(type, override);
				}
			}

			// The whole map is swapped for a new one instead of being changed in place, and only
			// then is the revision recorded.
			entityOverrides = byType;
			cachedRevision = customHitboxes.getRevision();
		}

		// Each entity costs one identity-map lookup once the cache is current.
		return entityOverrides.get(entity.getType());
	}

	/**
	 * Whether Mojang's own hitbox should still be drawn for this entity.
	 */
	public static boolean shouldRenderVanilla(Entity entity) {
		Hitboxes h = currentInstance();
		// With the feature off or no entity, the game's own hitbox is left as it is.
		if (h == null || entity == null) {
			return true;
		}

		EntityHitboxOverride override = h.findOverride(entity);
		// Only a hitbox-only override hides the game's box; a coloured override keeps it.
		return override == null || !override.hitboxOnly;
	}

	/**
	 * Updates an existing entity hitbox override.
	 */
	public static void setCustomEntity(String name, boolean hitboxOnly, int colour) {
		FeatureRegistry.Entry entry = FeatureRegistry.get(INFO.id());
		// Unlike currentInstance, this uses getFeature and does not require the feature to be
		// enabled, so overrides can be edited while it is off.
		if (entry != null && entry.getFeature() instanceof Hitboxes h) {
			EntityHitboxOverride override = h.customHitboxes.find(name);
			// Unknown names are ignored; this never creates a new entry.
			if (override != null) {
				// The hitbox-only flag goes through the setting, while the colour is written on
				// the override itself.
				h.customHitboxes.setHitboxOnly(override, hitboxOnly);
				override.colour.set(colour);
			}
		}
	}

	/**
	 * Resets all entity overrides.
	 */
	public static void clearCustomEntities() {
		FeatureRegistry.Entry entry = FeatureRegistry.get(INFO.id());
		if (entry != null && entry.getFeature() instanceof Hitboxes h) {
			// After clearing, findOverride sees an empty list and returns null for every entity.
			h.customHitboxes.clear();
		}
	}

	public boolean isInRangeEnabled() {
		return inRangeEnabled.get();
	}

	public int getInRangeColour() {
		return inRangeColour.get();
	}

	public boolean isInRangeMobsEnabled() {
		return inRangeMobsEnabled.get();
	}

	public static void setInRangeEnabled(boolean on) {
		Hitboxes h = currentInstance();
		// Unlike setCustomEntity, this does nothing while the feature is disabled, because
		// currentInstance returns null then.
		if (h != null) {
			h.inRangeEnabled.set(on);
		}
	}

	/** The enabled instance, or null when the feature is off. */
	static Hitboxes currentInstance() {
		FeatureRegistry.Entry entry = FeatureRegistry.get(INFO.id());
		// Returns null unless the registered instance is a Hitboxes and is enabled; every static
		// accessor treats null as "use defaults".
		return entry != null && entry.getInstance() instanceof Hitboxes h && h.isEnabled() ? h : null;
	}

	@Override
	protected void onEnable() {
		// Runs the shared hook on both enable and disable; it is a no-op unless another class
		// assigns onToggle.
		onToggle.run();
	}

	@Override
	protected void onDisable() {
		onToggle.run();
	}

	public static boolean isActive() {
		return currentInstance() != null;
	}

	public static boolean shouldRenderBox() {
		Hitboxes h = currentInstance();
		// With the feature off this returns true, so boxes draw as they normally would.
		return h == null || h.boxEnabled.get();
	}

	/**
	 * The colour for an entity's box.
	 *
	 * <p>Priority: your crosshair target first, then a per-entity override, then the
	 * colour mode and the kind grouping.
	 */
	public static int colourFor(Entity entity) {
		Hitboxes h = currentInstance();
		if (h == null) {
			return 0xFFFFFFFF;
		}

		// Reference comparison with the crosshair pick entity; a target gets this colour even if
		// it has a hitbox-only override.
		if (h.targetEnabled.get() && Minecraft.getInstance().crosshairPickEntity == entity) {
			return h.targetColour.get();
		}

		EntityHitboxOverride override = h.findOverride(entity);
		// A hitbox-only entry also makes shouldRenderVanilla return false for the same entity.
		if (override != null) {
			// Hitbox-only entries get colour 0.
			return override.hitboxOnly ? 0 : override.colour.get();
		}

		if (h.colourMode.is("One colour")) {
			return h.boxColour.get();
		}

		// Order matters: a hostile mob can be both an Enemy and a Mob, and checking Enemy before
		// Mob gives it the hostile colour instead of the passive one.
		if (entity instanceof Player) {
			return h.playerColour.get();
		}

		if (entity instanceof Enemy) {
			return h.hostileColour.get();
		}

		if (entity instanceof Mob) {
			return h.passiveColour.get();
		}

		// Dropped items and projectiles share one colour; anything not matched here gets
		// otherColour.
		if (entity instanceof ItemEntity || entity instanceof Projectile) {
			return h.itemColour.get();
		}

		return h.otherColour.get();
	}

	public static boolean isEyeLineEnabled() {
		Hitboxes h = currentInstance();
		return h == null || h.eyeLineEnabled.get();
	}

	public static int getEyeLineColour() {
		Hitboxes h = currentInstance();
		// The off-feature fallbacks for the line colours equal the defaults of the matching
		// settings.
		return h == null ? 0xFFFF0000 : h.eyeLineColour.get();
	}

	public static boolean isLookLineEnabled() {
		Hitboxes h = currentInstance();
		return h == null || h.lookLineEnabled.get();
	}

	public static int getLookLineColour() {
		Hitboxes h = currentInstance();
		return h == null ? 0xFF0000FF : h.lookLineColour.get();
	}

	/** Only meaningful on 1.21.11 and newer. */
	public static float getLineWidth() {
		Hitboxes h = currentInstance();
		// The 2.5 fallback equals the slider's default, so turning the feature off keeps the same
		// width.
		return h == null ? 2.5f : h.lineWidth.getFloat();
	}
}
