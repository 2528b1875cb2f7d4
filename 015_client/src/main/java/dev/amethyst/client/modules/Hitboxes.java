package dev.amethyst.client.modules;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.FilterEntry;
import dev.amethyst.client.config.SettingTypes.FilterListSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/** What the hitbox renderer draws, since vanilla only shows it under F3+B. */
public final class Hitboxes extends Module
{
	public static final ModuleInfo INFO = new ModuleInfo(
		"hitboxes", "Hitboxes", "Hitboxes without F3+B, in your colours, with your target in its own colour.",
		ModuleCategory.PVP, false, false);

	/** Run when the module is switched on or off. */
	public static Runnable refreshHook = () -> {};

	private final SectionSetting boxSection = addComponent(new SectionSetting("Box"));
	private final BooleanSetting box = addComponent(
		new BooleanSetting("box", "Box", true));
	/**
	 * The option texts are compared as literals here, in the visibleIf lambdas and in
	 * getBoxColour. A rename must change all of them.
	 */
	private final ChoiceSetting colourBy = (ChoiceSetting)addComponent(new ChoiceSetting(
		"colour_by", "Box colour", "One colour", "One colour", "By entity type"))
			.visibleIf(box::booleanValue);
	private final ColorSetting single = (ColorSetting)addComponent(new ColorSetting(
		"box_color", "Colour", -1)).visibleIf(() -> box.booleanValue()
			&& colourBy.matches("One colour"));
	private final ColorSetting players = (ColorSetting)addComponent(new ColorSetting(
		"players", "Players", 0xFF55FFFF)).visibleIf(() -> box.booleanValue()
			&& colourBy.matches("By entity type"));
	private final ColorSetting hostile = (ColorSetting)addComponent(new ColorSetting(
		"hostile", "Hostile mobs", 0xFFFF5555)).visibleIf(() -> box.booleanValue()
			&& colourBy.matches("By entity type"));
	private final ColorSetting passive = (ColorSetting)addComponent(new ColorSetting(
		"passive", "Other mobs", 0xFF55FF55)).visibleIf(() -> box.booleanValue()
			&& colourBy.matches("By entity type"));
	private final ColorSetting items = (ColorSetting)addComponent(new ColorSetting(
		"items", "Items and projectiles", 0xFFFFFF55)).visibleIf(() -> box.booleanValue()
			&& colourBy.matches("By entity type"));
	private final ColorSetting others = (ColorSetting)addComponent(new ColorSetting(
		"others", "Everything else", -1)).visibleIf(() -> box.booleanValue()
			&& colourBy.matches("By entity type"));
	private final BooleanSetting targetOwn = (BooleanSetting)addComponent(new BooleanSetting(
		"target", "Your target in its own colour", true)).visibleIf(box::booleanValue);
	private final ColorSetting target = (ColorSetting)addComponent(new ColorSetting(
		"target_color", "Target colour", 0xFFFF3B3B)).visibleIf(() -> box.booleanValue()
			&& targetOwn.booleanValue());

	private final SectionSetting linesSection = addComponent(new SectionSetting("Lines"));
	private final BooleanSetting eyeLine = addComponent(
		new BooleanSetting("eye", "Eye height line", true));
	private final ColorSetting eyeColour = (ColorSetting)addComponent(new ColorSetting(
		"eye_color", "Eye line colour", 0xFFFF0000)).visibleIf(eyeLine::booleanValue);
	private final BooleanSetting lookLine = addComponent(
		new BooleanSetting("look", "Look direction", true));
	private final ColorSetting lookColour = (ColorSetting)addComponent(new ColorSetting(
		"look_color", "Look direction colour", 0xFF0000FF)).visibleIf(lookLine::booleanValue);
	private final DoubleSetting lineWidth = addComponent(new DoubleSetting(
		"width", "Line width (1.21.11 and newer)", 2.5, 1, 6, 0.5, ""));

	private final SectionSetting perEntitySection = addComponent(new SectionSetting("Per entity"));
	private final FilterListSetting custom = addComponent(new FilterListSetting(
		"custom", "Entities with their own hitbox", 0xFF000000));

	private final SectionSetting inRangeSection = addComponent(new SectionSetting("In range"));
	private final BooleanSetting inRange = addComponent(new BooleanSetting(
		"in_range", "Colour players in your reach", false));
	private final ColorSetting inRangeColour = (ColorSetting)addComponent(new ColorSetting(
		"in_range_color", "Reach colour (see-through = lighter tint)", 0xA0FF4040))
			.visibleIf(inRange::booleanValue);
	private final BooleanSetting inRangeMobs = (BooleanSetting)addComponent(new BooleanSetting(
		"in_range_mobs", "Mobs and NPCs too", false)).visibleIf(inRange::booleanValue);

	/** entity type to matching list entry; rebuilt only when the list changes. */
	private Map<class_1299<?>, FilterEntry> customByType = Map.of();
	/**
	 * Starts at -1, so the first lookup with entries builds the map unless getRevision() returns
	 * -1.
	 */
	private int cachedVersion = -1;

	public Hitboxes()
	{
		super(INFO);
	}

