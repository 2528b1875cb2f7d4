/*
 * Keeps the client signed in to a remote service and keeps per-player online and cape state fresh
 * for the current account. tick drives the work: when the account changes it signs in, either by
 * reusing a cached token from online.json or by signing a server challenge with the chat key; once
 * signed in, it sends presence on a timer and queues visible players into pendingLookups, then
 * sends them in batches whose replies fill statuses. Every authenticated call goes through send,
 * which attaches the bearer token and, on a 401, drops the session so a later tick signs in again.
 * Shared state sits in static volatile fields and concurrent collections, written both by the
 * caller of tick and by HTTP completion callbacks on the executor.
 */
package dev.amethyst.client.online;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.config.ClientSettings;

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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Client side of the Amethyst online service: signs in with a signature made
 * with the account's Minecraft chat key, then runs presence pings, player
 * lookups, cape and screenshot uploads.
 *
 * <p>Everything here is best-effort. Signing in needs the account's Minecraft
 * chat key: offline-mode accounts do not have one and then stay signed out.
 */
public final class OnlineService {
    /** Override with -Damethyst.online=URL. */
    public static final String serviceUrl = System.getProperty("amethyst.online",
            "https://online.example");

    /** A cape as the service describes it: image hash, frame count and frame duration. */
    public record CapeInfo(String hash, int frames, int frameMs) {}

    /**
     * checkedAt is the wall-clock time the lookup batch was sent; collectLookups compares it
     * against lookupTtlMs to decide when the player is due for another lookup.
     */
    private record PlayerStatus(boolean online, CapeInfo cape, long checkedAt) {}

    /**
     * JSON object keyed by the dashed account uuid, each entry holding a token and its expires
     * time in epoch milliseconds.
     */
    private static final Path tokenFile = ClientSettings.configDir.resolve("online.json");
    /**
     * Presence is resent every two minutes while signed in.
     */
    private static final long presenceIntervalMs = 2L * 60 * 1000;
    /**
     * Lookup results stay fresh for five minutes; a failed sign-in waits two minutes, or ten when
     * the account has no chat key.
     */
    private static final long lookupTtlMs = 5L * 60 * 1000, retryShortMs = 2L * 60 * 1000,
            retryNoKeyMs = 10L * 60 * 1000;

    /**
     * Two daemon threads run the blocking sign-in work and the HTTP client's callbacks; being
     * daemons, they do not keep the game process alive at exit.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        var thread = new Thread(r, "Amethyst online");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Only connecting is bounded here; request timeouts come from apiRequest or the individual
     * builders.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(executor)
            .build();
    private static final Gson gson = new Gson();

    /** uuid -> last known status (own entry is never touched; it is live). */
    private static final Map<UUID, PlayerStatus> statuses = new ConcurrentHashMap<>();
    /**
     * A set, so a player seen on every poll, or in both the tab list and the level, is queued only
     * once.
     */
    private static final Set<UUID> pendingLookups = ConcurrentHashMap.newKeySet();

    /**
     * Non-null exactly while a session is usable; send reads it once per request.
     */
    private static volatile String token;
    private static volatile UUID signedInId;
    private static volatile CapeInfo ownCape;
    private static volatile String statusText = "Not signed in";

    /** When signing in again is worth trying; stops busy retry loops on failures. */
    private static volatile long retryAfter;
    /**
     * The account with a sign-in in flight; it blocks a second attempt and lets a late completion
     * see that it has been superseded.
     */
    private static volatile UUID signingInId;

    /**
     * Millisecond timestamps of the last presence send, visibility poll and lookup flush; setting
     * one to zero makes the next tick act on it at once.
     */
    private static long lastPresence, lastPoll, lastLookup;

    private OnlineService() {}

    /** Human-readable sign-in state. */
    public static String getStatus() {
        return statusText;
    }

    public static boolean isSignedIn() {
        return token != null;
    }

