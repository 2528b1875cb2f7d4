/*
 * Implements a view zoom that divides the game's field of view by an animated factor. The static
 * FOV hook calls updateZoom once per frame through the world-FOV path, and that call drives
 * everything else. It reads the zoom keys, advances eased progress for the main and second zoom,
 * smooths scroll steps, and stores zoomFactor. onScroll, getFovMultiplier, isZoomedIn and
 * renderScope read that shared instance state and do nothing while the module is disabled. The
 * hand-FOV path reuses the stored factor without advancing the animation.
 */
package dev.amethyst.client.modules.view;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.cosmetics.FeatureGate;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.util.ClientHelper;

import net.minecraft.class_1109;
import net.minecraft.class_1661;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_746;

/**
 * Zoom: a key zooms in, with smoothed easing, scroll zooming, relative
 * mouse sensitivity, a fake spyglass overlay, and an independent "second zoom".
 */
public final class ZoomModule extends Module {

    public static final ModuleInfo ZOOM = new ModuleInfo("zoom", "Zoom", "Zoom in with a key, smoothly. Scroll while zoomed to zoom further.", Category.VIEW, false, true);

    /**
     * Display names shared by both transition settings; each must match a case in applyEasing, and
     * "Linear" is handled by its default branch.
     */
    private static final String[] EASING_NAMES = {"Instant", "Linear", "Ease in sine", "Ease out sine", "Ease in out sine", "Ease in quad", "Ease out quad", "Ease in out quad", "Ease in cubic", "Ease out cubic", "Ease in out cubic", "Ease in exp", "Ease out exp", "Ease in out exp"};
    /**
     * Only used as maxFov in updateZoom, where 50 * 10 = 500 caps the final factor.
     */
    private static final double BASE_FOV_DELTA = 50.0;

    /**
     * Set by the constructor so static hooks can reach the module; the last constructed instance
     * wins.
     */
    private static ZoomModule instance;
    public static boolean forceZoom;
    /**
     * Becomes true the first time the hand-FOV hook runs and never resets; it only controls
     * whether the hand option is shown.
     */
    public static boolean handFovActive;

    // --- Behaviour ---
    private final CategoryOption behaviourCategory = addSetting(new CategoryOption("Behaviour"));
    private final KeybindSetting zoomKey = addSetting(new KeybindSetting("key", "Zoom key", "key.keyboard.c"));
    private final ModeSetting keyBehaviour = addSetting(new ModeSetting("key_behaviour", "Key works by", "Hold", "Hold", "Toggle"));
    private final SliderSetting initialZoom = addSetting(new SliderSetting("initial_zoom", "Initial zoom", 4.0, 1.0, 10.0, 1.0, "x"));
    private final SliderSetting zoomInTime = addSetting(new SliderSetting("zoom_in_time", "Zoom in time", 1.0, 0.0, 5.0, 0.1, " s"));
    private final SliderSetting zoomOutTime = addSetting(new SliderSetting("zoom_out_time", "Zoom out time", 0.5, 0.0, 5.0, 0.1, " s"));
    private final ModeSetting zoomInTransition = addSetting(new ModeSetting("zoom_in_transition", "Zoom in transition", "Ease out exp", EASING_NAMES));
    private final ModeSetting zoomOutTransition = addSetting(new ModeSetting("zoom_out_transition", "Zoom out transition", "Ease out exp", EASING_NAMES));
    private final BooleanSetting affectHandFov = (BooleanSetting) addSetting(new BooleanSetting("affect_hand_fov", "Zoom the hand too", true)).visibleWhen(() -> handFovActive);

    // --- Scrolling ---
    private final CategoryOption scrollingCategory = addSetting(new CategoryOption("Scrolling"));
    private final BooleanSetting scrollZoom = addSetting(new BooleanSetting("scroll_zoom", "Scroll to zoom further", true));
    private final SliderSetting scrollZoomAmount = (SliderSetting) addSetting(new SliderSetting("scroll_zoom_amount", "Scroll zoom amount", 3.0, 1.0, 10.0, 1.0, "")).visibleWhen(scrollZoom::getValue);
    private final SliderSetting scrollZoomSmoothness = (SliderSetting) addSetting(new SliderSetting("scroll_zoom_smoothness", "Scroll zoom smoothness", 70.0, 0.0, 1000.0, 10.0, " ms")).visibleWhen(scrollZoom::getValue);
    private final BooleanSetting linearLikeSteps = (BooleanSetting) addSetting(new BooleanSetting("linear_like_steps", "Even scroll steps", true)).visibleWhen(scrollZoom::getValue);
    private final BooleanSetting retainZoomSteps = (BooleanSetting) addSetting(new BooleanSetting("retain_zoom_steps", "Keep scroll zoom for next time", false)).visibleWhen(scrollZoom::getValue);