	/**
	 * Returns null for an empty list without touching the cached map, so a stale map is never read
	 * while the list is empty.
	 */
	private FilterEntry findCustomEntry(class_1297 entity)
	{
		if(custom.getEntries().isEmpty())
			return null;
		if(cachedVersion != custom.getRevision())
		{
			// If two entries share an id, the later one wins.
			Map<String, FilterEntry> byId = new HashMap<>();
			for(FilterEntry e : custom.getEntries())
				byId.put(e.id, e);
			// Keyed by identity, so lookups must use the registry's own type objects, as
			// method_5864() here does.
			Map<class_1299<?>, FilterEntry> rebuilt = new IdentityHashMap<>();
			// Walks every registered entity type and matches its registry id as a string. Entries
			// whose id names no registered type never match.
			for(class_1299<?> type : class_7923.field_41177)
			{
				FilterEntry hit = byId.get(String.valueOf(
					class_7923.field_41177.method_10221(type)));
				if(hit != null)
					rebuilt.put(type, hit);
			}
			// The map is replaced whole, never edited in place.
			customByType = rebuilt;
			cachedVersion = custom.getRevision();
		}
		return customByType.get(entity.method_5864());
	}

	/**
	 * Whether an entity's collision box is drawn at all, accounting for its per entity entry.
	 */
	public static boolean isHitboxVisible(class_1297 entity)
	{
		// With the module inactive or no entity, the box stays visible, as in vanilla.
		Hitboxes me = getActiveModule();
		if(me == null || entity == null)
			return true;
		FilterEntry e = me.findCustomEntry(entity);
		return e == null || !e.hidden;
	}

	/** Sets the per entity entry for an entity id, if the module is registered. */
	public static void setCustomEntry(String entityId, boolean hidden, int colour)
	{
		ModuleRegistry.Entry reg = ModuleRegistry.getEntry(INFO.id());
		// Uses getModule() rather than getActiveModule(), so entries can be set while the module
		// is off.
		if(reg == null || !(reg.getModule() instanceof Hitboxes m))
			return;
		// addEntry may return null; then nothing is changed.
		FilterEntry e = m.custom.addEntry(entityId);
		if(e != null)
		{
			m.custom.setHidden(e, hidden);
			e.color.setValue(colour);
		}
	}

	public static void clearCustomEntries()
	{
		ModuleRegistry.Entry reg = ModuleRegistry.getEntry(INFO.id());
		if(reg != null && reg.getModule() instanceof Hitboxes m)
			m.custom.reset();
	}

	public boolean isInRangeEnabled()
	{
		return inRange.booleanValue();
	}

	public int getInRangeColour()
	{
		return inRangeColour.intValue();
	}

	public boolean areMobsInRange()
	{
		return inRangeMobs.booleanValue();
	}

	/** Turns the in range colouring on or off while the module is active. */
	public static void setInRangeEnabled(boolean on)
	{
		Hitboxes m = getActiveModule();
		if(m != null)
			m.inRange.setValue(on);
	}

	static Hitboxes getActiveModule()
	{
		ModuleRegistry.Entry reg = ModuleRegistry.getEntry(INFO.id());
		// Null when the module is not registered, not created yet, or not active. HitboxHelper
		// calls this too.
		return reg != null && reg.getExistingModule() instanceof Hitboxes m && m.isActive() ? m : null;
	}

	@Override
	protected void onEnable()
	{
		refreshHook.run();
	}

	@Override
	protected void onDisable()
	{
		refreshHook.run();
	}

	public static boolean isHitboxesActive()
	{
		return getActiveModule() != null;
	}

	public static boolean shouldDrawBox()
	{
		Hitboxes m = getActiveModule();
		// When inactive this returns true, so the vanilla F3+B box still draws.
		return m == null || m.box.booleanValue();
	}

	public static int getBoxColour(class_1297 entity)
	{
		Hitboxes m = getActiveModule();
		// Inactive means opaque white.
		if(m == null)
			return 0xFFFFFFFF;
		// Priority: your target first, even over a hidden per entity entry, then the per entity
		// entry, then the colour mode.
		if(m.targetOwn.booleanValue() && class_310.method_1551().field_1692 == entity)
			return m.target.intValue();
		FilterEntry custom = m.findCustomEntry(entity);
		if(custom != null)
			return custom.hidden ? 0 : custom.color.intValue();
		if(m.colourBy.matches("One colour"))
			return m.single.intValue();
		// The order matters: an entity that passes both the class_1569 and class_1308 checks gets
		// the hostile colour.
		if(entity instanceof class_1657)
			return m.players.intValue();
		if(entity instanceof class_1569)
			return m.hostile.intValue();
		if(entity instanceof class_1308)
			return m.passive.intValue();
		if(entity instanceof class_1542
			|| entity instanceof class_1676)
			return m.items.intValue();
		return m.others.intValue();
	}

	public static boolean shouldDrawEyeLine()
	{
		Hitboxes m = getActiveModule();
		return m == null || m.eyeLine.booleanValue();
	}

	public static int getEyeLineColour()
	{
		Hitboxes m = getActiveModule();
		// These fallbacks and the 2.5 width below match the settings' defaults.
		return m == null ? 0xFFFF0000 : m.eyeColour.intValue();
	}

	public static boolean shouldDrawLookLine()
	{
		Hitboxes m = getActiveModule();
		return m == null || m.lookLine.booleanValue();
	}

	public static int getLookLineColour()
	{
		Hitboxes m = getActiveModule();
		return m == null ? 0xFF0000FF : m.lookColour.intValue();
	}

	/** Line width for the hitbox lines. */
	public static float getLineWidth()
	{
		Hitboxes m = getActiveModule();
		return m == null ? 2.5F : m.lineWidth.floatValue();
	}
}
