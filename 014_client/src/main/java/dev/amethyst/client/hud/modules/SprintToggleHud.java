package dev.amethyst.client.hud.modules;

import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.SliderSetting;
import dev.amethyst.client.cosmetics.FeatureGate;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.util.ClientHelper;

/**
 * Toggle sprint and sneak through the vanilla toggle options, with a fly
 * boost and a status label.
 *
 * <p>With double-tap on, a quick double press of the sprint or sneak key
 * toggles the action, while a single press holds it like normal.
 */
public final class SprintToggleHud extends HudElement2 {

    public static final ModuleInfo info = new ModuleInfo("toggle_sprint",
            "Toggle sprint and sneak",
            "Press once to keep sprinting or sneaking, fly faster in creative, with a status label.",
            Category.VIEW, false, false);

    /** Maximum gap between two presses that counts as a double tap. */
    private static final long DOUBLE_TAP_MS = 300L;

    /**
     * The longest texts the status can show. The box is kept as wide as the
     * widest of them, so it does not resize as the status changes.
     */
    private static final String[] labels = {
        "Sprinting (toggled)", "Sprinting (key held)",
        "Sneaking (toggled)", "Sneaking (key held)",
        "Flying (boost 10.0x)", "Dismounting"
    };

    private final BooleanSetting sprintSetting =
            register(new BooleanSetting("sprint", "Toggle sprint", true));
    private final BooleanSetting sneakSetting =
            register(new BooleanSetting("sneak", "Toggle sneak", false));
    private final BooleanSetting doubleTapSetting =
            register(new BooleanSetting("double_tap", "Double-tap to toggle (single press holds)", false));
    private final BooleanSetting flyBoostSetting =
            register(new BooleanSetting("fly_boost", "Fly boost while sprinting", false));
    private final SliderSetting flyBoostAmount = (SliderSetting) register(
            new SliderSetting("fly_boost_amount", "Fly boost", 2.0, 1.0, 10.0, 0.5, "x"))
            .visibleWhen(flyBoostSetting::get);
    private final BooleanSetting labelSetting =
            register(new BooleanSetting("label", "Show status", true));

    /**
     * Option values found when the module was turned on, put back by onDisable. onEnable sets both
     * together, so they are null only if it never ran.
     */
    private Boolean savedSprint;
    private Boolean savedSneak;

    /** Toggle/press bookkeeping for one key. */
    private static final class KeyState {
        /**
         * Millis from System.currentTimeMillis of the last press. Starting at 0 means the very
         * first press can never count as a double tap.
         */
        long lastPressTime;
        /**
         * True while a double tap keeps the key pressed for the player.
         */
        boolean toggled;
    }

    private final KeyState sprintKey = new KeyState();
    private final KeyState sneakKey = new KeyState();

    public SprintToggleHud() {
        super(info, HudAnchor.BOTTOM_LEFT, 4, -4);
    }

    /** The running instance, or null when the module is off. */
    private static SprintToggleHud findActive() {
        ModuleRegistry.ModuleEntry entry = ModuleRegistry.find(info.id());
        return entry != null && entry.getModule() != null && entry.getModule().isEnabled()
                ? (SprintToggleHud) entry.getModule() : null;
    }

    @Override
    protected void onEnable() {
        net.minecraft.class_315 o = net.minecraft.class_310.method_1551().field_1690;
        savedSprint = o.method_42450().method_41753();
        savedSneak = o.method_42449().method_41753();
        // Runs one tick right away so the options and key state match the settings without waiting
        // for the next tick.
        tick();
    }

    @Override
    protected void onDisable() {
        net.minecraft.class_315 o = net.minecraft.class_310.method_1551().field_1690;
        // Checking savedSprint alone is enough, because onEnable sets both.
        if (savedSprint != null) {
            o.method_42450().method_41748(savedSprint);
            o.method_42449().method_41748(savedSneak);
        }
        // Toggled keys are let go after the options are restored, so no key stays held once the
        // module is off.
        releaseKey(o.field_1867, sprintKey);
        releaseKey(o.field_1832, sneakKey);
        restoreSpeed();
    }