    // --- Controls ---
    private final CategoryOption controlsCategory = addSetting(new CategoryOption("Controls"));
    private final SliderSetting relativeSensitivity = addSetting(new SliderSetting("relative_sensitivity", "Relative sensitivity", 100.0, 0.0, 150.0, 10.0, "%"));
    private final BooleanSetting relativeViewBobbing = addSetting(new BooleanSetting("relative_view_bobbing", "No view bobbing while zoomed", true));
    private final BooleanSetting cinematicCamera = addSetting(new BooleanSetting("cinematic_camera", "Cinematic camera while zoomed", false));

    // --- Spyglass (fake overlay) ---
    private final CategoryOption spyglassCategory = addSetting(new CategoryOption("Spyglass"));
    private final ModeSetting spyglassBehaviour = addSetting(new ModeSetting("spyglass_behaviour", "Zoom works", "Always", "Always", "Holding a spyglass", "Carrying a spyglass"));
    private final ModeSetting spyglassOverlay = addSetting(new ModeSetting("spyglass_overlay", "Spyglass overlay", "Holding", "Never", "Holding", "Carrying", "Always"));
    private final ModeSetting spyglassSound = addSetting(new ModeSetting("spyglass_sound", "Spyglass sound", "With overlay", "Never", "With overlay", "Always"));

    // --- Second zoom ---
    private final CategoryOption secondZoomCategory = addSetting(new CategoryOption("Second zoom"));
    private final KeybindSetting secondaryKey = addSetting(new KeybindSetting("secondary_key", "Second zoom key", ""));
    private final SliderSetting secondaryZoomAmount = addSetting(new SliderSetting("secondary_zoom_amount", "Second zoom", 4.0, 2.0, 10.0, 1.0, "x"));
    private final SliderSetting secondaryZoomInTime = addSetting(new SliderSetting("secondary_zoom_in_time", "Second zoom in time", 10.0, 1.0, 30.0, 1.0, " s"));
    private final SliderSetting secondaryZoomOutTime = addSetting(new SliderSetting("secondary_zoom_out_time", "Second zoom out time", 1.0, 0.0, 5.0, 0.1, " s"));
    private final BooleanSetting secondaryHideHud = addSetting(new BooleanSetting("secondary_hide_hud", "Hide the HUD during second zoom", true));

    /**
     * Time-based progress in [0,1] for the main zoom, before easing.
     */
    private double linearProgress;
    /**
     * On-screen main zoom progress after easing; 0 is unzoomed and 1 is fully zoomed.
     */
    private double easedProgress;
    private boolean zooming;
    private double secondaryLinearProgress;
    private boolean secondaryZooming;
    /**
     * Target scroll-zoom steps, kept in [0, maxSteps] by onScroll; smoothedSteps chases it each
     * frame.
     */
    private int scrollSteps;
    private double smoothedSteps;
    /**
     * Zero means no frame has run yet, so the first frame gets a delta of 0.
     */
    private long lastFrameNanos;

    /**
     * Toggle-mode latch, flipped on each rising edge of the held key.
     */
    private boolean toggleState;
    private boolean lastHeldState;
    private boolean savedCinematicCamera;
    private boolean savedHudHidden;
    private boolean hudHidden;

    public ZoomModule() {
        super(ZOOM);
        instance = this;
    }

    private static ZoomModule getActive() {
        // Returns null when the module is disabled, so every static hook falls back to its neutral
        // result.
        return instance != null && instance.isEnabled() ? instance : null;
    }

