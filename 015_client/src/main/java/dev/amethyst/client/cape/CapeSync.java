package dev.amethyst.client.cape;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;

import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.online.AmethystOnline;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Runs from the client tick: checks and shares the local cape online, and
 * regularly asks the launcher which cape and skin to use. Skin lines from the
 * launcher are handed to SkinManager.
 */
public final class CapeSync {

    private CapeSync() {}

    /**
     * 40 ticks is about 2 seconds, which puts 20 ticks in a second.
     */
    private static final int CHECK_TICKS = 40; // about 2 seconds
    private static int tickCounter;
    private static boolean checking;
    /**
     * Starts at -1, so the first skin block is applied unless its rev is -1.
     */
    private static long skinRev = -1;

    // Key (hash:frameMs) of the cape last sent to the online account.
    private static String lastShareKey;
    /**
     * Epoch milliseconds before which shareCape does nothing; 0 lets it run on the next tick.
     */
    private static long shareRetryAt;

    // The bytes last hashed by currentCapeKey() and their hash.
    private static byte[] lastHashedBytes;
    private static String lastHash;

    // Cape path that failed to load (or was refused); not tried again.
    private static String lastFailedKey;

    /**
     * Expected on the client thread: every async result is handed back through execute, so these
     * fields are only touched there. Local cape checks run every tick, but the launcher is asked
     * at most once per CHECK_TICKS with one request outstanding.
     */
    public static void tick(class_310 mc) {
        checkLocalCape();
        shareCape();
        // The counter only advances while no request is outstanding, because the check on checking
        // comes first.
        if (checking || ++tickCounter < CHECK_TICKS || !LauncherLink.isAvailable()) return;
        tickCounter = 0;
        checking = true;

        JsonObject look = new JsonObject();
        look.addProperty("cmd", "look");
        look.addProperty("uuid", mc.method_1548().method_44717().toString());

        LauncherLink.sendRequest(look).whenComplete((json, err) -> mc.execute(() -> {
            checking = false;
            // After an error the counter restarts at -600, so the next request comes after 640
            // ticks (about 32 seconds) instead of 40.
            if (err != null) {
                // on error, wait longer before asking again
                tickCounter = -CHECK_TICKS * 15;
                return;
            }

            // A missing or non-object "cape" means no cape, giving checkCape(null, 100); frameMs
            // defaults to 100.
            JsonObject cape = getObject(json, "cape");
            checkCape(cape == null ? null : cape.get("file").getAsString(),
                    cape == null ? 100 : getIntOrDefault(cape, "frameMs", 100));

            JsonObject skin = getObject(json, "skin");
            // rev is stored before the skin is applied, so a skin that fails to load is not tried
            // again until rev changes.
            if (skin != null && skin.get("rev").getAsLong() != skinRev) {
                skinRev = skin.get("rev").getAsLong();
                if (skin.has("reset") && skin.get("reset").getAsBoolean()) {
                    SkinManager.setSkin(null, null);
                } else {
                    // null when no variant is given, which keeps the current model.
                    Boolean slim = skin.has("variant") && !skin.get("variant").isJsonNull()
                            ? "slim".equals(skin.get("variant").getAsString()) : null;
                    String file = skin.has("file") && !skin.get("file").isJsonNull()
                            ? skin.get("file").getAsString() : null;
                    if (file != null) {
                        // If the file cannot be loaded the current texture stays, but a given
                        // variant still applies.
                        class_2960 loaded = SkinManager.loadSkinFile(file);
                        SkinManager.setSkin(loaded != null ? loaded : SkinManager.getSkinTexture(),
                                slim != null ? slim : SkinManager.getSlimModel());
                    } else if (slim != null) {
                        SkinManager.setSlimModel(slim);
                    }
                }
            }
        }));
    }

    /**
     * Applies the cape named by the launcher.
     *
     * @param path cape file from the launcher ({@code null} removes the cape)
     * @param frameMs frame length in milliseconds for animated capes
     * @return whether that cape is now in use
     */
    public static boolean checkCape(String path, int frameMs) {
        // Same cape already loaded: for a removal the frame length does not matter.
        if (Objects.equals(path, CapeManager.getPath())
                && (path == null || frameMs == CapeManager.getFrameMs())) return true;

        // skip a path that already failed to load
        if (path != null && path.equals(lastFailedKey)) return false;

        // key of the cape currently loaded, if any
        String previousKey = CapeManager.getPath() == null ? null : currentCapeKey();

        // previousKey was taken before this load so it describes the cape being replaced.
        boolean loaded = CapeManager.load(path, frameMs);
        // A failed path is remembered so later polls naming it return at once; any success clears
        // it.
        lastFailedKey = loaded ? null : path;

        // The shared cape was removed locally: delete it online as well.
        if (loaded && path == null && previousKey != null && previousKey.equals(lastShareKey) && AmethystOnline.isSignedIn()) {
            // So it is shared again if it is loaded later.
            lastShareKey = null;

            AmethystOnline.deleteCape().exceptionally(e -> null);
        }

        // allow sharing to be tried again right away
        shareRetryAt = 0;

        return loaded;
    }

    // Results of cape checks, keyed by the image's hash: an empty string means
    // the cape passed, anything else is the reason it was refused. Kept in
    // memory for the whole run.
    private static final Map<String, String> cacheByHash = new HashMap<>();

    private static boolean checkingCape;
    private static long retryAt;

    // Latest status message about the local cape.
    public static String capeStatus = "";

    // Goes up every time capeStatus changes.
    public static int capeStatusVersion;

