/*
 * Keeps the current world's waypoints in memory, backed by one pretty-printed JSON file per world
 * key in a waypoints folder under the config directory. getWaypoints is the entry point for almost
 * every operation. It works out the world key and reloads the list from disk whenever the key
 * changes, and save writes the list back, skipping temporary entries. Waypoints also arrive as
 * text. shareFromChat parses xaero-waypoint strings from chat and offers each one through a
 * clickable button whose id maps to a pending entry, and importedCount reads waypoint text files
 * from xaero/minimap folders. The list and maps are shared static state with no locking.
 */
package dev.amethyst.client.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.config.SafeFileWriter;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_638;

/**
 * Метки (waypoints) по мирам: хранение в JSON, автометка смерти, импорт из
 * Xaero's Minimap и обмен строками xaero-waypoint.
 */
public final class WaypointUtil {
    /**
     * Resolved once when the class loads, so SettingsManager.configDir must already be set by
     * then.
     */
    private static final Path DIRECTORY = SettingsManager.configDir.resolve("waypoints");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 16 цветов маркера (0 чёрный … 15 белый). */
    public static final int[] COLORS = {
            0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA,
            0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
            0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF,
            0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    /** Одна отметка. x/z — блочные координаты, dimension — id измерения. */
    public static final class Waypoint {
        /**
         * The fields are public and mutable, and toJson writes them out as they are. visible
         * defaults to true.
         */
        public String name, initials;
        public int x, y, z, color;
        public String dimension;
        public boolean visible = true;
        public boolean death;
        /** Temporary waypoint: never persisted. */
        public boolean temporary;
        /**
         * Milliseconds from System.currentTimeMillis, or 0 for loaded entries that lack the key.
         */
        public long created;

        /** Цвет 0..15 → ARGB; другие значения берутся по модулю 16. */
        public int getColor() {
            // floorMod keeps the index in range for negative values too: color 17 gives index 1,
            // and -1 gives 15.
            return COLORS[Math.floorMod(color, COLORS.length)];
        }
    }

    /**
     * The key whose file the list was loaded from. save writes to that file, and when the key is
     * null no world is loaded and save does nothing.
     */
    private static String currentKey;
    private static final List<Waypoint> waypoints = new ArrayList<>();

    private WaypointUtil() {}

    /** Ключ текущего мира: подпапка кэша карты и файл меток. Нет мира — null. */
    public static String getWorldName() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return null;
        class_1132 local = client.method_1576();
        // An integrated server gives "local_" plus the level name, and a remote server gives
        // "server_" plus its address. For example, "server_My Host:25565" becomes
        // "server_my_host_25565".
        String key;
        if (local != null) {
            key = "local_" + local.method_27728().method_150();
        } else if (client.method_1558() != null) {
            key = "server_" + client.method_1558().field_3761;
        } else {
            key = "unknown";
        }
        return toPathName(key.toLowerCase(Locale.ROOT));
    }

    public static String toPathName(String key) {
        // Each run of other characters collapses to one underscore. Uppercase letters would be
        // replaced as well, which is why getWorldName lowercases first.
        return key.replaceAll("[^a-z0-9._-]+", "_");
    }

    public static String getDimension() {
        class_638 level = class_310.method_1551().field_1687;
        // Gives a dimension id such as minecraft:overworld, or "" when no level is loaded.
        return level == null ? "" : level.method_27983().method_29177().toString();
    }

    /** Метки текущего мира (загружаются при первом обращении после смены мира). */
    public static List<Waypoint> getWaypoints() {
        String key = getWorldName();
        // With no world, the list is emptied and the key forgotten, so the next world always loads
        // from disk, even under the same key.
        if (key == null) {
            waypoints.clear();
            currentKey = null;
            return waypoints;
        }
        // A world change refills the same List object in place, so a reference a caller already
        // holds shows the new world's entries. Temporary waypoints are lost because load clears
        // the list.
        if (!key.equals(currentKey)) {
            currentKey = key;
            load(key);
        }
        return waypoints;
    }

    /** Same as getWaypoints. */
    public static List<Waypoint> waypoints() {
        return getWaypoints();
    }