    /** Let go of a synthesized toggle so the key tracks its real state again. */
    private static void releaseKey(net.minecraft.class_304 key, KeyState s) {
        if (s.toggled) {
            s.toggled = false;
            // The key falls back to what the physical key reports now, so a key the player is
            // still holding stays down.
            key.method_23481(FeatureGate.isKeyDown(key.method_1428()));
        }
    }

    /**
     * Handles a raw press or release of a key. While double-tap mode is on,
     * this tells a double tap of the sprint or sneak key from a single press.
     */
    public static void onKeyEvent(String keyName, boolean down) {
        SprintToggleHud m = findActive();
        // Without double-tap mode, raw key events are ignored here and tick writes the options
        // instead.
        if (m == null || !m.doubleTapSetting.get()) return;
        net.minecraft.class_315 o = net.minecraft.class_310.method_1551().field_1690;
        // Both checks run independently, so a key bound to both sprint and sneak updates both
        // states.
        if (m.sprintSetting.get() && keyName.equals(o.field_1867.method_1428())) {
            m.handleKey(o.field_1867, m.sprintKey, down);
        }
        if (m.sneakSetting.get() && keyName.equals(o.field_1832.method_1428())) {
            m.handleKey(o.field_1832, m.sneakKey, down);
        }
    }

    private void handleKey(net.minecraft.class_304 key, KeyState s, boolean down) {
        long now = System.currentTimeMillis();
        if (down) {
            if (s.toggled) {
                s.toggled = false; // a tap turns the toggle off again
            } else if (now - s.lastPressTime < DOUBLE_TAP_MS) {
                s.toggled = true;  // double tap turns it on, and stays down
            }
            // Every press updates the time, including the one that turns the toggle off, so
            // another press within 300 ms turns it straight back on.
            s.lastPressTime = now;
        } else if (s.toggled) {
            key.method_23481(true); // don't let the release stop a toggled action
        }
    }

    @Override
    public void tick() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_315 o = client.field_1690;

        // Without double-tap, write the toggle options straight through.
        boolean wantSprint = sprintSetting.get() && !doubleTapSetting.get();
        boolean wantSneak = sneakSetting.get() && !doubleTapSetting.get();
        // Written only when the value differs, so an unchanged option is not set again every tick.
        if (o.method_42450().method_41753() != wantSprint) {
            o.method_42450().method_41748(wantSprint);
        }
        if (o.method_42449().method_41753() != wantSneak) o.method_42449().method_41748(wantSneak);

        // With double-tap, keep the key held while the toggle is active, but
        // not while a screen is open.
        if (doubleTapSetting.get() && sprintSetting.get()) {
            // While a screen is open the key is not forced, but the toggle stays set and resumes
            // once the screen closes.
            if (sprintKey.toggled && !o.field_1867.method_1434()
                    && ClientHelper.getCurrentScreen() == null) {
                o.field_1867.method_23481(true);
            }
        } else {
            // Turning off double-tap or the action drops any toggle still held.
            releaseKey(o.field_1867, sprintKey);
        }
        if (doubleTapSetting.get() && sneakSetting.get()) {
            if (sneakKey.toggled && !o.field_1832.method_1434()
                    && ClientHelper.getCurrentScreen() == null) {
                o.field_1832.method_23481(true);
            }
        } else {
            releaseKey(o.field_1832, sneakKey);
        }