    /**
     * Goes up even when the text repeats, so readers comparing the version see every update.
     */
    private static void setCapeStatus(String status) {
        capeStatus = status;
        capeStatusVersion++;
    }

    /** Has a local cape that is not verified yet checked online, once per image. */
    private static void checkLocalCape() {
        byte[] png = CapeManager.getCapeBytes();
        // Nothing to check without bytes, once verified, while a check runs, or before retryAt.
        if (png == null || CapeManager.isVerified() || checkingCape || System.currentTimeMillis() < retryAt) return;

        String hash = hashCape(png);
        String verdict = cacheByHash.get(hash);
        if ("".equals(verdict)) {
            CapeManager.markVerified(png);
            return;
        }
        // A cached refusal takes the cape off again without a second message.
        if (verdict != null) {
            rejectCape(verdict, false);
            return;
        }

        if (!AmethystOnline.isSignedIn()) {
            retryAt = System.currentTimeMillis() + 5000L;
            // Set only once while waiting, so the version does not rise every 5 seconds.
            if (!capeStatus.startsWith("Your cape shows")) {
                setCapeStatus("Your cape shows once Amethyst online has checked it (" + AmethystOnline.getStatus() + ").");
            }
            return;
        }

        checkingCape = true;
        AmethystOnline.checkCape(png).whenComplete((result, err) -> class_310.method_1551().execute(() -> {
            checkingCape = false;
            if (err == null) {
                cacheByHash.put(hash, "");
                CapeManager.markVerified(png);
                setCapeStatus("Your cape was checked and is on. Other Amethyst players see it within a few minutes.");
            } else if (AmethystOnline.isServiceError(err)) {
                // Refusals stay cached for the run, so the same image is refused without asking
                // again.
                cacheByHash.put(hash, AmethystOnline.describeError(err));
                // Only take the cape off if the checked image is still the one loaded.
                if (CapeManager.getCapeBytes() == png) {
                    rejectCape(AmethystOnline.describeError(err), true);
                }
            } else {
                // Other errors are not cached; the check is retried after 30 seconds.
                retryAt = System.currentTimeMillis() + 30000L;
                setCapeStatus("Your cape is not on yet: " + AmethystOnline.describeError(err));
            }
        }));
    }

    /** Takes off a refused cape, clears it at the launcher and optionally tells the player why. */
    private static void rejectCape(String reason, boolean notify) {
        // Read before load(null) clears the path, so checkCape does not load this refused file
        // again.
        lastFailedKey = CapeManager.getPath();
        CapeManager.load(null, 100);
        if (LauncherLink.isAvailable()) {
            JsonObject clear = new JsonObject();
            clear.addProperty("cmd", "set_cape");
            // A set_cape without a file clears the launcher's choice; errors are ignored.
            LauncherLink.sendRequest(clear).exceptionally(e -> null);
        }
        if (notify) {
            setCapeStatus(reason);
            ClientHooks.sendPlayerMessage(class_2561.method_43470(reason).method_27692(class_124.field_1061));
        }
    }

    /**
     * Keeps 32 of the 64 hex digits, the same form currentCapeKey uses.
     */
    private static String hashCape(byte[] png) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)).substring(0, 32);
        } catch (Exception e) {
            return "";
        }
    }

    /** Sends a verified local cape to the online account unless it is already there. */
    private static void shareCape() {
        if (CapeManager.getCapeBytes() == null || !CapeManager.isVerified() || !AmethystOnline.isSignedIn()
                || System.currentTimeMillis() < shareRetryAt) return;

        String key = currentCapeKey();
        // Already shared, or its upload is still running.
        if (key.equals(lastShareKey)) return;

        AmethystOnline.CapeInfo own = AmethystOnline.getOwnCape();
        // The account already holds this image: same hash and, for animated capes, the same frame
        // length.
        if (own != null && key.equals(own.hash() + ":" + CapeManager.getFrameMs())
                && (own.frames() == 1 || own.frameMs() == CapeManager.getFrameMs())) {
            lastShareKey = key;
            return;
        }

        // Set before the upload so the next ticks do not start another; cleared on failure.
        lastShareKey = key;
        AmethystOnline.uploadCape(CapeManager.getCapeBytes(), CapeManager.getFrameMs()).whenComplete((result, err) -> {
            if (err != null) {
                System.err.println("[amethyst] could not share your cape: " + AmethystOnline.describeError(err));
                // On the client thread: the cape is offered again 60 seconds later.
                class_310.method_1551().execute(() -> {
                    lastShareKey = null;
                    shareRetryAt = System.currentTimeMillis() + 60000L;
                });
            }
        });
    }

    /** Hash of the local cape image plus its frame length; the hash is only recomputed when the bytes change. */
    private static String currentCapeKey() {
        byte[] png = CapeManager.getCapeBytes();
        // Compares the array reference, not its contents; only a different array is hashed again.
        if (png != lastHashedBytes) {
            lastHashedBytes = png;
            try {
                lastHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)).substring(0, 32);
            } catch (Exception e) {
                lastHash = "";
            }
        }
        return lastHash + ":" + CapeManager.getFrameMs();
    }

    /**
     * null when the field is missing or not an object, such as JSON null.
     */
    private static JsonObject getObject(JsonObject json, String field) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * A missing or JSON null field gives the default; any other non-number makes getAsInt throw.
     */
    private static int getIntOrDefault(JsonObject json, String field, int defaultValue) {
        JsonElement element = json.get(field);
        return element != null && !element.isJsonNull() ? element.getAsInt() : defaultValue;
    }
}
