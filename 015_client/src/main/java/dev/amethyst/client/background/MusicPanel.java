package dev.amethyst.client.background;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.amethyst.client.desktop.DesktopShell;
import dev.amethyst.client.hud3.MusicHud;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The Music tab. It drives the launcher's music player, so it only works when
 * the game was started from the launcher, and it says so when that is not the
 * case.
 *
 * Layout: the now-playing strip across the top, then a narrow playlists column
 * and, beside it, the tracks of whichever playlist is selected. Folders added
 * with the folder button show up as playlists of their own.
 */
final class MusicPanel {

    private static final int PLAYER_HEIGHT = 60;
    private static final int BUTTON_SIZE = 18;
    private static final int ROW_HEIGHT = 20;

    private final Widgets widgets;

    private volatile JsonObject musicLibrary;
    private volatile boolean loadingLibrary;
    private volatile String statusText = "";
    private long lastLibraryRequest;

    // When the now-playing state was last asked for.
    private long lastPollTime;

    private String selectedFolder;

    // Mirrored from the player's prefs (see syncPrefs).
    private double volume = 0.7;
    private boolean shuffle;
    private String repeat = "off";
    private com.google.gson.JsonObject lastPrefs;
    // After we send an action, incoming prefs are ignored until this passes:
    // they may still describe the state from before the change.
    private long prefsHoldUntil;

    // Slider changes are queued and sent at most every SEND_DELAY_MS rather
    // than every frame.
    private Double pendingVolume;
    private Double pendingSeek;
    private long lastSendTime;

    // The seek bar shows the dragged position for a moment instead of what
    // the player reports.
    private long seekHoldUntil;
    private double seekPreview;

    // Drawn optimistically after a click, until the player's own report
    // takes over again.
    private Boolean playingOverride;
    private long playingHoldUntil;

    // Same idea for which row is playing: highlight it on the click.
    private String pendingPath;
    private long pendingPathUntil;

    // Removing a playlist from the list takes two presses: the bin arms, the
    // second press removes. Nothing here is deleted on disk.
    private String armedFolder;
    private long armedAt;

    // Scroll position of the list on the right, shared by tracks and search
    // results.
    private double scrollOffset;
    /**
     * Both are set while the list is drawn and read by scrollBy between frames.
     */
    private int contentHeight;
    private int viewHeight;

    /**
     * One wheel click moves 18 px, and a positive count moves toward the top. The limit comes from
     * the last drawn list: content 400 and view 300 allow 0 to 100.
     */
    void scrollBy(double clicks) {
        double max = Math.max(0, contentHeight - viewHeight);
        scrollOffset = Math.max(0.0, Math.min(scrollOffset - clicks * 18, max));
    }

    final TextField searchField = new TextField("Search Spotify", 60);
    private volatile java.util.List<SearchHit> spotifyResults;
    // The result list last drawn; read and written on the render thread only.
    private java.util.List<SearchHit> shownResults;
    private volatile boolean spotifySearching;

    /**
     * kind is "track", "album" or "playlist", as set by startSearch.
     */
    private record SearchHit(String kind, String id, String name, String subtitle) {}

    MusicPanel(Widgets widgets) {
        this.widgets = widgets;
    }

    /**
     * Enter (or keypad Enter) in the search box starts a search; every key
     * also goes to the box.
     */
    boolean handleKey(int keyCode, boolean shift, Supplier<String> clipboard) {
        // 257 is Enter, 335 keypad Enter
        if (searchField.focused && (keyCode == 257 || keyCode == 335)) {
            startSearch();
        }
        return searchField.keyPressed(keyCode, shift, clipboard);
    }

