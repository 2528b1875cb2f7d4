/*
 * Keeps the sprint and sneak keys held for the player, either through the game's own toggle
 * options or, in double-tap mode, through per-key KeyState records fed by onKeyChanged and
 * enforced in tick. onEnable saves the two option values and runs tick once. Each tick then
 * re-applies the options, presses toggled keys again while no screen is open, and updates the fly
 * boost. onDisable restores the saved options, lets go of toggled keys and puts back the unboosted
 * flight speed. The HUD part sizes itself to the widest status label and draws the text from
 * getStatusText.
 */
package dev.amethyst.client.hud3;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_1656;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_746;

/**
 * Toggle sprint and sneak: sets Minecraft's "Toggle Sprint"/"Toggle Sneak" options while active,
 * or, in double-tap mode, keeps a key held after a double press. Optional fly boost raises the
 * creative flight speed while sprinting, and a status label shows the current mode.
 */
public final class SprintToggleOverlay extends HudElement2 {
    /** Two presses within this many milliseconds toggle the held state. */
    private static final long DOUBLE_TAP_WINDOW_MS = 300L;

    /**
     * Module metadata. Its id is how getInstance finds the running instance in ModuleRegistry, so
     * the static key hook acts only while this module exists and is active.
     */
    public static final ModuleInfo TOGGLE_SPRINT = new ModuleInfo(
            "toggle_sprint",
            "Toggle sprint and sneak",
            "Press once to keep sprinting or sneaking, fly faster in creative, with a status label.",
            ModuleCategory.PVP,
            false,
            false
    );

    /**
     * Sprint toggling is on by default and sneak toggling is off. tick reads both on every call,
     * so a change takes effect on the next tick.
     */
    private final BooleanSetting sprintSetting = addComponent(new BooleanSetting(
            "sprint",
            "Toggle sprint",
            true
    ));
    private final BooleanSetting sneakSetting = addComponent(new BooleanSetting(
            "sneak",
            "Toggle sneak",
            false
    ));

    /**
     * When this is on, tick forces both game toggle options off and the KeyState hold logic takes
     * over, so the two modes never act at once.
     */
    private final BooleanSetting doubleTapSetting = addComponent(new BooleanSetting(
            "double_tap",
            "Double-tap to toggle (single press holds)",
            false
    ));

    private final BooleanSetting flyBoostSetting = addComponent(new BooleanSetting(
            "fly_boost",
            "Fly boost while sprinting",
            false
    ));
    /**
     * The multiplier applied to baseFlySpeed in applyFlyBoost; for example, 2.0 turns a base of
     * 0.05 into 0.1. It is shown only while fly boost is enabled.
     */
    private final DoubleSetting flyBoostAmount = (DoubleSetting) addComponent(new DoubleSetting(
            "fly_boost_amount",
            "Fly boost",
            2.0,
            1.0,
            10.0,
            0.5,
            "x"
    )).visibleIf((BooleanSupplier) flyBoostSetting::booleanValue);

    private final BooleanSetting showStatusLabel = addComponent(new BooleanSetting(
            "label",
            "Show status",
            true
    ));

    /** Vanilla option values restored when the module shuts off. */
    private Boolean savedSprintToggle;
    /**
     * Both saved values are set together in onEnable, so onDisable checks only savedSprintToggle
     * before restoring both. If the module was never enabled they stay null, and the options are
     * left as they are.
     */
    private Boolean savedSneakToggle;

    /** Double-tap state per key. */
    private final KeyState sprintKeyState = new KeyState();
    private final KeyState sneakKeyState = new KeyState();

    /**
     * Stores the time of the last press, for the double-tap window, and whether this module is
     * currently holding the key.
     */
    private static final class KeyState {
        long lastPressMillis;
        boolean toggled;
    }

    /**
     * True while applyFlyBoost has raised the flight speed. restoreFlySpeed writes baseFlySpeed
     * back only when this is set, and it always clears the flag.
     */
    private boolean flyBoostActive;
    /** The creative flight speed before boosting, restored as soon as the boost ends. */
    private float baseFlySpeed;
    /** The speed we last applied, to detect external flight-speed changes mid-flight. */
    private float boostedFlySpeed;

    public SprintToggleOverlay() {
        super(TOGGLE_SPRINT, Anchor.BOTTOM_LEFT, 4, -4);
    }

