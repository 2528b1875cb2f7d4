package standin.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in: the launcher's own state and its answers to the IPC commands: the accounts it holds
 * (with their tokens, skins and Minecraft capes), the cape and skin library (files copied into
 * its folder), the worn cape, presence (each report printed as it comes), theme, shares handed to
 * it, and the music player.
 * Account ids are kept compact (32 hex); requests may send them dashed.
 */
public final class LauncherState {
    /** An account the launcher is signed in to. */
    public static final class Account {
        public final String uuid;
        public final String name;
        public final String token;
        /** Goes up with every skin or arm change; look reports it so the game applies the change once. */
        public long skinRev;
        public String skinFile;
        public String variant = "classic";
        public boolean skinReset;
        /** Whether the last change brought a skin file (an arm change alone does not). */
        boolean fileInLastChange;
        /** The Minecraft capes the account owns, id to name, and the one it wears (null for none). */
        public final Map<String, String> officialCapes = new LinkedHashMap<>();
        public String activeOfficialCape;

        public Account(String uuid, String name, String token) {
            this.uuid = compact(uuid);
            this.name = name;
            this.token = token;
        }
    }

    public record Cape(String id, String file, String name, int frameMs) {}

    public record Skin(String id, String name, String variant, String file) {}

    private final Path dir;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Cape> capes = new ArrayList<>();
    private final List<Skin> skins = new ArrayList<>();
    private final Deque<Account> pendingSignIns = new ArrayDeque<>();
    private final MusicPlayer music = new MusicPlayer();
    private String wornCape;
    private String activeAccount;
    private int nextId = 1;

    /** Where the game is now ("title", "world" or "server") and the server address, as last told. */
    public volatile String presence = "";
    public volatile String presenceServer;
    public volatile String theme = "dark";
    public final List<JsonObject> installedShares = new ArrayList<>();