        applyFlyBoost(client);
    }

    // --- fly boost ---------------------------------------------------------

    /** The flying speed before we started boosting it. */
    private float baseSpeed;
    /** The speed we last wrote, to tell our own changes from the player's. */
    private float boostedSpeed;
    private boolean boosting;

    /**
     * Scales the player's flying speed while they are flying with the sprint
     * key held.
     */
    private void applyFlyBoost(net.minecraft.class_310 client) {
        net.minecraft.class_746 player = client.field_1724;
        if (player == null) {
            // With no player there is nothing to restore, so the boost is simply forgotten.
            boosting = false;
            return;
        }
        net.minecraft.class_1656 abilities = player.method_31549();
        boolean active = flyBoostSetting.get()
                && abilities.field_7479 && abilities.field_7478
                && client.field_1690.field_1867.method_1434();

        if (!active) {
            restoreSpeed();
            return;
        }

        float current = abilities.method_7252();
        // Remember the speed only while it is one we did not set ourselves,
        // so the multiplier is not applied on top of itself.
        if (!boosting || Math.abs(current - boostedSpeed) > 1.0e-6f) {
            // With a 2x multiplier, a base of 0.05 writes 0.1. Next tick reads 0.1, which matches
            // boostedSpeed, so the base stays 0.05 instead of growing to 0.1 and then 0.2. If
            // something else sets 0.07, that becomes the new base and 0.14 is written.
            baseSpeed = current;
        }
        boosting = true;
        boostedSpeed = baseSpeed * flyBoostAmount.getScaledValue();
        abilities.method_7248(boostedSpeed);
    }

    /** Put the flying speed back where we found it, once the boost is over. */
    private void restoreSpeed() {
        // If the speed no longer equals the one written, something else changed it and it is left
        // alone. boosting is cleared either way.
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        // Only undo it if we were the one who changed it.
        if (boosting && player != null
                && Math.abs(player.method_31549().method_7252() - boostedSpeed) < 1.0e-6f) {
            player.method_31549().method_7248(baseSpeed);
        }
        boosting = false;
    }

    /**
     * What to call the current movement, so the HUD never claims "Sprinting"
     * when the player is flying or riding. When nothing applies, the text is
     * "Sprinting (toggled)" if {@code forward} is set, else empty.
     */
    private String describe(boolean forward) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_746 player = client.field_1724;
        // With no player, the text is only the edit-mode placeholder or nothing.
        if (player == null) return forward ? "Sprinting (toggled)" : "";

        net.minecraft.class_315 o = client.field_1690;
        boolean sneakHeld = FeatureGate.isKeyDown(o.field_1832.method_1428());
        boolean sprintHeld = FeatureGate.isKeyDown(o.field_1867.method_1428());

        // Flight: the sneak key lowers the player.
        if (player.method_31549().field_7479) {
            // Locale.ROOT keeps a dot as the decimal mark, matching the labels list. The slider
            // top of 10.0 gives the widest text, "Flying (boost 10.0x)".
            if (boosting) return String.format(java.util.Locale.ROOT,
                    "Flying (boost %.1fx)", flyBoostAmount.getValue());
            return o.field_1832.method_1434() ? "Descending" : "Flying";
        }

        // Riding: the sneak key dismounts.
        if (player.method_5765()) {
            return o.field_1832.method_1434() ? "Dismounting" : "Riding";
        }

        if (o.field_1832.method_1434()) {
            // "Key held" is shown only when the physical key is down and no toggle is active.
            // Otherwise the press comes from the option or a toggle.
            return sneakHeld && !sneakKey.toggled ? "Sneaking (key held)" : "Sneaking (toggled)";
        }
        // If player.method_5624() holds but the sprint key is not pressed, the text is "Sprinting
        // (vanilla)", even with the sprint setting off.
        if (player.method_5624() || (sprintSetting.get() && o.field_1867.method_1434())) {
            if (sprintHeld && !sprintKey.toggled) return "Sprinting (key held)";
            if (o.field_1867.method_1434()) return "Sprinting (toggled)";
            return "Sprinting (vanilla)";
        }
        return forward ? "Sprinting (toggled)" : "";
    }

    /** Widest every label can be, computed again only when the bracket style changes. */
    private int cachedWidth = -1;
    private boolean cachedFlying;

    @Override
    public int getWidth() {
        boolean flying = compact.get();
        // A width of -1 means nothing has been measured yet.
        if (cachedWidth < 0 || flying != cachedFlying) {
            net.minecraft.class_327 font = net.minecraft.class_310.method_1551().field_1772;
            int widest = 0;
            for (String label : labels) {
                widest = Math.max(widest, font.method_1727(flying ? "[" + label + "]" : label));
            }
            // A widest label of 120 gives a box 130 wide.
            cachedWidth = widest + 10;
            // Recompute for whichever spelling of the label we just measured,
            // so toggling compact mode never leaves a stale width behind.
            cachedFlying = flying;
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void render(DrawContext graphics, boolean editMode) {
        String text = labelSetting.get() ? describe(editMode) : "";
        // In edit mode describe gets true, so an idle status still shows "Sprinting (toggled)" and
        // the box can be placed. An empty text draws nothing.
        if (!text.isEmpty()) drawText(graphics, text, getWidth(), getHeight());
    }
}