    /**
     * Returns the registered instance only while it is active, otherwise null. This lets the
     * static onKeyChanged ignore key events when the module is off or was never created.
     */
    private static SprintToggleOverlay getInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(TOGGLE_SPRINT.getId());
        return entry != null && entry.getExistingModule() != null && entry.getExistingModule().isActive()
                ? (SprintToggleOverlay) entry.getExistingModule()
                : null;
    }

    @Override
    protected void onEnable() {
        // Captures the game's toggle values before tick overwrites them, so onDisable can put the
        // user's own choices back.
        class_315 options = class_310.method_1551().field_1690;
        savedSprintToggle = options.method_42450().method_41753();
        savedSneakToggle = options.method_42449().method_41753();
        // Runs tick once so the options and holds apply immediately, not only on the next client
        // tick.
        tick();
    }

    @Override
    protected void onDisable() {
        class_315 options = class_310.method_1551().field_1690;
        if (savedSprintToggle != null) {
            options.method_42450().method_41748(savedSprintToggle);
            options.method_42449().method_41748(savedSneakToggle);
        }
        // Drops toggled holds before leaving, so no key stays forced down after the module is off.
        releaseToggledKey(options.field_1867, sprintKeyState);
        releaseToggledKey(options.field_1832, sneakKeyState);
        // Puts back the unboosted flight speed, unless something else has changed the speed in the
        // meantime.
        restoreFlySpeed();
    }

    private static void releaseToggledKey(class_304 key, KeyState state) {
        // Acts only on keys this module is holding; a key that is not toggled is left untouched.
        if (state.toggled) {
            state.toggled = false;
            // The key is left in the state HeldKeys reports for it, not forced up.
            key.method_23481(HeldKeys.isHeld(key.method_1428()));
        }
    }

    /**
     * Double-tap mode: handles a press or release of the sprint or sneak key, identified by its
     * translation key.
     */
    public static void onKeyChanged(String translationKey, boolean pressed) {
        SprintToggleOverlay overlay = getInstance();
        // Does nothing unless the module is active and in double-tap mode; in the other mode,
        // tick's option settings do the work.
        if (overlay == null || !overlay.doubleTapSetting.booleanValue()) {
            return;
        }
        class_315 options = class_310.method_1551().field_1690;
        // Each key reacts only when its own setting is on, so with sneak toggling off, sneak
        // presses never start a hold.
        if (overlay.sprintSetting.booleanValue() && translationKey.equals(options.field_1867.method_1428())) {
            overlay.handleKeyPress(options.field_1867, overlay.sprintKeyState, pressed);
        }
        if (overlay.sneakSetting.booleanValue() && translationKey.equals(options.field_1832.method_1428())) {
            overlay.handleKeyPress(options.field_1832, overlay.sneakKeyState, pressed);
        }
    }

    private void handleKeyPress(class_304 key, KeyState state, boolean pressed) {
        long now = System.currentTimeMillis();
        if (pressed) {
            if (state.toggled) {
                state.toggled = false; // any press ends the toggled hold
            } else if (now - state.lastPressMillis < DOUBLE_TAP_WINDOW_MS) {
                state.toggled = true; // second tap: keep it held
            }
            // Because this is updated even on the press that ends a hold, one more press within
            // 300 ms of it starts a new hold.
            state.lastPressMillis = now;
        } else if (state.toggled) {
            key.method_23481(true); // a release does not end a toggled hold
        }
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        class_315 options = client.field_1690;

        // The vanilla toggle options follow the settings, except in double-tap mode where they stay off.
        boolean toggleSprint = sprintSetting.booleanValue() && !doubleTapSetting.booleanValue();
        boolean toggleSneak = sneakSetting.booleanValue() && !doubleTapSetting.booleanValue();
        // Writes each option only when it differs, so an unchanged value is not set again on every
        // tick.
        if (options.method_42450().method_41753() != toggleSprint) {
            options.method_42450().method_41748(toggleSprint);
        }
        if (options.method_42449().method_41753() != toggleSneak) {
            options.method_42449().method_41748(toggleSneak);
        }

        // Double-tap mode: keep a toggled key pressed while no screen is open.
        if (!doubleTapSetting.booleanValue() || !sprintSetting.booleanValue()) {
            // Holds are dropped when double-tap mode or that key's setting is turned off, so
            // switching modes cannot leave a key stuck down.
            releaseToggledKey(options.field_1867, sprintKeyState);
        } else if (sprintKeyState.toggled && !options.field_1867.method_1434() && ClientHooks.getCurrentScreen() == null) {
            // The key is pressed again on every tick it reports up. While a screen is open it is
            // not forced down, and it is pressed again on the first tick after the screen closes.
            options.field_1867.method_23481(true);
        }
        if (!doubleTapSetting.booleanValue() || !sneakSetting.booleanValue()) {
            releaseToggledKey(options.field_1832, sneakKeyState);
        } else if (sneakKeyState.toggled && !options.field_1832.method_1434() && ClientHooks.getCurrentScreen() == null) {
            options.field_1832.method_23481(true);
        }

        // Runs in both modes after the key states are settled, so the boost sees the sprint key as
        // this tick left it.
        applyFlyBoost(client);
    }

    private void applyFlyBoost(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            // With no player there is nothing to restore the speed on, so only the flag is
            // cleared.
            flyBoostActive = false;
            return;
        }

        class_1656 abilities = player.method_31549();
        // Boosts only when the setting is on, both field_7479 and field_7478 are set, and the
        // sprint key reports down through method_1434, whether held by hand or by a toggle.
        boolean shouldBoost = flyBoostSetting.booleanValue()
                && abilities.field_7479
                && abilities.field_7478
                && client.field_1690.field_1867.method_1434();
        if (shouldBoost) {
            float currentFlySpeed = abilities.method_7252();
            // Example: a base of 0.05 at 2x applies 0.1 and stores it in boostedFlySpeed. If the
            // next tick reads 0.1, the base stays 0.05. If something set 0.07 in between, 0.07
            // becomes the base and 0.14 is applied. The first boosted tick always takes the
            // current speed as the base.
            if (!flyBoostActive || Math.abs(currentFlySpeed - boostedFlySpeed) > 1.0E-6F) {
                baseFlySpeed = currentFlySpeed; // speed changed elsewhere, take it as the new base
            }
            flyBoostActive = true;
            boostedFlySpeed = baseFlySpeed * flyBoostAmount.floatValue();
            abilities.method_7248(boostedFlySpeed);
        } else {
            restoreFlySpeed();
        }
    }

    private void restoreFlySpeed() {
        class_746 player = class_310.method_1551().field_1724;
        // Writes the base back only if the speed still matches the applied value to within 1e-6,
        // so an outside change made during the boost is kept.
        if (flyBoostActive && player != null
                && Math.abs(player.method_31549().method_7252() - boostedFlySpeed) < 1.0E-6F) {
            player.method_31549().method_7248(baseFlySpeed);
        }
        flyBoostActive = false;
    }

    /**
     * Picks the label in priority order: flying, then riding, then sneaking, then sprinting. When
     * preview is set and there is nothing to show, a sample label is returned so the preview still
     * has text.
     */
    private String getStatusText(boolean preview) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) {
            return preview ? "Sprinting (toggled)" : "";
        }

        class_315 options = client.field_1690;
        // HeldKeys reports the key itself, while method_1434 on the binding also reflects a hold
        // set by this module. Comparing the two tells a held key from a toggled one.
        boolean sneakHeld = HeldKeys.isHeld(options.field_1832.method_1428());
        boolean sprintHeld = HeldKeys.isHeld(options.field_1867.method_1428());
        if (player.method_31549().field_7479) {
            if (flyBoostActive) {
                return String.format(Locale.ROOT, "Flying (boost %.1fx)", flyBoostAmount.doubleValue());
            }
            return options.field_1832.method_1434() ? "Descending" : "Flying";
        }
        if (player.method_5765()) {
            return options.field_1832.method_1434() ? "Dismounting" : "Riding";
        }
        if (options.field_1832.method_1434()) {
            // "key held" means HeldKeys reports the key down while this module's double-tap hold
            // is not on.
            return sneakHeld && !sneakKeyState.toggled ? "Sneaking (key held)" : "Sneaking (toggled)";
        }
        // Shows a sprint label when method_5624 is true, or when sprint toggling is on and the
        // sprint key reports down. "vanilla" is the case where method_5624 is true but the sprint
        // key reports up.
        if (player.method_5624() || (sprintSetting.booleanValue() && options.field_1867.method_1434())) {
            return sprintHeld && !sprintKeyState.toggled ? "Sprinting (key held)"
                    : options.field_1867.method_1434() ? "Sprinting (toggled)" : "Sprinting (vanilla)";
        }
        return preview ? "Sprinting (toggled)" : "";
    }

    /**
     * Used only for sizing: getWidth measures these labels, including the 10.0x boost text, and
     * never reads the live status text.
     */
    private static final String[] STATUS_LABELS = {
            "Sprinting (toggled)",
            "Sprinting (key held)",
            "Sneaking (toggled)",
            "Sneaking (key held)",
            "Flying (boost 10.0x)",
            "Dismounting",
    };

    /**
     * Cached result of getWidth. A value of -1 means not yet measured. The width is measured again
     * whenever the brackets setting changes, since brackets add the width of "[" and "]".
     */
    private int cachedWidth = -1;
    private boolean cachedToggledFlag;

    @Override
    public int getWidth() {
        boolean toggled = brackets.booleanValue();
        if (cachedWidth < 0 || toggled != cachedToggledFlag) {
            class_327 font = class_310.method_1551().field_1772;
            int max = 0;
            for (String label : STATUS_LABELS) {
                max = Math.max(max, font.method_1727(toggled ? "[" + label + "]" : label));
            }
            // Adds 10 pixels of padding to the widest label; for example, a widest label of 100 px
            // gives a width of 110.
            cachedWidth = max + 10;
            cachedToggledFlag = toggled;
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // One 9-pixel text line with 3 pixels of padding above and below, 15 in all.
        return 3 + 9 + 3;
    }

    @Override
    public void renderContent(DrawContext context, boolean preview) {
        // When the label is hidden or getStatusText returns empty, nothing is drawn, but the
        // element keeps its fixed size.
        String text = showStatusLabel.booleanValue() ? getStatusText(preview) : "";
        if (!text.isEmpty()) {
            renderTextCentered(context, text, getWidth(), getHeight());
        }
    }
}
