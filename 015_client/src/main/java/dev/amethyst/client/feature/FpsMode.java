/*
 * Lowers client video options for FPS at one of three levels and restores the player's own values
 * when turned off. Each level owns a full set of per-option toggles, defaulted from the OPTIONS
 * table. onEnable snapshots the current options into a hidden text setting once, then applyOptions
 * lowers them. tick compares a serialized level-and-toggles string with the last one applied; on
 * any change it restores the snapshot and applies again. Static helpers let other code query
 * active toggles, distance caps and a particle limit, and syncBoost can switch the module from a
 * system property.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

public final class FpsMode extends Module {
	public static final ModuleInfo FPS_MODE_INFO = new ModuleInfo("fps_mode", "FPS Mode", "One switch for more FPS: lighter clouds, particles, shadows and far details. Off puts your own settings back.", ModuleCategory.PERFORMANCE, false, false);
	/**
	 * Order matters: a level's index selects the column row[2 + index] in OPTIONS and the slot in
	 * RENDER_CAPS and levelNames, so Light is 0 and Maximum is 2.
	 */
	private static final String[] LEVELS = {"Light", "Strong", "Maximum"};
	// {klíč, popisek, výchozí hodnota pro každou úroveň}
	private static final Object[][] OPTIONS = {
		{"clouds", "Lighter clouds", true, true, true},
		{"particles", "Fewer particles", true, true, true},
		{"shadows", "No mob shadows", true, true, true},
		{"blend", "Less biome blending", true, true, true},
		{"blur", "No menu blur", true, true, true},
		{"distance", "Mobs drawn closer", true, true, true},
		{"weather", "Smaller rain area", true, true, true},
		{"graphics", "Simpler graphics", true, true, true},
		{"far", "Fewer far details", true, true, true},
		// -- tvrdší úrovně --------------------------------------------------
		{"render", "Render distance cap", false, false, true},
		{"mipmaps", "No mipmaps", false, false, true},
		{"framecap", "No frame cap or VSync", false, false, true},
		{"cosmetics", "Hide far capes", false, false, true},
		{"menufx", "Menu effects off", false, true, true},
		{"nameanim", "Name animation off", false, true, true}};

	// Horní mez render distance pro každou úroveň.
	private static final int[] RENDER_CAPS = {16, 12, 8};

	/**
	 * Stores the plain level name ("Light", "Strong" or "Maximum"); levelIndex falls back to Light
	 * if it matches none.
	 */
	private final SettingTypes.ChoiceSetting level = addComponent(new SettingTypes.ChoiceSetting("strength", "Level", "Light", LEVELS));
	/**
	 * Keyed as lowercase level plus "_" plus option key, for example "strong_clouds", giving 3 ×
	 * 15 entries in insertion order.
	 */
	private final java.util.Map<String, SettingTypes.BooleanSetting> settings = new java.util.LinkedHashMap<>();
	private final SettingTypes.TextSetting[] levelNames = new SettingTypes.TextSetting[LEVELS.length];
	// Nastavení hráče před zapnutím; po vypnutí se z něj vrací.
	private final SettingTypes.TextSetting savedSettings =
			(SettingTypes.TextSetting) addComponent(new SettingTypes.TextSetting("saved", "Saved settings", "", 600)).visibleIf(() -> false);
	// Naposledy zapsaná kombinace úrovně a voleb; tick podle ní pozná, kdy zapsat znovu.
	private String savedState = "";
	// Zda modul zapnulo tlačítko FPS; jen takové zapnutí se zase samo vypne.
	private final SettingTypes.BooleanSetting boostedSetting =
			(SettingTypes.BooleanSetting) addComponent(new SettingTypes.BooleanSetting("boosted", "Turned on by the FPS button", false)).visibleIf(() -> false);
	// Úroveň zvolená hráčem před zapnutím tlačítkem FPS; po vypnutí se vrací.
	private final SettingTypes.TextSetting levelBeforeBoost =
			(SettingTypes.TextSetting) addComponent(new SettingTypes.TextSetting("boost_level", "Level before the FPS button", "", 16)).visibleIf(() -> false);
	/**
	 * Static, so syncBoost acts at most once per process, whichever instance calls it.
	 */
	private static boolean boostApplied;

	public FpsMode() {
		super(FPS_MODE_INFO);
		// Úroveň se zobrazuje pod vlastním jménem, uloží se ale pod původním.
		level.formatter = this::levelLabel;
		// Každá úroveň má vlastní sadu voleb; vidět je jen ta právě zvolená.
		for (int index = 0; index < LEVELS.length; index++) {
			final int levelIdx = index;
			// The lowercase key prefixes every per-level setting id, so renaming a LEVELS entry
			// changes the stored ids.
			String key = LEVELS[index].toLowerCase(java.util.Locale.ROOT);
			addComponent(new SettingTypes.SectionSetting(LEVELS[index]))
					.visibleIf(() -> level.matches(LEVELS[levelIdx]));
			// Vlastní jméno úrovně — na funkci nemá vliv.
			levelNames[index] = (SettingTypes.TextSetting) addComponent(new SettingTypes.TextSetting("name_" + key, "Name", LEVELS[index], 16))
					.visibleIf(() -> level.matches(LEVELS[levelIdx]));
			for (Object[] row : OPTIONS) {
				String optionKey = key + "_" + row[0];
				// Default comes from the level's column: for "menufx" Light reads false and Strong
				// reads true.
				settings.put(optionKey, (SettingTypes.BooleanSetting) addComponent(
						new SettingTypes.BooleanSetting(optionKey, (String) row[1], (Boolean) row[2 + index]))
						.visibleIf(() -> level.matches(LEVELS[levelIdx])));
			}
			addComponent(new SettingTypes.ButtonSetting("reset_" + key, "Put this level back as it was", "Reset", () -> resetLevel(levelIdx)))
					.visibleIf(() -> level.matches(LEVELS[levelIdx]));
		}
	}

	/**
	 * Maps a stored level name to its custom display name; a blank custom name shows the stored
	 * one. The null check covers calls made before the constructor has filled levelNames.
	 */
	private String levelLabel(String stored) {
		for (int index = 0; index < LEVELS.length; index++) {
			if (LEVELS[index].equals(stored)) {
				String custom = levelNames[index] == null ? "" : levelNames[index].getValue().trim();
				return custom.isEmpty() ? stored : custom;
			}
		}
		return stored;
	}

	/**
	 * Sets the level's name and every toggle back to that level's column in OPTIONS.
	 */
	private void resetLevel(int index) {
		String key = LEVELS[index].toLowerCase(java.util.Locale.ROOT);
		levelNames[index].setValue(LEVELS[index]);
		for (Object[] row : OPTIONS) {
			settings.get(key + "_" + row[0]).setValue((Boolean) row[2 + index]);
		}
		SettingsManager.markDirty();
	}

	// Jednou za běh zapne nebo vypne modul podle vlastnosti amethyst.fpsBoost.
	public static void syncBoost() {
		if (boostApplied) {
			return;
		}
		boostApplied = true;
		String wanted = System.getProperty("amethyst.fpsBoost");
		ModuleRegistry.Entry entry = wanted == null ? null
				: ModuleRegistry.getEntry(FPS_MODE_INFO.id());
		if (entry != null && entry.getModule() instanceof FpsMode fps) {
			if (Boolean.parseBoolean(wanted)) {
				// Zapnul-li modul hráč sám, zesílení na nic nesahá.
				if (!fps.isActive()) {
					fps.levelBeforeBoost.setValue(fps.level.getValue());
					fps.level.setValue("Maximum");
					fps.boostedSetting.setValue(true);
					fps.setEnabled(true);
					SettingsManager.markDirty();
				}
			} else if (fps.boostedSetting.booleanValue()) {
				// Clearing the flag first keeps a later false run from turning off a module the
				// player then enabled.
				fps.boostedSetting.setValue(false);
				fps.setEnabled(false);
				SettingsManager.markDirty();
			}
		}
	}

	/**
	 * Returns null unless the module exists and is active, so every static query below answers as
	 * if all toggles were off.
	 */
	private static FpsMode activeInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(FPS_MODE_INFO.id());
		return entry != null && entry.getExistingModule() instanceof FpsMode fps && fps.isActive() ? fps : null;
	}

	private int levelIndex() {
		for (int index = 0; index < LEVELS.length; index++) {
			if (level.matches(LEVELS[index])) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Reads the toggle of the currently selected level only; an unknown key gives false.
	 */
	private boolean isOptionOn(String key) {
		SettingTypes.BooleanSetting optionSetting = settings.get(LEVELS[levelIndex()].toLowerCase(java.util.Locale.ROOT) + "_" + key);
		return optionSetting != null && optionSetting.booleanValue();
	}

	// Strong a Maximum šetří víc než Light.
	private boolean isReduced() {
		return levelIndex() > 0;
	}

	public static boolean isEnabled(String key) {
		FpsMode fps = activeInstance();
		return fps != null && fps.isOptionOn(key);
	}

	// Do jaké vzdálenosti se kreslí vzdálené věci; neznámý klíč vrací vstup beze změny.
	public static double capDistance(String key, double perceived) {
		FpsMode fps = activeInstance();
		if (fps == null || !fps.isOptionOn("far")) {
			return perceived;
		}
		double configured = switch (key) {
			case "holograms" -> fps.isReduced() ? 16 : 24;
			case "armor" -> fps.isReduced() ? 8 : 12;
			case "items" -> fps.isReduced() ? 16 : 32;
			default -> perceived;
		};
		return perceived <= 0 ? configured : Math.min(perceived, configured);
	}

	// Limit částic; 0 = bez omezení.
	public static int particleLimit() {
		FpsMode fps = activeInstance();
		// Light gives 200, Strong and Maximum give 100; 0 whenever the module is inactive or the
		// particles toggle is off.
		return fps == null || !fps.isOptionOn("particles") ? 0 : fps.isReduced() ? 100 : 200;
	}

    // ── Nastavení ────────────────────────────────────────────────────────────

	@Override
	protected void onEnable() {
		net.minecraft.class_315 options = net.minecraft.class_310.method_1551().field_1690;
		// The snapshot lives in a setting, not a field. While it is non-empty, a later enable
		// keeps it instead of capturing values this module already lowered.
		if (savedSettings.getValue().isEmpty()) {
			// Původní nastavení se uloží jen jednou, dokud nejsou vrácena.
			savedSettings.setValue(describeOptions(options));
			SettingsManager.markDirty();
		}
		applyOptions(options);
		// Změna mipmap vyžaduje znovu načíst zdroje.
		if (savedState.contains("mipmaps")) {
			net.minecraft.class_310.method_1551().method_1513();
		}
	}

	@Override
	protected void onDisable() {
		net.minecraft.class_315 options = net.minecraft.class_310.method_1551().field_1690;
		// Zdroje se načtou znovu jen tehdy, když modul mipmapy vypnul.
		boolean rebaked = !savedState.isEmpty() && savedState.contains("mipmaps");
		restoreOptions(options, savedSettings.getValue());
		// Cleared so the next enable takes a fresh snapshot of the player's values.
		savedSettings.setValue("");
		savedState = "";
		String levelBefore = levelBeforeBoost.getValue();
		if (!levelBefore.isEmpty()) {
			level.setValue(levelBefore);
			levelBeforeBoost.setValue("");
		}
		boostedSetting.setValue(false);
		SettingsManager.markDirty();
		options.method_1640();
		if (rebaked) {
			net.minecraft.class_310.method_1551().method_1513();
		}
	}

	// Úroveň a zapnuté volby jako jeden řetězec pro porovnání.
	private String serializeSettings() {
		// Example: "Strong,clouds,particles,shadows" for Strong with only those three toggles on.
		// Custom level names are not included, so renaming alone never reapplies.
		StringBuilder builder = new StringBuilder(level.getValue());
		for (Object[] row : OPTIONS) {
			if (isOptionOn((String) row[0])) {
				builder.append(',').append(row[0]);
			}
		}
		return builder.toString();
	}

	@Override
	public void tick() {
		// Při změně úrovně nebo voleb vrátí původní nastavení a zapíše nová.
		if (serializeSettings().equals(savedState)) {
			return;
		}
		net.minecraft.class_315 options = net.minecraft.class_310.method_1551().field_1690;
		// Zdroje se načtou znovu jen tehdy, když se změnil stav mipmap.
		boolean hadMipmaps = savedState.contains("mipmaps");
		// Restoring first is needed because applyOptions only lowers values. Going from Maximum to
		// Light puts a render distance of 20 back before Light caps it at 16, instead of leaving
		// 8.
		if (!savedState.isEmpty()) {
			restoreOptions(options, savedSettings.getValue());
		}
		applyOptions(options);
		if (hadMipmaps != savedState.contains("mipmaps")) {
			net.minecraft.class_310.method_1551().method_1513();
		}
	}

	private void applyOptions(net.minecraft.class_315 options) {
		boolean reduced = isReduced();
		if (isOptionOn("clouds")) {
			setEnumOption(options.method_42528(), reduced ? "OFF" : "FAST");
		}
		if (isOptionOn("particles")) {
			setEnumOption(options.method_42475(), reduced ? "MINIMAL" : "DECREASED");
		}
		if (isOptionOn("shadows")) {
			options.method_42435().method_41748(false);
		}
		if (isOptionOn("blend")) {
			// Reduced levels set 0; Light keeps a value of 0 or 1 and lowers anything higher to 1.
			options.method_41805().method_41748(reduced ? 0 : Math.min(1, options.method_41805().method_41753()));
		}
		if (isOptionOn("blur")) {
			options.method_57702().method_41748(0);
		}
		if (isOptionOn("distance")) {
			// Lowers only: a current 0.5 stays 0.5, while 1.0 becomes 0.8 at Light or 0.6 at
			// Strong and Maximum.
			options.method_42517().method_41748(Math.min(options.method_42517().method_41753(), reduced ? 0.6 : 0.8));
		}
		if (isOptionOn("render")) {
			// Cap per level from RENDER_CAPS; a player value already below the cap is kept.
			options.method_42503().method_41748(Math.min(options.method_42503().method_41753(), RENDER_CAPS[levelIndex()]));
		}
		if (isOptionOn("mipmaps")) {
			options.method_42563().method_41748(0);
		}
		if (isOptionOn("framecap")) {
			options.method_42524().method_41748(260);
			options.method_42433().method_41748(false);
		}
		// Volby, které se hledají podle jména.
		for (java.util.Map.Entry<String, net.minecraft.class_7172<?>> entry : ClientHooks.getOptionMap(options).entrySet()) {
			net.minecraft.class_7172<Object> value = (net.minecraft.class_7172<Object>) (net.minecraft.class_7172<?>) entry.getValue();
			switch (entry.getKey()) {
                // Reduced levels force FAST. Light turns FABULOUS into FANCY and writes any other
                // current constant back unchanged.
                case "graphics" -> { if (isOptionOn("graphics")) setEnumOption(value, reduced ? "FAST" : ((Enum<?>) value.method_41753()).name().equals("FABULOUS") ? "FANCY" : ((Enum<?>) value.method_41753()).name()); }
                case "leaves" -> { if (isOptionOn("graphics")) value.method_41748(!reduced && (Boolean) value.method_41753()); }
                case "transparency" -> { if (isOptionOn("graphics")) value.method_41748(false); }
                case "weather" -> { if (isOptionOn("weather")) value.method_41748(Math.min((Integer) value.method_41753(), reduced ? 3 : 5)); }
                default -> {}
            }
		}
		// Stored only after every change is made, so tick and the mipmap checks see exactly what
		// was applied.
		savedState = serializeSettings();
		options.method_1640();
	}

	/**
	 * Enum.valueOf uses the declaring class, so constants with their own bodies still resolve.
	 * Options whose value is not an enum are left alone.
	 */
	private static void setEnumOption(net.minecraft.class_7172<?> option, String constant) {
		if (option.method_41753() instanceof Enum<?> enumValue) {
			try {
				net.minecraft.class_7172<Object> rawOption = (net.minecraft.class_7172<Object>) (net.minecraft.class_7172<?>) option;
				rawOption.method_41748(Enum.valueOf(enumValue.getDeclaringClass(), constant));
			} catch (IllegalArgumentException ignored) {
				// Neznámá konstanta — volba zůstane beze změny.
			}
		}
	}

    // ── Uložení a návrat ─────────────────────────────────────────────────────

	public static String describeOptions() {
		return describeOptions(net.minecraft.class_310.method_1551().field_1690);
	}

	/**
	 * Builds "key=value" pairs joined by ';', for example "clouds=OFF;...;x.graphics=FAST". Enums
	 * are written by name, so restoreOptions can parse them back.
	 */
	private static String describeOptions(net.minecraft.class_315 options) {
		return "clouds=" + options.method_42528().method_41753().name() + ";particles="
				+ options.method_42475().method_41753().name() + ";shadows=" + options.method_42435().method_41753()
				+ ";blend=" + options.method_41805().method_41753() + ";blur=" + options.method_57702().method_41753()
				+ ";distance=" + options.method_42517().method_41753() + ";render=" + options.method_42503().method_41753()
				+ ";mip=" + options.method_42563().method_41753() + ";fps=" + options.method_42524().method_41753()
				+ ";vsync=" + options.method_42433().method_41753() + extraOptionsText(options);
	}

	private static String extraOptionsText(net.minecraft.class_315 options) {
		StringBuilder builder = new StringBuilder();
		for (java.util.Map.Entry<String, net.minecraft.class_7172<?>> entry : ClientHooks.getOptionMap(options).entrySet()) {
			Object value = entry.getValue().method_41753();
			// The "x." prefix keeps options found by name apart from the fixed keys above.
			builder.append(";x.").append(entry.getKey()).append('=').append(value instanceof Enum<?> enumValue ? enumValue.name() : value);
		}
		return builder.toString();
	}

	private static void restoreOptions(net.minecraft.class_315 options, String snapshot) {
		java.util.Map<String, String> values = new java.util.HashMap<>();
		// Splits at the first '=' only; parts without a key are skipped, and an empty snapshot
		// sets nothing.
		for (String part : snapshot.split(";")) {
			int equal = part.indexOf('=');
			if (equal > 0) {
				values.put(part.substring(0, equal), part.substring(equal + 1));
			}
		}
		try {
			if (values.containsKey("clouds")) {
				setEnumOption(options.method_42528(), values.get("clouds"));
			}
			if (values.containsKey("particles")) {
				setEnumOption(options.method_42475(), values.get("particles"));
			}
			if (values.containsKey("shadows")) {
				options.method_42435().method_41748(Boolean.parseBoolean(values.get("shadows")));
			}
			if (values.containsKey("blend")) {
				options.method_41805().method_41748(Integer.parseInt(values.get("blend")));
			}
			if (values.containsKey("blur")) {
				options.method_57702().method_41748(Integer.parseInt(values.get("blur")));
			}
			if (values.containsKey("distance")) {
				options.method_42517().method_41748(Double.parseDouble(values.get("distance")));
			}
			if (values.containsKey("render")) {
				options.method_42503().method_41748(Integer.parseInt(values.get("render")));
			}
			if (values.containsKey("mip")) {
				options.method_42563().method_41748(Integer.parseInt(values.get("mip")));
			}
			if (values.containsKey("fps")) {
				options.method_42524().method_41748(Integer.parseInt(values.get("fps")));
			}
			if (values.containsKey("vsync")) {
				options.method_42433().method_41748(Boolean.parseBoolean(values.get("vsync")));
			}
			for (java.util.Map.Entry<String, net.minecraft.class_7172<?>> entry : ClientHooks.getOptionMap(options).entrySet()) {
				String saved = values.get("x." + entry.getKey());
				if (saved == null) {
					continue;
				}
				net.minecraft.class_7172<Object> option = (net.minecraft.class_7172<Object>) (net.minecraft.class_7172<?>) entry.getValue();
				Object current = option.method_41753();
				// Only enum, Integer and Boolean values are parsed back; options of any other type
				// keep their current value.
				if (current instanceof Enum<?>) {
					setEnumOption(option, saved);
				} else if (current instanceof Integer) {
					option.method_41748(Integer.parseInt(saved));
				} else if (current instanceof Boolean) {
					option.method_41748(Boolean.parseBoolean(saved));
				}
			}
		} catch (RuntimeException ex) {
			// Poškozený uložený text — raději jen varovat a hru nechat běžet.
			org.slf4j.LoggerFactory.getLogger("Amethyst").warn("FPS Mode: some settings were not put back: {}", ex.toString());
		}
	}
}