    /** Keeps the online state in sync with the config; meant to be called regularly. */
    public static void tick(Minecraft minecraft) {
        // Clears the session only once, so repeated ticks with the feature off do not keep
        // rewriting the status.
        if (!ClientSettings.onlineEnabled) {
            if (token != null || !statuses.isEmpty()) {
                token = null;
                signedInId = null;
                ownCape = null;
                statuses.clear();
                statusText = "Online features are off";
            }
            return;
        }

        var self = minecraft.getUser().getProfileId();
        var now = System.currentTimeMillis();

        // Starts a sign-in only when this account is neither signed in nor being signed in and the
        // backoff has passed; for example, after a failure at time t, ticks before t + 120000 skip
        // this.
        if (!self.equals(signedInId) && !self.equals(signingInId) && now >= retryAfter) {
            signIn(minecraft, self);
        }
        // Nothing below runs until a token exists for the current account, so stale sessions and
        // in-flight sign-ins send no traffic.
        if (token == null || !self.equals(signedInId)) return;

        if (now - lastPresence > presenceIntervalMs) {
            lastPresence = now;
            sendPresence();
        }
        // Visibility is polled at most once a second and lookups are flushed at most every two
        // seconds, which keeps batches large and requests few.
        if (now - lastPoll > 1_000) {
            lastPoll = now;
            collectLookups(minecraft, now);
        }
        if (!pendingLookups.isEmpty() && now - lastLookup > 2_000) {
            lastLookup = now;
            flushLookups();
        }
    }

    /** Whether a player is known to run Amethyst online right now. */
    public static boolean isOnline(UUID uuid) {
        // The own account counts as online without a lookup; players never looked up count as
        // offline.
        if (uuid == null || token == null) return false;
        if (uuid.equals(signedInId)) return true;
        var status = statuses.get(uuid);
        return status != null && status.online;
    }

    /** A player's cape state, or null when they have none (or are unknown). */
    public static CapeInfo getCape(UUID uuid) {
        if (uuid == null || token == null) return null;
        if (uuid.equals(signedInId)) return ownCape;
        var status = statuses.get(uuid);
        return status == null ? null : status.cape;
    }

    /** The signed-in user's own cape, if any. */
    public static CapeInfo getOwnCape() {
        return token == null ? null : ownCape;
    }

    // ----- sign-in ---------------------------------------------------------

