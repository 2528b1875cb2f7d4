package dev.amethyst.client.hud.player;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Abilities;

import dev.amethyst.client.game.ChatOverlay;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.ui.HudAnchor;
import dev.amethyst.client.ui.HudElement;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.loading.KeyUtil;

/**
 * Toggle sprint and toggle sneak, with a status label.
 * <p>
 * Without double-tap mode the vanilla toggle options do the work. In
 * double-tap mode each key has a latch: two presses within the double-tap
 * window latch the key, which is then held down until the next press; a
 * single press only holds the key while it is down.
 * <p>
 * Fly boost while sprinting multiplies the flying speed ability in creative
 * flight and puts the previous speed back once the boost ends, unless the
 * speed was changed from elsewhere in the meantime.
 */
public final class SprintFlyHud extends HudElement {
	/**
	 * The two trailing flags are passed through to FeatureInfo unchanged.
	 */
	public static final FeatureInfo option = new FeatureInfo("toggle_sprint",
		"Toggle sprint and sneak", "Press once to keep sprinting or sneaking, fly faster in creative, with a status label.", Category.PVP, false, false);

	// press frames further apart than this do not form a double press
	private static final long DOUBLE_TAP_WINDOW_MS = 300;

	private final BooleanSetting sprintOption = addSetting(new BooleanSetting("sprint", "Toggle sprint", true));
	private final BooleanSetting sneakOption = addSetting(new BooleanSetting("sneak", "Toggle sneak", false));
	private final BooleanSetting doubleTapOption = addSetting(new BooleanSetting("double_tap", "Double-tap to toggle (single press holds)", false));
	private final BooleanSetting flyBoostOption = addSetting(new BooleanSetting("fly_boost", "Fly boost while sprinting", false));
	private final SliderSetting flyBoostAmount = (SliderSetting) addSetting(new SliderSetting("fly_boost_amount", "Fly boost", 2, 1, 10, 0.5, "x"))
		.visibleWhen(flyBoostOption::isOn);
	private final BooleanSetting labelOption = addSetting(new BooleanSetting("label", "Show status", true));

	// the vanilla toggle options as they were on enable, put back on disable
	private Boolean savedToggleSprint, savedToggleCrouch;

	/**
	 * Per-key double-tap record. lastPressMillis starts at 0, so the first press after start is
	 * always far outside the window and never latches.
	 */
	private static final class KeyState {
		long lastPressMillis;
		boolean latched;
	}

	private final KeyState sprintKeyState = new KeyState(), sneakKeyState = new KeyState();

	private boolean flyBoostActive;
	private float originalFlySpeed, boostedFlySpeed;

	public SprintFlyHud() {
		super(option, HudAnchor.BOTTOM_LEFT, 4, -4);
	}

	private static SprintFlyHud findActive() {
		FeatureRegistry.Entry entry = FeatureRegistry.find(option.id());
		return entry == null || entry.feature() == null || !entry.feature().isEnabled() ? null : (SprintFlyHud) entry.feature();
	}

	@Override
	protected void onEnable() {
		Options options = Minecraft.getInstance().options;
		savedToggleSprint = options.toggleSprint().get();
		savedToggleCrouch = options.toggleCrouch().get();

		applyKeyStates();
	}

	@Override
	protected void onDisable() {
		Options options = Minecraft.getInstance().options;

		// Both options are saved together in onEnable, so checking one of them tells whether there
		// is anything to put back.
		if (savedToggleSprint != null) {
			options.toggleSprint().set(savedToggleSprint);
			options.toggleCrouch().set(savedToggleCrouch);
		}

		// A latched key was forced down with setDown(true) and would stay pressed after disabling
		// without this.
		pressPending(options.keySprint, sprintKeyState);
		pressPending(options.keyShift, sneakKeyState);

		restoreFlySpeed();
	}

