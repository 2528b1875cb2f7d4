package dev.amethyst.client.hud.minimap;

import java.util.Locale;

import dev.amethyst.client.util.ChatMessenger;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.background.ClickHistory;
import dev.amethyst.client.widget.Anchor;
import dev.amethyst.client.widget.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Abilities;

/**
 * Toggle sprint and sneak through vanilla's toggle options, or by double tap
 * (a single press then only holds). Fly boost multiplies the flying speed
 * while the sprint key is down. The status label is a HUD element.
 */
public final class SprintToggleOverlay extends HudElement {
    public static final ModuleInfo TOGGLE_SPRINT_INFO = new ModuleInfo(
            "toggle_sprint",
            "Toggle sprint and sneak",
            "Press once to keep sprinting or sneaking, fly faster in creative, with a status label.",
            ModuleCategory.VIEW,
            false,
            false);

    /** Longest time between two presses that counts as a double tap. */
    private static final long DOUBLE_TAP_WINDOW_MS = 300;

    /** The widest labels, used to size the element. */
    private static final String[] STATUS_LABELS = {
            "Sprinting (toggled)", "Sprinting (key held)",
            "Sneaking (toggled)", "Sneaking (key held)",
            "Flying (boost 10.0x)", "Dismounting"
    };

    private final BooleanSetting sprintToggle = register(
            new BooleanSetting("sprint", "Toggle sprint", true));
    private final BooleanSetting sneakToggle = register(
            new BooleanSetting("sneak", "Toggle sneak", false));
    /** Replaces vanilla's toggle with double-tap toggling. */
    private final BooleanSetting doubleTapToggle = register(
            new BooleanSetting("double_tap", "Double-tap to toggle (single press holds)", false));
    /** Multiplies the flying speed while the sprint key is down. */
    private final BooleanSetting flyBoostToggle = register(
            new BooleanSetting("fly_boost", "Fly boost while sprinting", false));
    private final NumberSetting flyBoostAmount = (NumberSetting) register(
            new NumberSetting("fly_boost_amount", "Fly boost", 2, 1, 10, 0.5, "x"))
            .visibleWhen(flyBoostToggle::getValue);
    private final BooleanSetting showLabel = register(
            new BooleanSetting("label", "Show status", true));

    /** Vanilla's two options on entering this module: put back on exit. */
    private Boolean savedToggleSprint;
    private Boolean savedToggleCrouch;
    /** Per-key double-tap state. */
    private final KeyState sprintState = new KeyState();
    private final KeyState sneakState = new KeyState();
    /** The base speed and the boosted one, so only our own boost is undone. */
    private boolean flyBoostActive;
    private float originalFlySpeed;
    private float boostedFlySpeed;

    private static final class KeyState {
        long pressTime;
        boolean toggled;
    }

    public SprintToggleOverlay() {
        super(TOGGLE_SPRINT_INFO, Anchor.BOTTOM_LEFT, 4, -4);
    }

    /** The active instance, if any. */
    private static SprintToggleOverlay findActive() {
        ModuleEntry entry = ModuleManager.findEntry(TOGGLE_SPRINT_INFO.getId());
        return entry != null && entry.getModule() != null && entry.getModule().isEnabled()
                ? (SprintToggleOverlay) entry.getModule() : null;
    }

    @Override
    protected void onEnable() {
        Options options = Minecraft.getInstance().options;
        // Saved before syncOptions overwrites them.
        savedToggleSprint = options.toggleSprint().get();
        savedToggleCrouch = options.toggleCrouch().get();
        syncOptions();
    }

    @Override
    protected void onDisable() {
        Options options = Minecraft.getInstance().options;
        // Restore the options saved on enable.
        if (savedToggleSprint != null) {
            // Both options are saved together in onEnable, so the null check on one covers the
            // other.
            options.toggleSprint().set(savedToggleSprint);
            options.toggleCrouch().set(savedToggleCrouch);
        }
        // Clears any double-tap toggle so no key stays held. restoreFlySpeed then undoes only this
        // module's own boost.
        syncKeyState(options.keySprint, sprintState);
        syncKeyState(options.keyShift, sneakState);
        restoreFlySpeed();
    }

