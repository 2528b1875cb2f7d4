/*
 * Keeps a per-account session with the online service and builds presence reports, player lookups,
 * and cape and screenshot calls on top of it. tick drives everything from the game side. It starts
 * signIn when the client's account matches neither the signed-in nor the pending account and the
 * retry time has passed. After that it sends presence, queues the UUIDs of listed and nearby
 * players, and flushes them in batches, each on its own interval. signIn first tries the token
 * cached in online.json; otherwise it signs a fetched challenge and trades it for a token, which
 * applySession installs. Authed calls go through sendAuthed, and a 401 reply clears the session so
 * a later tick signs in again.
 */
package dev.amethyst.client.online;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dev.amethyst.client.config.ClientConfig;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7427;
import net.minecraft.class_7428;

/**
 * Client side of the Amethyst online service.
 *
 * Sign-in signs a challenge from the service with the player's Minecraft chat profile key and sends
 * the signature together with the public key; the service answers with a token, which is cached on
 * disk per Minecraft account and reused until it is close to expiring.
 *
 * Network work runs on a small background pool; tick() drives presence reports and throttled
 * lookups of which nearby players are online and which capes they wear.
 */
public final class OnlineService {
    /** The service base URL. Overridable via the amethyst.online system property. */
    public static final String serviceUrl =
            System.getProperty("amethyst.online", "https://online-service.example");
    /**
     * Holds one JSON object keyed by account UUID string; each entry has a token and an expires
     * time in epoch millis.
     */
    private static final Path tokenFile = ClientConfig.directory.resolve("online.json");

    /**
     * Presence is re-sent every two minutes, and a lookup result counts as fresh for five minutes
     * before its player is queued again.
     */
    private static final long presenceIntervalMs = 120_000;
    private static final long lookupCacheMs = 300_000;

    /**
     * Two daemon threads, so they do not keep the JVM alive at exit. The HttpClient's async work
     * and signIn's blocking requests share this pool.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Amethyst online");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Only the connect phase is bounded here; apiRequest and downloadCape set per-request
     * timeouts.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(executor)
            .build();
    private static final Gson gson = new Gson();

    /** A player's cape as the service sees it: content hash plus frame count and frame duration. */
    public record CapeInfo(String hash, int frames, int frameMs) {}
    /**
     * checkedAt is the time the lookup request was sent, not when the reply arrived, because
     * flushLookups captures it before sending.
     */
    private record PlayerState(boolean online, CapeInfo cape, long checkedAt) {}

    private static final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    /**
     * A set, so a player seen both in the tab list and in the world is queued once.
     */
    private static final Set<UUID> pendingLookups = ConcurrentHashMap.newKeySet();

    /**
     * token is null whenever there is no session. signedInUuid is the account the token belongs
     * to. pendingUuid is the account whose sign-in is in flight, which stops tick from starting a
     * second one. retryAfter is the epoch millis before which no new attempt starts.
     */
    private static volatile String token;
    private static volatile UUID signedInUuid;
    private static volatile UUID pendingUuid;
    private static volatile CapeInfo localCape;
    private static volatile String status = "Not signed in";
    private static volatile long retryAfter;
    /**
     * Throttle timestamps for tick; a value of zero makes the matching step fire on the next tick.
     */
    private static long lastPresenceMs;
    private static long lastRefreshMs;
    private static long lastLookupMs;

    private OnlineService() {}

    public static String getStatus() {
        return status;
    }

    public static boolean isSignedIn() {
        return token != null;
    }