	// drops the latch and sets the key back to its physical state
	private static void pressPending(KeyMapping key, KeyState state) {
		if (state.latched) {
			state.latched = false;
			// Goes back to the physical key state rather than to false, so a key the player is
			// still holding stays pressed.
			key.setDown(KeyUtil.isKeyDown(key.saveString()));
		}
	}

	/**
	 * A press or release of a key, counted for the double tap.
	 */
	public static void onKeyEvent(String keyName, boolean pressed) {
		SprintFlyHud feature = findActive();
		if (feature == null || !feature.doubleTapOption.isOn()) return;

		Options options = Minecraft.getInstance().options;

		if (feature.sprintOption.isOn() && keyName.equals(options.keySprint.saveString())) {
			feature.handleKey(options.keySprint, feature.sprintKeyState, pressed);
		}
		if (feature.sneakOption.isOn() && keyName.equals(options.keyShift.saveString())) {
			feature.handleKey(options.keyShift, feature.sneakKeyState, pressed);
		}
	}

	/**
	 * Only a release of a latched key touches the key mapping; presses just update the latch and
	 * leave vanilla to handle the key itself.
	 */
	private void handleKey(KeyMapping vanilla, KeyState state, boolean pressed) {
		long now = System.currentTimeMillis();

		if (pressed) {
			// a press while latched releases the latch; a second press within
			// the window latches the key
			if (state.latched) {
				state.latched = false;
			} else if (now - state.lastPressMillis < DOUBLE_TAP_WINDOW_MS) {
				state.latched = true;
			}
			// Also updated on the press that releases the latch. With presses at 0, 250 and 400
			// ms, the key latches at 250 and unlatches at 400; a press at 600 latches it again.
			state.lastPressMillis = now;
		} else if (state.latched) {
			// a latched key stays down after it is released
			vanilla.setDown(true);
		}
	}

	/**
	 * Mirrors the mode into the vanilla toggle options, holds latched keys
	 * down while no screen is open and updates the fly boost.
	 */
	@Override
	public void applyKeyStates() {
		Minecraft minecraft = Minecraft.getInstance();
		Options options = minecraft.options;

		// the vanilla toggles only do the work outside double-tap mode
		boolean wantToggleSprint = sprintOption.isOn() && !doubleTapOption.isOn();
		boolean wantToggleCrouch = sneakOption.isOn() && !doubleTapOption.isOn();
		if (options.toggleSprint().get() != wantToggleSprint) {
			options.toggleSprint().set(wantToggleSprint);
		}
		if (options.toggleCrouch().get() != wantToggleCrouch) {
			options.toggleCrouch().set(wantToggleCrouch);
		}

		if (doubleTapOption.isOn() && sprintOption.isOn()) {
			// Not forced down while a screen is open. This runs again on every call, so the hold
			// resumes once the screen closes.
			if (sprintKeyState.latched && !options.keySprint.isDown() && ChatOverlay.currentScreen() == null) {
				options.keySprint.setDown(true);
			}
		} else {
			// Switching off double-tap mode or this key's option drops any latch left over.
			pressPending(options.keySprint, sprintKeyState);
		}

		if (doubleTapOption.isOn() && sneakOption.isOn()) {
			if (sneakKeyState.latched && !options.keyShift.isDown() && ChatOverlay.currentScreen() == null) {
				options.keyShift.setDown(true);
			}
		} else {
			pressPending(options.keyShift, sneakKeyState);
		}

		updateFlyBoost(minecraft);
	}

