package standin.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in: the online service's own state. Accounts, bearer tokens, presence, capes, screenshots,
 * friend requests, friendships and shares; saved as state.json in the state folder after every
 * change, with cape and screenshot bytes as files beside it. Account ids are compact (32 hex).
 */
public final class OnlineState {
    /** A player counts as online this long after their last heartbeat (the client beats every 120 s). */
    public static final long ONLINE_WINDOW_MS = 5 * 60_000L;

    public static final class Account {
        public String name;
        public long lastSeen;
        public String version;
        /** The worn cape, null for none. */
        public Cape cape;
        public final Set<String> friends = new LinkedHashSet<>();
        /** Ids of the players who asked this one to be friends. */
        public final Set<String> incoming = new LinkedHashSet<>();
    }

    public record Cape(String hash, int frames, int frameMs) {}

    public static final class Share {
        public String id, to, kind, title, fromName, version;
    }

    private static final class Data {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, String> tokens = new LinkedHashMap<>();
        /** Screenshot id to the id of its owner. */
        Map<String, String> screenshots = new LinkedHashMap<>();
        List<Share> shares = new ArrayList<>();
        /** Cape hash to the reason the check refuses it. */
        Map<String, String> refused = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dir;
    private final Data data;
    /** Challenge id to the time it stops being accepted; not saved. */
    private final Map<String, Long> challenges = new LinkedHashMap<>();

    public OnlineState(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("capes"));
        Files.createDirectories(dir.resolve("screenshots"));
        Path file = dir.resolve("state.json");
        data = Files.isRegularFile(file) ? GSON.fromJson(Files.readString(file), Data.class) : new Data();
    }

