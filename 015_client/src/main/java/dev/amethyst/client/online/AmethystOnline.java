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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7427;
import net.minecraft.class_7428;

/**
 * Client of the Amethyst online service. Signs in by signing a challenge
 * from the service with the account's Minecraft chat key. The resulting
 * bearer drives a presence heartbeat every two minutes, a player lookup,
 * the cape and screenshot storage and the friends/shares sync.
 */
public final class AmethystOnline {
	/** The base URL. Overridable for development ({@code -Damethyst.online=...}). */
	public static final String baseUrl = System.getProperty("amethyst.online",
		"https://online.example");

	private static final Path tokenFile = dev.amethyst.client.config.SettingsManager.configDir.resolve("online.json");
	private static final long presenceIntervalMs = 120_000;
	private static final long lookupMaxAgeMs = 300_000;
	/**
	 * There are two daemon threads, shared by the HTTP client and the sign-in work. Being daemon
	 * threads, they do not keep the JVM alive when the game exits.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2, task -> {
		Thread thread = new Thread(task, "Amethyst online");
		thread.setDaemon(true);
		return thread;
	});
	private static final HttpClient http = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.executor(executor)
		.build();
	private static final Gson gson = new Gson();

	/** A resolved cape: the content hash to fetch and the animation timing. */
	public record CapeInfo(String hash, int frames, int frameMs) {}

	private record CachedStatus(boolean online, CapeInfo cape, long fetchedAt) {}

	/** Cached lookup results, and the players queued for the next lookup. */
	private static final Map<UUID, CachedStatus> statuses = new ConcurrentHashMap<>();
	private static final Set<UUID> pendingLookups = ConcurrentHashMap.newKeySet();

	private static volatile String token;
	private static volatile UUID accountId;
	private static volatile UUID pendingId;
	private static volatile CapeInfo cape;
	private static volatile String statusText = "Not signed in";
	private static volatile long retryAfter;
	private static long lastPresence;
	private static long lastPoll;
	private static long lastLookup;

	private AmethystOnline() {}

	/** One-line summary of the connection, for the settings screen. */
	public static String getStatus() {
		return statusText;
	}

	/** True once a bearer exists for sync calls. */
	public static boolean isSignedIn() {
		return token != null;
	}

	/** Housekeeping: sign in on account switch, then heartbeat and lookups. */
	public static void tick(class_310 minecraft) {
		if (!dev.amethyst.client.config.SettingsManager.online) {
			// Clearing happens once. After that, token is null, statuses is empty and the status
			// text says the features are off, so later ticks return straight away.
			if (token != null || !statuses.isEmpty() || !"Online features are off".equals(statusText)) {
				token = null;
				accountId = null;
				cape = null;
				statuses.clear();
				statusText = "Online features are off";
			}
			return;
		}

		UUID account = minecraft.method_1548().method_44717();
		long now = System.currentTimeMillis();
		// A new sign-in starts only for an account that is neither signed in nor already being
		// signed in, and only once the retry delay has passed. pendingId is what stops every tick
		// from starting another challenge while one is still running.
		if (!account.equals(accountId) && !account.equals(pendingId) && (now >= retryAfter)) {
			signIn(minecraft, account);
		}

		// Until sign-in completes, or while another account is active, no heartbeat or lookup
		// runs.
		if (token == null || !account.equals(accountId)) return;

		// lastPresence of 0 makes the heartbeat due at the next tick.
		if (now - lastPresence > presenceIntervalMs) {
			lastPresence = now;
			sendPresence();
		}

		// Poll once a second rather than event-by-event, which bounds the work per frame.
		if (now - lastPoll > 1_000) {
			lastPoll = now;
			gatherPlayers(minecraft, now);
		}
		if (!pendingLookups.isEmpty() && now - lastLookup > 2_000) {
			lastLookup = now;
			flushLookups();
		}
	}

	/** Cached presence for a player; unknown players count as offline. */
	public static boolean isOnline(UUID player) {
		if (player == null || token == null) return false;
		// Once signed in, the own account always reports online, without a lookup.
		if (player.equals(accountId)) return true;

		CachedStatus cached = statuses.get(player);
		return cached != null && cached.online;
	}

	/** Cached cape for a player, or null. */
	public static CapeInfo getCape(UUID player) {
		if (player == null || token == null) return null;
		if (player.equals(accountId)) return cape;

		CachedStatus cached = statuses.get(player);
		return cached == null ? null : cached.cape;
	}