	private void updateFlyBoost(Minecraft minecraft) {
		LocalPlayer player = minecraft.player;
		if (player == null) {
			// With no player there are no abilities to restore, so only the flag is cleared.
			flyBoostActive = false;

			return;
		}

		Abilities abilities = player.getAbilities();
		// The boost ends as soon as any condition fails: option off, not flying, flight not
		// allowed, or sprint key up.
		if (!flyBoostOption.isOn() || !abilities.flying || !abilities.mayfly || !minecraft.options.keySprint.isDown()) {
			restoreFlySpeed();

			return;
		}

		// a flight speed changed from elsewhere while boosting becomes the new
		// original speed
		float current = abilities.getFlyingSpeed();
		// Floats are compared within 1e-6. With an original of 0.05 and amount 2, the boosted
		// speed is 0.1. If something else sets 0.07, 0.07 becomes the original and the boosted
		// speed becomes 0.14.
		if (!flyBoostActive || Math.abs(current - boostedFlySpeed) > 1.0E-6F) {
			originalFlySpeed = current;
		}

		flyBoostActive = true;
		// Recomputed from the original on every call, so slider changes apply at once and the
		// multiplier never compounds.
		boostedFlySpeed = originalFlySpeed * flyBoostAmount.getFloat();
		abilities.setFlyingSpeed(boostedFlySpeed);
	}

	private void restoreFlySpeed() {
		LocalPlayer player = Minecraft.getInstance().player;

		// Only puts the old speed back if the current speed is still the one this class set.
		if (flyBoostActive && player != null && Math.abs(player.getAbilities().getFlyingSpeed() - boostedFlySpeed) < 1.0E-6F) {
			player.getAbilities().setFlyingSpeed(originalFlySpeed);
		}

		flyBoostActive = false;
	}

	private String statusText(boolean preview) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null) return preview ? "Sprinting (toggled)" : "";

		Options options = minecraft.options;
		boolean sneakHeld = KeyUtil.isKeyDown(options.keyShift.saveString());
		boolean sprintHeld = KeyUtil.isKeyDown(options.keySprint.saveString());

		// flying, with the boost amount while boosting
		if (player.getAbilities().flying) {
			if (flyBoostActive) return String.format(Locale.ROOT, "Flying (boost %.1fx)", flyBoostAmount.getValue());

			return options.keyShift.isDown() ? "Descending" : "Flying";
		}

		// riding (boat, horse, pig)
		if (player.isPassenger()) return options.keyShift.isDown() ? "Dismounting" : "Riding";

		// a physically held key counts as held only while it is not latched
		if (options.keyShift.isDown()) {
			boolean key = sneakHeld && !sneakKeyState.latched;

			return key ? "Sneaking (key held)" : "Sneaking (toggled)";
		}

		// Counts vanilla sprinting, or the sprint key being down while toggle sprint is on.
		boolean sprinting = player.isSprinting() || (sprintOption.isOn() && options.keySprint.isDown());
		if (sprinting) {
			boolean key = sprintHeld && !sprintKeyState.latched;

			return key ? "Sprinting (key held)" : options.keySprint.isDown() ? "Sprinting (toggled)" : "Sprinting (vanilla)";
		}

		return preview ? "Sprinting (toggled)" : "";
	}

	/**
	 * Width is measured over these labels, so they must include the widest possible status. 10.0x
	 * is the slider maximum.
	 */
	private static final String[] LABELS = {
		"Sprinting (toggled)", "Sprinting (key held)", "Sneaking (toggled)", "Sneaking (key held)", "Flying (boost 10.0x)", "Dismounting"
	};

	private int cachedWidth = -1;
	private boolean cachedBracketState;

	@Override
	public int getWidth() {
		// sized for the widest label, with brackets when they are shown, so the
		// element keeps its size as the status changes
		boolean brackets = bracketsOption.isOn();
		// Recomputed only when the bracket setting changes, not when the font does.
		if (cachedWidth < 0 || brackets != cachedBracketState) {
			Font font = Minecraft.getInstance().font;
			int width = 0;
			for (String label : LABELS) {
				width = Math.max(width, font.width(brackets ? "[" + label + "]" : label));
			}

			// Adds 10 px of padding around the widest label.
			cachedWidth = width + 10;
			cachedBracketState = brackets;
		}

		return cachedWidth;
	}

	@Override
	public int getHeight() {
		return 15;
	}

	@Override
	public void render(GuiDrawer drawer, boolean preview) {
		String text = labelOption.isOn() ? statusText(preview) : "";
		if (text.isEmpty()) return;

		drawLabel(drawer, text, getWidth(), getHeight());
	}
}