    private void startSearch() {
        String text = searchField.getText().trim();
        // Queries shorter than two characters after trimming are ignored, and only one search runs
        // at a time.
        if (text.length() < 2 || spotifySearching) return;
        spotifySearching = true;
        statusText = "Searching Spotify…";
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "spotify_search");
        request.addProperty("query", text);
        LauncherLink.sendRequest(request).whenComplete((result, error) -> {
            if (error != null) {
                statusText = LauncherLink.messageOf(error);
            } else {
                java.util.List<SearchHit> hits = new java.util.ArrayList<>();
                addResults(hits, result, "tracks", "track", h -> jsonString(h, "artists"));
                addResults(hits, result, "albums", "album", h -> "Album · " + jsonString(h, "artists"));
                addResults(hits, result, "playlists", "playlist", h -> {
                    String owner = jsonString(h, "owner");
                    return "Playlist" + (owner.isEmpty() ? "" : " · " + owner);
                });
                spotifyResults = hits;
                statusText = hits.isEmpty() ? "Nothing found on Spotify for that." : "";
            }
            // Cleared on both outcomes, so a failed search does not block the next one.
            spotifySearching = false;
        });
    }

    private static void addResults(java.util.List<SearchHit> into, JsonObject result, String field,
            String kind, java.util.function.Function<JsonObject, String> subtitle) {
        // A missing or non-array field adds nothing, so a partial answer still shows what it has.
        if (result == null || !result.has(field) || !result.get(field).isJsonArray()) return;
        for (JsonElement e : result.getAsJsonArray(field)) {
            // Hits without an id are dropped, since they could not be opened.
            if (!e.isJsonObject() || jsonString(e.getAsJsonObject(), "id").isEmpty()) continue;
            JsonObject hit = e.getAsJsonObject();
            into.add(new SearchHit(kind, jsonString(hit, "id"), jsonString(hit, "name"), subtitle.apply(hit)));
        }
    }

    /**
     * Asks the launcher to open the result in Spotify.
     */
    private void openSpotify(SearchHit hit) {
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "spotify_open");
        command.addProperty("kind", hit.kind);
        command.addProperty("id", hit.id);
        statusText = "Opening " + hit.name + " in Spotify…";
        LauncherLink.sendRequest(command).whenComplete((result, error) -> statusText = error != null
                ? LauncherLink.messageOf(error)
                : "Press play in Spotify if it does not start; it then shows here.");
    }

    // ---- Launcher requests ------------------------------------------------

    private void requestLibrary() {
        // Only one library request is in flight at a time.
        if (loadingLibrary) return;
        loadingLibrary = true;
        // Stamped when sent, so the 5 s and 60 s intervals in render count from the request.
        lastLibraryRequest = System.currentTimeMillis();
        LauncherLink.sendCommand("music_library").whenComplete((library, error) -> {
            if (error != null) {
                statusText = LauncherLink.messageOf(error);
            } else if (library != null) {
                musicLibrary = library;
            }
            loadingLibrary = false;
        });
    }

    private void sendAction(String action, Consumer<JsonObject> fill) {
        // An action changes the player, so prefs that arrive next may still
        // describe the old state.
        prefsHoldUntil = System.currentTimeMillis() + 1500;
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("action", action);
        fill.accept(o);
        // Sent through the HUD's music link, not LauncherLink.
        MusicHud.sendCommand(o);
    }

    /**
     * The whole folder list is sent, not a change, so callers pass the complete new list.
     */
    private void saveFolders(List<String> folders, String doneText) {
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "music_folders");
        JsonArray list = new JsonArray();
        folders.forEach(list::add);
        request.add("folders", list);
        statusText = "…";
        LauncherLink.sendRequest(request).whenComplete((library, error) -> {
            if (error != null) {
                statusText = LauncherLink.messageOf(error);
                return;
            }
            // The answer is the library, so the new folder's songs are there
            // without another round trip.
            if (library != null) {
                musicLibrary = library;
            }
            statusText = doneText;
        });
    }

    private void addFolder() {
        // The chooser blocks until a folder is picked, so it runs off the
        // render thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                return DesktopShell.chooseFolder("Choose a folder of songs");
            } catch (IOException e) {
                // Wrapped so the checked exception can leave the supplier; whenComplete then
                // receives it as the error.
                throw new CompletionException(e);
            }
        }).whenComplete((picked, error) -> {
            if (error != null) {
                statusText = LauncherLink.messageOf(error);
                return;
            }
            // Null means no folder was picked, and nothing changes.
            if (picked == null) return;

            // folders is immutable, so a copy is edited.
            List<String> folders = copyFolders();
            folders.add(picked.toString());
            saveFolders(folders, "Added " + fileName(picked.toString()) + ".");
        });
    }

    // ---- The data, indexed once -------------------------------------------
    //
    // The library arrives as JSON. It is flattened once, when the library
    // object changes, into plain fields the render and the input both read.

    private List<String> folders = List.of();
    private final Map<String, List<JsonObject>> tracksByFolder = new HashMap<>();
    // The "All songs" view is this list itself, not a copy.
    private final List<JsonObject> allTracks = new ArrayList<>();
    // Compared by identity, not content.
    private JsonObject libraryCache;

    private void rebuildIndex() {
        JsonObject library = musicLibrary;
        // Compared by identity: every library that requestLibrary or saveFolders stores is a new
        // object and forces a rebuild, while the same object skips all the work each frame.
        if (library == libraryCache) return;
        libraryCache = library;

        List<String> nextFolders = new ArrayList<>();
        // Cleared in place rather than replaced, because tracksIn(null) hands out this very list
        // as the All songs view.
        tracksByFolder.clear();
        allTracks.clear();
        if (library != null && library.has("folders")) {
            for (JsonElement e : library.getAsJsonArray("folders")) nextFolders.add(e.getAsString());
        }
        if (library != null && library.has("tracks")) {
            for (JsonElement e : library.getAsJsonArray("tracks")) {
                JsonObject t = e.getAsJsonObject();
                allTracks.add(t);
                // Tracks with no folder field are grouped under the empty string.
                tracksByFolder.computeIfAbsent(jsonString(t, "folder"), k -> new ArrayList<>()).add(t);
            }
        }
        // Immutable, so readers that need to edit the list go through copyFolders.
        folders = List.copyOf(nextFolders);
    }

    /** The texts and widths of a track row, measured once rather than every frame. */
    private record TrackRow(String title, String artist, int artistOffset, String duration, int durationWidth) {}

    // Keyed by the track object and so naturally scoped to the current library;
    // swept when the width or the library changes (see rowCache use below).
    private final Map<JsonObject, TrackRow> rowCache = new IdentityHashMap<>();
    private int cachedWidth;
    private JsonObject cachedLibrary;

    /**
     * Worked example: width 300, a duration 30 wide and an artist 60 wide. The artist takes
     * min(100, 68) = 68, leaving 300-16-30-68 = 186 for the title. A 100-wide title then leaves
     * 300-22-30-100-8 = 140 for the artist, drawn at offset 108.
     */
    private static TrackRow buildRow(DrawContext g, JsonObject track, int width) {
        long duration = jsonLong(track, "duration_ms");
        // A missing or non-positive duration shows no time and takes no width.
        String lengthText = duration > 0 ? formatTime(duration) : "";
        int lengthWidth = g.textWidth(lengthText, false);
        String artist = jsonString(track, "artist");
        // The artist never takes more than a third of the row away from the title.
        int artistWidth = artist.isEmpty() ? 0 : Math.min(width / 3, g.textWidth(artist, false) + 8);
        String title = Widgets.ellipsize(g, jsonString(track, "title"),
                width - 16 - lengthWidth - artistWidth, false);
        int titleWidth = g.textWidth(title, false);
        return new TrackRow(title,
                artist.isEmpty() ? "" : Widgets.ellipsize(g, artist, width - 22 - lengthWidth - titleWidth - 8, false),
                titleWidth + 8, lengthText, lengthWidth);
    }

    // ---- Derived reads (input + render) -----------------------------------

    private List<String> copyFolders() {
        return new ArrayList<>(folders);
    }

    private List<JsonObject> tracksIn(String folder) {
        // Null means All songs. An unknown folder gives an empty, immutable list.
        return folder == null ? allTracks : tracksByFolder.getOrDefault(folder, List.of());
    }

    // ---- Mirrored state ---------------------------------------------------

    private void syncPrefs() {
        var np = MusicHud.getNowPlaying();
        // The now-playing report's prefs if it has any, else the library's.
        var lib = musicLibrary;
        com.google.gson.JsonObject prefs = np.has("prefs") && np.get("prefs").isJsonObject()
                ? np.getAsJsonObject("prefs")
                : (lib != null && lib.has("prefs") && lib.get("prefs").isJsonObject()
                        ? lib.getAsJsonObject("prefs") : null);
        // Skips prefs already applied (checked by identity) and any prefs arriving during the
        // hold. lastPrefs is not updated during the hold, so the same object is applied once the
        // hold ends.
        if (prefs == null || prefs == lastPrefs || System.currentTimeMillis() < prefsHoldUntil) return;
        lastPrefs = prefs;
        // Not while a volume change is still waiting to be sent.
        if (pendingVolume == null && prefs.has("volume")) {
            volume = prefs.get("volume").getAsDouble();
        }
        shuffle = prefs.has("shuffle") && prefs.get("shuffle").getAsBoolean();
        repeat = jsonString(prefs, "repeat").isEmpty() ? "off" : jsonString(prefs, "repeat");
    }

    private static String jsonString(JsonObject o, String key) {
        // Missing or non-primitive values give "", so callers test isEmpty rather than null.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static long jsonLong(JsonObject o, String key) {
        // Missing or non-primitive values give 0.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0L;
    }

    private static String fileName(String path) {
        // Splits on both slash kinds and skips empty pieces, so "C:\Music\Rock\" gives "Rock". A
        // path made only of separators is returned as given.
        String[] parts = path.split("[\\\\/]");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty()) return parts[i];
        }
        return path;
    }

    private static String formatTime(long ms) {
        // 185000 ms gives "3:05". Minutes do not roll over into hours, so 3725000 gives "62:05",
        // and negative input shows 0:00.
        long seconds = Math.max(0, ms / 1000);
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }

    // ---- Rendering --------------------------------------------------------

    void render(DrawContext g, int x, int y, int width, int height) {
        AmethystScreen.drawScaledText(g, "Music", x, y + 2);

        if (!LauncherLink.isAvailable()) {
            g.drawText("Start the game from the Amethyst launcher to play music here.",
                    x, y + 30, Palette.TEXT_SECONDARY, false);
            return;
        }

        long now = System.currentTimeMillis();
        // Poll the now-playing state every half second while this is on
        // screen, or at once if nothing has arrived yet.
        if (now - lastPollTime > 500 || MusicHud.getLastUpdateTime() == 0) {
            lastPollTime = now;
            MusicHud.refreshNowPlaying();
        }
        // The library is asked for more rarely.
        if (musicLibrary == null
                ? (!loadingLibrary && now - lastLibraryRequest > 5000)
                : (now - lastLibraryRequest > 60_000)) {
            requestLibrary();
        }

        // flushPending runs before syncPrefs so that an action sent this frame has already set
        // prefsHoldUntil, and prefs describing the old state are not read back over it.
        flushPending(now);
        syncPrefs();
        rebuildIndex();

        // ---- Search box and status line ----
        int searchWidth = Math.min(200, width / 3);
        int searchX = x + width - searchWidth;
        searchField.render(g, widgets, searchX, y + 1, searchWidth, 18, "search");

        if (!statusText.isEmpty()) {
            String status = Widgets.ellipsize(g, statusText, searchX - x - 80, false);
            g.drawText(status, searchX - 8 - g.textWidth(status, false), y + 6, Palette.TEXT_MUTED, false);
        }
        drawNowPlaying(g, x, y + 24, width, now);

        int y2 = y + 24 + PLAYER_HEIGHT + 10;
        int colWidth = Math.min(150, width / 3);
        drawPlaylists(g, x, y2, colWidth, y + height - y2);
        drawTracks(g, x + colWidth + 12, y2, width - colWidth - 12, y + height - y2);
    }

    /** Sends the queued volume and seek, at most every SEND_DELAY_MS. */
    private void flushPending(long now) {
        // One timer covers both sliders. Each send resets it, and a volume and a seek queued
        // together still go out in the same frame.
        if (now - lastSendTime < SEND_DELAY_MS) return;
        if (pendingVolume != null) {
            // Copied to a local and cleared first, because the lambda must not read a field that a
            // later drag may change.
            double v = pendingVolume;
            pendingVolume = null;
            lastSendTime = now;
            sendAction("volume", o -> o.addProperty("value", v));
        }
        if (pendingSeek != null) {
            // The position, in seconds.
            double seconds = pendingSeek;
            pendingSeek = null;
            lastSendTime = now;
            sendAction("seek", o -> o.addProperty("value", seconds));
        }
    }

    private static final long SEND_DELAY_MS = 150;

    private void drawNowPlaying(DrawContext g, int x, int y, int width, long now) {
        Draw.roundedRectBordered(g, x, y, width, PLAYER_HEIGHT, 6, Palette.SURFACE, Palette.BORDER);

        com.google.gson.JsonObject np = MusicHud.getNowPlaying();
        boolean hasTrack = np.has("title");
        // A track started from here has "Amethyst" as its source; that source
        // is not shown.
        boolean fromUs = "Amethyst".equals(jsonString(np, "source"));

        final int cover = 42;
        int coverX = x + 9, coverY = y + 9;
        if (hasTrack && MusicHud.getCoverUrl() != null) {
            g.drawImage(MusicHud.getCoverUrl(), coverX, coverY, cover);
        } else {
            Draw.roundedRect(g, coverX, coverY, cover, cover, 4, Palette.COVER_PLACEHOLDER);
            g.drawIcon("mod_music", coverX + 13, coverY + 13, 16, Palette.TEXT_MUTED);
        }

        int infoX = coverX + cover + 10;
        final int ICON_GROUP = 110;                 // width of the five transport buttons, right-aligned
        // Kept at least 40 px wide even when the strip is too narrow for it.
        int textWidth = Math.max(40, x + width - 12 - ICON_GROUP - infoX);
        if (hasTrack) {
            g.drawText(Widgets.ellipsize(g, jsonString(np, "title"), textWidth, true), infoX, y + 11, Palette.TEXT, true);
            String artist = jsonString(np, "artist");
            String source = fromUs ? "" : jsonString(np, "source");
            String sub = artist.isEmpty() ? source : (source.isEmpty() ? artist : artist + " · " + source);
            g.drawText(Widgets.ellipsize(g, sub, textWidth, false), infoX, y + 23, Palette.TEXT_MUTED, false);
        } else {
            g.drawText("Nothing playing", infoX, y + 11, Palette.TEXT_SECONDARY, true);
            g.drawText(Widgets.ellipsize(g, "Pick a playlist or a song below.", textWidth, false),
                    infoX, y + 23, Palette.TEXT_MUTED, false);
        }

        // Transport: shuffle · previous · play/pause · next · repeat.
        int bx = x + width - 10 - ICON_GROUP;
        int by = y + 8;
        // The shuffle action carries no value, and the local flip only shapes the icon until the
        // player's prefs arrive after the hold.
        widgets.iconButton(g, bx, by + 2, BUTTON_SIZE, "shuffle", shuffle ? Palette.ACTIVE : Palette.TEXT_MUTED,
                () -> { shuffle = !shuffle; sendAction("shuffle", o -> {}); });
        bx += BUTTON_SIZE + 4;

        widgets.iconButton(g, bx, by + 2, BUTTON_SIZE, "previous", Palette.TEXT_SECONDARY,
                () -> sendAction("previous", o -> {}));
        bx += BUTTON_SIZE + 4;

        boolean truth = hasTrack && np.has("playing") && np.get("playing").getAsBoolean();
        // The optimistic state wins only inside the 1500 ms hold; after that the player's report
        // decides again, even if the two disagree.
        boolean playing = now < playingHoldUntil && playingOverride != null ? playingOverride : truth;
        final int primary = 22;
        Draw.roundedRect(g, bx, by, primary, primary, primary / 2,
                widgets.isHovered(bx, by, primary, primary) ? Palette.ACCENT_HOVER : Palette.ACCENT);
        g.drawIcon(playing ? "pause" : "play", bx + 5, by + 5, 12, Palette.ON_ACCENT);
        widgets.onClick(bx, by, primary, primary, () -> {
            // Flips what is drawn, override included, so a second click inside the hold flips back
            // rather than repeating the first state.
            playingOverride = !playing;
            playingHoldUntil = System.currentTimeMillis() + 1500;
            sendAction("toggle", o -> {});
        });
        bx += primary + 4;

        widgets.iconButton(g, bx, by + 2, BUTTON_SIZE, "next", Palette.TEXT_SECONDARY,
                () -> sendAction("next", o -> {}));
        bx += BUTTON_SIZE + 4;

        widgets.iconButton(g, bx, by + 2, BUTTON_SIZE, "one".equals(repeat) ? "repeat-one" : "repeat",
                "off".equals(repeat) ? Palette.TEXT_MUTED : Palette.ACTIVE,
                () -> {
                    // Cycles off, all, one, off. Any other value goes to off.
                    repeat = "off".equals(repeat) ? "all" : ("all".equals(repeat) ? "one" : "off");
                    sendAction("repeat", o -> {});
                });

        // Volume, bottom right: an icon, then the bar.
        int volY = y + PLAYER_HEIGHT - 15;
        int volWidth = 64;
        int volX = x + width - 10 - volWidth;
        g.drawIcon("volume", volX - 15, volY - 1, 11, Palette.TEXT_MUTED);
        widgets.slider(g, volX, volY - 3, volWidth, pendingVolume != null ? pendingVolume : volume, v -> {
            pendingVolume = Math.max(0.0, Math.min(1.0, v));
            // Also written to volume so the bar stays put after the pending value is sent and
            // cleared; syncPrefs leaves volume alone while a send is queued.
            volume = pendingVolume;
        });

        // The seek bar: the elapsed time before it, the total after it.
        long duration = jsonLong(np, "duration_ms");
        long position = jsonLong(np, "position_ms");
        // While playing, the position is projected from the last report's time, so the bar moves
        // between polls.
        if (playing && MusicHud.getLastUpdateTime() > 0) {
            position += now - MusicHud.getLastUpdateTime();
        }
        // Clamped so the projection cannot run past the end; with no duration this gives 0.
        position = Math.min(position, duration);
        int timeX = infoX + 30;
        // At least 20 px, whatever the width.
        int barWidth = Math.max(20, volX - 22 - 30 - timeX);
        if (hasTrack && duration > 0) {
            // For 1500 ms after a drag, the dragged spot is shown instead of the reported one,
            // which may still be the old position.
            double fraction = now < seekHoldUntil ? seekPreview : (double) position / duration;
            g.drawText(formatTime((long) (fraction * duration)), infoX, volY, Palette.TEXT_MUTED, false);
            g.drawText(formatTime(duration), timeX + barWidth + 6, volY, Palette.TEXT_MUTED, false);
            widgets.slider(g, timeX, volY - 3, barWidth, fraction, f -> {
                seekPreview = Math.max(0.0, Math.min(1.0, f));
                seekHoldUntil = System.currentTimeMillis() + 1500;
                // Seconds, not ms. A fraction of 0.5 of 200000 ms gives 100.0.
                pendingSeek = seekPreview * duration / 1000.0;
            });
        }
    }

    // ---- Playlists column --------------------------------------------------

    private void drawPlaylists(DrawContext g, int x, int y, int width, int height) {
        g.drawText("Playlists", x, y + 4, Palette.TEXT_SECONDARY, true);
        widgets.iconButton(g, x + width - BUTTON_SIZE, y, BUTTON_SIZE, "folder-plus", Palette.TEXT_SECONDARY,
                this::addFolder);

        int rowY = y + 20;
        if (musicLibrary == null) {
            g.drawText(loadingLibrary ? "Loading…" : "", x, rowY + 5, Palette.TEXT_MUTED, false);
            return;
        }

        List<String> folders = this.folders;
        // If the selected folder was removed, the view falls back to All songs.
        if (selectedFolder != null && !folders.contains(selectedFolder)) selectedFolder = null;

        rowY = drawFolderRow(g, x, rowY, width, null, "All songs", tracksIn(null).size());
        for (String folder : folders) {
            // The column does not scroll; playlists that do not fit are not drawn.
            if (rowY + ROW_HEIGHT - 2 > y + height) break;
            rowY = drawFolderRow(g, x, rowY, width, folder, fileName(folder), tracksIn(folder).size());
        }

        if (folders.isEmpty()) {
            g.drawText(Widgets.ellipsize(g, "Add a folder of songs with +", width, false),
                    x, rowY + 6, Palette.TEXT_MUTED, false);
        }
    }

    private int drawFolderRow(DrawContext g, int x, int y, int width,
            String folder, String label, int count) {
        boolean active = folder == null ? selectedFolder == null : folder.equals(selectedFolder);
        boolean hovered = widgets.isHovered(x, y, width, 16);
        if (active || hovered) {
            Draw.roundedRect(g, x, y, width, 16, 4, active ? Palette.SELECTED : Palette.SURFACE);
        }

        String count_text = String.valueOf(count);
        // Playlists keep a bin that appears on the selected one; All songs is
        // not one and gets no bin.
        int right = folder == null || !active ? 6 : 20;
        int countWidth = g.textWidth(count_text, false);
        g.drawText(Widgets.ellipsize(g, label, width - 14 - right - countWidth, active), x + 6, y + 4,
                active ? Palette.TEXT : Palette.TEXT_SECONDARY, active);
        g.drawText(count_text, x + width - right - countWidth, y + 4, Palette.TEXT_MUTED, false);

        // On the selected playlist the click area stops short of the bin, so pressing the bin does
        // not also count as selecting. Selecting always leaves the search results.
        widgets.onClick(x, y, width - (folder != null && active ? BUTTON_SIZE : 0), 16,
                () -> { selectedFolder = folder; spotifyResults = null; scrollOffset = 0; });

        if (folder != null && active) {
            // The bin stays armed for 3 s after the first press, and only for the playlist that
            // armed it.
            boolean armed = folder.equals(armedFolder) && System.currentTimeMillis() - armedAt < 3000;
            widgets.iconButton(g, x + width - BUTTON_SIZE + 1, y, BUTTON_SIZE - 2, "trash",
                    armed ? Palette.DANGER : Palette.TEXT_MUTED,
                    () -> {
                        // Checked again at click time, because the armed state drawn this frame
                        // may have run out.
                        if (folder.equals(armedFolder) && System.currentTimeMillis() - armedAt < 3000) {
                            armedFolder = null;
                            List<String> remaining = copyFolders();
                            remaining.remove(folder);
                            // Only the folder is forgotten; the files stay.
                            saveFolders(remaining, "Removed " + label + " (the songs stay on your PC).");
                        } else {
                            armedFolder = folder;
                            armedAt = System.currentTimeMillis();
                            statusText = "Press the bin again to remove " + label + " from your music.";
                        }
                    });
        }
        // Rows are 16 tall, with a 2 px gap.
        return y + 18;
    }

    /**
     * Spotify search results, shown in place of the track list until
     * "Your music" is pressed. Opening a result hands it to Spotify.
     */
    private void drawSpotifyResults(DrawContext g, int x, int y, int width, int height,
            java.util.List<SearchHit> hits) {
        g.drawText("Spotify", x, y + 4, Palette.TEXT, true);
        widgets.button(g, x + width - 80, y, 80, 16, "Your music", false, () -> {
            spotifyResults = null;
            scrollOffset = 0;
        });

        int listY = y + ROW_HEIGHT + 2;
        viewHeight = Math.max(0, height - (ROW_HEIGHT + 2));
        contentHeight = hits.size() * ROW_HEIGHT;
        // A new result list starts at the top.
        if (hits != shownResults) {
            shownResults = hits;
            scrollOffset = 0;
        }
        // Clamped again here because the list may have shrunk since the last scroll.
        scrollOffset = Math.max(0.0, Math.min(scrollOffset, Math.max(0, contentHeight - viewHeight)));

        g.pushScissor(x - 2, listY, x + width + 2, listY + viewHeight);
        int first = (int) (scrollOffset / ROW_HEIGHT);
        // With a scroll of 45 and a view of 100, rows 2 to 8 are drawn. The +2 covers the rows cut
        // off at the top and bottom.
        int last = Math.min(hits.size(), first + viewHeight / ROW_HEIGHT + 2);
        for (int i = first; i < last; i++) {
            SearchHit hit = hits.get(i);
            int rowY = listY + i * ROW_HEIGHT - (int) scrollOffset;
            // Hover only counts for the part of the row that is visible.
            int top = Math.max(rowY, listY);
            int bottom = Math.min(rowY + ROW_HEIGHT - 2, listY + viewHeight);
            boolean hovered = bottom > top && widgets.isHovered(x, top, width, bottom - top);
            if (hovered) Draw.roundedRect(g, x, rowY, width, ROW_HEIGHT - 2, 4, Palette.SURFACE);
            String title = Widgets.ellipsize(g, hit.name, width * 3 / 5, false);
            g.drawText(title, x + 6, rowY + 5, Palette.TEXT, false);
            int sub = x + 6 + g.textWidth(title, false) + 8;
            g.drawText(Widgets.ellipsize(g, hit.subtitle, x + width - 6 - sub, false), sub, rowY + 5,
                    Palette.TEXT_MUTED, false);
            // Only the visible part of a row takes clicks, so rows clipped under the list edge
            // cannot be pressed.
            if (bottom > top) {
                widgets.onClick(x, top, width, bottom - top, () -> openSpotify(hit));
            }
        }
        g.popScissor();
    }

    // ---- Track list ---------------------------------------------------------

    private void drawTracks(DrawContext g, int x, int y, int width, int height) {
        java.util.List<SearchHit> online = spotifyResults;
        if (online != null) {
            drawSpotifyResults(g, x, y, width, height, online);
            return;
        }
        List<JsonObject> tracks = tracksIn(selectedFolder);

        g.drawText(Widgets.ellipsize(g, selectedFolder == null ? "All songs" : fileName(selectedFolder),
                width - 130, true), x, y + 4, Palette.TEXT, true);

        if (!tracks.isEmpty()) {
            widgets.button(g, x + width - 118, y, 52, 16, "Play", true,
                    () -> sendAction("play_folder", o -> {
                        if (selectedFolder != null) o.addProperty("folder", selectedFolder);
                    }));
            widgets.button(g, x + width - 62, y, 62, 16, "Shuffle", false,
                    () -> {
                        shuffle = true;
                        sendAction("play_folder", o -> {
                            if (selectedFolder != null) o.addProperty("folder", selectedFolder);
                            o.addProperty("value", 1);
                        });
                    });
        }

        int listY = y + ROW_HEIGHT + 2;
        viewHeight = Math.max(0, height - (ROW_HEIGHT + 2));
        contentHeight = tracks.size() * ROW_HEIGHT;
        scrollOffset = Math.max(0.0, Math.min(scrollOffset, Math.max(0, contentHeight - viewHeight)));
        // While the library has not arrived, no message is drawn; the list is simply empty.
        if (musicLibrary != null && tracks.isEmpty()) {
            g.drawText(selectedFolder == null
                    ? "No songs yet. Add a folder of songs on the left."
                    : "No songs in this folder.", x, listY + 4, Palette.TEXT_MUTED, false);
            return;
        }

        // What the player reports, unless a row was just clicked.
        String playing = System.currentTimeMillis() < pendingPathUntil
                ? pendingPath
                : jsonString(MusicHud.getNowPlaying(), "path");
        // Row texts are measured once per width and library; only the rows on
        // screen are drawn, clipped to the list.
        if (width != cachedWidth || libraryCache != cachedLibrary) {
            rowCache.clear();
            cachedWidth = width;
            cachedLibrary = libraryCache;
        }
        g.pushScissor(x - 2, listY, x + width + 2, listY + viewHeight);
        int first = (int) (scrollOffset / ROW_HEIGHT);
        int last = Math.min(tracks.size(), first + viewHeight / ROW_HEIGHT + 2);
        for (int i = first; i < last; i++) {
            JsonObject track = tracks.get(i);
            int rowY = listY + i * ROW_HEIGHT - (int) scrollOffset;
            int top = Math.max(rowY, listY);
            int bottom = Math.min(rowY + ROW_HEIGHT - 2, listY + viewHeight);
            boolean isPlaying = !playing.isEmpty() && playing.equals(jsonString(track, "path"));
            boolean hovered = bottom > top && widgets.isHovered(x, top, width, bottom - top);
            if (isPlaying || hovered) {
                Draw.roundedRect(g, x, rowY, width, ROW_HEIGHT - 2, 4, isPlaying ? Palette.PLAYING_ROW : Palette.SURFACE);
            }

            TrackRow row = rowCache.computeIfAbsent(track, k -> buildRow(g, k, width));
            g.drawText(row.title, x + 6, rowY + 5, isPlaying ? Palette.ACTIVE : Palette.TEXT, false);
            if (!row.artist.isEmpty()) {
                g.drawText(row.artist, x + 6 + row.artistOffset, rowY + 5, Palette.TEXT_MUTED, false);
            }
            g.drawText(row.duration, x + width - 6 - row.durationWidth, rowY + 5, Palette.TEXT_MUTED, false);

            if (bottom > top) {
                String path = jsonString(track, "path");
                widgets.onClick(x, top, width, bottom - top, () -> {
                    // Highlight it now; the player's report follows.
                    pendingPath = path;
                    pendingPathUntil = System.currentTimeMillis() + 2000;
                    sendAction("play_track", o -> {
                        o.addProperty("path", path);
                        if (selectedFolder != null) o.addProperty("folder", selectedFolder);
                    });
                });
            }
        }
        g.popScissor();
    }
}
