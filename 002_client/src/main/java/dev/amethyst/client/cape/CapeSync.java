package dev.amethyst.client.cape;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import dev.amethyst.client.online.CapeProvider;
import dev.amethyst.client.ipc.LauncherLink;

/** Polls for the cape and skin choices and shares the local cape. */
public final class CapeSync {
  /** Ticks between polls. */
  private static final int POLL_TICKS = 40;

  private static int idleTicks;
  private static boolean requesting;

  /**
   * Starts at -1 so the first revision received is applied unless it is itself -1.
   */
  private static long lastRevision = -1;

  /** The key of the last cape shared or found already shared. */
  private static String lastKey;

  /** No upload is tried before this time. */
  private static long retryAt;

  private static byte[] lastBytes;
  private static String keyHash;

  /** The cape file that last failed to load, so it is not tried again. */
  private static String lastSource;

  private CapeSync() {
  }

  public static void tick(class_310 client) {
    // Sharing runs every tick, independent of the poll timer.
    shareCape();
    if (requesting || ++idleTicks < POLL_TICKS) {
      return;
    }
    if (!LauncherLink.isConfigured()) {
      return;
    }
    idleTicks = 0;
    requesting = true;
    JsonObject request = new JsonObject();
    request.addProperty("cmd", "look");
    request.addProperty("uuid", client.method_1548().method_44717().toString());
    // The answer is handed to client.execute before any field changes.
    LauncherLink.sendAsync(request).whenComplete((response, error) -> client.execute(() -> {
      requesting = false;
      if (error != null) {
        // On error, wait longer before the next request.
        idleTicks = -600;
        return;
      }
      applyServerState(response);
    }));
  }

  private static void applyServerState(JsonObject response) {
    JsonObject cape = getObject(response, "cape");
    applyCape(cape == null ? null : cape.get("file").getAsString(),
        cape == null ? 100 : getInt(cape, "frameMs", 100));

    JsonObject skin = getObject(response, "skin");
    // The skin is applied once per revision; a reset clears both skin and model.
    if (skin != null && skin.get("rev").getAsLong() != lastRevision) {
      lastRevision = skin.get("rev").getAsLong();
      if (skin.has("reset") && skin.get("reset").getAsBoolean()) {
        SkinState.setSkin(null, null);
        return;
      }
      Boolean variantSlim = skin.has("variant") && !skin.get("variant").isJsonNull()
          ? "slim".equals(skin.get("variant").getAsString()) : null;
      String file = skin.has("file") && !skin.get("file").isJsonNull()
          ? skin.get("file").getAsString() : null;
      if (file != null) {
        // Keep the current skin when the new file cannot be loaded.
        class_2960 texture = SkinState.loadSkinFile(file);
        SkinState.setSkin(texture != null ? texture : SkinState.getSkin(),
            variantSlim != null ? variantSlim : SkinState.getSlim());
      } else if (variantSlim != null) {
        SkinState.setSlim(variantSlim);
      }
    }
  }

  /** Loads {@code file} locally, or clears the local and shared cape when {@code file} is {@code null}. */
  public static boolean applyCape(String file, int frameMs) {
    // Same file and frame time, or no cape on either side, needs no work.
    if (Objects.equals(file, CapeLoader.getPath())
        && (file == null || frameMs == CapeLoader.getFrameMs())) {
      return true;
    }
    // lastSource holds only the most recent failure, so this file is tried again after a different
    // file has been tried.
    if (file != null && file.equals(lastSource)) {
      // This file failed to load before; do not try it again.
      return false;
    }
    // The old key is taken before loadCape replaces the bytes it is hashed from.
    String previous = CapeLoader.getPath() == null ? null : currentKey();
    boolean ok = CapeLoader.loadCape(file, frameMs);
    lastSource = ok ? null : file;
    // The shared cape is removed only when clearing the one last shared or found shared; failures
    // are ignored.
    if (ok && file == null && previous != null && previous.equals(lastKey) && CapeProvider.isAvailable()) {
      lastKey = null;
      CapeProvider.removeCape().exceptionally(e -> null);
    }
    // A new choice is uploaded at once rather than waiting out a retry delay.
    retryAt = 0;
    return ok;
  }

  /** Uploads the local cape, if any, once per distinct picture and frame time. */
  private static void shareCape() {
    if (CapeLoader.getBytes() == null || !CapeProvider.isAvailable() || System.currentTimeMillis() < retryAt) {
      return;
    }
    String key = currentKey();
    if (key.equals(lastKey)) {
      return;
    }
    // The shared cape already matches this one: skip the upload.
    CapeProvider.CapeInfo existing = CapeProvider.currentCape();
    // A single-frame cape matches whatever its frame time.
    if (existing != null
        && key.equals(existing.hash() + ":" + CapeLoader.getFrameMs())
        && (existing.frameCount() == 1 || existing.frameMs() == CapeLoader.getFrameMs())) {
      lastKey = key;
      return;
    }
    // Set before the upload so the following ticks do not start another; a failure clears it and
    // waits 60 s.
    lastKey = key;
    CapeProvider.uploadCape(CapeLoader.getBytes(), CapeLoader.getFrameMs()).whenComplete((ok, error) -> {
      if (error != null) {
        System.err.println("[amethyst] could not share your cape: " + CapeProvider.describe(error));
        class_310.method_1551().execute(() -> {
          lastKey = null;
          retryAt = System.currentTimeMillis() + 60_000;
        });
      }
    });
  }

  private static String currentKey() {
    byte[] bytes = CapeLoader.getBytes();
    // The hash is cached by array identity, so it is recomputed only when new bytes are loaded. A
    // key is 32 hex digits, then ":100" for 100 ms.
    if (bytes != lastBytes) {
      lastBytes = bytes;
      try {
        keyHash = HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 32);
      } catch (Exception e) {
        keyHash = "";
      }
    }
    return keyHash + ":" + CapeLoader.getFrameMs();
  }

  private static JsonObject getObject(JsonObject object, String name) {
    JsonElement value = object.get(name);
    return value == null || !value.isJsonObject() ? null : value.getAsJsonObject();
  }

  private static int getInt(JsonObject object, String name, int fallback) {
    JsonElement value = object.get(name);
    return value == null || value.isJsonNull() ? fallback : value.getAsInt();
  }
}