	/** This client's own current cape. */
	public static CapeInfo getOwnCape() {
		return token == null ? null : cape;
	}

	// --- sign-in ---------------------------------------------------------------

	private static void signIn(class_310 minecraft, UUID account) {
		// pendingId is set first so that the next tick skips this account. The previous account's
		// bearer, cape and cached statuses are dropped so they are never reported for the new
		// account.
		pendingId = account;
		token = null;
		cape = null;
		statuses.clear();
		pendingLookups.clear();
		lastPresence = 0;

		String name = minecraft.method_1548().method_1676();
		String saved = loadSavedToken(account);
		if (saved != null) {
			completeSignIn(account, saved, "Online as " + name);
			return;
		}

		statusText = "Signing in…";
		String compactUuid = compactUuid(account);
		minecraft.method_43590().method_46522().thenApplyAsync(key -> {
			try {
				if (key.isEmpty()) throw new NoChatKeyException();
				class_7427 data = key.get();
				class_7428.class_7443 profile = data.comp_742().comp_767();

				// The signed skin property, passed on untouched.
				JsonObject textures = null;
				// This runs on the executor thread, so the blocking sendSync calls do not stall
				// the caller of tick.
				for (var property : sendSync(HttpRequest
					.newBuilder(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + compactUuid + "?unsigned=false")).GET())
					.getAsJsonArray("properties")) {
					// Only the "textures" property is kept, and a later match replaces an earlier
					// one. If none is found, textures stays null and Gson adds it as a JSON null.
					if ("textures".equals(property.getAsJsonObject().get("name").getAsString())) {
						textures = property.getAsJsonObject();
					}
				}

				String serverId = sendSync(HttpRequest.newBuilder(URI.create(baseUrl + "/v1/auth/challenge")).GET())
					.get("serverId").getAsString();
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initSign(data.comp_741());
				// The signed bytes are this prefix plus serverId in UTF-8. Changing either the
				// prefix or the charset changes what the signature covers.
				signature.update(("amethyst-online:" + serverId).getBytes(StandardCharsets.UTF_8));

				Base64.Encoder b64 = Base64.getEncoder();
				JsonObject body = new JsonObject();
				body.addProperty("uuid", compactUuid);
				body.addProperty("name", name);
				body.addProperty("serverId", serverId);
				body.addProperty("publicKey", b64.encodeToString(profile.comp_770().getEncoded()));
				body.addProperty("expiresAt", profile.comp_769().toEpochMilli());
				body.addProperty("keySignature", b64.encodeToString(profile.comp_771()));
				body.addProperty("signature", b64.encodeToString(signature.sign()));
				body.add("textures", textures);

				return sendSync(newPostRequest("/v1/auth/key", body)).get("token").getAsString();
			} catch (NoChatKeyException e) {
				throw e;
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, executor).whenComplete((bearer, failure) -> {
			// A newer attempt for another account has taken over; this result no longer applies.
			if (!account.equals(pendingId)) return;
			if (failure != null) {
				// Only one CompletionException level is unwrapped, which is enough for what the
				// lambda above throws.
				Throwable real = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
				boolean noKey = real instanceof NoChatKeyException;
				statusText = noKey
					? "Offline: this account has no Minecraft chat key (offline account or chat disabled)"
					: "Offline: " + describeError(real);
				// Key-less accounts wait ten minutes before retrying, others two.
				retryAfter = System.currentTimeMillis() + (noKey ? 10 * 60_000 : 2 * 60_000);
				pendingId = null;
				return;
			}

			saveToken(account, bearer);
			completeSignIn(account, bearer, "Online as " + name);
		});
	}

	/** Thrown when Minecraft has no chat key for the account (offline accounts, chat disabled). */
	private static final class NoChatKeyException extends RuntimeException {
		NoChatKeyException() {
			// There is no cause, no suppression and no stack trace. This failure is an expected
			// outcome, not a bug.
			super("no chat key", null, false, false);
		}
	}

	private static void completeSignIn(UUID account, String bearer, String text) {
		token = bearer;
		accountId = account;
		pendingId = null;
		statusText = text;
		lastPresence = 0; // heartbeat immediately rather than two minutes in
	}

	/** The service rejected the bearer: drop it so the next tick signs in again. */
	private static void expireSession() {
		UUID account = accountId;
		token = null;
		accountId = null;
		// The stored entry is removed so that the next sign-in does not load the rejected bearer
		// again.
		if (account != null) saveToken(account, null);
		statusText = "Signing in again…";
	}

	private static String loadSavedToken(UUID account) {
		try {
			if (!Files.isRegularFile(tokenFile)) return null;
			JsonObject file = JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject();
			JsonObject entry = file.has(account.toString()) ? file.getAsJsonObject(account.toString()) : null;
			// A saved token counts as unusable one day (86_400_000 ms) before it expires. A 29-day
			// entry is therefore reused for at most 28 days. A missing or non-numeric "expires",
			// or a corrupt file, ends in the catch and gives null.
			if (entry == null || entry.get("expires").getAsLong() < System.currentTimeMillis() + 86_400_000L) {
				return null;
			}
			return entry.get("token").getAsString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This is synchronized because it is a read-modify-write of the shared file. It is reached
	 * from the sign-in completion and from HTTP response threads.
	 */
	private static synchronized void saveToken(UUID account, String bearer) {
		try {
			// Reading the existing file first keeps the entries of other accounts.
			JsonObject file = Files.isRegularFile(tokenFile)
				? JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject()
				: new JsonObject();
			if (bearer == null) {
				file.remove(account.toString());
			} else {
				JsonObject entry = new JsonObject();
				entry.addProperty("token", bearer);
				// The saved token is treated as valid for 29 days.
				entry.addProperty("expires", System.currentTimeMillis() + 29L * 86_400_000L);
				file.add(account.toString(), entry);
			}
			Files.createDirectories(tokenFile.getParent());
			dev.amethyst.client.config.SafeFileWriter.writeAtomically(tokenFile, gson.toJson(file));
		} catch (Exception e) {
			// A failed save is only logged. The sign-in still takes effect in memory for this
			// session.
			System.err.println("[amethyst] cannot save the online sign-in: " + e);
		}
	}

	// --- helpers ---------------------------------------------------------------

	private static String compactUuid(UUID account) {
		// For example, 123e4567-e89b-12d3-a456-426614174000 becomes
		// 123e4567e89b12d3a456426614174000.
		return account.toString().replace("-", "");
	}

	private static UUID parseUuid(String compact) {
		return UUID.fromString(compact.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5"));
	}

	private static CapeInfo parseCape(JsonElement element) {
		if (element == null || !element.isJsonObject()) return null;
		JsonObject cape = element.getAsJsonObject();
		// A missing hash, frames or frameMs field throws. Inside a lookup, that fails the whole
		// batch.
		return new CapeInfo(cape.get("hash").getAsString(), cape.get("frames").getAsInt(), cape.get("frameMs").getAsInt());
	}

	private static void sendPresence() {
		JsonObject body = new JsonObject();
		body.addProperty("version", FabricLoader.getInstance().getModContainer("amethyst")
			.map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("?"));
		// Every heartbeat replaces the own cape. A reply without a cape object clears it.
		sendAuthed(newPostRequest("/v1/presence", body))
			.thenAccept(response -> cape = parseCape(response.get("cape")))
			.exceptionally(e -> null); // failures are ignored; the next heartbeat tries again
	}

	/** Queues lookups for players in the tab list and the loaded world whose status is missing or stale. */
	private static void gatherPlayers(class_310 minecraft, long now) {
		List<UUID> ids = new ArrayList<>();
		class_634 connection = minecraft.method_1562();
		if (connection != null) {
			for (class_640 entry : connection.method_2880()) {
				ids.add(entry.method_2966().id());
			}
		}
		if (minecraft.field_1687 != null) {
			for (class_742 player : minecraft.field_1687.method_18456()) {
				ids.add(player.method_5667());
			}
		}

		for (UUID id : ids) {
			// Own account is skipped because isOnline and getCape answer it directly. The queue is
			// capped at 300. Once the cap is reached, every remaining id is skipped.
			if (id.equals(accountId) || pendingLookups.size() >= 300) continue;
			CachedStatus cached = statuses.get(id);
			// Misses are cached too: a non-user costs one lookup per five minutes.
			if (cached != null && now - cached.fetchedAt <= lookupMaxAgeMs) continue;
			// The set removes duplicates, so a player in both the tab list and the world is queued
			// once.
			pendingLookups.add(id);
		}
	}

	private static void flushLookups() {
		List<UUID> batch = new ArrayList<>();
		Iterator<UUID> iterator = pendingLookups.iterator();
		// Each request carries at most 200 ids. With the 300 cap, a full queue drains in two
		// flushes, 2 s apart.
		while (iterator.hasNext() && batch.size() < 200) {
			batch.add(iterator.next());
			iterator.remove();
		}

		JsonObject body = new JsonObject();
		JsonArray ids = new JsonArray();
		batch.forEach(id -> ids.add(compactUuid(id)));
		body.add("uuids", ids);

		// The timestamp is taken when the request is sent, so the five-minute age counts from the
		// request and not from the reply.
		long now = System.currentTimeMillis();
		sendAuthed(newPostRequest("/v1/lookup", body)).thenAccept(response -> {
			JsonObject users = response.getAsJsonObject("users");
			for (UUID id : batch) {
				JsonElement entry = users.get(compactUuid(id));
				// Players missing from "users" are cached as offline with a timestamp, which keeps
				// them out of the queue for five minutes. A missing "users" object or a malformed
				// entry throws instead and sends the whole batch to the fallback below.
				if (entry == null || !entry.isJsonObject()) {
					statuses.put(id, new CachedStatus(false, null, now));
					continue;
				}
				JsonObject status = entry.getAsJsonObject();
				statuses.put(id, new CachedStatus(status.get("online").getAsBoolean(), parseCape(status.get("cape")), now));
			}
		}).exceptionally(e -> {
			// A failed batch caches offline so the same players are not asked for again right away.
			for (UUID id : batch) statuses.put(id, new CachedStatus(false, null, now));
			return null;
		});
	}

	// --- public API ------------------------------------------------------------

	/** Uploads a cape PNG, makes it this client's own cape and resolves to it. */
	public static CompletableFuture<CapeInfo> uploadCape(byte[] png, int animationMs) {
		HttpRequest.Builder request = newRequest("/v1/cape")
			.header("content-type", "image/png")
			.header("x-frame-ms", String.valueOf(animationMs))
			.PUT(HttpRequest.BodyPublishers.ofByteArray(png));
		// This updates the own cape and resolves to that same value.
		return sendAuthed(request).thenApply(response -> cape = parseCape(response.get("cape")));
	}

	/**
	 * A request the service rejected with status 422, as opposed to a broken
	 * connection: the message is the service's explanation.
	 */
	public static final class ServiceException extends IOException {
		public ServiceException(String message) {
			super(message);
		}
	}

	/**
	 * Asks the service to check a cape image without storing it. A
	 * {@link ServiceException} is a verdict on the image, any other failure
	 * is a connection problem.
	 */
	public static CompletableFuture<Void> checkCape(byte[] png) {
		HttpRequest.Builder request = newRequest("/v1/cape/check")
			.header("content-type", "image/png")
			.timeout(Duration.ofSeconds(45))
			.POST(HttpRequest.BodyPublishers.ofByteArray(png));
		return sendAuthed(request).thenAccept(response -> {});
	}

	/**
	 * Unwraps the {@link CompletionException} chain and answers whether the
	 * failure is a {@link ServiceException}.
	 */
	public static boolean isServiceError(Throwable error) {
		// Several nested CompletionException layers are unwrapped, not just one.
		while (error instanceof CompletionException && error.getCause() != null) {
			error = error.getCause();
		}
		return error instanceof ServiceException;
	}

	public static CompletableFuture<Void> deleteCape() {
		return sendAuthed(newRequest("/v1/cape").DELETE())
			.thenAccept(response -> cape = null);
	}

	/** Uploads a screenshot file and resolves to its share URL. */
	public static CompletableFuture<String> uploadScreenshot(Path png) {
		try {
			byte[] bytes = Files.readAllBytes(png);
			HttpRequest.Builder request = newRequest("/v1/screenshots")
				.header("content-type", "application/octet-stream")
				.timeout(Duration.ofSeconds(60))
				.POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
			return sendAuthed(request).thenApply(response -> response.get("url").getAsString());
		} catch (IOException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	/** Deletes one of the account's screenshots given its share URL or id. */
	public static CompletableFuture<Void> deleteScreenshot(String urlOrId) {
		// For example, ".../s/abc123.png" becomes "abc123". A bare id passes through unchanged,
		// and everything from the first dot on is removed.
		String id = urlOrId.replaceAll("^.*/s/", "").replaceAll("\\..*$", "");
		return sendAuthed(newRequest("/v1/screenshots/" + id).DELETE()).thenAccept(response -> {});
	}

	/** Downloads a cape's PNG bytes by content hash. Unauthenticated. */
	public static CompletableFuture<byte[]> downloadCape(String hash) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/capes/" + hash + ".png"))
			.timeout(Duration.ofSeconds(20))
			.GET()
			.build();
		return http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
			.thenApply(response -> {
				if (response.statusCode() != 200) {
					// Any status other than 200 fails, including other 2xx codes.
					throw new CompletionException(new IOException("cape download failed (" + response.statusCode() + ")"));
				}
				return response.body();
			});
	}

	// --- feature sync channels -------------------------------------------------

	public static CompletableFuture<JsonObject> getFriends() {
		return sendAuthed(newRequest("/v1/friends").GET());
	}

	public static CompletableFuture<JsonObject> getShares() {
		return sendAuthed(newRequest("/v1/shares").GET());
	}

	/** Posts one field, as a JSON object, to the given path. */
	public static CompletableFuture<JsonObject> sendField(String path, String field, String value) {
		JsonObject body = new JsonObject();
		body.addProperty(field, value);
		return sendAuthed(newPostRequest(path, body));
	}

	// --- plumbing ---------------------------------------------------------------

	private static HttpRequest.Builder newRequest(String path) {
		return HttpRequest.newBuilder(URI.create(baseUrl + path))
			.timeout(Duration.ofSeconds(20))
			.header("user-agent", "AmethystClient");
	}

	private static HttpRequest.Builder newPostRequest(String path, JsonObject body) {
		return newRequest(path)
			.header("content-type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
	}

	/**
	 * Runs a request with the bearer attached, failing fast without one.
	 *
	 * <p>A 401 means the service no longer accepts our bearer: the session
	 * is expired so the next {@link #tick} signs in again, and this call's
	 * own error surfaces like any other.
	 */
	private static CompletableFuture<JsonObject> sendAuthed(HttpRequest.Builder request) {
		// The token is read once, so a concurrent expireSession cannot change the bearer partway
		// through building the request.
		String bearer = token;
		if (bearer == null) {
			return CompletableFuture.failedFuture(new IOException("Not signed in to Amethyst online yet."));
		}
		HttpRequest built = request.header("authorization", "Bearer " + bearer).build();
		return http.sendAsync(built, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
			.thenApply(response -> {
				// The session is dropped before parsing. The call itself still fails, with the
				// body's error or the parse-failure message.
				if (response.statusCode() == 401) expireSession();
				return parseResponse(response);
			});
	}

	private static JsonObject sendSync(HttpRequest.Builder request) throws IOException, InterruptedException {
		return parseResponse(http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
	}

	/**
	 * Parses a JSON reply. A body that is not JSON, or a status outside 2xx,
	 * becomes a readable explanation rather than the parser's internals.
	 */
	private static JsonObject parseResponse(HttpResponse<String> response) {
		JsonObject body;
		try {
			body = JsonParser.parseString(response.body()).getAsJsonObject();
		} catch (RuntimeException e) {
			// A non-JSON body with a 5xx status reads as "busy"; any other status gets the generic
			// message. An empty 204 body also lands here, for example as "unexpected reply (204)".
			throw new CompletionException(new IOException(response.statusCode() >= 500
				? "Amethyst online is busy right now (" + response.statusCode() + "). Try again in a minute."
				: "The Amethyst service sent an unexpected reply (" + response.statusCode() + ")."));
		}
		if (response.statusCode() / 100 != 2) {
			// The service's "error" field becomes the message when it is present.
			String error = body.has("error") ? body.get("error").getAsString() : "Request failed (" + response.statusCode() + ").";
			// 422 becomes a ServiceException so callers can tell it apart
			// from connection failures.
			throw new CompletionException(response.statusCode() == 422 ? new ServiceException(error) : new IOException(error));
		}
		return body;
	}

	/** Short, human description of a failure, for status lines and toasts. */
	public static String describeError(Throwable failure) {
		while (failure instanceof CompletionException && failure.getCause() != null) {
			failure = failure.getCause();
		}
		// Failures at connection level get a fixed phrase instead of the exception text.
		if (failure instanceof ConnectException || failure instanceof HttpConnectTimeoutException) {
			return "cannot reach the Amethyst service";
		}
		// When there is no message, the exception's simple class name is used.
		return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
	}
}
