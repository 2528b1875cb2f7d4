/*
 * Called once per client tick, this keeps the local look in step with the online service. tick
 * first offers the loaded local cape for upload, then every 40 ticks sends one look request and
 * applies the reply on the client thread, loading or clearing the local cape and updating
 * SkinState when the skin revision changes. Shared static fields remember what was last uploaded
 * (lastCapeKey), the last path that failed to load (failedKey) and when an upload may be retried.
 */
package dev.amethyst.client.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;

import dev.amethyst.client.net.RequestClient;
import dev.amethyst.client.online.OnlineService;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Periodically requests the player's look and shares the local cape. */
public final class CosmeticSync {
    private static final int SYNC_INTERVAL = 40;

    private static int tickCounter;
    private static boolean pending;
    private static long lastSkinRev = -1;
    private static String lastCapeKey;
    private static long retryAt;
    private static byte[] lastCapeBytes;
    private static String cachedHash;
    private static String failedKey;

    private CosmeticSync() {}

    public static void tick(Minecraft client) {
        uploadCape();
        // pending blocks a second request while one is in flight; the counter advances only when
        // none is, and if the connection is not ready it keeps growing so the request goes out on
        // the first ready tick.
        if (pending || ++tickCounter < SYNC_INTERVAL || !RequestClient.isReady()) {
            return;
        }
        tickCounter = 0;
        pending = true;
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "look");
        request.addProperty("uuid", client.getUser().getProfileId().toString());
        // The reply is handled through client.execute so shared state and texture loading stay on
        // the client thread.
        RequestClient.send(request).whenComplete((response, failure) -> client.execute(() -> {
            pending = false;
            if (failure != null) {
                // Starting from -600, the next request waits 640 ticks instead of 40.
                tickCounter = -600; // wait longer before asking again
                return;
            }
            applyState(response);
        }));
    }

    private static void applyState(JsonObject state) {
        // A missing cape entry clears the local cape.
        JsonObject cape = getObject(state, "cape");
        // An absent cape object passes null, which clears the local cape and can delete the shared
        // one; a present one supplies the file path and frameMs, default 100.
        loadLocalCape(cape == null ? null : cape.get("file").getAsString(), cape == null ? 100 : getInt(cape, "frameMs", 100));

        JsonObject skin = getObject(state, "skin");
        // Skin changes are applied once per revision number; lastSkinRev starts at -1 so the first
        // reply is applied unless its revision is -1.
        if (skin != null && skin.get("rev").getAsLong() != lastSkinRev) {
            lastSkinRev = skin.get("rev").getAsLong();
            if (skin.has("reset") && skin.get("reset").getAsBoolean()) {
                SkinState.setSkin(null, null);
            } else {
                // The variant is null when absent or JSON null, otherwise true only for "slim";
                // null keeps the current arm setting.
                Boolean slim = skin.has("variant") && !skin.get("variant").isJsonNull()
                        ? "slim".equals(skin.get("variant").getAsString()) : null;
                String file = skin.has("file") && !skin.get("file").isJsonNull()
                        ? skin.get("file").getAsString() : null;
                if (file != null) {
                    Identifier loaded = SkinState.loadSkin(file);
                    // If the file fails to load, the current skin is kept and only the variant
                    // changes.
                    SkinState.setSkin(loaded != null ? loaded : SkinState.getSkin(),
                            slim != null ? slim : SkinState.getSlim());
                } else if (slim != null) {
                    SkinState.setSlim(slim);
                }
            }
        }
    }

    /**
     * Loads the local cape file unless it is already loaded or last failed to load (null clears it).
     */
    public static boolean loadLocalCape(String file, int frameMs) {
        // Nothing to do when the same path is already loaded with the same duration, or when
        // clearing with no cape loaded.
        if (Objects.equals(file, CapeLoader.getSourcePath()) && (file == null || frameMs == CapeLoader.getFrameMs())) {
            return true;
        }
        // A path that failed last time is not retried on every sync; failedKey changes only with
        // the next load attempt that gets past this check.
        if (file != null && file.equals(failedKey)) {
            return false;
        }
        boolean hadCape = CapeLoader.getSourcePath() != null;
        // The key is taken before loadCape, because clearing nulls the bytes that capeKey hashes.
        String removedKey = hadCape ? capeKey() : null;
        boolean loaded = CapeLoader.loadCape(file, frameMs);
        failedKey = loaded ? null : file;
        // The shared cape is deleted only when clearing removed the very cape last uploaded from
        // here and the user is signed in; a failed delete is ignored.
        if (loaded && file == null && removedKey != null && removedKey.equals(lastCapeKey) && OnlineService.isSignedIn()) {
            lastCapeKey = null;
            OnlineService.deleteCape().exceptionally(failure -> null);
        }
        // Any load attempt lifts the upload pause so a new cape is offered on the next tick.
        retryAt = 0;
        return loaded;
    }

    private static void uploadCape() {
        if (CapeLoader.getBytes() == null || !OnlineService.isSignedIn() || System.currentTimeMillis() < retryAt) {
            return;
        }
        String key = capeKey();
        // Each cape and duration pair is uploaded once; the key is set before the request so later
        // ticks do not resend it while it is in flight.
        if (key.equals(lastCapeKey)) {
            return;
        }
        OnlineService.CapeInfo current = OnlineService.getOwnCape();
        // If the service already holds this cape, matched by the same 32-hex-digit hash and
        // duration, the upload is skipped; for a single-frame cape the stored duration is not
        // compared.
        if (current != null && key.equals(current.hash() + ":" + CapeLoader.getFrameMs())
                && (current.frames() == 1 || current.frameMs() == CapeLoader.getFrameMs())) {
            lastCapeKey = key; // already stored, skip the upload
            return;
        }
        lastCapeKey = key;
        OnlineService.uploadCape(CapeLoader.getBytes(), CapeLoader.getFrameMs()).whenComplete((result, error) -> {
            if (error != null) {
                System.err.println("[amethyst] could not share your cape: " + OnlineService.describeError(error));
                // On failure the key is cleared on the client thread and uploads pause for 60
                // seconds.
                Minecraft.getInstance().execute(() -> {
                    lastCapeKey = null; // allow another upload later
                    retryAt = System.currentTimeMillis() + 60_000;
                });
            }
        });
    }

    private static String capeKey() {
        byte[] bytes = CapeLoader.getBytes();
        // The hash is recomputed only when CapeLoader hands out a different array, compared by
        // identity; the key is the first 32 hex digits of the SHA-256 of the bytes plus the
        // duration, as in <hash>:100.
        if (bytes != lastCapeBytes) {
            lastCapeBytes = bytes;
            try {
                cachedHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 32);
            } catch (Exception ex) {
                cachedHash = "";
            }
        }
        return cachedHash + ":" + CapeLoader.getFrameMs();
    }

    private static JsonObject getObject(JsonObject root, String name) {
        JsonElement value = root.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static int getInt(JsonObject root, String name, int fallback) {
        JsonElement value = root.get(name);
        // Absent or JSON-null values give the fallback.
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }
}
