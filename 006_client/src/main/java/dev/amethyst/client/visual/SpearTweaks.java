package dev.amethyst.client.visual;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.util.ChatOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A smaller spear in your hand, and smaller still while you are charging or lunging with it, so the
 * spear covers less of the screen.
 */
public final class SpearTweaks extends Feature {

	public static final FeatureInfo INFO =
			new FeatureInfo("spear", "Spear",
					"A smaller spear in your hand, smaller still while you charge or lunge, "
							+ "so it covers less of the screen.",
					Category.VISUALS, false, false);

	private final SliderSetting sizeSlider =
			addSetting(new SliderSetting("size", "Size", 80, 40, 100, 5, "%"));

	private final SliderSetting chargeSizeSlider =
			addSetting(new SliderSetting("charge_size", "Size while charging", 60, 30, 100, 5, "%"));

	private final SliderSetting lowerSlider =
			addSetting(new SliderSetting("lower", "Lower in the hand", 0, 0, 10, 1, ""));

	private final BooleanSetting smoothChange =
			addSetting(new BooleanSetting("smooth", "Smooth change", true));

	/**
	 * Smoothing state: the scale moves toward the target by a fraction that depends on the time
	 * since the last frame.
	 */
	private static float currentScale = 1.0F;
	/**
	 * This state is static, so all callers share one smoothed scale.
	 */
	private static long lastFrameNanos;

	/** The last checked stack and whether it was a spear. */
	private static ItemStack lastStack;
	private static boolean lastStackIsSpear;

	public SpearTweaks() {
		super(INFO);
	}

	/** Null when the feature is off. */
	private static SpearTweaks current() {
		FeatureRegistry.Entry entry = FeatureRegistry.get(INFO.id());
		return entry != null && entry.getInstance() instanceof SpearTweaks t && t.isEnabled() ? t : null;
	}

	/** Spear check, cached for the last stack instance. */
	private static boolean isSpear(ItemStack stack) {
		// Compares by identity and caches only the most recent stack. Checking the held stack and
		// then the use item replaces the cache whenever the two differ.
		if (stack != lastStack) {
			lastStack = stack;
			lastStackIsSpear = ChatOverlay.isSpear(stack);
		}
		return lastStackIsSpear;
	}

	/**
	 * Pushes the scale onto the pose stack and returns whether to pop after the item renders.
	 *
	 * <p>The charging size applies while the player is using a spear.
	 */
	public static boolean applyTransform(PoseStack poseStack, ItemStack stack) {
		SpearTweaks t = current();
		if (t == null || stack == null || stack.isEmpty() || !isSpear(stack)) {
			return false;
		}

		LocalPlayer player = Minecraft.getInstance().player;
		boolean charging = player != null && player.isUsingItem() && isSpear(player.getUseItem());
		// For example, a slider at 80 gives a scale of 0.8.
		float target = (float) ((charging ? t.chargeSizeSlider.get() : t.sizeSlider.get()) / 100.0);

		long now = System.nanoTime();
		// On the first frame (lastFrameNanos still 0), or with smoothing off, the scale jumps to
		// the target.
		if (t.smoothChange.get() && lastFrameNanos != 0L) {
			// Fraction of the way to the target, scaled by the frame time.
			float lerp = (float) Math.min(1.0, (now - lastFrameNanos) / 120_000_000.0);
			currentScale += (target - currentScale) * lerp;
		} else {
			currentScale = target;
		}
		lastFrameNanos = now;

		// Every true return leaves one pose pushed, and the caller must pop it after rendering the
		// item.
		poseStack.pushPose();
		// The translation is applied before scaling, so it is not shrunk. Slider value 10 lowers
		// the item by 0.3.
		poseStack.translate(0.0F, (float) (-t.lowerSlider.get() * 0.03), 0.0F);
		poseStack.scale(currentScale, currentScale, currentScale);
		return true;
	}
}
