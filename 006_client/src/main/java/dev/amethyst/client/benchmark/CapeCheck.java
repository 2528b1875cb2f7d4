package dev.amethyst.client.benchmark;

import dev.amethyst.client.cosmetic.Badges;
import dev.amethyst.client.cosmetic.SharedCapes;
import dev.amethyst.client.online.Auth;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Online checks: sign-in, the own badge, uploading and removing a shared cape,
 * and uploading and deleting the latest screenshot. Results are added to the
 * given report list, failures prefixed with "FAIL".
 */
final class CapeCheck {
    /** The checks' requests still in flight. */
    private static volatile CompletableFuture<?> pendingCapeUpload =
            CompletableFuture.completedFuture(null);

    private CapeCheck() {}

    /**
     * True before any check has run, since the field starts completed.
     */
    static boolean isCapeUploadDone() { return pendingCapeUpload.isDone(); }

    /** Checks sign-in and the own badge, then uploads a test cape. */
    static void runOnlineCheck(Minecraft minecraft, List<String> report) {
        report.add("online: " + Auth.isOnline());
        // Without sign-in, neither the badge nor the upload is checked.
        if (!Auth.isSignedIn()) { report.add("FAIL online sign-in"); return; }
        final String badge = Badges.withBadge(minecraft.player.getUUID(), Component.literal("me")).getString();
        report.add((badge.startsWith("\uE000") ? "" : "FAIL ") + "own badge: " + badge.startsWith("\uE000"));
        try {
            // The callback adds its line when the request finishes, which may be after this method
            // returns.
            pendingCapeUpload = Auth.uploadCape(makeTestImage(), 250)
                    .whenComplete((c, err) -> report.add(err == null
                            ? "shared cape uploaded: " + c.id() + ", " + c.frames() + " frames"
                            : "FAIL cape upload: " + Auth.describe(err)));
        } catch (Exception e) { report.add("FAIL cape image: " + e); }
    }

    /** Checks the shared cape is drawn, removes it, and uploads and deletes the latest screenshot. */
    static void runCapeChecks(Minecraft minecraft, List<String> report) {
        report.add((SharedCapes.get(minecraft.player.getUUID()) != null ? "" : "FAIL ") + "shared cape drawn on own player");
        final File[] shots = new File(minecraft.gameDirectory, "screenshots")
                .listFiles((dir, n) -> n.endsWith(".png"));
        final File latest = shots == null ? null
                : Arrays.stream(shots).max(Comparator.comparingLong(File::lastModified)).orElse(null);
        final CompletableFuture<?> removed = Auth.removeCape()
                .whenComplete((v, e) -> report.add(e == null ? "shared cape removed" : "FAIL cape remove: " + Auth.describe(e)));
        final CompletableFuture<?> photo = latest == null ? CompletableFuture.completedFuture(null)
                : Auth.uploadScreenshot(latest.toPath())
                        .thenCompose(url -> { report.add("screenshot uploaded: " + url.replaceAll("/s/.*", "/s/\u2026"));
                                // The delete is sent only after a successful upload. A failure in
                                // either step is reported as "FAIL screenshot upload".
                                return Auth.deleteScreenshot(url); })
                        .whenComplete((v, e) -> report.add(e == null ? "screenshot deleted again"
                                : "FAIL screenshot upload: " + Auth.describe(e)));
        // Completes normally even when a request fails, so isCapeUploadDone turns true only after
        // both finish.
        pendingCapeUpload = CompletableFuture.allOf(removed, photo).exceptionally(e -> null);
    }

    /** A 64x64 test image, two colored halves with diagonal stripes, as PNG bytes. */
    private static byte[] makeTestImage() throws Exception {
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int half = 0; half < 2; half++) for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) {
            int color = half == 0 ? 0xFF7B3FE4 : 0xFFC9A6FF;
            // Stripes fall where (x + y) % 8 == 0. y restarts at each half, but 32 is a multiple
            // of 8, so the stripes run on unbroken.
            if ((x + y) % 8 == 0) color = 0xFF2A1450;
            image.setRGB(x, half * 32 + y, color);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