    /** Как 1 блок метки рисуется в измерении current: Нижний мир × 8. */
    public static double scaleFor(Waypoint waypoint, String current) {
        // For example, an overworld point at x=800 seen from the Nether is drawn at 800 × 0.125 =
        // 100.
        if (waypoint.dimension.equals(current)) return 1.0;
        if (waypoint.dimension.equals("minecraft:overworld")
                && current.equals("minecraft:the_nether")) return 0.125;
        if (waypoint.dimension.equals("minecraft:the_nether")
                && current.equals("minecraft:overworld")) return 8.0;
        return 0.0; // остальные пары измерений не показываем
    }

    /**
     * The dimension is taken from the current level, not from a parameter, and the list is saved
     * at once.
     */
    public static Waypoint addWaypoint(String name, int x, int y, int z, int color, boolean death) {
        Waypoint waypoint = new Waypoint();
        waypoint.name = name;
        waypoint.initials = initialsOf(name);
        waypoint.x = x;
        waypoint.y = y;
        waypoint.z = z;
        waypoint.color = color;
        waypoint.dimension = getDimension();
        waypoint.death = death;
        waypoint.created = System.currentTimeMillis();
        getWaypoints().add(waypoint);
        save();
        return waypoint;
    }

    public static void remove(Waypoint waypoint) {
        // Waypoint does not override equals, so removal is by identity. The caller must pass an
        // instance taken from the list.
        getWaypoints().remove(waypoint);
        save();
    }

    /** Temporary waypoint: only one at a time (the previous one is deleted). */
    public static Waypoint waypointAt(int x, int y, int z) {
        // Every temporary entry is cleared first, so the list holds at most one.
        getWaypoints().removeIf(w -> w.temporary);
        Waypoint wp = new Waypoint();
        wp.name = "Temporary";
        wp.initials = "T";
        wp.x = x;
        wp.y = y;
        wp.z = z;
        wp.color = 14;
        wp.dimension = getDimension();
        wp.temporary = true;
        wp.created = System.currentTimeMillis();
        // Added without a save: temporary points are never written.
        getWaypoints().add(wp);
        return wp;
    }

    /** Removes temporary waypoints near the given position (same dimension, < 4 blocks). */
    public static void markReached(double x, double z) {
        String dimension = getDimension();
        // Distance is measured in the horizontal plane from the block centre, and y is ignored.
        // For example, a point at (10, 10) and a position of (12.0, 12.0) give hypot(-1.5, -1.5) ≈
        // 2.12, which is under 4, so the point is removed.
        getWaypoints().removeIf(w -> w.temporary && w.dimension.equals(dimension)
                && Math.hypot(w.x + 0.5 - x, w.z + 0.5 - z) < 4.0);
    }

    /** Keeps the last received waypoints, retrievable through the "Add" button. */
    private static final Map<String, Waypoint> recentWaypoints = new LinkedHashMap<>();
    private static String lastAddId;

    public static final String ADD_ACTION_ID = "waypoint_add";

    /**
     * Announces a received waypoint in chat with a clickable "Add" button,
     * unless an identical one is already known.
     */
    public static void shareFromChat(String message) {
        Waypoint received = message == null ? null : parseShared(message);
        if (received == null) {
            return;
        }
        // Only coordinates and dimension are compared, not the name. A parsed dimension is always
        // one of the three vanilla ids.
        boolean alreadyAdded = getWaypoints().stream().anyMatch(w ->
                w.x == received.x && w.y == received.y && w.z == received.z && w.dimension.equals(received.dimension));
        if (alreadyAdded) {
            return;
        }
        // A base-36 nanoTime string that becomes the payload of the [Add] click.
        String id = Long.toString(System.nanoTime(), 36);
        lastAddId = id;
        recentWaypoints.put(id, received);
        // A 21st entry evicts the first one inserted, so for an evicted id addWaypoint(String)
        // returns false.
        if (recentWaypoints.size() > 20) {
            recentWaypoints.remove(recentWaypoints.keySet().iterator().next());
        }
        class_5250 line = class_2561.method_43470("Amethyst ").method_54663(0xB48CF0);
        line.method_10852(class_2561.method_43470("» ").method_54663(0x9A9A9A));
        line.method_10852(class_2561.method_43470("Waypoint " + received.name + " (" + received.x + ", " + received.y + ", " + received.z + ") ").method_54663(0xECE8E0));
        line.method_10852(class_2561.method_43470("[Add]").method_27696(class_2583.field_24360
                .method_36139(0xB48CF0)
                .method_10982(true)
                .method_10958(ClientHooks.customClick(ADD_ACTION_ID, id))
                .method_10949(ClientHooks.showTextHover(class_2561.method_43470("Add it to your waypoints")))));
        // The line is shown to the local player through ClientHooks. Its [Add] part carries a
        // custom click action made from ADD_ACTION_ID and the id.
        ClientHooks.sendPlayerMessage(line);
    }