    public LauncherState(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("capes"));
        Files.createDirectories(dir.resolve("skins"));
    }

    static String compact(String uuid) {
        return uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    static String dashed(String compact) {
        return compact.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5");
    }

    // --- the launcher's own side (what its windows do) -------------------------------------

    public synchronized Account addAccount(String name, UUID uuid, String token) {
        Account account = new Account(uuid.toString(), name, token);
        accounts.put(account.uuid, account);
        if (activeAccount == null) activeAccount = account.uuid;
        return account;
    }

    /** Adds a skin file to the library, as the launcher's skin window does; it is not worn. */
    public synchronized Skin importSkin(Path file, String variant) {
        String id = "skin" + nextId++;
        Path copy = importImage(file, dir.resolve("skins").resolve(id + ".png"), 1 << 20, true);
        Skin skin = new Skin(id, file.getFileName().toString().replaceFirst("\\.[^.]*$", ""), variant, copy.toString());
        skins.add(skin);
        return skin;
    }

    /** The account the game is started with and last switched to. */
    public synchronized Account activeAccount() {
        return activeAccount == null ? null : accounts.get(activeAccount);
    }

    public synchronized Account account(String uuid) {
        return accounts.get(compact(uuid));
    }

    public synchronized String wornCapeFile() {
        Cape cape = findCape(wornCape);
        return cape == null ? null : cape.file();
    }

    // --- the IPC commands -----------------------------------------------------------------

    /** Answers one request; a refusal is a {@link LauncherError}. */
    public synchronized JsonObject handle(JsonObject request) {
        String cmd = string(request, "cmd");
        return switch (cmd == null ? "" : cmd) {
            case "look" -> look(request);
            case "cosmetics" -> cosmetics(request);
            case "set_cape" -> setCape(string(request, "id"));
            case "add_cape" -> addCape(request);
            case "set_skin" -> setSkin(request);
            case "set_variant" -> setVariant(request);
            case "set_official_cape" -> setOfficialCape(request);
            case "accounts" -> accounts();
            case "switch" -> switchAccount(request);
            case "add" -> addPendingAccount();
            case "open_accounts" -> new JsonObject();
            case "presence" -> presence(request);
            case "set_theme" -> {
                String value = string(request, "theme");
                if (value == null || value.isBlank()) throw new LauncherError("No theme given.");
                theme = value;
                yield new JsonObject();
            }
            case "install_share" -> {
                if (!request.has("share") || !request.get("share").isJsonObject()) throw new LauncherError("Nothing to install.");
                installedShares.add(request.getAsJsonObject("share"));
                yield new JsonObject();
            }
            case "music_library" -> music.library();
            case "music_folders" -> music.setFolders(request.getAsJsonArray("folders"));
            case "music_now" -> music.now();
            case "music_cover" -> music.cover();
            case "music_control" -> music.control(request);
            case "spotify_search", "spotify_open" -> throw new LauncherError("Spotify is not connected to the launcher.");
            default -> throw new LauncherError("Unknown command: " + cmd);
        };
    }

    private Account requireAccount(JsonObject request) {
        String uuid = string(request, "uuid");
        Account account = uuid == null ? null : accounts.get(compact(uuid));
        if (account == null) throw new LauncherError("That account is not signed in to the launcher.");
        return account;
    }

    private JsonObject look(JsonObject request) {
        JsonObject reply = new JsonObject();
        Cape cape = findCape(wornCape);
        if (cape == null) {
            reply.add("cape", JsonNull.INSTANCE);
        } else {
            JsonObject json = new JsonObject();
            json.addProperty("file", cape.file());
            json.addProperty("frameMs", cape.frameMs());
            reply.add("cape", json);
        }
        Account account = account(string(request, "uuid") == null ? "" : string(request, "uuid"));
        if (account != null && account.skinRev > 0) {
            JsonObject skin = new JsonObject();
            skin.addProperty("rev", account.skinRev);
            if (account.skinReset) {
                skin.addProperty("reset", true);
            } else {
                skin.addProperty("variant", account.variant);
                if (account.fileInLastChange && account.skinFile != null) skin.addProperty("file", account.skinFile);
            }
            reply.add("skin", skin);
        }
        return reply;
    }

    private JsonObject cosmetics(JsonObject request) {
        JsonObject reply = new JsonObject();
        JsonArray capeList = new JsonArray();
        for (Cape cape : capes) {
            JsonObject json = new JsonObject();
            json.addProperty("id", cape.id());
            json.addProperty("file", cape.file());
            json.addProperty("name", cape.name());
            json.addProperty("frameMs", cape.frameMs());
            capeList.add(json);
        }
        JsonArray skinList = new JsonArray();
        for (Skin skin : skins) {
            JsonObject json = new JsonObject();
            json.addProperty("id", skin.id());
            json.addProperty("name", skin.name());
            json.addProperty("variant", skin.variant());
            json.addProperty("file", skin.file());
            skinList.add(json);
        }
        reply.add("capes", capeList);
        reply.add("skins", skinList);
        JsonObject profile = new JsonObject();
        String uuid = string(request, "uuid");
        Account account = uuid == null ? null : accounts.get(compact(uuid));
        if (account == null) {
            profile.addProperty("error", "This account is not signed in to the launcher.");
        } else {
            JsonArray profileSkins = new JsonArray();
            JsonObject active = new JsonObject();
            active.addProperty("state", "ACTIVE");
            active.addProperty("variant", account.variant.toUpperCase(Locale.ROOT));
            profileSkins.add(active);
            JsonArray profileCapes = new JsonArray();
            account.officialCapes.forEach((id, alias) -> {
                JsonObject json = new JsonObject();
                json.addProperty("id", id);
                json.addProperty("state", id.equals(account.activeOfficialCape) ? "ACTIVE" : "INACTIVE");
                json.addProperty("alias", alias);
                profileCapes.add(json);
            });
            profile.add("skins", profileSkins);
            profile.add("capes", profileCapes);
        }
        reply.add("profile", profile);
        return reply;
    }

    private JsonObject setCape(String id) {
        if (id == null) {
            wornCape = null;
            return new JsonObject();
        }
        Cape cape = findCape(id);
        if (cape == null) throw new LauncherError("That cape is not in your library.");
        wornCape = id;
        return capeReply(cape);
    }

    /** Copies the picked cape sheet into the library and wears it. */
    private JsonObject addCape(JsonObject request) {
        String path = string(request, "path");
        if (path == null) throw new LauncherError("No cape file given.");
        String id = "cape" + nextId++;
        Path file = importImage(Path.of(path), dir.resolve("capes").resolve(id + ".png"), 8 << 20, false);
        String name = string(request, "name");
        int frameMs = request.has("frameMs") ? Math.max(20, Math.min(1000, request.get("frameMs").getAsInt())) : 100;
        Cape cape = new Cape(id, file.toString(), name == null || name.isBlank() ? "Cape" : name, frameMs);
        capes.add(cape);
        wornCape = id;
        return capeReply(cape);
    }

    private JsonObject setSkin(JsonObject request) {
        Account account = requireAccount(request);
        String variant = variant(request);
        String id = string(request, "id");
        String file;
        if (id != null) {
            Skin skin = skins.stream().filter(s -> s.id().equals(id)).findFirst()
                    .orElseThrow(() -> new LauncherError("That skin is not in your library."));
            file = skin.file();
        } else {
            String path = string(request, "path");
            if (path == null) throw new LauncherError("No skin given.");
            String newId = "skin" + nextId++;
            Path copy = importImage(Path.of(path), dir.resolve("skins").resolve(newId + ".png"), 1 << 20, true);
            String name = Path.of(path).getFileName().toString().replaceFirst("\\.[^.]*$", "");
            skins.add(new Skin(newId, name, variant, copy.toString()));
            file = copy.toString();
        }
        account.skinFile = file;
        account.variant = variant;
        account.skinReset = false;
        account.fileInLastChange = true;
        return revReply(account);
    }

    private JsonObject setVariant(JsonObject request) {
        Account account = requireAccount(request);
        account.variant = variant(request);
        account.skinReset = false;
        account.fileInLastChange = false;
        return revReply(account);
    }

    private JsonObject setOfficialCape(JsonObject request) {
        Account account = requireAccount(request);
        String capeId = string(request, "capeId");
        if (capeId != null && !account.officialCapes.containsKey(capeId)) throw new LauncherError("This account does not own that cape.");
        account.activeOfficialCape = capeId;
        return new JsonObject();
    }

    private JsonObject accounts() {
        JsonArray list = new JsonArray();
        for (Account account : accounts.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("uuid", account.uuid);
            json.addProperty("name", account.name);
            list.add(json);
        }
        JsonObject reply = new JsonObject();
        reply.add("accounts", list);
        return reply;
    }

    /** Hands the game the chosen account's session. */
    private JsonObject switchAccount(JsonObject request) {
        Account account = requireAccount(request);
        activeAccount = account.uuid;
        JsonObject reply = new JsonObject();
        reply.addProperty("uuid", account.uuid);
        reply.addProperty("name", account.name);
        reply.addProperty("token", account.token);
        return reply;
    }

    private JsonObject addPendingAccount() {
        Account account = pendingSignIns.poll();
        if (account == null) throw new LauncherError("The Microsoft sign-in was cancelled.");
        accounts.put(account.uuid, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("uuid", account.uuid);
        reply.addProperty("name", account.name);
        return reply;
    }

    private JsonObject presence(JsonObject request) {
        String where = string(request, "where");
        if (!"title".equals(where) && !"world".equals(where) && !"server".equals(where)) {
            throw new LauncherError("Unknown place: " + where);
        }
        presence = where;
        presenceServer = string(request, "server");
        System.out.println("[launcher stand-in] presence: " + (presenceServer == null ? where : where + " " + presenceServer));
        return new JsonObject();
    }

    // --- helpers ---------------------------------------------------------------------------

    private Cape findCape(String id) {
        return id == null ? null : capes.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static JsonObject capeReply(Cape cape) {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", cape.id());
        reply.addProperty("file", cape.file());
        reply.addProperty("frameMs", cape.frameMs());
        return reply;
    }

    private static JsonObject revReply(Account account) {
        account.skinRev++;
        JsonObject reply = new JsonObject();
        reply.addProperty("rev", account.skinRev);
        return reply;
    }

    private static String variant(JsonObject request) {
        String variant = string(request, "variant");
        if (!"slim".equals(variant) && !"classic".equals(variant)) throw new LauncherError("Arms must be slim or classic.");
        return variant;
    }

    /**
     * Copies a picture into the launcher's folder after checking it is a readable image of at most
     * maxBytes; a skin must also be 64x64 or the old 64x32.
     */
    private static Path importImage(Path source, Path target, long maxBytes, boolean skin) {
        try {
            if (!Files.isRegularFile(source)) throw new LauncherError("File not found: " + source);
            if (Files.size(source) > maxBytes) throw new LauncherError("That file is too large.");
            BufferedImage image = ImageIO.read(source.toFile());
            if (image == null) throw new LauncherError("That file is not a picture.");
            if (skin && (image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32))) {
                throw new LauncherError("A skin must be 64x64 (or the old 64x32).");
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            throw new LauncherError("Cannot read " + source + ": " + e.getMessage());
        }
    }

    private static String string(JsonObject request, String field) {
        JsonElement value = request.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