    /** Clears a double-tap toggle and gives the key back its physical state. */
    private static void syncKeyState(KeyMapping key, KeyState state) {
        // Only a toggled key is touched; an untoggled one keeps its current state.
        if (state.toggled) {
            state.toggled = false;
            key.setDown(ClickHistory.consumeClick(key.saveString()));
        }
    }

    /** Key events, used for double-tap toggling. */
    public static void onKeyEvent(String keyName, boolean pressed) {
        SprintToggleOverlay overlay = findActive();
        // Nothing happens here unless double-tap mode is on; syncOptions keeps vanilla's toggles
        // off in that mode.
        if (overlay == null || !overlay.doubleTapToggle.getValue()) return;
        Options options = Minecraft.getInstance().options;
        // Keys are matched by saveString. Both checks run, so a key bound to both actions drives
        // both states.
        if (overlay.sprintToggle.getValue() && keyName.equals(options.keySprint.saveString()))
            overlay.handleKeyPress(options.keySprint, overlay.sprintState, pressed);
        if (overlay.sneakToggle.getValue() && keyName.equals(options.keyShift.saveString()))
            overlay.handleKeyPress(options.keyShift, overlay.sneakState, pressed);
    }

    private void handleKeyPress(KeyMapping key, KeyState state, boolean pressed) {
        long now = System.currentTimeMillis();
        // A release without a toggle does nothing, so a single press only holds.
        if (pressed) {
            // A press that ends a toggle also opens a new window. Presses at 0 and 200 ms toggle
            // on, a press at 1000 ms turns it off, and another at 1150 ms turns it on again.
            if (state.toggled) {
                // Any press ends the toggle.
                state.toggled = false;
            } else if (now - state.pressTime < DOUBLE_TAP_WINDOW_MS) {
                // A second press in time turns the toggle on.
                state.toggled = true;
            }
            // pressTime starts at 0, so the very first press can never toggle.
            state.pressTime = now;
        } else if (state.toggled) {
            // Released while toggled: the key stays down.
            key.setDown(true);
        }
    }

    @Override
    public void syncOptions() {
        Minecraft client = Minecraft.getInstance();
        Options options = client.options;
        // Double-tap replaces vanilla's toggle.
        boolean sprintToggled = sprintToggle.getValue() && !doubleTapToggle.getValue();
        boolean sneakToggled = sneakToggle.getValue() && !doubleTapToggle.getValue();
        // Each option is written only when it differs from the wanted value.
        if (options.toggleSprint().get() != sprintToggled)
            options.toggleSprint().set(sprintToggled);
        if (options.toggleCrouch().get() != sneakToggled)
            options.toggleCrouch().set(sneakToggled);
        // While a screen is open the key is left alone. The toggle stays set, so a later call
        // after the screen closes pushes the key down again.
        if (doubleTapToggle.getValue() && sprintToggle.getValue()) {
            // Keep a double-tapped key down, outside of screens.
            if (sprintState.toggled && !options.keySprint.isDown()
                    && ChatMessenger.currentScreen() == null)
                options.keySprint.setDown(true);
        } else {
            // With sprint toggling or double-tap off, any leftover toggle is dropped.
            syncKeyState(options.keySprint, sprintState);
        }
        if (doubleTapToggle.getValue() && sneakToggle.getValue()) {
            if (sneakState.toggled && !options.keyShift.isDown()
                    && ChatMessenger.currentScreen() == null)
                options.keyShift.setDown(true);
        } else {
            syncKeyState(options.keyShift, sneakState);
        }
        updateFlySpeed(client);
    }