    /** ID of the last waypoint announced. */
    public static String sharedLine() {
        return lastAddId;
    }

    /** Adds an announced waypoint by its id. */
    public static boolean addWaypoint(String id) {
        // remove makes each id usable once, so a second click returns false. No duplicate check is
        // done again here.
        Waypoint waypoint = recentWaypoints.remove(id);
        if (waypoint == null) {
            return false;
        }
        getWaypoints().add(waypoint);
        save();
        return true;
    }

    /** Инициалы по имени: «Home» → «HO», «My Base» → «MB». */
    public static String initialsOf(String name) {
        // For example, "  my base camp " splits into three words, the first letters of the first
        // two give "mb", and the result is "MB". A single "x" gives "X", a blank name gives "?",
        // and a null name throws.
        String n = name.trim();
        if (n.isEmpty()) return "?";
        String[] parts = n.split("\\s+");
        String s = parts.length > 1
                ? "" + parts[0].charAt(0) + parts[1].charAt(0)
                : n.substring(0, Math.min(2, n.length()));
        return s.toUpperCase(Locale.ROOT);
    }

    // ===== автометка смерти =====

    /**
     * После смерти: прежняя «Old death» удаляется, предыдущий маркер смерти
     * получает имя «Old death», а в текущей позиции ставится новый с
     * инициалом «D».
     */
    public static void addDeathWaypoint(int x, int y, int z) {
        List<Waypoint> list = getWaypoints();
        // Order matters. The old "Old death" is dropped first, and then every remaining death
        // entry is renamed. If several death entries exist, all of them become "Old death".
        list.removeIf(w -> w.death && w.name.equals("Old death"));
        for (Waypoint w : list) if (w.death) {
            w.name = "Old death";
            w.initials = "D";
            w.color = 8; // тёмно-серый
        }
        addWaypoint("Death", x, y, z, 12, true).initials = "D"; // светло-красный
        save(); // add уже вызвал save, но инициалы изменены после него
    }

    // ===== хранение =====

