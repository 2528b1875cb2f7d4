/*
 * Computes a per-frame zoom factor for FOV, mouse sensitivity, view bobbing and a spyglass-style
 * overlay. `getFovScale` is the driver. On a non-hand pass it calls `updateZoom`, which advances
 * the primary key-driven zoom with its easing, a second zoom layer, and smoothed scroll steps.
 * That call also stores `currentZoom`, `easedZoomProgress` and `scopeScale`, which the other
 * static hooks only read. `onScroll` changes `scrollSteps` between frames. `onDisable` undoes
 * camera and HUD overrides and clears the zoom progress.
 */
package dev.amethyst.client.modules;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_1109;
import net.minecraft.class_1661;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_746;

/**
 * Smooth zoom with configurable transitions and a second zoom layer.
 */
public final class ZoomModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
        "zoom", "Zoom",
        "Zoom in with a key, smoothly. Scroll while zoomed to zoom further.",
        ModuleCategory.VISUALS, false, true);

    /**
     * These strings are matched by name in `applyEasing`. "Linear" has no case of its own and
     * takes the default branch.
     */
    private static final String[] transitionNames = {
        "Instant", "Linear",
        "Ease in sine", "Ease out sine", "Ease in out sine",
        "Ease in quad", "Ease out quad", "Ease in out quad",
        "Ease in cubic", "Ease out cubic", "Ease in out cubic",
        "Ease in exp", "Ease out exp", "Ease in out exp"
    };

    /**
     * Caps the primary zoom (initial times scroll) in `updateZoom`, and bounds `scrollSteps` in
     * `onScroll`.
     */
    private static final double MAX_ZOOM = 50;

    /**
     * Set by each constructor call, so the last `ZoomModule` created is the one every static hook
     * uses.
     */
    private static ZoomModule instance;
    /** When set, zooming is on regardless of the zoom key. */
    public static boolean forcedZoom;
    /** Set once a hand FOV pass has been seen; shows the "Zoom the hand too" setting. */
    public static boolean handFovPass;

    // Settings
    private final SectionSetting behaviourGroup = addComponent(new SectionSetting("Behaviour"));
    private final StringSetting zoomKeySetting = addComponent(new StringSetting("key", "Zoom key", "key.keyboard.c"));
    private final ChoiceSetting keyBehaviourSetting = addComponent(new ChoiceSetting("key_behaviour", "Key works by", "Hold", "Hold", "Toggle"));
    private final DoubleSetting initialZoomSetting = addComponent(new DoubleSetting("initial_zoom", "Initial zoom", 4, 1, 10, 1, "x"));
    private final DoubleSetting zoomInTimeSetting = addComponent(new DoubleSetting("zoom_in_time", "Zoom in time", 1, 0, 5, 0.1, " s"));
    private final DoubleSetting zoomOutTimeSetting = addComponent(new DoubleSetting("zoom_out_time", "Zoom out time", 0.5, 0, 5, 0.1, " s"));
    private final ChoiceSetting zoomInTransitionSetting = addComponent(new ChoiceSetting("zoom_in_transition", "Zoom in transition", "Ease out exp", transitionNames));
    private final ChoiceSetting zoomOutTransitionSetting = addComponent(new ChoiceSetting("zoom_out_transition", "Zoom out transition", "Ease out exp", transitionNames));
    private final BooleanSetting affectHandFovSetting = (BooleanSetting) addComponent(new BooleanSetting("affect_hand_fov", "Zoom the hand too", true))
        .visibleIf((BooleanSupplier) () -> handFovPass);

    private final SectionSetting scrollingGroup = addComponent(new SectionSetting("Scrolling"));
    private final BooleanSetting scrollZoomSetting = addComponent(new BooleanSetting("scroll_zoom", "Scroll to zoom further", true));
    /**
     * Used in `stepsToZoom`, either as a percent growth per step or as a linear increment.
     */
    private final DoubleSetting scrollZoomAmountSetting = (DoubleSetting) addComponent(new DoubleSetting("scroll_zoom_amount", "Scroll zoom amount", 3, 1, 10, 1, ""))
        .visibleIf((BooleanSupplier) scrollZoomSetting::booleanValue);
    private final DoubleSetting scrollZoomSmoothnessSetting = (DoubleSetting) addComponent(new DoubleSetting("scroll_zoom_smoothness", "Scroll zoom smoothness", 70, 0, 1000, 10, " ms"))
        .visibleIf((BooleanSupplier) scrollZoomSetting::booleanValue);
    private final BooleanSetting linearLikeStepsSetting = (BooleanSetting) addComponent(new BooleanSetting("linear_like_steps", "Even scroll steps", true))
        .visibleIf((BooleanSupplier) scrollZoomSetting::booleanValue);
    /**
     * When false, `updateZoom` clears the scroll steps once the primary zoom has fully eased out.
     */
    private final BooleanSetting retainZoomStepsSetting = (BooleanSetting) addComponent(new BooleanSetting("retain_zoom_steps", "Keep scroll zoom for next time", false))
        .visibleIf((BooleanSupplier) scrollZoomSetting::booleanValue);

    private final SectionSetting controlsGroup = addComponent(new SectionSetting("Controls"));
    private final DoubleSetting relativeSensitivitySetting = addComponent(new DoubleSetting("relative_sensitivity", "Relative sensitivity", 100, 0, 150, 10, "%"));
    private final BooleanSetting relativeViewBobbingSetting = addComponent(new BooleanSetting("relative_view_bobbing", "No view bobbing while zoomed", true));
    private final BooleanSetting cinematicCameraSetting = addComponent(new BooleanSetting("cinematic_camera", "Cinematic camera while zoomed", false));

    private final SectionSetting spyglassGroup = addComponent(new SectionSetting("Spyglass"));
    private final ChoiceSetting spyglassBehaviourSetting = addComponent(new ChoiceSetting("spyglass_behaviour", "Zoom works", "Always", "Always", "Holding a spyglass", "Carrying a spyglass"));
    private final ChoiceSetting spyglassOverlaySetting = addComponent(new ChoiceSetting("spyglass_overlay", "Spyglass overlay", "Holding", "Never", "Holding", "Carrying", "Always"));
    private final ChoiceSetting spyglassSoundSetting = addComponent(new ChoiceSetting("spyglass_sound", "Spyglass sound", "With overlay", "Never", "With overlay", "Always"));

    private final SectionSetting secondZoomGroup = addComponent(new SectionSetting("Second zoom"));
    /**
     * An empty string disables the second zoom entirely, because `updateZoom` checks for it before
     * querying `HeldKeys`.
     */
    private final StringSetting secondaryKeySetting = addComponent(new StringSetting("secondary_key", "Second zoom key", ""));
    private final DoubleSetting secondaryZoomAmountSetting = addComponent(new DoubleSetting("secondary_zoom_amount", "Second zoom", 4, 2, 10, 1, "x"));
    private final DoubleSetting secondaryZoomInTimeSetting = addComponent(new DoubleSetting("secondary_zoom_in_time", "Second zoom in time", 10, 1, 30, 1, " s"));
    private final DoubleSetting secondaryZoomOutTimeSetting = addComponent(new DoubleSetting("secondary_zoom_out_time", "Second zoom out time", 1, 0, 5, 0.1, " s"));
    private final BooleanSetting secondaryHideHudSetting = addComponent(new BooleanSetting("secondary_hide_hud", "Hide the HUD during second zoom", true));

    // State
    private double zoomProgress;       // primary, 0..1
    /**
     * Only this eased value feeds `currentZoom` and the overlay. `zoomProgress` is the linear time
     * fraction behind it.
     */
    private double easedZoomProgress;  // primary, eased
    private boolean zoomActive;
    private double secondaryProgress;  // secondary, 0..1
    private boolean secondaryActive;
    private int scrollSteps;
    private double smoothedSteps;
    private long lastFrameTime;
    private boolean toggleState;
    private boolean lastZoomKeyDown;
    private boolean savedSmoothCamera;
    private boolean cameraOverridden;
    private boolean savedHudState;
    private boolean hudHidden;

    /**
     * Starts at 0.5 and eases toward 1.125 while zoomed. It is never reset by `onDisable`.
     */
    private float scopeScale = 0.5f;

    public ZoomModule() {
        super(INFO);
        instance = this;
    }

    private static ZoomModule getActive() {
        return instance != null && instance.isActive() ? instance : null;
    }

    // --- Main zoom driver ---

    private boolean isZoomKeyHeld() {
        // Forced zoom skips the key, toggle and spyglass checks, and leaves `lastZoomKeyDown`
        // unchanged.
        if (forcedZoom) return true;
        // The key reads as released while any screen is open, so a toggle cannot flip there.
        boolean down = ClientHooks.getCurrentScreen() == null
            && HeldKeys.isHeld(zoomKeySetting.stringValue());
        boolean active;
        if (keyBehaviourSetting.matches("Toggle")) {
            // Flips only on the press edge. This relies on the method running once per primary
            // pass, the same path that updates `lastZoomKeyDown`.
            if (down && !lastZoomKeyDown) toggleState = !toggleState;
            active = toggleState;
        } else active = down;
        lastZoomKeyDown = down;
        if (!active) return false;
        if (spyglassBehaviourSetting.matches("Always")) return true;
        // Any value other than "Always" or "Holding a spyglass" uses the carrying check.
        return spyglassBehaviourSetting.matches("Holding a spyglass") ? isHoldingSpyglass() : isCarryingSpyglass();
    }

    private static boolean isHoldingSpyglass() {
        class_746 player = class_310.method_1551().field_1724;
        return player != null
            && (player.method_6047().method_31574(class_1802.field_27070)
                || player.method_6079().method_31574(class_1802.field_27070));
    }

    private static boolean isCarryingSpyglass() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return false;
        class_1661 inventory = player.method_31548();
        // Scans every slot of `method_31548`, then also checks `method_6079` afterwards.
        for (int i = 0; i < inventory.method_5439(); i++) {
            if (inventory.method_5438(i).method_31574(class_1802.field_27070)) return true;
        }
        return player.method_6079().method_31574(class_1802.field_27070);
    }

    /** Divides the FOV by the current zoom factor. */
    public static float getFovScale(float fov, boolean handPass) {
        ZoomModule module = getActive();
        // Recorded even while the module is inactive, so the hand setting becomes visible once
        // such a pass has happened.
        if (handPass) handFovPass = true;
        if (module == null) return fov;
        // Only non-hand passes advance the animation. A hand pass gets the last stored zoom.
        double zoom = module.updateZoom(!handPass);
        if (handPass && !module.affectHandFovSetting.booleanValue()) return fov;
        // For example, an FOV of 70 at zoom 4 becomes 17.5.
        return (float) (fov / zoom);
    }

    public static float getFovScale(float fov) {
        return getFovScale(fov, false);
    }

    /**
     * 1 means no zoom. Only `updateZoom` and `onDisable` write it.
     */
    private double currentZoom = 1;

    private double updateZoom(boolean primaryPass) {
        // A hand pass that arrives before any primary pass gets 1.
        if (!primaryPass) return currentZoom;  // the hand pass reuses the primary pass's result
        long now = System.nanoTime();
        // The first frame uses dt 0, and dt is capped at 0.1 s so a stall cannot jump the
        // animation.
        double dt = lastFrameTime == 0 ? 0 : Math.min(0.1, (now - lastFrameTime) / 1_000_000_000D);
        lastFrameTime = now;

        // Primary zoom transition over zoomInTimeSetting/zoomOutTimeSetting
        boolean wantedZoom = isZoomKeyHeld();
        // Camera and sound changes happen only on the edge, not every frame.
        if (wantedZoom != zoomActive) {
            zoomActive = wantedZoom;
            onZoomChanged(wantedZoom);
            // Continue from the current eased value.
            zoomProgress = inverseEasing(wantedZoom ? zoomInTransitionSetting.getValue() : zoomOutTransitionSetting.getValue(),
                wantedZoom ? easedZoomProgress : 1 - easedZoomProgress);
            // The zoom-out curve is mirrored, so the inverse is taken on 1 - eased and then
            // flipped back.
            if (!wantedZoom) zoomProgress = 1 - zoomProgress;
        }
        double time = wantedZoom ? zoomInTimeSetting.doubleValue() : zoomOutTimeSetting.doubleValue();
        // A zero time snaps to the end. Otherwise a 1 s zoom-in advances by about 0.016 over a 16
        // ms frame, clamped to the range 0 to 1.
        zoomProgress = time <= 0 ? (wantedZoom ? 1 : 0)
            : Math.max(0, Math.min(1, zoomProgress + (wantedZoom ? dt : -dt) / time));
        easedZoomProgress = wantedZoom
            ? applyEasing(zoomInTransitionSetting.getValue(), zoomProgress)
            : 1 - applyEasing(zoomOutTransitionSetting.getValue(), 1 - zoomProgress);

        // Second zoom layer, straight 0..1.
        boolean wantedSecondary = !"".equals(secondaryKeySetting.stringValue())
            && ClientHooks.getCurrentScreen() == null
            && HeldKeys.isHeld(secondaryKeySetting.stringValue());
        // The HUD is toggled only on edges of the second key.
        if (wantedSecondary != secondaryActive) {
            secondaryActive = wantedSecondary;
            applyHudToggle(wantedSecondary);
        }
        double secondaryTime = wantedSecondary ? secondaryZoomInTimeSetting.doubleValue() : secondaryZoomOutTimeSetting.doubleValue();
        // Stays linear here. The "Ease in out sine" curve is applied only when `currentZoom` is
        // built.
        secondaryProgress = secondaryTime <= 0 ? (wantedSecondary ? 1 : 0)
            : Math.max(0, Math.min(1, secondaryProgress + (wantedSecondary ? dt : -dt) / secondaryTime));

        // Scroll steps smoothing (time constant = smoothness / 3)
        double smoothness = scrollZoomSmoothnessSetting.doubleValue() / 1000;
        // A smoothness of 0 makes scroll steps take effect at once.
        if (smoothness <= 0) smoothedSteps = scrollSteps;
        else smoothedSteps += (scrollSteps - smoothedSteps) * (1 - Math.exp(-dt / (smoothness / 3)));
        // Snaps once within 0.001, so the value reaches the target exactly instead of approaching
        // it forever.
        if (Math.abs(smoothedSteps - scrollSteps) < 1e-3) smoothedSteps = scrollSteps;

        // Clears the steps only once the primary zoom has fully eased out, unless the steps are
        // being kept for next time.
        if (easedZoomProgress <= 1e-4 && !wantedZoom && !retainZoomStepsSetting.booleanValue()) {
            scrollSteps = 0;
            smoothedSteps = 0;
        }

        double stepZoom = stepsToZoom(smoothedSteps);
        // For example, initial 4 with 2 even steps of amount 3 gives 4 × 1.3² = 6.76, capped at
        // 50.
        double primary = Math.min(MAX_ZOOM, initialZoomSetting.doubleValue() * stepZoom);
        // The primary factor is interpolated by the eased progress and multiplied by the second
        // layer. Primary 4 at eased 0.5 gives 2.5, and a full second zoom of 4 makes it 10. The
        // product is capped at 500.
        currentZoom = Math.min(500, (1 + (primary - 1) * easedZoomProgress)
            * (1 + (secondaryZoomAmountSetting.doubleValue() - 1) * applyEasing("Ease in out sine", secondaryProgress)));

        // Spyglass scope texture eases toward its zoomed size while zooming
        float targetScale = easedZoomProgress > 0.01 ? 1.125f : 0.5f;
        // Eases at a rate of 10 per second whether or not the overlay is visible, so the scope
        // grows in as zoom starts.
        scopeScale += (targetScale - scopeScale) * (float) (1 - Math.exp(-dt * 10));

        return currentZoom;
    }

    /**
     * Both formulas give 1 at 0 steps. In the uneven form, 2 steps of amount 3 give 1 + 6/4 = 2.5.
     */
    private double stepsToZoom(double steps) {
        double amount = scrollZoomAmountSetting.doubleValue();
        if (linearLikeStepsSetting.booleanValue()) {
            // multiply by (1 + amount / 10) per step
            return Math.pow(1 + amount * 0.1, steps);
        }
        return 1 + (steps * amount) / 4;
    }

    private void onZoomChanged(boolean zooming) {
        class_315 options = class_310.method_1551().field_1690;
        if (zooming) {
            // Saved on every zoom-in, but written back only if the cinematic setting actually
            // changed it.
            savedSmoothCamera = options.field_1914;
            if (cinematicCameraSetting.booleanValue()) {
                options.field_1914 = true;
                cameraOverridden = true;
            }
        } else {
            restoreCamera();
        }
        // Spyglass sound
        if (spyglassSoundSetting.matches("Always")
            || (spyglassSoundSetting.matches("With overlay") && isOverlayVisible())) {
            class_3414 sound = zooming ? class_3417.field_26972 : class_3417.field_26973;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, 1.0F, 1.0F));
        }
    }

    /**
     * Saves the earlier HUD state before hiding it. It restores only if this module was the one
     * that hid the HUD.
     */
    private void applyHudToggle(boolean secondaryOn) {
        if (!secondaryHideHudSetting.booleanValue()) return;
        if (secondaryOn) {
            savedHudState = ClientHooks.isHudHidden();
            hudHidden = true;
            ClientHooks.setHudHidden(true);
        } else if (hudHidden) {
            hudHidden = false;
            ClientHooks.setHudHidden(savedHudState);
        }
    }

    private boolean isOverlayVisible() {
        return switch (spyglassOverlaySetting.getValue()) {
            case "Always" -> true;
            case "Holding" -> isHoldingSpyglass();
            case "Carrying" -> isCarryingSpyglass();
            default -> false;
        };
    }

    // --- Hooks ---

    public static boolean onScroll(double amount) {
        ZoomModule module = getActive();
        // Only the sign of the scroll amount matters. Each accepted call moves by exactly one
        // step.
        if (module == null || !module.zoomActive || !module.scrollZoomSetting.booleanValue() || amount == 0) return false;
        // The largest step count that keeps initial × step^n at or below `MAX_ZOOM`. With initial
        // 4 and amount 3: log 12.5 / log 1.3 ≈ 9.6, so 9 steps.
        int maxSteps = (int) Math.floor(Math.log(MAX_ZOOM / module.initialZoomSetting.doubleValue())
            / Math.log(module.stepsToZoom(1)));
        if (!module.linearLikeStepsSetting.booleanValue()) {
            // Uneven steps add amount/4 each, so initial 4 and amount 3 allow floor(11.5 / 0.75) =
            // 15 steps.
            maxSteps = (int) Math.floor((MAX_ZOOM / module.initialZoomSetting.doubleValue() - 1)
                / (module.scrollZoomAmountSetting.doubleValue() * 0.25));
        }
        // The inner `Math.max` keeps the upper bound from going below 0.
        module.scrollSteps = Math.max(0, Math.min(Math.max(0, maxSteps), module.scrollSteps + (amount > 0 ? 1 : -1)));
        return true;
    }

    /** Multiplier for mouse deltas (relative sensitivity), 1 when not zooming. */
    public static double getSensitivityScale() {
        ZoomModule module = getActive();
        // Treats a zoom within 0.0001 of 1 as no zoom.
        if (module == null || module.currentZoom <= 1.0001) return 1;
        double factor = module.relativeSensitivitySetting.doubleValue() / 100;
        // At zoom 4, 100% gives 1/4, 150% gives 1/5.5, and 0% leaves sensitivity at 1.
        return 1 / (1 + (module.currentZoom - 1) * factor);
    }

    public static boolean isViewBobbingDisabled() {
        ZoomModule module = getActive();
        // Bobbing is turned off only above zoom 1.05, which avoids flicker at the very start of a
        // zoom.
        return module != null && module.relativeViewBobbingSetting.booleanValue() && module.currentZoom > 1.05;
    }

    public static void renderScope(DrawContext drawContext) {
        ZoomModule module = getActive();
        // The overlay is skipped until the eased progress reaches 0.02, and whenever
        // `isOverlayVisible` rejects it.
        if (module == null || module.easedZoomProgress < 0.02 || !module.isOverlayVisible()) return;

        int width = drawContext.getWidth();
        int height = drawContext.getHeight();
        // A square scaled from the shorter screen side and centred on both axes.
        int size = (int) Math.floor(Math.min(width, height) * module.scopeScale);
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        // Alpha is placed in the top byte, leaving the lower bytes 0. Bars reach full opacity at
        // an eased progress of 2/3, and 0.4 gives alpha 153.
        int alpha = (int) (255 * Math.min(1, module.easedZoomProgress * 1.5)) << 24;

        // The whole 16 by 16 texture is drawn stretched over the square.
        drawContext.drawTexture("minecraft:textures/misc/spyglass_scope.png", left, top, size, size,
            0, 0, 16, 16, 16, 16);
        // Black bars around the scope.
        drawContext.fill(0, 0, width, top, alpha);
        drawContext.fill(0, top + size, width, height, alpha);
        drawContext.fill(0, top, left, top + size, alpha);
        drawContext.fill(left + size, top, width, top + size, alpha);
    }

    private void restoreCamera() {
        if (cameraOverridden) {
            cameraOverridden = false;
            class_310.method_1551().field_1690.field_1914 = savedSmoothCamera;
        }
    }

    @Override
    protected void onDisable() {
        // Puts back the HUD and camera settings before clearing progress. `scrollSteps`,
        // `smoothedSteps` and `scopeScale` are kept.
        if (hudHidden) {
            hudHidden = false;
            ClientHooks.setHudHidden(savedHudState);
        }
        restoreCamera();
        zoomActive = false;
        currentZoom = 1;
        easedZoomProgress = 0;
        zoomProgress = 0;
        toggleState = false;
        secondaryActive = false;
        secondaryProgress = 0;
    }

    // --- Easing ---

    static double applyEasing(String name, double x) {
        // The input is clamped, so out-of-range progress still gives a curve value between 0 and
        // 1.
        x = Math.max(0, Math.min(1, x));
        return switch (name) {
            // Any positive progress jumps straight to 1.
            case "Instant" -> x > 0 ? 1 : 0;
            case "Ease in sine" -> 1 - Math.cos(x * Math.PI / 2);
            case "Ease out sine" -> Math.sin(x * Math.PI / 2);
            case "Ease in out sine" -> -(Math.cos(Math.PI * x) - 1) / 2;
            case "Ease in quad" -> x * x;
            case "Ease out quad" -> 1 - (1 - x) * (1 - x);
            case "Ease in out quad" -> x < 0.5 ? 2 * x * x : 1 - Math.pow(-2 * x + 2, 2) / 2;
            case "Ease in cubic" -> x * x * x;
            case "Ease out cubic" -> 1 - Math.pow(1 - x, 3);
            case "Ease in out cubic" -> x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
            // The exponential curves special-case their endpoints, because 2^-10 is not exactly 0.
            case "Ease in exp" -> x == 0 ? 0 : Math.pow(2, 10 * x - 10);
            case "Ease out exp" -> x == 1 ? 1 : 1 - Math.pow(2, -10 * x);
            case "Ease in out exp" -> x == 0 ? 0 : x == 1 ? 1
                : (x < 0.5 ? Math.pow(2, 20 * x - 10) / 2 : (2 - Math.pow(2, -20 * x + 10)) / 2);
            // Covers "Linear" and any unknown name.
            default -> x; // Linear
        };
    }

    /** Finds x where applyEasing(name, x) ≈ target, by bisection. */
    static double inverseEasing(String name, double target) {
        // Bisection needs the curve to be non-decreasing. Thirty halvings narrow the interval to
        // about 1e-9.
        if (target <= 0) return 0;
        if (target >= 1) return 1;
        double lo = 0, hi = 1;
        for (int i = 0; i < 30; i++) {
            double mid = (lo + hi) / 2;
            if (applyEasing(name, mid) < target) lo = mid; else hi = mid;
        }
        return (lo + hi) / 2;
    }

    public static boolean isModuleEnabled(ModuleInfo info) {
        // Uses `isEnabled` rather than `isActive`, and returns false when the id has no entry.
        return ModuleRegistry.getEntry(info.getId()) != null && ModuleRegistry.getEntry(info.getId()).isEnabled();
    }
}
