/*
 * Keeps the waypoint list for the current world or server in memory, loading it lazily from a JSON
 * file named by the sanitized world key and writing it back after changes. getWaypoints is the
 * entry point: most mutators call it first, so a change of world reloads the list before anything
 * is added or removed, and saveWaypoints writes only to the file of the world that getWaypoints
 * last loaded. Waypoints also arrive as Xaero share strings announced in chat, which are held in a
 * bounded map until restoreWaypoint adds them. A bulk import reads Xaero's minimap folders.
 * Temporary entries sit in the list like any other but are skipped when saving.
 */
package dev.amethyst.client.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Client-side waypoints: one JSON file per world or server (the dimension is
 * stored in each entry), so switching dimension only changes which points are
 * displayed.
 */
public final class Waypoints {
    /**
     * Holds one <worldKey>.json per world, plus a <worldKey>.json.bak copy made when that file
     * cannot be parsed.
     */
    private static final Path DIR = dev.amethyst.client.config.ClientState.DATA_DIR.resolve("waypoints");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Waypoint colors as ARGB, indexed by {@link Waypoint#color}. */
    public static final int[] COLORS = {
        0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA,
        0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
        0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF,
        0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    /**
     * Mutable record; the list holds these exact instances and code edits them in place (see
     * addDeathWaypoint), so an edit reaches disk only when saveWaypoints runs afterwards.
     */
    public static final class Waypoint {
        public String name;
        public String initials;
        /**
         * Block coordinates in the waypoint's own dimension; getDimensionScale gives the factor
         * for viewing them from another one.
         */
        public int x, y, z;
        /**
         * Index into COLORS; any int is accepted because getColor wraps it.
         */
        public int color;
        /**
         * Dimension id such as "minecraft:overworld", compared with currentDimension() by plain
         * string equality.
         */
        public String dimension;
        public boolean visible = true;
        /** Death waypoint: only the last death and the one before it are kept. */
        public boolean death;
        /** Temporary waypoint: never persisted. */
        public boolean temporary;
        /**
         * Milliseconds since the epoch; entries loaded from a file without this field get 0.
         */
        public long created;

        public int getColor() {
            // floorMod keeps out-of-range indexes valid: 17 gives COLORS[1] and -1 gives
            // COLORS[15].
            return COLORS[Math.floorMod(this.color, COLORS.length)];
        }
    }

    /** Characters not allowed in a world key used as a file name. */
    private static final Pattern INVALID_NAME_PATTERN = Pattern.compile("[^a-z0-9._-]+");
    /**
     * Key of the world whose file is loaded into the list; while it is null, saveWaypoints does
     * nothing.
     */
    private static String currentWorld;
    /**
     * Returned directly by getWaypoints, so callers change this very list.
     */
    private static final List<Waypoint> waypoints = new ArrayList<>();

    private Waypoints() {
    }

    /** Stable per-server/single-player identifier, also used to name the JSON file. */
    public static String currentWorldKey() {
        // Returns null without a level, which getWaypoints treats as "no world loaded".
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        IntegratedServer integrated = mc.getSingleplayerServer();
        String key;
        if (integrated != null) {
            key = "local_" + integrated.getWorldData().getLevelName();
        } else if (mc.getCurrentServer() != null) {
            key = "server_" + mc.getCurrentServer().ip;
        } else {
            key = "unknown";
        }
        // Lowercasing comes before sanitize because the pattern only allows lowercase letters: a
        // server ip of "Play.Example:25565" gives "server_play.example_25565". Different names can
        // map to the same key, for example "a b" and "a:b".
        return sanitize(key.toLowerCase(Locale.ROOT));
    }

    public static String sanitize(String key) {
        // Each run of disallowed characters becomes a single underscore, so "a::b" gives "a_b".
        return INVALID_NAME_PATTERN.matcher(key).replaceAll("_");
    }

    public static String currentDimension() {
        ClientLevel level = Minecraft.getInstance().level;
        // Returns an empty string with no level loaded, which matches no stored dimension.
        return level == null ? "" : level.dimension().identifier().toString();
    }

    /** Waypoints for the current world — empty if no world is loaded. */
    public static List<Waypoint> getWaypoints() {
        // Reads the disk only when the key differs from currentWorld; repeated calls in the same
        // world return the cached list.
        String world = currentWorldKey();
        if (world == null) {
            waypoints.clear();
            currentWorld = null;
            return waypoints;
        }
        if (!world.equals(currentWorld)) {
            currentWorld = world;
            loadWaypoints(world);
        }
        return waypoints;
    }

    /**
     * Position scaling between dimensions.
     *
     * @return the scale factor, or 0 if not reachable from {@code currentDimension}
     */
    public static double getDimensionScale(Waypoint waypoint, String currentDimension) {
        // Example: an overworld waypoint at x=800 seen from the nether gives 0.125, and 800 ×
        // 0.125 = 100. Any other pair, including anything involving the end, gives 0.
        if (waypoint.dimension.equals(currentDimension)) {
            return 1.0D;
        }
        if (waypoint.dimension.equals("minecraft:overworld") && currentDimension.equals("minecraft:the_nether")) {
            return 0.125D;
        }
        if (waypoint.dimension.equals("minecraft:the_nether") && currentDimension.equals("minecraft:overworld")) {
            return 8.0D;
        }
        return 0.0D;
    }

    public static Waypoint addWaypoint(String name, int x, int y, int z, int color, boolean death) {
        Waypoint waypoint = new Waypoint();
        waypoint.name = name;
        waypoint.initials = initialsOf(name);
        waypoint.x = x;
        waypoint.y = y;
        waypoint.z = z;
        waypoint.color = color;
        // The dimension comes from the level that is loaded now, not from the caller.
        waypoint.dimension = currentDimension();
        waypoint.death = death;
        waypoint.created = System.currentTimeMillis();
        // Going through getWaypoints first ensures the point lands in the current world's list
        // rather than in a stale one.
        getWaypoints().add(waypoint);
        saveWaypoints();
        return waypoint;
    }

    /** Temporary waypoint: only one at a time (the previous one is deleted). */
    public static Waypoint addTemporaryWaypoint(int x, int y, int z) {
        // Drops the previous temporary point before adding; color 14 indexes COLORS.
        getWaypoints().removeIf(w -> w.temporary);
        Waypoint wp = addWaypoint("Temporary", x, y, z, 14, false);
        // addWaypoint has already saved this point while its temporary flag was still false. The
        // save below rewrites the file without it.
        wp.temporary = true;
        wp.initials = "T";
        saveWaypoints();
        return wp;
    }

    /** Removes temporary waypoints near the given position (same dimension, < 4 blocks). */
    public static void removeTemporaryWaypointsNear(double x, double z) {
        String dimension = currentDimension();
        // Measures from block centres (hence +0.5). At x=10, z=10 with the player at 12.0, 12.0,
        // the distance is hypot(-1.5, -1.5) ≈ 2.12, so the point is removed. No save is needed
        // because temporary points are never written.
        getWaypoints().removeIf(w -> w.temporary && w.dimension.equals(dimension)
                && Math.hypot(w.x + 0.5 - x, w.z + 0.5 - z) < 4.0);
    }

    /** Keeps the last received waypoints, retrievable through the "Add" button. */
    private static final Map<String, Waypoint> recentWaypoints = new LinkedHashMap<>();
    /**
     * Holds the id of the most recent announcement, whether or not it has been added yet.
     */
    private static String lastAddId;

    public static final String ADD_ACTION_ID = "waypoint_add";

    /**
     * Announces a received waypoint in chat with a clickable "Add" button,
     * unless an identical one is already known.
     */
    public static void announceWaypoint(String message) {
        Waypoint received = message == null ? null : parseXaeroWaypoint(message);
        if (received == null) {
            return;
        }
        // The duplicate test ignores the name and compares only position and dimension.
        boolean alreadyAdded = getWaypoints().stream().anyMatch(w ->
                w.x == received.x && w.y == received.y && w.z == received.z && w.dimension.equals(received.dimension));
        if (alreadyAdded) {
            return;
        }
        // A base-36 nanoTime string serves both as the map key and as the payload of the click
        // event.
        String id = Long.toString(System.nanoTime(), 36);
        lastAddId = id;
        recentWaypoints.put(id, received);
        // When the 21st entry arrives, the oldest is evicted, and its Add button then does
        // nothing.
        if (recentWaypoints.size() > 20) {
            recentWaypoints.remove(recentWaypoints.keySet().iterator().next());
        }
        MutableComponent line = Component.literal("Amethyst ").withColor(0xB48CF0);
        line.append(Component.literal("» ").withColor(0x9A9A9A));
        line.append(Component.literal("Waypoint " + received.name + " (" + received.x + ", " + received.y + ", " + received.z + ") ").withColor(0xECE8E0));
        line.append(Component.literal("[Add]").withStyle(Style.EMPTY
                .withColor(0xB48CF0)
                .withBold(true)
                .withClickEvent(dev.amethyst.client.chat.ChatOverlay.clickEvent(ADD_ACTION_ID, id))
                .withHoverEvent(dev.amethyst.client.chat.ChatOverlay.hoverEvent(Component.literal("Add it to your waypoints")))));
        dev.amethyst.client.chat.ChatOverlay.send(line);
    }

    /** ID of the last waypoint announced. */
    public static String getLastAddId() {
        return lastAddId;
    }

    /** Adds an announced waypoint by its id. */
    public static boolean restoreWaypoint(String id) {
        // Removing the entry means each id can be added only once; a repeated click, an unknown id
        // or an evicted id returns false.
        Waypoint waypoint = recentWaypoints.remove(id);
        if (waypoint == null) {
            return false;
        }
        // The entry is added as received, with no new duplicate check at this point.
        getWaypoints().add(waypoint);
        saveWaypoints();
        return true;
    }

    public static void removeWaypoint(Waypoint waypoint) {
        // Waypoint does not override equals, so this removes that exact instance.
        getWaypoints().remove(waypoint);
        saveWaypoints();
    }

    /**
     * Initials = first letters of the first two words, or the first two
     * letters of a single word, upper-cased.
     */
    public static String initialsOf(String name) {
        // Examples: "Iron farm" gives "IF", "base" gives "BA", "x" gives "X" and a blank name
        // gives "?". A null name throws.
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "?";
        }
        String[] words = trimmed.split("\\s+");
        String initials = words.length > 1
                ? "" + words[0].charAt(0) + words[1].charAt(0)
                : trimmed.substring(0, Math.min(2, trimmed.length()));
        return initials.toUpperCase(Locale.ROOT);
    }

    /** Marks a death: older death waypoints are deleted, the previous one becomes "Old death". */
    public static void addDeathWaypoint(int x, int y, int z) {
        // Keeps at most two death markers. With "Death" B and "Old death" A, a new death deletes
        // A, turns B into "Old death" with color 8, and adds C as "Death" with color 12.
        List<Waypoint> all = getWaypoints();
        // Matching is by name, so a death waypoint renamed to something else escapes this removal
        // and gets renamed again below.
        all.removeIf(w -> w.death && w.name.equals("Old death"));
        for (Waypoint w : all) {
            if (w.death) {
                w.name = "Old death";
                w.initials = "D";
                w.color = 8;
            }
        }
        // addWaypoint saves before the initials are set here, so the save that follows is what
        // stores "D".
        addWaypoint("Death", x, y, z, 12, true).initials = "D";
        saveWaypoints();
    }

    private static void loadWaypoints(String world) {
        // Clearing first means a missing file gives an empty list for the new world.
        waypoints.clear();
        Path file = DIR.resolve(world + ".json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Bad entries are skipped one by one through fromJson returning null. A root that is
            // not an object, or a missing array, ends in the catch with whatever was loaded so
            // far.
            for (JsonElement element : root.getAsJsonArray("waypoints")) {
                Waypoint waypoint = fromJson(element.getAsJsonObject());
                if (waypoint != null) {
                    if (waypoint.initials == null || waypoint.initials.isBlank()) {
                        waypoint.initials = initialsOf(waypoint.name);
                    }
                    waypoints.add(waypoint);
                }
            }
        } catch (Exception ex) {
            System.err.println("[amethyst] cannot read waypoints " + file + ": " + ex);
            try {
                // A backup is needed because the next save writes the in-memory list over this
                // same file.
                Files.copy(file, DIR.resolve(world + ".json.bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyEx) {
                System.err.println("[amethyst] cannot back up waypoints " + file + ": " + copyEx);
            }
        }
    }

    public static void saveWaypoints() {
        // Without a loaded world there is no file name, so nothing is written.
        if (currentWorld == null) {
            return;
        }
        try {
            JsonObject root = new JsonObject();
            JsonArray array = new JsonArray();
            for (Waypoint waypoint : waypoints) {
                // Temporary points stay in memory only; they are dropped here.
                if (waypoint.temporary) {
                    continue;
                }
                array.add(toJson(waypoint));
            }
            root.add("waypoints", array);
            Files.createDirectories(DIR);
            dev.amethyst.client.config.FileUtil.writeString(DIR.resolve(currentWorld + ".json"), GSON.toJson(root));
        } catch (Exception ex) {
            System.err.println("[amethyst] cannot save waypoints: " + ex);
        }
    }

    /**
     * The temporary flag is never written, so anything loaded back from a file is non-temporary.
     */
    private static JsonObject toJson(Waypoint waypoint) {
        JsonObject object = new JsonObject();
        object.addProperty("name", waypoint.name);
        object.addProperty("initials", waypoint.initials);
        object.addProperty("x", waypoint.x);
        object.addProperty("y", waypoint.y);
        object.addProperty("z", waypoint.z);
        object.addProperty("color", waypoint.color);
        object.addProperty("dimension", waypoint.dimension);
        object.addProperty("visible", waypoint.visible);
        object.addProperty("death", waypoint.death);
        object.addProperty("created", waypoint.created);
        return object;
    }

    /**
     * name, x, y, z and dimension are required: a missing one makes get() return null and the call
     * on it throws, which is caught so the entry is skipped. Optional fields default to initials
     * "" (which loadWaypoints refills), color 0, visible true, death false and created 0.
     */
    private static Waypoint fromJson(JsonObject object) {
        try {
            Waypoint waypoint = new Waypoint();
            waypoint.name = object.get("name").getAsString();
            waypoint.initials = object.has("initials") ? object.get("initials").getAsString() : "";
            waypoint.x = object.get("x").getAsInt();
            waypoint.y = object.get("y").getAsInt();
            waypoint.z = object.get("z").getAsInt();
            waypoint.color = object.has("color") ? object.get("color").getAsInt() : 0;
            waypoint.dimension = object.get("dimension").getAsString();
            waypoint.visible = !object.has("visible") || object.get("visible").getAsBoolean();
            waypoint.death = object.has("death") && object.get("death").getAsBoolean();
            waypoint.created = object.has("created") ? object.get("created").getAsLong() : 0L;
            return waypoint;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Import from Xaero's minimap waypoint files. Looks for the current world in
     * the game directory and in {@code %APPDATA%/.minecraft}. Returns the number of
     * imported points, or -1 if no folder for the current world was found.
     */
    public static int importXaeroWaypoints() {
        Minecraft mc = Minecraft.getInstance();
        List<Path> roots = new ArrayList<>();
        // The game directory is searched first; the APPDATA folder is only a fallback.
        roots.add(mc.gameDirectory.toPath().resolve("xaero").resolve("minimap"));
        String appdata = System.getenv("APPDATA");
        if (appdata != null) {
            roots.add(Path.of(appdata, ".minecraft", "xaero", "minimap"));
        }
        // For a server at "play.example:25565", the candidates are
        // "Multiplayer_play.example:25565", "Multiplayer_play.example_25565" and
        // "Multiplayer_play.example". Singleplayer uses the name of the world folder.
        List<String> candidates = new ArrayList<>();
        IntegratedServer integrated = mc.getSingleplayerServer();
        if (integrated != null) {
            candidates.add(integrated.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString());
        } else if (mc.getCurrentServer() != null) {
            String ip = mc.getCurrentServer().ip;
            candidates.add("Multiplayer_" + ip);
            candidates.add("Multiplayer_" + ip.replace(":", "_"));
            candidates.add("Multiplayer_" + ip.replaceAll(":25565$", ""));
        }
        // -1 means "no matching folder". Math.max turns the first match into a base of 0, so a
        // matched folder with nothing new reports 0, not -1.
        int imported = -1;
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> entries = Files.list(root)) {
                for (Path entry : (Iterable<Path>) entries::iterator) {
                    // Folder names have "%us%" turned into "_" before the case-insensitive match
                    // against the candidates.
                    String worldName = entry.getFileName().toString().replace("%us%", "_");
                    if (!Files.isDirectory(entry) || candidates.stream().noneMatch(c -> c.equalsIgnoreCase(worldName))) {
                        continue;
                    }
                    imported = Math.max(imported, 0) + importXaeroDirectory(entry);
                }
            } catch (Exception ex) {
                System.err.println("[amethyst] cannot read Xaero's waypoints: " + ex);
            }
            // Stops after the first root that had a match, so the APPDATA copy is read only when
            // the game directory had none. An exception keeps any count gathered before it.
            if (imported >= 0) {
                break;
            }
        }
        // Imports go straight into the list, so this save is what persists them.
        if (imported > 0) {
            saveWaypoints();
        }
        return imported;
    }

    private static int importXaeroDirectory(Path worldDir) throws IOException {
        int count = 0;
        try (Stream<Path> dims = Files.list(worldDir)) {
            for (Path dimDir : (Iterable<Path>) dims::iterator) {
                // Known ids are mapped explicitly. Other "dim%" folders drop the prefix and turn
                // "$" into ":", so "dim%mod$caves" gives "mod:caves". Folders without the prefix
                // are skipped.
                String dimension = switch (dimDir.getFileName().toString()) {
                    case "dim%0" -> "minecraft:overworld";
                    case "dim%-1" -> "minecraft:the_nether";
                    case "dim%1" -> "minecraft:the_end";
                    default -> dimDir.getFileName().toString().startsWith("dim%")
                            ? dimDir.getFileName().toString().substring(4).replace("$", ":") : null;
                };
                if (dimension == null || !Files.isDirectory(dimDir)) {
                    continue;
                }
                try (Stream<Path> files = Files.list(dimDir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (!file.toString().endsWith(".txt")) {
                            continue;
                        }
                        for (String line : Files.readAllLines(file)) {
                            if (!line.startsWith("waypoint:")) {
                                continue;
                            }
                            // Splitting on ':' requires at least 8 fields. Colons inside a name
                            // are stored as "§§" and are restored after the split.
                            String[] parts = line.split(":");
                            if (parts.length < 8) {
                                continue;
                            }
                            try {
                                Waypoint waypoint = new Waypoint();
                                waypoint.name = parts[1].replace("§§", ":");
                                waypoint.initials = parts[2].isBlank() ? initialsOf(waypoint.name) : parts[2];
                                waypoint.x = Integer.parseInt(parts[3]);
                                // A "~" height is stored as 64.
                                waypoint.y = parts[4].equals("~") ? 64 : Integer.parseInt(parts[4]);
                                waypoint.z = Integer.parseInt(parts[5]);
                                waypoint.color = Integer.parseInt(parts[6]);
                                // A true value in this field means the point is hidden, so the
                                // flag is inverted.
                                waypoint.visible = !Boolean.parseBoolean(parts[7]);
                                // A ninth field of "1" marks a death point.
                                waypoint.death = parts.length > 8 && parts[8].equals("1");
                                waypoint.dimension = dimension;
                                waypoint.created = System.currentTimeMillis();
                                // Checks the live list, including points added earlier in this
                                // same import. Height is ignored, but the name must match exactly.
                                boolean duplicate = waypoints.stream().anyMatch(w ->
                                        w.x == waypoint.x && w.z == waypoint.z
                                        && w.dimension.equals(waypoint.dimension) && w.name.equals(waypoint.name));
                                if (!duplicate) {
                                    waypoints.add(waypoint);
                                    count++;
                                }
                            } catch (NumberFormatException ignored) {
                                // malformed line, skipped
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    /** Formats a waypoint as a Xaero's shareable waypoint string. */
    public static String toXaeroString(Waypoint waypoint) {
        // Any dimension other than the nether or the end is exported as overworld. Colons are
        // stripped because they would break the split in parseXaeroWaypoint. Example: "Base",
        // "BA", 10, 64, -20, color 3 gives
        // "xaero-waypoint:Base:BA:10:64:-20:3:false:0:Internal-overworld-waypoints".
        String world = switch (waypoint.dimension) {
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "overworld";
        };
        return "xaero-waypoint:" + waypoint.name.replace(":", "") + ":" + waypoint.initials.replace(":", "")
                + ":" + waypoint.x + ":" + waypoint.y + ":" + waypoint.z + ":" + waypoint.color
                + ":false:0:Internal-" + world + "-waypoints";
    }

    /** Parses a Xaero's waypoint string found in a text; null if there is none or it is malformed. */
    public static Waypoint parseXaeroWaypoint(String value) {
        // The marker can appear anywhere, so surrounding chat text before it is ignored. Text
        // after it joins the later fields.
        int start = value.indexOf("xaero-waypoint:");
        if (start < 0) {
            return null;
        }
        // Seven fields are enough for a point; visible, death and temporary keep their defaults.
        String[] parts = value.substring(start).split(":");
        if (parts.length < 7) {
            return null;
        }
        try {
            Waypoint waypoint = new Waypoint();
            waypoint.name = parts[1];
            waypoint.initials = parts[2].isBlank() ? initialsOf(parts[1]) : parts[2];
            waypoint.x = Integer.parseInt(parts[3]);
            waypoint.y = parts[4].equals("~") ? 64 : Integer.parseInt(parts[4]);
            waypoint.z = Integer.parseInt(parts[5]);
            waypoint.color = Integer.parseInt(parts[6]);
            // The 10th field (world) indicates the dimension; otherwise overworld by default.
            String world = parts.length > 9 ? parts[9] : "";
            // The nether is checked first. "Internal-end-waypoints" contains "end" and maps to the
            // end, while a missing or unknown tenth field falls back to overworld.
            waypoint.dimension = world.contains("nether") ? "minecraft:the_nether"
                    : world.contains("end") ? "minecraft:the_end" : "minecraft:overworld";
            // The timestamp is the time of parsing, not taken from the string.
            waypoint.created = System.currentTimeMillis();
            return waypoint;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
