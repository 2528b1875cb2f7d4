/*
 * Runs an online cape self-check in two stages, each appending result lines to a caller-supplied
 * failures list and putting "FAIL " in front of failed checks. testCapeUpload stores its pending
 * upload in capeUpload. testCapeCleanup replaces that with one future covering cape removal and a
 * screenshot round trip. isUploadDone lets the caller poll the latest stage before moving on.
 * Lines added inside completion callbacks can arrive after the method has returned, on whatever
 * thread completes the future.
 */
package dev.amethyst.client.bench;

import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.cape.Badges;
import dev.amethyst.client.online.AmethystOnline;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;
import net.minecraft.class_310;

final class CapeDiagnostics {

	/**
	 * Starts as an already completed future, so isUploadDone is true before any stage runs;
	 * volatile so a stage's new future is seen by later polls.
	 */
	private static volatile CompletableFuture<?> capeUpload = CompletableFuture.completedFuture(null);

	private CapeDiagnostics() {}

	/**
	 * True once the latest stage's future has finished, whether normally or exceptionally.
	 */
	static boolean isUploadDone() {
		return capeUpload.isDone();
	}

	/** Checks sign-in and the own badge, then uploads a generated shared cape image. */
	static void testCapeUpload(class_310 client, List<String> failures) {
		// The status line is written before the sign-in check so it is present even when that
		// check fails.
		failures.add("online: " + AmethystOnline.getStatus());
		if (!AmethystOnline.isSignedIn()) {
			failures.add("FAIL online sign-in");
			return;
		}
		// The own badge passes only if the decorated text's string starts with the character
		// tested below; the line is written either way.
		String ownBadge = Badges.withBadge(client.field_1724.method_5667(), class_2561.method_43470("me")).getString();
		failures.add((ownBadge.startsWith("\uE000") ? "" : "FAIL ") + "own badge: "
				+ ownBadge.startsWith("\uE000"));
		try {
			// renderCapeImage runs before uploadCape is called, so if it throws, capeUpload keeps
			// its previous future and the catch below records the error.
			capeUpload = AmethystOnline.uploadCape(renderCapeImage(), 250)
					.whenComplete((cape, err) -> failures.add(err == null
							? "shared cape uploaded: " + cape.hash() + ", " + cape.frames() + " frames"
							: "FAIL cape upload: " + AmethystOnline.describeError(err)));
		} catch (Exception e) {
			// Catches only synchronous failures here; upload errors arrive later through the
			// whenComplete callback.
			failures.add("FAIL cape image: " + e);
		}
	}

	/** Checks the shared cape is drawn, removes it, and uploads then deletes the newest screenshot. */
	static void testCapeCleanup(class_310 client, List<String> failures) {
		failures.add((CapeCache.getCape(client.field_1724.method_5667()) != null ? "" : "FAIL ")
				+ "shared cape drawn on own player");
		// listFiles returns null when the folder is missing or unreadable; the filter keeps only
		// names ending in ".png".
		File[] shots = new File(client.field_1697, "screenshots").listFiles(
				(dir, name) -> name.endsWith(".png"));
		// Picks the most recently modified shot, or null when there is no array or it is empty.
		File latest = shots == null ? null : Arrays.stream(shots)
				.max(Comparator.comparingLong(File::lastModified)).orElse(null);
		// The cape deletion and the screenshot round trip start together; neither waits for the
		// other.
		CompletableFuture<?> removeCape = AmethystOnline.deleteCape()
				.whenComplete((v, err) -> failures.add(err == null
						? "shared cape removed"
						: "FAIL cape remove: " + AmethystOnline.describeError(err)));
		// With no screenshot, an already completed future is used, so no screenshot line is added.
		CompletableFuture<?> screenshot = latest == null
				? CompletableFuture.completedFuture(null)
				: AmethystOnline.uploadScreenshot(latest.toPath())
						.thenCompose(url -> {
							// Everything from "/s/" on is replaced by an ellipsis, e.g.
							// "host/s/abc123" is logged as "host/s/…".
							failures.add("screenshot uploaded: "
									+ url.replaceAll("/s/.*", "/s/\u2026"));
							// Composed so that a failing delete reaches the same whenComplete as a
							// failing upload; both are reported as a screenshot upload failure.
							return AmethystOnline.deleteScreenshot(url);
						})
						.whenComplete((v, err) -> failures.add(err == null
								? "screenshot deleted again"
								: "FAIL screenshot upload: " + AmethystOnline.describeError(err)));
		// exceptionally turns any error into a normal completion, so isUploadDone still becomes
		// true; the failures were already logged by the callbacks.
		capeUpload = CompletableFuture.allOf(removeCape, screenshot).exceptionally(err -> null);
	}

	/**
	 * Builds a 64x64 ARGB image with one colour on the top 32 rows and another on the bottom 32,
	 * crossed by diagonal stripes, and returns it encoded as PNG bytes.
	 */
	private static byte[] renderCapeImage() throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int half = 0; half < 2; half++) {
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 64; x++) {
					int color = half == 0 ? 0xFF7B3FE4 : 0xFFC9A6FF;
					// Stripe pixels are those where x+y is a multiple of 8, e.g. (3,5). Because 32
					// is a multiple of 8, the pattern runs on unbroken across the two halves.
					if ((x + y) % 8 == 0) color = 0xFF2A1450;
					image.setRGB(x, half * 32 + y, color);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