    private void save() {
        try {
            Path tmp = dir.resolve("state.json.tmp");
            Files.writeString(tmp, GSON.toJson(data));
            Files.move(tmp, dir.resolve("state.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[online stand-in] cannot save state: " + e);
        }
    }

    static String randomId(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }

    /** First 32 hex digits of the SHA-256 of the bytes, the hash the client computes too. */
    public static String hashOf(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 32);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- sign-in ---------------------------------------------------------------------------

    public synchronized String newChallenge() {
        long now = System.currentTimeMillis();
        challenges.values().removeIf(until -> until < now);
        String id = randomId(16);
        challenges.put(id, now + 5 * 60_000L);
        return id;
    }

    /** Takes a challenge out; false when it was never handed out, already used or too old. */
    public synchronized boolean useChallenge(String id) {
        Long until = challenges.remove(id);
        return until != null && until >= System.currentTimeMillis();
    }

    /** Registers (or renames) the account and hands out a new bearer for it. */
    public synchronized String issueToken(String uuid, String name) {
        Account account = data.accounts.computeIfAbsent(uuid, k -> new Account());
        account.name = name;
        String token = randomId(24);
        data.tokens.put(token, uuid);
        save();
        return token;
    }

    /** The account id a bearer belongs to, null for an unknown one. */
    public synchronized String accountOf(String token) {
        return token == null ? null : data.tokens.get(token);
    }

    public synchronized Account account(String uuid) {
        return data.accounts.get(uuid);
    }

    private Account require(String uuid) {
        Account account = data.accounts.get(uuid);
        if (account == null) throw new ServiceError(404, "No such Amethyst player.");
        return account;
    }

    private boolean isOnline(Account account) {
        return System.currentTimeMillis() - account.lastSeen <= ONLINE_WINDOW_MS;
    }

    private static JsonObject capeJson(Cape cape) {
        JsonObject json = new JsonObject();
        json.addProperty("hash", cape.hash());
        json.addProperty("frames", cape.frames());
        json.addProperty("frameMs", cape.frameMs());
        return json;
    }

    // --- presence and lookup ---------------------------------------------------------------

    public synchronized JsonObject heartbeat(String uuid, String version) {
        Account account = require(uuid);
        account.lastSeen = System.currentTimeMillis();
        account.version = version;
        save();
        JsonObject reply = new JsonObject();
        if (account.cape != null) reply.add("cape", capeJson(account.cape));
        return reply;
    }

    public synchronized JsonObject lookup(List<String> uuids) {
        JsonObject users = new JsonObject();
        for (String uuid : uuids) {
            Account account = data.accounts.get(uuid.toLowerCase(Locale.ROOT));
            if (account == null) continue;
            JsonObject status = new JsonObject();
            status.addProperty("online", isOnline(account));
            if (account.cape != null) status.add("cape", capeJson(account.cape));
            else status.add("cape", com.google.gson.JsonNull.INSTANCE);
            users.add(uuid, status);
        }
        JsonObject reply = new JsonObject();
        reply.add("users", users);
        return reply;
    }

    // --- capes -----------------------------------------------------------------------------

    /** Marks a cape image (by hash) as refused by the check, with the reason the player sees. */
    public synchronized void refuseCape(String hash, String reason) {
        data.refused.put(hash, reason);
        save();
    }

    /** The reason a cape image is refused, null when it passes. */
    public synchronized String refusal(String hash) {
        return data.refused.get(hash);
    }

    public synchronized Cape wearCape(String uuid, byte[] png, int frames, int frameMs) throws IOException {
        Account account = require(uuid);
        String hash = hashOf(png);
        Path file = dir.resolve("capes").resolve(hash + ".png");
        if (!Files.exists(file)) Files.write(file, png);
        account.cape = new Cape(hash, frames, frameMs);
        save();
        return account.cape;
    }

    public synchronized void removeCape(String uuid) {
        require(uuid).cape = null;
        save();
    }

    /** A stored cape image, null when none has this hash. */
    public byte[] capeBytes(String hash) throws IOException {
        if (!hash.matches("[0-9a-f]{32}")) return null;
        Path file = dir.resolve("capes").resolve(hash + ".png");
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    // --- screenshots -----------------------------------------------------------------------

    public synchronized String storeScreenshot(String uuid, byte[] bytes) throws IOException {
        require(uuid);
        String id = randomId(8);
        Files.write(dir.resolve("screenshots").resolve(id + ".png"), bytes);
        data.screenshots.put(id, uuid);
        save();
        return id;
    }

    public synchronized void deleteScreenshot(String uuid, String id) throws IOException {
        if (!uuid.equals(data.screenshots.get(id))) throw new ServiceError(404, "No such screenshot.");
        data.screenshots.remove(id);
        Files.deleteIfExists(dir.resolve("screenshots").resolve(id + ".png"));
        save();
    }

    public byte[] screenshotBytes(String id) throws IOException {
        if (!id.matches("[0-9a-f]+")) return null;
        Path file = dir.resolve("screenshots").resolve(id + ".png");
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    // --- friends ---------------------------------------------------------------------------

    public synchronized JsonObject friends(String uuid) {
        Account me = require(uuid);
        JsonArray incoming = new JsonArray();
        for (String from : me.incoming) {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", from);
            entry.addProperty("name", data.accounts.get(from).name);
            incoming.add(entry);
        }
        JsonArray friends = new JsonArray();
        for (String id : me.friends) {
            Account friend = data.accounts.get(id);
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", id);
            entry.addProperty("name", friend.name);
            entry.addProperty("online", isOnline(friend));
            friends.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("incoming", incoming);
        reply.add("friends", friends);
        return reply;
    }

    /** Asks the named player; a request both ways makes them friends at once. */
    public synchronized void requestFriend(String uuid, String name) {
        Account me = require(uuid);
        String target = null;
        for (var entry : data.accounts.entrySet()) {
            if (entry.getValue().name != null && entry.getValue().name.equalsIgnoreCase(name.trim())) target = entry.getKey();
        }
        if (target == null) throw new ServiceError(404, "No Amethyst player is called " + name.trim() + ".");
        if (target.equals(uuid)) throw new ServiceError(400, "That is you.");
        if (me.friends.contains(target)) throw new ServiceError(409, "You are already friends.");
        if (me.incoming.remove(target)) {
            makeFriends(uuid, target);
        } else {
            data.accounts.get(target).incoming.add(uuid);
        }
        save();
    }

    public synchronized void acceptFriend(String uuid, String from) {
        Account me = require(uuid);
        if (!me.incoming.remove(from)) throw new ServiceError(404, "That request is gone.");
        makeFriends(uuid, from);
        save();
    }

    private void makeFriends(String a, String b) {
        data.accounts.get(a).friends.add(b);
        data.accounts.get(b).friends.add(a);
    }

    /** Ends a friendship, or declines or withdraws a request, whichever there is. */
    public synchronized void removeFriend(String uuid, String other) {
        Account me = require(uuid);
        Account them = data.accounts.get(other);
        boolean changed = me.friends.remove(other) | me.incoming.remove(other);
        if (them != null) changed |= them.friends.remove(uuid) | them.incoming.remove(uuid);
        if (!changed) throw new ServiceError(404, "Nothing to remove.");
        save();
    }

    // --- shares ----------------------------------------------------------------------------

    /** Shares something with a player (what a friend's launcher sends); returns its id. */
    public synchronized String addShare(String to, String kind, String title, String fromName, String version) {
        require(to);
        Share share = new Share();
        share.id = randomId(8);
        share.to = to;
        share.kind = kind;
        share.title = title;
        share.fromName = fromName;
        share.version = version;
        data.shares.add(share);
        save();
        return share.id;
    }

    public synchronized JsonObject shares(String uuid) {
        require(uuid);
        JsonArray list = new JsonArray();
        for (Share share : data.shares) {
            if (!share.to.equals(uuid)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", share.id);
            entry.addProperty("kind", share.kind);
            entry.addProperty("title", share.title);
            entry.addProperty("fromName", share.fromName);
            JsonObject payload = new JsonObject();
            payload.addProperty("version", share.version);
            entry.add("payload", payload);
            list.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("shares", list);
        return reply;
    }

    public synchronized void deleteShare(String uuid, String id) {
        if (!data.shares.removeIf(share -> share.id.equals(id) && share.to.equals(uuid))) {
            throw new ServiceError(404, "That share is gone.");
        }
        save();
    }

    /** A refusal with an HTTP status and the message the client shows. */
    public static final class ServiceError extends RuntimeException {
        public final int status;

        public ServiceError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