    /** Boosts the flying speed while flying with the sprint key down. */
    private void updateFlySpeed(Minecraft client) {
        LocalPlayer player = client.player;
        // Without a player the flag is cleared, but no speed is restored.
        if (player == null) {
            flyBoostActive = false;
            return;
        }
        Abilities abilities = player.getAbilities();
        if (flyBoostToggle.getValue() && abilities.flying && abilities.mayfly
                && client.options.keySprint.isDown()) {
            float currentSpeed = abilities.getFlyingSpeed();
            // Take a new base speed unless the current one is our boosted one.
            if (!flyBoostActive || Math.abs(currentSpeed - boostedFlySpeed) > 1.0e-6F)
                originalFlySpeed = currentSpeed;
            flyBoostActive = true;
            // The boost multiplies the base speed, not the current one. A base of 0.05 at 2x gives
            // 0.1. The next call recognises 0.1 as this module's value and keeps 0.05, so the
            // boost never compounds.
            boostedFlySpeed = originalFlySpeed * flyBoostAmount.getFloatValue();
            abilities.setFlyingSpeed(boostedFlySpeed);
        } else {
            restoreFlySpeed();
        }
    }

    /** Restores the base speed, unless something else has changed it since. */
    private void restoreFlySpeed() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Uses a 1e-6 tolerance for float equality. A speed changed by anything else since the
        // boost is left as it is.
        if (flyBoostActive && player != null
                && Math.abs(player.getAbilities().getFlyingSpeed() - boostedFlySpeed) < 1.0e-6F)
            player.getAbilities().setFlyingSpeed(originalFlySpeed);
        flyBoostActive = false;
    }

    /** The status label, by priority: flying, riding, sneaking, sprinting. */
    private String getStatusText(boolean editMode) {
        final String sprinting = "Sprinting";
        final String sneaking = "Sneaking";
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // In edit mode a sample label keeps the element visible.
        if (player == null)
            return editMode ? sprinting + " (toggled)" : "";

        Options options = client.options;
        // Both clicks are consumed on every call, before any branch can return.
        boolean sneakClick = ClickHistory.consumeClick(options.keyShift.saveString());
        boolean sprintClick = ClickHistory.consumeClick(options.keySprint.saveString());

        if (player.getAbilities().flying) {
            if (flyBoostActive)
                return String.format(Locale.ROOT, "Flying (boost %.1fx)", flyBoostAmount.getValue());
            return options.keyShift.isDown() ? "Descending" : "Flying";
        }
        if (player.isPassenger())
            return options.keyShift.isDown() ? "Dismounting" : "Riding";

        // Sneaking outranks sprinting.
        if (options.keyShift.isDown())
            return sneakClick && !sneakState.toggled ? sneaking + " (key held)" : sneaking + " (toggled)";
        if (player.isSprinting() || (sprintToggle.getValue() && options.keySprint.isDown())) {
            if (sprintClick && !sprintState.toggled)
                return sprinting + " (key held)";
            // Sprinting without the key down is reported as vanilla's own sprint.
            return options.keySprint.isDown() ? sprinting + " (toggled)" : sprinting + " (vanilla)";
        }
        return editMode ? sprinting + " (toggled)" : "";
    }

    /** Label width, measured again only when the bracket setting changes. */
    private int cachedWidth = -1;
    private boolean cachedToggleState;

    @Override
    public int getLabelWidth() {
        boolean withToggle = bracketsSetting.getValue();
        // Only a change in the bracket setting triggers a new measurement, and -1 marks the width
        // as not yet measured.
        if (cachedWidth < 0 || withToggle != cachedToggleState) {
            Font font = Minecraft.getInstance().font;
            int widest = 0;
            for (String candidate : STATUS_LABELS)
                widest = Math.max(widest, font.width(withToggle ? "[" + candidate + "]" : candidate));
            // Padding.
            cachedWidth = widest + 10;
            cachedToggleState = withToggle;
        }
        return cachedWidth;
    }

    @Override
    public int getLabelHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext context, boolean editMode) {
        String text = showLabel.getValue() ? getStatusText(editMode) : "";
        if (!text.isEmpty()) drawLabel(context, text, getLabelWidth(), getLabelHeight());
    }
}
