package standin.online;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in: the Amethyst online service, the /v1 HTTP endpoints the client calls, answered from
 * {@link OnlineState}. Binds to localhost on the given port (0 picks a free one); the client
 * reaches it through -Damethyst.online=URL with {@link #url()}. Every reply is a JSON object;
 * refusals are non-2xx with {"error":msg}, and a cape the check refuses is a 422.
 *
 * <p>Run: {@code java standin.online.OnlineService [port] [stateDir]}; it prints its URL.
 */
public final class OnlineService {
    /** Largest request body taken (an 8 MiB screenshot fits). */
    private static final int MAX_BODY = 16 << 20;
    /** Largest cape sheet taken, as the client's own limit. */
    private static final int MAX_CAPE_BYTES = 1 << 20;

    private final HttpServer server;
    private final OnlineState state;

    private OnlineService(HttpServer server, OnlineState state) {
        this.server = server;
        this.state = state;
    }

    /** Starts the service on localhost; port 0 picks a free port. */
    public static OnlineService start(int port, Path stateDir) throws IOException {
        OnlineState state = new OnlineState(stateDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        OnlineService service = new OnlineService(server, state);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "online stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("online-standin");
        OnlineService service = start(port, dir);
        System.out.println(service.url());
        System.out.flush();
    }

    /** The base URL to pass as -Damethyst.online. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public OnlineState state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    // --- dispatch --------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            try {
                route(exchange, method, path);
            } catch (OnlineState.ServiceError e) {
                sendError(exchange, e.status, e.getMessage());
            } catch (RuntimeException e) {
                sendError(exchange, 400, "Bad request: " + e.getMessage());
            }
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        // Unauthenticated downloads first.
        if (method.equals("GET") && path.startsWith("/v1/capes/") && path.endsWith(".png")) {
            sendBytes(ex, state.capeBytes(path.substring("/v1/capes/".length(), path.length() - 4)), "image/png");
            return;
        }
        if (method.equals("GET") && path.startsWith("/s/") && path.endsWith(".png")) {
            sendBytes(ex, state.screenshotBytes(path.substring(3, path.length() - 4)), "image/png");
            return;
        }
        switch (method + " " + path) {
            case "GET /v1/auth/challenge" -> {
                JsonObject reply = new JsonObject();
                reply.addProperty("serverId", state.newChallenge());
                sendJson(ex, 200, reply);
            }
            case "POST /v1/auth/key" -> signIn(ex, readJson(ex));
            case "POST /v1/presence" -> {
                JsonObject body = readJson(ex);
                sendJson(ex, 200, state.heartbeat(auth(ex), text(body, "version")));
            }
            case "POST /v1/lookup" -> {
                auth(ex);
                List<String> uuids = new ArrayList<>();
                for (JsonElement id : readJson(ex).getAsJsonArray("uuids")) uuids.add(id.getAsString());
                if (uuids.size() > 200) throw new OnlineState.ServiceError(400, "At most 200 players per lookup.");
                sendJson(ex, 200, state.lookup(uuids));
            }
            case "PUT /v1/cape" -> {
                String me = auth(ex);
                byte[] png = readBody(ex);
                int frames = checkCapeImage(png);
                String ms = ex.getRequestHeaders().getFirst("x-frame-ms");
                int frameMs = Math.max(20, Math.min(1000, ms == null ? 100 : Integer.parseInt(ms.trim())));
                OnlineState.Cape cape = state.wearCape(me, png, frames, frameMs);
                JsonObject json = new JsonObject();
                json.addProperty("hash", cape.hash());
                json.addProperty("frames", cape.frames());
                json.addProperty("frameMs", cape.frameMs());
                JsonObject reply = new JsonObject();
                reply.add("cape", json);
                sendJson(ex, 200, reply);
            }
            case "POST /v1/cape/check" -> {
                auth(ex);
                checkCapeImage(readBody(ex));
                sendJson(ex, 200, new JsonObject());
            }
            case "DELETE /v1/cape" -> {
                state.removeCape(auth(ex));
                sendJson(ex, 200, new JsonObject());
            }
            case "POST /v1/screenshots" -> {
                String me = auth(ex);
                byte[] bytes = readBody(ex);
                if (bytes.length == 0) throw new OnlineState.ServiceError(400, "The screenshot is empty.");
                String id = state.storeScreenshot(me, bytes);
                JsonObject reply = new JsonObject();
                reply.addProperty("url", url() + "/s/" + id + ".png");
                sendJson(ex, 200, reply);
            }
            case "GET /v1/friends" -> sendJson(ex, 200, state.friends(auth(ex)));
            case "POST /v1/friends/request" -> {
                String me = auth(ex);
                state.requestFriend(me, text(readJson(ex), "name"));
                sendJson(ex, 200, new JsonObject());
            }
            case "POST /v1/friends/accept" -> {
                String me = auth(ex);
                state.acceptFriend(me, compact(text(readJson(ex), "uuid")));
                sendJson(ex, 200, new JsonObject());
            }
            case "POST /v1/friends/remove" -> {
                String me = auth(ex);
                state.removeFriend(me, compact(text(readJson(ex), "uuid")));
                sendJson(ex, 200, new JsonObject());
            }
            case "GET /v1/shares" -> sendJson(ex, 200, state.shares(auth(ex)));
            case "POST /v1/shares/delete" -> {
                String me = auth(ex);
                state.deleteShare(me, text(readJson(ex), "id"));
                sendJson(ex, 200, new JsonObject());
            }
            default -> {
                if (method.equals("DELETE") && path.startsWith("/v1/screenshots/")) {
                    state.deleteScreenshot(auth(ex), path.substring("/v1/screenshots/".length()));
                    sendJson(ex, 200, new JsonObject());
                } else {
                    sendError(ex, 404, "Unknown endpoint " + method + " " + path + ".");
                }
            }
        }
    }

    // --- endpoints -------------------------------------------------------------------------

    /**
     * Checks that the client signed this service's challenge with the chat key it sends, then
     * registers the account and hands out a bearer. The key's own signature (the sign-in
     * service's) is taken as given.
     */
    private void signIn(HttpExchange ex, JsonObject body) throws IOException {
        String uuid = compact(text(body, "uuid"));
        String name = text(body, "name");
        String serverId = text(body, "serverId");
        if (!uuid.matches("[0-9a-f]{32}") || name.isBlank()) throw new OnlineState.ServiceError(400, "Missing account.");
        if (!state.useChallenge(serverId)) throw new OnlineState.ServiceError(401, "The sign-in challenge expired. Try again.");
        if (body.get("expiresAt").getAsLong() < System.currentTimeMillis()) {
            throw new OnlineState.ServiceError(401, "Your Minecraft chat key has expired.");
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text(body, "publicKey"))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(("amethyst-online:" + serverId).getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getDecoder().decode(text(body, "signature")))) {
                throw new OnlineState.ServiceError(401, "The sign-in signature does not match your chat key.");
            }
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new OnlineState.ServiceError(401, "The sign-in signature could not be read.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", state.issueToken(uuid, name));
        sendJson(ex, 200, reply);
    }

    /**
     * The check every cape goes through: a readable PNG up to 1 MiB, twice as wide as one frame is
     * tall, frames stacked top to bottom, and not refused by hash. Returns the frame count.
     */
    private int checkCapeImage(byte[] png) throws IOException {
        if (png.length == 0 || png.length > MAX_CAPE_BYTES) throw new OnlineState.ServiceError(422, "The cape image must be a PNG of at most 1 MB.");
        String reason = state.refusal(OnlineState.hashOf(png));
        if (reason != null) throw new OnlineState.ServiceError(422, reason);
        BufferedImage image;
        try (InputStream in = new ByteArrayInputStream(png)) {
            image = png.length >= 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G' ? ImageIO.read(in) : null;
        }
        if (image == null) throw new OnlineState.ServiceError(422, "The cape is not a readable PNG.");
        int w = image.getWidth(), h = image.getHeight();
        if (w < 2 || (h * 2) % w != 0) throw new OnlineState.ServiceError(422, "A cape must be twice as wide as it is tall (for example 64x32).");
        return (h * 2) / w;
    }

    // --- plumbing --------------------------------------------------------------------------

    /** The caller's account id from the bearer; a missing or unknown bearer is a 401. */
    private String auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        String uuid = state.accountOf(token);
        if (uuid == null) throw new OnlineState.ServiceError(401, "Sign in again.");
        return uuid;
    }

    private static String compact(String uuid) {
        return uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT);
    }

    private static String text(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) throw new OnlineState.ServiceError(413, "That is too large.");
        return body;
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(readBody(ex), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        sendJson(ex, status, body);
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            sendError(ex, 404, "Not found.");
            return;
        }
        ex.getResponseHeaders().set("content-type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