    private boolean isZoomRequested() {
        // forceZoom bypasses the key, the toggle logic and the spyglass gating, and leaves
        // lastHeldState untouched.
        if (forceZoom) return true;
        // A key press while any screen is open counts as not held.
        boolean held = ClientHelper.getCurrentScreen() == null && FeatureGate.keyDown(zoomKey.getValue());
        boolean request;
        if (keyBehaviour.is("Toggle")) {
            // Flips only on the frame the key goes from up to down, so holding the key does not
            // flicker the toggle.
            if (held && !lastHeldState) toggleState = !toggleState;
            request = toggleState;
        } else {
            request = held;
        }
        lastHeldState = held;
        // Spyglass gating runs after lastHeldState is recorded, so a blocked request still tracks
        // key edges and the toggle latch.
        if (request && !spyglassBehaviour.is("Always")) {
            request = spyglassBehaviour.is("Holding a spyglass") ? isHoldingSpyglass() : isCarryingSpyglass();
        }
        return request;
    }

    private static boolean isHoldingSpyglass() {
        class_746 player = class_310.method_1551().field_1724;
        return player != null && (player.method_6047().method_31574(class_1802.field_27070) || player.method_6079().method_31574(class_1802.field_27070));
    }

    private static boolean isCarryingSpyglass() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return false;
        class_1661 inv = player.method_31548();
        // Scans every inventory slot up to the reported size, then also checks the stack used by
        // isHoldingSpyglass's second check.
        for (int i = 0; i < inv.method_5439(); i++) if (inv.method_5438(i).method_31574(class_1802.field_27070)) return true;
        return player.method_6079().method_31574(class_1802.field_27070);
    }

    // =====================================================================
    // Hooks
    // =====================================================================

    /** Modifies a vanilla FOV value; {@code handFov} marks the first-person-hand path. */
    public static float modifyFov(float fov, boolean handFov) {
        ZoomModule zoom = getActive();
        // The flag is set even when the module is disabled, so the hand option can be shown before
        // the module is turned on.
        if (handFov) handFovActive = true;
        if (zoom == null) return fov;
        // Only the world call passes firstCall=true, so the animation advances once per frame and
        // the hand call reuses the same factor.
        double factor = zoom.updateZoom(!handFov);
        if (handFov && !zoom.affectHandFov.getValue()) return fov;
        // Example: a factor of 2.5 turns an FOV of 70 into 28.
        return (float) (fov / factor);
    }

    /** Single-value hook, treated as the world-FOV call. */
    public static float modifyFov(float fov) {
        return modifyFov(fov, false);
    }

    private double zoomFactor = 1.0;

    /** Advances the zoom animation once per frame (driven from the FOV hook). */
    private double updateZoom(boolean firstCall) {
        if (!firstCall) return zoomFactor;

        long now = System.nanoTime();
        // Clamped to 0.1 s, so a 250 ms hitch advances the animation only as far as 100 ms would.
        double deltaSeconds = lastFrameNanos == 0 ? 0.0 : Math.min(0.1, (now - lastFrameNanos) / 1e9);
        lastFrameNanos = now;

        // Zoom in / out key handling with independent easing per state.
        boolean zoomInPressed = isZoomRequested();
        if (zoomInPressed != zooming) {
            zooming = zoomInPressed;
            // Runs only on a change of state, so the camera option and the sound trigger once per
            // zoom in or out.
            applyCameraState(zooming);
            String easing = zooming ? zoomInTransition.getMode() : zoomOutTransition.getMode();
            // Remap progress so the chosen easing continues smoothly from the
            // current on-screen value rather than jumping to the opposite state.
            linearProgress = inverseEasing(easing, zooming ? easedProgress : 1.0 - easedProgress);
            if (!zooming) linearProgress = 1.0 - linearProgress;
        }
        double time = zooming ? zoomInTime.getValue() : zoomOutTime.getValue();
        // A time of 0 jumps straight to the end. Otherwise, with a 1.0 s time and a 16 ms frame,
        // progress moves by 0.016 per frame and finishes after about 60 frames.
        linearProgress = time <= 0.0 ? (zooming ? 1.0 : 0.0) : Math.max(0.0, Math.min(1.0, linearProgress + (zooming ? deltaSeconds : -deltaSeconds) / time));
        // Zoom out is eased over the reversed progress and mirrored, so its curve runs from 1 down
        // to 0 in the same shape as the chosen easing.
        easedProgress = zooming ? applyEasing(zoomInTransition.getMode(), linearProgress) : 1.0 - applyEasing(zoomOutTransition.getMode(), 1.0 - linearProgress);

        // Second zoom (eased in/out with an in-out sine curve).
        boolean secondaryPressed = !"".equals(secondaryKey.getValue()) && ClientHelper.getCurrentScreen() == null && FeatureGate.keyDown(secondaryKey.getValue());
        if (secondaryPressed != secondaryZooming) {
            secondaryZooming = secondaryPressed;
            applyHudState(secondaryZooming);
        }
        double secondaryTime = secondaryZooming ? secondaryZoomInTime.getValue() : secondaryZoomOutTime.getValue();
        // Same stepping as the main zoom, but the in-out sine curve is applied only when the
        // factor is built below.
        secondaryLinearProgress = secondaryTime <= 0.0 ? (secondaryZooming ? 1.0 : 0.0) : Math.max(0.0, Math.min(1.0, secondaryLinearProgress + (secondaryZooming ? deltaSeconds : -deltaSeconds) / secondaryTime));

        // Exponentially smooth the scroll steps toward their target.
        double smoothness = scrollZoomSmoothness.getValue() / 1000.0;
        if (smoothness <= 0.0) {
            smoothedSteps = scrollSteps;
        } else {
            // Uses a time constant of smoothness/3. At 70 ms that is about 0.0233 s, so a 16 ms
            // frame gives a response of about 0.50 and closes about half the gap.
            double response = 1.0 - Math.exp(-deltaSeconds / (smoothness / 3.0));
            smoothedSteps += (scrollSteps - smoothedSteps) * response;
            // Snaps to the target within 0.001 so the value settles exactly instead of approaching
            // it forever.
            if (Math.abs(smoothedSteps - scrollSteps) < 0.001) smoothedSteps = scrollSteps;
        }

        // Once fully zoomed out, scroll zoom is discarded unless the retain option is on, so the
        // next zoom starts at the initial amount.
        if (easedProgress <= 0.0001 && !zooming && !retainZoomSteps.getValue()) {
            scrollSteps = 0;
            smoothedSteps = 0.0;
        }

        double maxFov = BASE_FOV_DELTA;
        // Example: an initial zoom of 4 with 2 even steps at amount 3 gives 4 * 1.3^2 = 6.76. It
        // is capped at 50.
        double zoomTarget = Math.min(50.0, initialZoom.getValue() * scrollFactor(smoothedSteps));
        // Blends from 1x toward the target by eased progress; a target of 4 at progress 0.5 gives
        // 2.5.
        double fovEased = 1.0 + (zoomTarget - 1.0) * easedProgress;
        double secondaryEased = 1.0 + (secondaryZoomAmount.getValue() - 1.0) * applyEasing("Ease in out sine", secondaryLinearProgress);
        // The main factor is at most 50 and the second at most 10, so their product can reach the
        // 500 cap but not exceed it.
        zoomFactor = Math.min(maxFov * 10.0, fovEased * secondaryEased);

        // Moves toward 1.125 while zoomed and 0.5 otherwise, covering about 15% of the gap per 16
        // ms frame (1 - e^-0.16). This gives the overlay its grow and shrink effect.
        scopeScale += ((easedProgress > 0.01 ? 1.125f : 0.5f) - scopeScale) * (float) (1.0 - Math.exp(-deltaSeconds * 10.0));

        return zoomFactor;
    }

    private double scrollFactor(double steps) {
        double amount = scrollZoomAmount.getValue();
        // Even steps multiply; amount 3 gives 1.3 per step. Otherwise steps add, and amount 3
        // gives 1 + 0.75 per step. scrollFactor(1.0) is always above 1 because the amount is at
        // least 1.
        return linearLikeSteps.getValue() ? Math.pow(1.0 + amount * 0.1, steps) : 1.0 + steps * amount * 0.25;
    }

    private void applyCameraState(boolean zooming) {
        class_315 options = class_310.method_1551().field_1690;
        if (zooming) {
            // Saves the current value of the option before overriding it, so zooming out can
            // restore it.
            savedCinematicCamera = options.field_1914;
            if (cinematicCamera.getValue()) options.field_1914 = true;
        } else if (cinematicCamera.getValue()) {
            options.field_1914 = savedCinematicCamera;
        }
        // In "With overlay" mode the overlay visibility is checked at the moment the state
        // changes, not while the sound plays.
        if (spyglassSound.is("Always") || (spyglassSound.is("With overlay") && isScopeVisible())) {
            class_3414 event = zooming ? class_3417.field_26972 : class_3417.field_26973;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, 1.0F, 1.0F));
        }
    }

    private void applyHudState(boolean secondaryActive) {
        if (!secondaryHideHud.getValue()) return;
        if (secondaryActive) {
            savedHudHidden = ClientHelper.isAutoJump();
            hudHidden = true;
            ClientHelper.setAutoJump(true);
        } else if (hudHidden) {
            hudHidden = false;
            ClientHelper.setAutoJump(savedHudHidden);
        }
    }

    private boolean isScopeVisible() {
        return switch (spyglassOverlay.getMode()) {
            case "Always" -> true;
            case "Holding" -> isHoldingSpyglass();
            case "Carrying" -> isCarryingSpyglass();
            default -> false;
        };
    }

    /** Handles a scroll while zoomed. Returns true when the scroll was consumed. */
    public static boolean onScroll(double amount) {
        ZoomModule zoom = getActive();
        // A scroll is consumed only while the main zoom is requested and scroll zoom is on;
        // otherwise it passes through to the game.
        if (zoom == null || !zoom.zooming || !zoom.scrollZoom.getValue() || amount == 0.0) return false;
        // Largest step count that keeps the factor within 50. Example with an initial zoom of 4
        // and amount 3: log(12.5)/log(1.3) gives 9.6, which floors to 9, and 4 * 1.3^9 is about
        // 42.4.
        int maxSteps = (int) Math.floor(Math.log(50.0 / zoom.initialZoom.getValue()) / Math.log(zoom.scrollFactor(1.0)));
        // Additive form of the same limit. Example: (12.5 - 1)/0.75 gives 15.3, which floors to
        // 15, and 4 * (1 + 15 * 0.75) = 49.
        if (!zoom.linearLikeSteps.getValue()) maxSteps = (int) Math.floor((50.0 / zoom.initialZoom.getValue() - 1.0) / (zoom.scrollZoomAmount.getValue() * 0.25));
        // Each scroll event moves one step whatever its magnitude: positive scrolls zoom in and
        // negative scrolls zoom out, clamped to [0, maxSteps].
        zoom.scrollSteps = Math.max(0, Math.min(Math.max(0, maxSteps), zoom.scrollSteps + (amount > 0 ? 1 : -1)));
        return true;
    }

    /** Mouse sensitivity multiplier while zoomed, scaled by the relative sensitivity setting. */
    public static double getFovMultiplier() {
        ZoomModule zoom = getActive();
        // Returns exactly 1 near 1x, so there is no tiny sensitivity change while unzoomed.
        if (zoom == null || zoom.zoomFactor <= 1.0001) return 1.0;
        double strength = zoom.relativeSensitivity.getValue() / 100.0;
        // Example: at a factor of 4, 100% gives 0.25 and 50% gives 1/(1 + 1.5) = 0.4. At 0% the
        // multiplier stays 1.
        return 1.0 / (1.0 + (zoom.zoomFactor - 1.0) * strength);
    }

    public static boolean isZoomedIn() {
        ZoomModule zoom = getActive();
        // The 1.05 threshold ignores the first few percent of a zoom-in before reporting zoomed.
        return zoom != null && zoom.relativeViewBobbing.getValue() && zoom.zoomFactor > 1.05;
    }

    // --- Fake spyglass overlay ---
    private float scopeScale = 0.5f;

    /** Renders the spyglass overlay with a dark surround. */
    public static void renderScope(HudRenderer drawContext) {
        ZoomModule zoom = getActive();
        // Skipped near the start and end of the zoom, and whenever the overlay mode says the scope
        // is hidden.
        if (zoom == null || zoom.easedProgress < 0.02 || !zoom.isScopeVisible()) return;

        int width = drawContext.getWidth();
        int height = drawContext.getHeight();
        // Example: on a 1920x1080 screen at scale 1.125 the square is 1215 pixels, so it is wider
        // than the screen is tall and dy becomes negative.
        int size = (int) Math.floor(Math.min(width, height) * zoom.scopeScale);
        int dx = (width - size) / 2;
        int dy = (height - size) / 2;
        // Opaque black shifted into the alpha byte. At easedProgress 0.4, 0.6 * 255 gives alpha
        // 153; it reaches full opacity at progress 2/3.
        int darkness = (int) (255.0 * Math.min(1.0, zoom.easedProgress * 1.5)) << 24;
        drawContext.drawTexture("minecraft:textures/misc/spyglass_scope.png", dx, dy, size, size, 0f, 0f, 16, 16, 16, 16);
        // Four fills cover the areas above, below, left and right of the scope square, so the
        // square itself stays undimmed.
        drawContext.fill(0, 0, width, dy, darkness);
        drawContext.fill(0, dy + size, width, height, darkness);
        drawContext.fill(0, dy, dx, dy + size, darkness);
        drawContext.fill(dx + size, dy, width, dy + size, darkness);
    }

    @Override
    protected void onDisable() {
        if (hudHidden) {
            hudHidden = false;
            ClientHelper.setAutoJump(savedHudHidden);
        }
        if (zooming) {
            zooming = false;
            // Restores the camera option only if the setting had overridden it when zooming began.
            if (cinematicCamera.getValue()) class_310.method_1551().field_1690.field_1914 = savedCinematicCamera;
        }
        // Clearing the animation means re-enabling starts unzoomed rather than resuming a partial
        // zoom.
        zoomFactor = 1.0;
        easedProgress = 0.0;
        linearProgress = 0.0;
    }

    // =====================================================================
    // Easings
    // =====================================================================

    static double applyEasing(String name, double t) {
        // Inputs are clamped to [0,1], and unknown names fall back to linear.
        t = Math.max(0.0, Math.min(1.0, t));
        return switch (name) {
            // Any positive progress is fully on, so inverseEasing returns almost 0 for this curve.
            case "Instant" -> t > 0.0 ? 1.0 : 0.0;
            case "Ease in sine" -> 1.0 - Math.cos(t * Math.PI / 2.0);
            case "Ease out sine" -> Math.sin(t * Math.PI / 2.0);
            case "Ease in out sine" -> -(Math.cos(Math.PI * t) - 1.0) / 2.0;
            case "Ease in quad" -> t * t;
            case "Ease out quad" -> 1.0 - (1.0 - t) * (1.0 - t);
            case "Ease in out quad" -> t < 0.5 ? 2.0 * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 2.0) / 2.0;
            case "Ease in cubic" -> t * t * t;
            case "Ease out cubic" -> 1.0 - Math.pow(1.0 - t, 3.0);
            case "Ease in out cubic" -> t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;
            case "Ease in exp" -> t == 0.0 ? 0.0 : Math.pow(2.0, 10.0 * t - 10.0);
            case "Ease out exp" -> t == 1.0 ? 1.0 : 1.0 - Math.pow(2.0, -10.0 * t);
            // The endpoints are special-cased so the exponential forms hit exactly 0 and 1.
            case "Ease in out exp" -> t == 0.0 ? 0.0 : t == 1.0 ? 1.0 : t < 0.5 ? Math.pow(2.0, 20.0 * t - 10.0) / 2.0 : (2.0 - Math.pow(2.0, -20.0 * t + 10.0)) / 2.0;
            default -> t;
        };
    }

    /**
     * Solves applyEasing(name, t) = target by bisection, which relies on every listed curve being
     * non-decreasing on [0,1].
     */
    static double inverseEasing(String name, double target) {
        if (target <= 0.0) return 0.0;
        if (target >= 1.0) return 1.0;
        double lo = 0.0;
        double hi = 1.0;
        // 30 halvings leave an interval of 2^-30, about 9.3e-10 wide.
        for (int i = 0; i < 30; i++) {
            double mid = (lo + hi) / 2.0;
            if (applyEasing(name, mid) < target) lo = mid; else hi = mid;
        }
        return (lo + hi) / 2.0;
    }

    public static boolean isModuleEnabled(ModuleInfo info) {
        // Looks up the id twice; the result is true only when a module is registered under that id
        // and reports itself active.
        return ModuleRegistry.byId(info.getId()) != null && ModuleRegistry.byId(info.getId()).isActive();
    }
}
