/*
 * Keeps all playback state in memory and plays nothing: control() applies one music action and
 * answers with now(), whose position is positionMs plus the time since resumedAt while playing.
 * scan() walks each folder to depth 4 on every call, so library(), startQueue() and play_track all
 * see the folders as they are on disk at that moment. Duration is always reported as 0 and nothing
 * advances the queue by itself, so a playing track's position keeps growing until a control call
 * changes it.
 */
package standin.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Stand-in: the launcher's music player, without sound. It keeps the music folders, lists the
 * audio files in them, and keeps a queue, the current track, play/pause with a running position,
 * volume, shuffle and repeat, as the music_* commands set them.
 */
final class MusicPlayer {
    private static final List<String> AUDIO = List.of(".mp3", ".ogg", ".flac", ".wav", ".m4a", ".opus");

    private record Track(String path, String folder, String title) {}

    private final List<String> folders = new ArrayList<>();
    private double volume = 0.7;
    private boolean shuffle;
    private String repeat = "off";
    private List<Track> queue = new ArrayList<>();
    private int index = -1;
    private boolean playing;
    /** Position when last paused or sought, and when playback last (re)started. */
    private long positionMs;
    private long resumedAt;

    synchronized JsonObject library() {
        JsonObject reply = new JsonObject();
        JsonArray folderList = new JsonArray();
        folders.forEach(folderList::add);
        JsonArray tracks = new JsonArray();
        for (Track track : scan(null)) tracks.add(trackJson(track));
        reply.add("folders", folderList);
        reply.add("tracks", tracks);
        reply.add("prefs", prefs());
        return reply;
    }

    synchronized JsonObject setFolders(JsonArray list) {
        List<String> next = new ArrayList<>();
        for (JsonElement element : list) {
            String folder = element.getAsString();
            if (!Files.isDirectory(Path.of(folder))) throw new LauncherError("Not a folder: " + folder);
            if (!next.contains(folder)) next.add(folder);
        }
        folders.clear();
        folders.addAll(next);
        return library();
    }

    synchronized JsonObject now() {
        JsonObject reply = new JsonObject();
        Track track = current();
        if (track != null) {
            reply.addProperty("key", track.path());
            reply.addProperty("title", track.title());
            reply.addProperty("artist", "");
            reply.addProperty("source", "Amethyst");
            reply.addProperty("path", track.path());
            reply.addProperty("playing", playing);
            reply.addProperty("duration_ms", 0);
            reply.addProperty("position_ms", position());
        }
        reply.add("prefs", prefs());
        return reply;
    }

    /** The current track's folder picture (cover.png or folder.png), base64, if it has one. */
    synchronized JsonObject cover() {
        JsonObject reply = new JsonObject();
        Track track = current();
        if (track == null) return reply;
        for (String name : List.of("cover.png", "folder.png")) {
            Path file = Path.of(track.folder()).resolve(name);
            try {
                if (Files.isRegularFile(file)) {
                    reply.addProperty("png", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
                    break;
                }
            } catch (IOException ignored) {
                // an unreadable picture is no picture
            }
        }
        return reply;
    }

    synchronized JsonObject control(JsonObject request) {
        String action = request.has("action") ? request.get("action").getAsString() : "";
        switch (action) {
            case "toggle" -> {
                if (current() == null) startQueue(null, false);
                else setPlaying(!playing);
            }
            case "next" -> step(1);
            case "previous" -> step(-1);
            case "volume" -> volume = clamp(request.get("value").getAsDouble());
            case "volume_up" -> volume = clamp(volume + 0.1);
            case "volume_down" -> volume = clamp(volume - 0.1);
            case "seek" -> {
                if (current() == null) throw new LauncherError("Nothing is playing.");
                positionMs = Math.max(0, (long) (request.get("value").getAsDouble() * 1000));
                resumedAt = System.currentTimeMillis();
            }
            case "shuffle" -> shuffle = !shuffle;
            case "repeat" -> repeat = switch (repeat) {
                case "off" -> "all";
                case "all" -> "one";
                default -> "off";
            };
            case "play_folder" -> startQueue(request.has("folder") ? request.get("folder").getAsString() : null,
                    request.has("value") && request.get("value").getAsInt() == 1);
            case "play_track" -> {
                String path = request.get("path").getAsString();
                List<Track> tracks = scan(request.has("folder") ? request.get("folder").getAsString() : null);
                int at = -1;
                for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).path().equals(path)) at = i;
                if (at < 0) throw new LauncherError("That song is not in your music folders.");
                queue = tracks;
                index = at;
                positionMs = 0;
                setPlaying(true);
            }
            default -> throw new LauncherError("Unknown music action: " + action);
        }
        return now();
    }

    private void startQueue(String folder, boolean shuffled) {
        List<Track> tracks = scan(folder);
        if (tracks.isEmpty()) throw new LauncherError("No songs found. Add a music folder first.");
        if (shuffled) {
            shuffle = true;
            Collections.shuffle(tracks);
        }
        queue = tracks;
        index = 0;
        positionMs = 0;
        setPlaying(true);
    }

    private void step(int delta) {
        if (queue.isEmpty()) throw new LauncherError("Nothing is playing.");
        int next = index + delta;
        if (next >= queue.size()) {
            if (!"all".equals(repeat)) {
                setPlaying(false);
                return;
            }
            next = 0;
        }
        index = Math.max(0, next);
        positionMs = 0;
        setPlaying(true);
    }

    private void setPlaying(boolean on) {
        positionMs = position();
        playing = on;
        resumedAt = System.currentTimeMillis();
    }

    private long position() {
        return playing ? positionMs + (System.currentTimeMillis() - resumedAt) : positionMs;
    }

    private Track current() {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    private JsonObject prefs() {
        JsonObject prefs = new JsonObject();
        prefs.addProperty("volume", volume);
        prefs.addProperty("shuffle", shuffle);
        prefs.addProperty("repeat", repeat);
        return prefs;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    /** Audio files in one folder, or in every music folder when folder is null, in name order. */
    private List<Track> scan(String folder) {
        List<Track> tracks = new ArrayList<>();
        for (String root : folder == null ? folders : List.of(folder)) {
            try (Stream<Path> files = Files.walk(Path.of(root), 4)) {
                files.filter(Files::isRegularFile)
                        .filter(p -> AUDIO.stream().anyMatch(p.getFileName().toString().toLowerCase(Locale.ROOT)::endsWith))
                        .sorted()
                        .forEach(p -> {
                            String name = p.getFileName().toString();
                            tracks.add(new Track(p.toString(), root, name.substring(0, name.lastIndexOf('.'))));
                        });
            } catch (IOException e) {
                // a folder that went away lists no songs
            }
        }
        return tracks;
    }

    private static JsonObject trackJson(Track track) {
        JsonObject json = new JsonObject();
        json.addProperty("path", track.path());
        json.addProperty("folder", track.folder());
        json.addProperty("title", track.title());
        json.addProperty("artist", "");
        json.addProperty("duration_ms", 0);
        return json;
    }
}