    public static void tick(class_310 client) {
        if (!ClientConfig.onlineFeatures) {
            // The toggle is off: silently drop any session (and its polling) and do nothing else.
            if (token != null || !playerStates.isEmpty()) {
                token = null;
                signedInUuid = null;
                localCape = null;
                playerStates.clear();
                status = "Online features are off";
            }
            return;
        }
        // After a failed sign-in, pendingUuid is null and retryAfter lies in the future, so this
        // stays false until the wait ends.
        UUID account = client.method_1548().method_44717();
        long now = System.currentTimeMillis();
        if (!account.equals(signedInUuid) && !account.equals(pendingUuid) && now >= retryAfter) {
            signIn(client, account);
        }
        // Everything below needs a session for the account in use now. While a sign-in for a newly
        // switched account is pending, nothing else runs.
        if (token == null || !account.equals(signedInUuid)) return;

        // applySession zeroes lastPresenceMs, so the first tick after sign-in reports presence at
        // once.
        if (now - lastPresenceMs > presenceIntervalMs) {
            lastPresenceMs = now;
            sendPresence();
        }
        // Queueing runs at most once a second and flushing at most once every two seconds. At most
        // one batch of up to 200 UUIDs goes out per two seconds.
        if (now - lastRefreshMs > 1_000) {
            lastRefreshMs = now;
            queueLookups(client, now);
        }
        if (!pendingLookups.isEmpty() && now - lastLookupMs > 2_000) {
            lastLookupMs = now;
            flushLookups();
        }
    }

    /**
     * The signed-in player always counts as online; others count only when a lookup reported them
     * online.
     */
    public static boolean isOnline(UUID player) {
        if (player == null || token == null) return false;
        if (player.equals(signedInUuid)) return true;
        PlayerState state = playerStates.get(player);
        return state != null && state.online;
    }

    /**
     * The local cape comes from presence and upload replies, not lookups, because queueLookups
     * skips the signed-in UUID.
     */
    public static CapeInfo getCape(UUID player) {
        if (player == null || token == null) return null;
        if (player.equals(signedInUuid)) return localCape;
        PlayerState state = playerStates.get(player);
        return state == null ? null : state.cape;
    }

    public static CapeInfo getLocalCape() {
        return token == null ? null : localCape;
    }

    private static void signIn(class_310 client, UUID account) {
        // pendingUuid is set first so ticks during the sign-in do not start another one. Clearing
        // the old state keeps the previous account's data from being shown.
        pendingUuid = account;
        token = null;
        localCape = null;
        playerStates.clear();
        pendingLookups.clear();
        lastPresenceMs = 0;

        String username = client.method_1548().method_1676();
        // A cached token is applied at once without any network call. If the service no longer
        // accepts it, the first authed call gets a 401 and resetSession sends tick back through
        // sign-in.
        String cached = readCachedToken(account);
        if (cached != null) {
            applySession(account, cached, "Online as " + username);
            return;
        }
        status = "Signing in…";
        String uuid = compactUuid(account);
        // The key future yields an optional; an empty one raises NoChatKeyException, which
        // whenComplete turns into a longer retry delay. The work runs on the pool, so the blocking
        // requests below do not tie up the thread that completes the key future.
        client.method_43590().method_46522().thenApplyAsync(key -> {
            if (key.isEmpty()) throw new NoChatKeyException();
            try {
                class_7427 keyPair = key.get();
                class_7428.class_7443 data = keyPair.comp_742().comp_767();
                // The two requests run in a fixed order: the challenge supplies the serverId that
                // is both signed and sent back in the key request.
                JsonObject challenge = sendBlocking(HttpRequest.newBuilder(
                        URI.create(serviceUrl + "/v1/auth/challenge")).GET());
                String serverId = challenge.get("serverId").getAsString();

                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(keyPair.comp_741());
                // The signed bytes are the fixed prefix plus the serverId in UTF-8; for a serverId
                // of abc that is "amethyst-online:abc".
                signature.update(("amethyst-online:" + serverId).getBytes(StandardCharsets.UTF_8));

                var b64 = Base64.getEncoder();
                JsonObject body = new JsonObject();
                body.addProperty("uuid", uuid);
                body.addProperty("name", username);
                body.addProperty("serverId", serverId);
                // Public key bytes and keySignature are sent Base64-encoded, and the key expiry as
                // epoch millis.
                body.addProperty("publicKey", b64.encodeToString(data.comp_770().getEncoded()));
                body.addProperty("expiresAt", data.comp_769().toEpochMilli());
                body.addProperty("keySignature", b64.encodeToString(data.comp_771()));
                body.addProperty("signature", b64.encodeToString(signature.sign()));

                JsonObject reply = sendBlocking(jsonRequest("/v1/auth/key", body));
                return reply.get("token").getAsString();
            } catch (Exception exception) {
                // Checked exceptions are wrapped so the lambda can throw them; whenComplete
                // unwraps one level.
                throw new CompletionException(exception);
            }
        }, executor).whenComplete((newToken, error) -> {
            if (error != null) {
                Throwable cause = error instanceof CompletionException && error.getCause() != null
                        ? error.getCause() : error;
                boolean noKey = cause instanceof NoChatKeyException;
                status = noKey
                        ? "Offline: this account has no Minecraft chat key (offline account or chat disabled)"
                        : "Offline: " + describeError(cause);
                // A missing chat key is retried later than other sign-in errors.
                retryAfter = System.currentTimeMillis() + (noKey ? 600_000 : 120_000);
                // Clearing pendingUuid lets tick try again once retryAfter passes. signedInUuid
                // stays null, so tick keeps returning early meanwhile.
                pendingUuid = null;
                return;
            }
            // The token is written to disk before it is installed, so a restart can reuse it.
            saveToken(account, newToken);
            applySession(account, newToken, "Online as " + username);
        });
    }