    private static void load(String key) {
        // Cleared first, so a missing file leaves the list empty, and a failing read keeps only
        // the entries read before the error.
        waypoints.clear();
        Path file = DIRECTORY.resolve(key + ".json");
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // A root without a "waypoints" array throws here; the file is copied aside before a
            // save writes over it. Entries read before an error stay in the list.
            for (JsonElement element : root.getAsJsonArray("waypoints")) {
                Waypoint waypoint = fromJson(element.getAsJsonObject());
                if (waypoint != null) {
                    // Blank or missing initials are derived from the name.
                    if (waypoint.initials == null || waypoint.initials.isBlank()) {
                        waypoint.initials = initialsOf(waypoint.name);
                    }
                    waypoints.add(waypoint);
                }
            }
        } catch (Exception e) {
            System.err.println("[amethyst] cannot read waypoints " + file + ": " + e);
            try {
                // The backup replaces any earlier .json.bak. The copy matters because the next
                // save rewrites the original from only what was read.
                Files.copy(file, DIRECTORY.resolve(key + ".json.bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                System.err.println("[amethyst] cannot back up waypoints " + file + ": " + copyError);
            }
        }
    }

    public static void save() {
        // With no world key, nothing is written.
        if (currentKey == null) return;
        try {
            JsonObject root = new JsonObject();
            JsonArray list = new JsonArray();
            // Temporary entries are left out, so they never reach disk.
            for (Waypoint waypoint : waypoints) if (!waypoint.temporary) list.add(toJson(waypoint));
            root.add("waypoints", list);
            Files.createDirectories(DIRECTORY);
            SafeFileWriter.writeAtomically(DIRECTORY.resolve(currentKey + ".json"), GSON.toJson(root));
        } catch (Exception e) {
            System.err.println("[amethyst] cannot save waypoints: " + e);
        }
    }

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

    private static Waypoint fromJson(JsonObject object) {
        try {
            Waypoint waypoint = new Waypoint();
            // name, x, y, z and dimension are required, and a missing one throws and is turned
            // into null, which skips the entry. The other keys fall back to defaults: initials "",
            // color 0, visible true, death false, created 0.
            waypoint.name = object.get("name").getAsString();
            waypoint.initials = object.has("initials") ? object.get("initials").getAsString() : "";
            waypoint.x = object.get("x").getAsInt();
            waypoint.y = object.get("y").getAsInt();
            waypoint.z = object.get("z").getAsInt();
            waypoint.color = object.has("color") ? object.get("color").getAsInt() : 0;
            waypoint.dimension = object.get("dimension").getAsString();
            waypoint.visible = !object.has("visible") || object.get("visible").getAsBoolean();
            waypoint.death = object.has("death") && object.get("death").getAsBoolean();
            waypoint.created = object.has("created") ? object.get("created").getAsLong() : 0;
            return waypoint;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Импортирует метки Xaero's Minimap для текущего мира из папок
     * xaero/minimap. Возвращает число добавленных меток или -1, если папка
     * мира не найдена.
     */
    public static int importedCount() {
        getWaypoints(); // the current world's list, not a stale one
        class_310 client = class_310.method_1551();
        List<Path> bases = new ArrayList<>();
        // The game directory comes first, then the .minecraft folder under APPDATA. The loop stops
        // at the first base that has a matching folder.
        bases.add(client.field_1697.toPath().resolve("xaero").resolve("minimap"));
        String appData = System.getenv("APPDATA");
        if (appData != null) bases.add(Path.of(appData, ".minecraft", "xaero", "minimap"));

        // A remote address "host:25565" gives the patterns "Multiplayer_host:25565",
        // "Multiplayer_host_25565" and "Multiplayer_host". Folder names are compared ignoring case
        // after "%us%" is replaced by "_".
        List<String> patterns = new ArrayList<>();
        class_1132 local = client.method_1576();
        if (local != null) {
            patterns.add(local.method_27050(class_5218.field_24188).toAbsolutePath().normalize()
                    .getFileName().toString());
        } else if (client.method_1558() != null) {
            String ip = client.method_1558().field_3761;
            patterns.add("Multiplayer_" + ip);
            patterns.add("Multiplayer_" + ip.replace(":", "_"));
            patterns.add("Multiplayer_" + ip.replaceAll(":25565$", ""));
        }

        // -1 means no matching folder was found. The first match lifts the total to 0 through
        // Math.max, so a matched folder with nothing new returns 0.
        int total = -1;
        for (Path base : bases) {
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> worlds = Files.list(base)) {
                for (Path world : (Iterable<Path>) worlds::iterator) {
                    String name = world.getFileName().toString().replace("%us%", "_");
                    if (!Files.isDirectory(world) || patterns.stream()
                            .noneMatch(p -> p.equalsIgnoreCase(name))) continue;
                    total = Math.max(total, 0) + importXaeroFolder(world);
                }
            } catch (Exception e) {
                System.err.println("[amethyst] cannot read Xaero's waypoints: " + e);
            }
            if (total >= 0) break;
        }
        // Saves only when at least one waypoint was added.
        if (total > 0) save();
        return total;
    }

    private static int importXaeroFolder(Path world) throws IOException {
        int added = 0;
        try (Stream<Path> dims = Files.list(world)) {
            for (Path dimDir : (Iterable<Path>) dims::iterator) {
                // A folder such as "dim%mymod$caves" maps to "mymod:caves". Folders not starting
                // with "dim%" are skipped.
                String dimension = switch (dimDir.getFileName().toString()) {
                    case "dim%0" -> "minecraft:overworld";
                    case "dim%-1" -> "minecraft:the_nether";
                    case "dim%1" -> "minecraft:the_end";
                    // Модовые измерения Xaero пишет как dim%<ns>$<путь>.
                    default -> {
                        String folder = dimDir.getFileName().toString();
                        yield folder.startsWith("dim%")
                                ? folder.substring(4).replace("$", ":")
                                : null;
                    }
                };
                if (dimension == null || !Files.isDirectory(dimDir)) continue;
                try (Stream<Path> setFiles = Files.list(dimDir)) {
                    for (Path file : (Iterable<Path>) setFiles::iterator) {
                        if (!file.toString().endsWith(".txt")) continue;
                        for (String line : Files.readAllLines(file)) {
                            // waypoint:name:initials:x:y:z:color:disabled:type:…
                            if (!line.startsWith("waypoint:")) continue;
                            // For example, "waypoint:Home:H:10:~:-20:5:false:0" gives y=64,
                            // visible=true and death=false. Lines with fewer than 8 fields are
                            // skipped, and a bad number skips only that line.
                            String[] p = line.split(":");
                            if (p.length < 8) continue;
                            try {
                                Waypoint waypoint = new Waypoint();
                                // Colons inside names are stored as "§§" and are restored here
                                // after the split on ':'.
                                waypoint.name = p[1].replace("§§", ":");
                                waypoint.initials = p[2].isBlank()
                                        ? initialsOf(waypoint.name) : p[2];
                                waypoint.x = Integer.parseInt(p[3]);
                                // y = "~" (высота не задана) — берём 64.
                                waypoint.y = p[4].equals("~") ? 64 : Integer.parseInt(p[4]);
                                waypoint.z = Integer.parseInt(p[5]);
                                waypoint.color = Integer.parseInt(p[6]);
                                // У Xaero флаг disabled означает скрытую метку.
                                waypoint.visible = !Boolean.parseBoolean(p[7]);
                                waypoint.death = p.length > 8 && p[8].equals("1");
                                waypoint.dimension = dimension;
                                waypoint.created = System.currentTimeMillis();
                                // Дедупликация: та же точка и то же имя не дублируется.
                                boolean duplicate = waypoints.stream().anyMatch(existing ->
                                        existing.x == waypoint.x && existing.z == waypoint.z
                                                && existing.dimension.equals(waypoint.dimension)
                                                && existing.name.equals(waypoint.name));
                                if (!duplicate) {
                                    waypoints.add(waypoint);
                                    added++;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            }
        }
        return added;
    }

    /**
     * Строка Xaero для чата:
     * {@code xaero-waypoint:Name:Initials:X:Y:Z:Color:false:0:Internal-<dim>-waypoints}.
     */
    public static String toShared(Waypoint w) {
        // Any other dimension, including modded ones, is labelled overworld, so parseShared brings
        // it back as minecraft:overworld.
        String dim = switch (w.dimension) {
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "overworld";
        };
        // Colons are stripped from the name and initials because they would shift the fields when
        // the string is split on ':'.
        return "xaero-waypoint:" + w.name.replace(":", "") + ":" + w.initials.replace(":", "")
                + ":" + w.x + ":" + w.y + ":" + w.z + ":" + w.color
                + ":false:0:Internal-" + dim + "-waypoints";
    }

    /** Разбирает строку вида xaero-waypoint:... из текста чата; null если не Xaero. */
    public static Waypoint parseShared(String message) {
        // Parsing starts at the first occurrence anywhere in the message. For example,
        // "xaero-waypoint:Home:H:10:70:-5:3:false:0:Internal-nether-waypoints" has
        // "Internal-nether-waypoints" as p[9], so the dimension becomes minecraft:the_nether.
        int from = message.indexOf("xaero-waypoint:");
        if (from < 0) return null;
        String[] p = message.substring(from).split(":");
        if (p.length < 7) return null;
        try {
            Waypoint w = new Waypoint();
            // The name is taken as it is, and visible and death keep their defaults.
            w.name = p[1];
            w.initials = p[2].isBlank() ? initialsOf(p[1]) : p[2];
            w.x = Integer.parseInt(p[3]);
            w.y = p[4].equals("~") ? 64 : Integer.parseInt(p[4]);
            w.z = Integer.parseInt(p[5]);
            w.color = Integer.parseInt(p[6]);
            String dim = p.length > 9 ? p[9] : "";
            w.dimension = dim.contains("nether") ? "minecraft:the_nether"
                    : dim.contains("end") ? "minecraft:the_end" : "minecraft:overworld";
            w.created = System.currentTimeMillis();
            return w;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