    private static void signIn(Minecraft minecraft, UUID self) {
        // Claim the attempt right away so later ticks do not start a second sign-in.
        signingInId = self;
        // Dropping the previous account's session and cached statuses keeps them from showing
        // under the new account.
        token = null;
        ownCape = null;
        statuses.clear();
        pendingLookups.clear();
        lastPresence = 0;
        var name = minecraft.getUser().getName();

        // A cached token skips the network entirely; applySession then zeroes lastPresence, so
        // presence goes out on a following tick.
        var saved = loadSavedToken(self);
        if (saved != null) {
            applySession(self, saved, "Online as " + name);
            return;
        }

        statusText = "Signing in…";

        // The service takes the account uuid without dashes.
        var compactId = compactUuid(self);
        // The key pair arrives as an optional; the signing work runs on the executor because
        // sendSync blocks.
        minecraft.getProfileKeyPairManager().prepareKeyPair().thenApplyAsync(keyPair -> {
            try {
                if (keyPair.isEmpty()) throw new NoChatKeyException();
                var pair = keyPair.get();
                var data = pair.publicKey().data();
                // The challenge request goes through sendSync, which attaches no token, since none
                // exists yet.
                var serverId = sendSync(HttpRequest.newBuilder(URI.create(serviceUrl + "/v1/auth/challenge"))
                        .GET()).get("serverId").getAsString();

                // Sign the challenge with the private half of the chat key pair.
                var pairing = Signature.getInstance("SHA256withRSA");
                pairing.initSign(pair.privateKey());
                // The signed bytes are the fixed prefix followed by serverId in UTF-8, and the
                // service must rebuild exactly these bytes to verify the signature.
                pairing.update(("amethyst-online:" + serverId).getBytes(StandardCharsets.UTF_8));

                var encoder = Base64.getEncoder();
                var request = new JsonObject();
                request.addProperty("uuid", compactId);
                request.addProperty("name", name);
                request.addProperty("serverId", serverId);
                // The public key, its expiry and the key signature let the service check that the
                // key belongs to the account before checking the challenge signature.
                request.addProperty("publicKey", encoder.encodeToString(data.key().getEncoded()));
                request.addProperty("expiresAt", data.expiresAt().toEpochMilli());
                request.addProperty("keySignature", encoder.encodeToString(data.keySignature()));
                request.addProperty("signature", encoder.encodeToString(pairing.sign()));
                return sendSync(jsonRequest("/v1/auth/key", request)).get("token").getAsString();
            } catch (NoChatKeyException e) {
                // Rethrown unwrapped, though the async stage still delivers it wrapped in a
                // CompletionException; the completion handler unwraps one level to tell the two
                // cases apart.
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor).whenComplete((tokenValue, error) -> {
            // A newer attempt for another account has taken over; this result no longer applies.
            if (!self.equals(signingInId)) return;
            // On failure the status explains why, retryAfter sets the backoff, and clearing
            // signingInId lets a later tick try again.
            if (error != null) {
                var cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                if (cause instanceof NoChatKeyException) {
                    statusText = "Offline: this account has no Minecraft chat key (offline account or chat disabled)";
                    retryAfter = System.currentTimeMillis() + retryNoKeyMs;
                } else {
                    statusText = "Offline: " + describeError(cause);
                    retryAfter = System.currentTimeMillis() + retryShortMs;
                }
                signingInId = null;
                return;
            }
            // The token is cached on disk before the session is installed, so the next start can
            // skip signing in.
            saveToken(self, tokenValue);
            applySession(self, tokenValue, "Online as " + name);
        });
    }

    /**
     * Carries no stack trace or suppressed exceptions; it only signals that there is no chat key.
     */
    private static final class NoChatKeyException extends RuntimeException {
        NoChatKeyException() { super("no chat key", null, false, false); }
    }

    /** Installs a session and schedules presence right away. */
    private static void applySession(UUID self, String tokenValue, String status) {
        token = tokenValue;
        signedInId = self;
        signingInId = null;
        statusText = status;
        // Presence now, not within two minutes.
        lastPresence = 0;
    }

    /** The service dropped the session: forget it so the next tick signs in again. */
    private static void reauthenticate() {
        // Runs on an HTTP callback thread after a 401; the cached entry is removed as well, so the
        // next sign-in cannot reuse the rejected token, and retryAfter is left unchanged.
        var had = signedInId;
        token = null;
        signedInId = null;
        if (had != null) saveToken(had, null);
        statusText = "Signing in again…";
    }

    // ----- token cache -----

    private static String loadSavedToken(UUID forUuid) {
        try {
            // Any missing file, unreadable JSON or absent field ends in null, and the caller then
            // signs in with the chat key.
            if (!Files.isRegularFile(tokenFile)) return null;
            var root = JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject();
            var entry = root.has(forUuid.toString()) ? root.getAsJsonObject(forUuid.toString()) : null;
            if (entry == null) return null;
            // Tokens with less than a day left are refused; one saved with a 29-day lifetime is
            // reused for roughly 28 days.
            if (entry.get("expires").getAsLong() < System.currentTimeMillis() + 24L * 60 * 60 * 1000) return null;
            return entry.get("token").getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized because sign-in completions and reauthenticate can write at the same time; the
     * file is re-read first so entries for other accounts survive.
     */
    private static synchronized void saveToken(UUID forUuid, String tokenValue) {
        try {
            var root = Files.isRegularFile(tokenFile)
                    ? JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject()
                    : new JsonObject();
            if (tokenValue == null) {
                root.remove(forUuid.toString());
            } else {
                var entry = new JsonObject();
                entry.addProperty("token", tokenValue);
                // The stored expiry is 29 days from the time of saving.
                entry.addProperty("expires", System.currentTimeMillis() + 29L * 24 * 60 * 60 * 1000);
                root.add(forUuid.toString(), entry);
            }
            Files.createDirectories(tokenFile.getParent());
            Files.writeString(tokenFile, gson.toJson(root));
        } catch (Exception e) {
            System.err.println("[amethyst] cannot save the online sign-in: " + e);
        }
    }

    // ----- presence and lookups -----

    private static String compactUuid(UUID uuid) {
        // Lookup bodies and reply keys use this dashless form.
        return uuid.toString().replace("-", "");
    }

    private static UUID parseUuid(String compact) {
        // Reinserts dashes as 8-4-4-4-rest; for example, 00112233445566778899aabbccddeeff becomes
        // 00112233-4455-6677-8899-aabbccddeeff.
        return UUID.fromString(compact.replaceFirst(
                "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5"));
    }

    private static CapeInfo parseCape(JsonElement element) {
        // A missing value or a non-object such as JSON null means no cape; an object missing a
        // field throws instead.
        if (element == null || !element.isJsonObject()) return null;
        var object = element.getAsJsonObject();
        return new CapeInfo(object.get("hash").getAsString(), object.get("frames").getAsInt(),
                object.get("frameMs").getAsInt());
    }

    private static void sendPresence() {
        var body = new JsonObject();
        // Reports the mod's own version, or a question mark when the mod container is not found.
        body.addProperty("version", FabricLoader.getInstance().getModContainer("amethyst")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        // The reply's cape replaces ownCape; failures are swallowed and presence is simply retried
        // after the next interval.
        send(jsonRequest("/v1/presence", body)).thenAccept(reply -> ownCape = parseCape(reply.get("cape")))
                .exceptionally(error -> null);
    }

    /** Queues lookups for every player currently visible in tab list or render distance. */
    private static void collectLookups(Minecraft minecraft, long now) {
        var visible = new ArrayList<UUID>();
        var connection = minecraft.getConnection();
        if (connection != null) {
            for (var entry : connection.getOnlinePlayers()) visible.add(entry.getProfile().id());
        }
        if (minecraft.level != null) {
            for (var player : minecraft.level.players()) visible.add(player.getUUID());
        }
        for (var uuid : visible) {
            // The own account is skipped because its state is live, and the queue stops growing at
            // 300 entries.
            if (uuid.equals(signedInId) || pendingLookups.size() >= 300) continue;
            var current = statuses.get(uuid);
            // For example, a player checked six minutes ago is past the five-minute lifetime and
            // is queued again.
            if (current == null || now - current.checkedAt > lookupTtlMs) pendingLookups.add(uuid);
        }
    }

    private static void flushLookups() {
        var batch = new ArrayList<UUID>();
        // Takes at most 200 uuids and removes them from the queue; the rest wait for the next
        // flush two seconds later.
        for (var iterator = pendingLookups.iterator(); iterator.hasNext() && batch.size() < 200; ) {
            batch.add(iterator.next());
            iterator.remove();
        }
        var body = new JsonObject();
        var array = new JsonArray();
        batch.forEach(uuid -> array.add(compactUuid(uuid)));
        body.add("uuids", array);
        // One timestamp is shared by the whole batch and taken before sending, so an entry's
        // lifetime counts from the request.
        var checkedAt = System.currentTimeMillis();
        send(jsonRequest("/v1/lookup", body)).thenAccept(reply -> {
            var users = reply.getAsJsonObject("users");
            for (var uuid : batch) {
                var entry = users.get(compactUuid(uuid));
                // Players absent from the reply are stored as offline with a timestamp, so they
                // are not asked about again until the lifetime runs out.
                if (entry == null || !entry.isJsonObject()) {
                    statuses.put(uuid, new PlayerStatus(false, null, checkedAt));
                    continue;
                }
                statuses.put(uuid, new PlayerStatus(entry.getAsJsonObject().get("online").getAsBoolean(),
                        parseCape(entry.getAsJsonObject().get("cape")), checkedAt));
            }
        }).exceptionally(error -> {
            // A failed batch also marks everyone offline for the lifetime, which keeps a failing
            // service from being asked again every two seconds.
            for (var uuid : batch) statuses.put(uuid, new PlayerStatus(false, null, checkedAt));
            return null;
        });
    }

    // ----- cape --------------------------------------------------------

    /** Uploads a PNG sheet as the user's cape; frameMs sets the frame duration. */
    public static CompletableFuture<CapeInfo> uploadCape(byte[] png, int frameMs) {
        // The frame duration travels in a header beside the raw PNG body, and the cape in the
        // reply becomes ownCape.
        return send(apiRequest("/v1/cape")
                .header("content-type", "image/png")
                .header("x-frame-ms", String.valueOf(frameMs))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(png)))
                .thenApply(reply -> ownCape = parseCape(reply.get("cape")));
    }

    public static CompletableFuture<Void> deleteCape() {
        return send(apiRequest("/v1/cape").DELETE()).thenAccept(reply -> ownCape = null);
    }

    // ----- screenshots -----------------------------------------------------

    /** Uploads a screenshot file; the reply carries its share url. */
    public static CompletableFuture<String> uploadScreenshot(Path png) {
        try {
            var bytes = Files.readAllBytes(png);
            return send(apiRequest("/v1/screenshots")
                    .header("content-type", "application/octet-stream")
                    .timeout(Duration.ofSeconds(60))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)))
                    .thenApply(reply -> reply.get("url").getAsString());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Accepts a short id or a full /s/ url. */
    public static CompletableFuture<Void> deleteScreenshot(String idOrUrl) {
        // Strips everything up to the last /s/ and everything from the first dot on; for example,
        // a url ending in /s/abc.png becomes abc.
        var id = idOrUrl.replaceAll("^.*/s/", "").replaceAll("\\..*$", "");
        return send(apiRequest("/v1/screenshots/" + id).DELETE()).thenAccept(reply -> {});
    }

    /** Downloads the published cape PNG for a hash. */
    public static CompletableFuture<byte[]> downloadCape(String hash) {
        // Goes straight to the HTTP client without a token, so it works signed out; any status
        // other than 200 fails the future.
        var request = HttpRequest.newBuilder(URI.create(serviceUrl + "/v1/capes/" + hash + ".png"))
                .timeout(Duration.ofSeconds(20)).GET().build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(reply -> {
            if (reply.statusCode() != 200) {
                throw new CompletionException(new IOException("cape download failed (" + reply.statusCode() + ")"));
            }
            return reply.body();
        });
    }

    // ----- HTTP plumbing -------------------------------------------------

    private static HttpRequest.Builder apiRequest(String path) {
        // Default 20-second timeout, which uploadScreenshot raises to 60 seconds.
        return HttpRequest.newBuilder(URI.create(serviceUrl + path)).timeout(Duration.ofSeconds(20))
                .header("user-agent", "AmethystClient");
    }

    private static HttpRequest.Builder jsonRequest(String path, JsonObject body) {
        return apiRequest(path).header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    /** Sends an authenticated request and parses the JSON reply (2xx otherwise an exception). */
    private static CompletableFuture<JsonObject> send(HttpRequest.Builder request) {
        // The token is read once, so a concurrent reauthenticate cannot change it between the null
        // check and the header.
        var activeToken = token;
        if (activeToken == null) {
            return CompletableFuture.failedFuture(new IOException("Not signed in to Amethyst online yet."));
        }
        var finalRequest = request.header("authorization", "Bearer " + activeToken).build();
        return httpClient.sendAsync(finalRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(reply -> {
                    // A 401 drops the session first; parseReply still fails the future, so the
                    // caller also sees the error.
                    if (reply.statusCode() == 401) reauthenticate();
                    return parseReply(reply);
                });
    }

    private static JsonObject sendSync(HttpRequest.Builder request) throws IOException, InterruptedException {
        var reply = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return parseReply(reply);
    }

    private static JsonObject parseReply(HttpResponse<String> reply) {
        JsonObject body;
        try {
            // The body is parsed before the status is checked, so an error reply's error field can
            // become the message; a non-JSON reply reports only its status code.
            body = JsonParser.parseString(reply.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new CompletionException(new IOException("The Amethyst service sent an unexpected reply ("
                    + reply.statusCode() + ")."));
        }
        // Integer division accepts any 2xx status; for example, 204 / 100 is 2.
        if (reply.statusCode() / 100 != 2) {
            throw new CompletionException(new IOException(
                    body.has("error") ? body.get("error").getAsString() : "Request failed (" + reply.statusCode() + ")."));
        }
        return body;
    }

    /** Friendly one-liners for the common network failures. */
    public static String describeError(Throwable error) {
        while (error instanceof CompletionException && error.getCause() != null) error = error.getCause();
        if (error instanceof ConnectException || error instanceof HttpConnectTimeoutException) {
            return "cannot reach the Amethyst service";
        }
        // Falls back to the exception's class name when it has no message.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