    /** The signed-in Minecraft account has no chat-profile key (offline accounts, disabled chat). */
    private static final class NoChatKeyException extends RuntimeException {
        NoChatKeyException() {
            // The two false flags turn off suppression and stack-trace capture; the exception is
            // only tested with instanceof.
            super("no chat key", null, false, false);
        }
    }

    /**
     * Zeroing lastPresenceMs makes the next tick send presence straight away for the new session.
     */
    private static void applySession(UUID account, String newToken, String newStatus) {
        token = newToken;
        signedInUuid = account;
        pendingUuid = null;
        status = newStatus;
        lastPresenceMs = 0;
    }

    /** The token was rejected: drop it so the next tick re-runs the signed sign-in. */
    private static void resetSession() {
        // The account is captured before clearing so its cached entry can be removed; otherwise
        // readCachedToken would hand the rejected token back. With signedInUuid null and
        // pendingUuid not set, the next tick past retryAfter signs in again.
        UUID account = signedInUuid;
        token = null;
        signedInUuid = null;
        if (account != null) saveToken(account, null);
        status = "Signing in again…";
    }

    private static String readCachedToken(UUID account) {
        try {
            if (!Files.isRegularFile(tokenFile)) return null;
            JsonObject root = JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject();
            JsonObject entry = root.has(account.toString()) ? root.getAsJsonObject(account.toString()) : null;
            // A token counts as missing once it is within one day (86_400_000 ms) of its stored
            // expiry. A token saved with 29 days is therefore reused for about 28. A missing
            // expires field throws and falls into the catch.
            if (entry == null || entry.get("expires").getAsLong() < System.currentTimeMillis() + 86_400_000) {
                return null;
            }
            return entry.get("token").getAsString();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Synchronized because this read-modify-write of the shared file can run on several pool
     * threads, from sign-in completions and from resetSession.
     */
    private static synchronized void saveToken(UUID account, String newToken) {
        try {
            JsonObject root = Files.isRegularFile(tokenFile)
                    ? JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject()
                    : new JsonObject();
            if (newToken == null) {
                root.remove(account.toString());
            } else {
                JsonObject entry = new JsonObject();
                entry.addProperty("token", newToken);
                // The expiry is a local estimate of now plus 29 days; it is not taken from the
                // service reply.
                entry.addProperty("expires", System.currentTimeMillis() + 29L * 86_400_000);
                root.add(account.toString(), entry);
            }
            Files.createDirectories(tokenFile.getParent());
            // The whole file is rewritten, but other accounts' entries survive because root was
            // read from it first.
            Files.writeString(tokenFile, gson.toJson(root));
        } catch (Exception exception) {
            // A failed save is only logged; the in-memory session still applies.
            System.err.println("[amethyst] cannot save the online sign-in: " + exception);
        }
    }

    /**
     * Drops the dashes, for example 123e4567-e89b-12d3-a456-426614174000 becomes
     * 123e4567e89b12d3a456426614174000. This form is used in lookup bodies and as reply keys.
     */
    private static String compactUuid(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    private static UUID parseUuid(String compact) {
        // Reinserts dashes after the 8th, 12th, 16th and 20th hex digits, reversing compactUuid.
        return UUID.fromString(compact.replaceFirst(
                "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                "$1-$2-$3-$4-$5"));
    }

    private static CapeInfo parseCape(JsonElement element) {
        // A missing or non-object element, such as JSON null, means no cape. An object lacking
        // hash, frames or frameMs throws instead.
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        return new CapeInfo(
                object.get("hash").getAsString(),
                object.get("frames").getAsInt(),
                object.get("frameMs").getAsInt());
    }

    private static void sendPresence() {
        JsonObject body = new JsonObject();
        // Falls back to "?" when no mod container with that id is found.
        body.addProperty("version", FabricLoader.getInstance().getModContainer("amethyst")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("?"));
        // Failures are swallowed, and localCape keeps its previous value until a later presence
        // reply.
        sendAuthed(jsonRequest("/v1/presence", body)).thenAccept(reply ->
                localCape = parseCape(reply.get("cape"))).exceptionally(error -> null);
    }

    private static void queueLookups(class_310 client, long now) {
        List<UUID> wanted = new ArrayList<>();
        class_634 network = client.method_1562();
        if (network != null) {
            for (class_640 entry : network.method_2880()) {
                wanted.add(entry.method_2966().id());
            }
        }
        if (client.field_1687 != null) {
            for (class_742 player : client.field_1687.method_18456()) {
                wanted.add(player.method_5667());
            }
        }
        for (UUID uuid : wanted) {
            // The signed-in UUID is never looked up. Once 300 UUIDs are pending, the rest are
            // skipped until a flush drains the set.
            if (uuid.equals(signedInUuid) || pendingLookups.size() >= 300) continue;
            PlayerState known = playerStates.get(uuid);
            // A player checked at time t is queued again only once now minus t exceeds 300_000 ms.
            if (known == null || now - known.checkedAt > lookupCacheMs) {
                pendingLookups.add(uuid);
            }
        }
    }

    private static void flushLookups() {
        List<UUID> boundary = new ArrayList<>();
        var iterator = pendingLookups.iterator();
        // Takes up to 200 UUIDs and removes them from the pending set as it goes; anything beyond
        // 200 waits for a later flush.
        while (iterator.hasNext() && boundary.size() < 200) {
            boundary.add(iterator.next());
            iterator.remove();
        }
        JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        boundary.forEach(uuid -> array.add(compactUuid(uuid)));
        body.add("uuids", array);
        // Captured before sending; this becomes checkedAt for every player in the batch.
        long now = System.currentTimeMillis();
        sendAuthed(jsonRequest("/v1/lookup", body)).thenAccept(reply -> {
            JsonObject users = reply.getAsJsonObject("users");
            for (UUID uuid : boundary) {
                JsonElement entry = users.get(compactUuid(uuid));
                // A UUID absent from the reply is stored as offline without a cape, so it is not
                // queued again until its entry ages out.
                if (entry == null || !entry.isJsonObject()) {
                    playerStates.put(uuid, new PlayerState(false, null, now));
                    continue;
                }
                playerStates.put(uuid, new PlayerState(
                        entry.getAsJsonObject().get("online").getAsBoolean(),
                        parseCape(entry.getAsJsonObject().get("cape")), now));
            }
        }).exceptionally(error -> {
            // A failed request marks the whole batch offline with the send time. Those players are
            // retried only after lookupCacheMs, not on every flush.
            for (UUID uuid : boundary) playerStates.put(uuid, new PlayerState(false, null, now));
            return null;
        });
    }

    public static CompletableFuture<CapeInfo> uploadCape(byte[] png, int frameMs) {
        // The frame duration travels as a header next to the raw PNG body, and the reply's cape
        // becomes localCape.
        return sendAuthed(apiRequest("/v1/cape")
                .header("content-type", "image/png")
                .header("x-frame-ms", String.valueOf(frameMs))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(png))).thenApply(reply -> {
            localCape = parseCape(reply.get("cape"));
            return localCape;
        });
    }

    public static CompletableFuture<Void> deleteCape() {
        // localCape is cleared only after the service confirms the delete.
        return sendAuthed(apiRequest("/v1/cape").DELETE()).thenAccept(reply -> localCape = null);
    }

    /** Uploads a screenshot file and returns the URL the service gave it. */
    public static CompletableFuture<String> uploadScreenshot(java.nio.file.Path file) {
        try {
            // The file is read on the caller's thread, and a read error comes back as a failed
            // future, so callers see every error the same way.
            byte[] png = Files.readAllBytes(file);
            return sendAuthed(apiRequest("/v1/screenshots")
                    .header("content-type", "application/octet-stream")
                    .timeout(Duration.ofSeconds(60))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(png)))
                    .thenApply(reply -> reply.get("url").getAsString());
        } catch (java.io.IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /** Deletes one of your own uploaded screenshots, by the URL (or bare key) the upload returned. */
    public static CompletableFuture<Void> deleteScreenshot(String urlOrKey) {
        // Strips everything up to the last /s/ and then everything from the first dot. For example
        // ".../s/abc123.png" becomes abc123, and a bare abc123 passes through unchanged.
        String key = urlOrKey.replaceAll("^.*/s/", "").replaceAll("\\..*$", "");
        return sendAuthed(apiRequest("/v1/screenshots/" + key).DELETE()).thenAccept(reply -> {});
    }

    /** Downloads a cape's PNG bytes; this request carries no token. */
    public static CompletableFuture<byte[]> downloadCape(String hash) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl + "/v1/capes/" + hash + ".png"))
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(reply -> {
            // Any status other than 200 fails the future; only the raw body bytes are returned.
            if (reply.statusCode() != 200) {
                throw new CompletionException(new IOException("cape download failed (" + reply.statusCode() + ")"));
            }
            return reply.body();
        });
    }

    private static HttpRequest.Builder apiRequest(String path) {
        return HttpRequest.newBuilder(URI.create(serviceUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("user-agent", "AmethystClient");
    }

    private static HttpRequest.Builder jsonRequest(String path, JsonObject body) {
        return apiRequest(path)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    private static CompletableFuture<JsonObject> sendAuthed(HttpRequest.Builder request) {
        // The token is read once, so the null check and the header use the same value even if
        // another thread clears it. Without a token the call fails without touching the network.
        String bearer = token;
        if (bearer == null) {
            return CompletableFuture.failedFuture(new IOException("Not signed in to Amethyst online yet."));
        }
        HttpRequest built = request.header("authorization", "Bearer " + bearer).build();
        return httpClient.sendAsync(built, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    // A 401 drops the session, but parseReply still runs and throws for the
                    // non-2xx status, so the caller also sees a failure.
                    if (response.statusCode() == 401) resetSession();
                    return parseReply(response);
                });
    }

    private static JsonObject sendBlocking(HttpRequest.Builder request) throws IOException, InterruptedException {
        // Blocks the calling thread; the shown code calls it only inside signIn's pool task.
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return parseReply(response);
    }

    /**
     * Parsing comes before the status check. A non-JSON body or a JSON array fails with the status
     * code, and an error reply such as 500 with an error field fails with that text.
     */
    private static JsonObject parseReply(HttpResponse<String> response) {
        JsonObject object;
        try {
            object = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new CompletionException(new IOException(
                    "The Amethyst service sent an unexpected reply (" + response.statusCode() + ")."));
        }
        if (response.statusCode() / 100 != 2) {
            throw new CompletionException(new IOException(object.has("error")
                    ? object.get("error").getAsString()
                    : "Request failed (" + response.statusCode() + ")."));
        }
        return object;
    }

    public static String describeError(Throwable error) {
        // Unwraps nested CompletionExceptions down to the first real cause. Connection failures
        // and connect timeouts get a fixed message; anything else gives its message, or its simple
        // class name when the message is null.
        while (error instanceof CompletionException exception && exception.getCause() != null) {
            error = exception.getCause();
        }
        if (error instanceof ConnectException || error instanceof HttpConnectTimeoutException) {
            return "cannot reach the Amethyst service";
        }
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
