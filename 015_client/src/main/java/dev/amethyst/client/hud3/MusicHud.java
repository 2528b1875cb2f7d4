/*
 * Shows the track the launcher reports as playing, with an optional cover, an artist and source
 * line and a progress bar, and sends play, skip and volume commands from buttons or configured
 * keys. tick polls refreshNowPlaying on every 20th call and edge-detects the five key settings.
 * refreshNowPlaying stores the reply in static volatile fields shared by all instances, and starts
 * refreshCover when the track key changes. sendCommand clears lastUpdate and polls again after
 * each reply, so the display follows the change. renderContent reads only the stored snapshot, and
 * caches its trimmed lines until the track object, width or source flag changes.
 */
package dev.amethyst.client.hud3;

import com.google.gson.JsonObject;

import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ButtonSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.Base64;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The music HUD: what the launcher reports as playing, plus keys and buttons
 * to pause, skip and change the volume.
 */
public final class MusicHud extends HudElement2 {
    public static final ModuleInfo INFO = new ModuleInfo(
            "music", "Music",
            "What plays (your launcher music or Spotify) on your HUD, with keys "
                    + "to pause, skip and change the volume.",
            ModuleCategory.MUSIC, false, false);

    /**
     * Fixed size; the height of 40 is the 32-pixel cover plus 4 pixels of padding above and below.
     */
    private static final int WIDTH = 168;
    private static final int HEIGHT = 40;
    private static final int COVER_SIZE = 32;
    private static final int PADDING = 4;

    private final BooleanSetting coverSetting = addComponent(new BooleanSetting("cover", "Cover art", true));
    private final BooleanSetting progressSetting = addComponent(new BooleanSetting("progress", "Progress bar", true));
    private final BooleanSetting sourceSetting = addComponent(new BooleanSetting("source", "Which app plays", true));

    private final SectionSetting controlsHeader = addComponent(new SectionSetting("Controls"));
    private final ButtonSetting playPauseButton = addComponent(new ButtonSetting("play_pause", "Play or pause",
            "Play / pause", () -> sendAction("toggle")));
    private final ButtonSetting nextButton = addComponent(new ButtonSetting("next_now", "Next song",
            "Next", () -> sendAction("next")));
    private final ButtonSetting previousButton = addComponent(new ButtonSetting("previous_now", "Previous song",
            "Previous", () -> sendAction("previous")));

    private final SectionSetting keysHeader = addComponent(new SectionSetting("Keys"));
    private final StringSetting toggleKey = addComponent(new StringSetting("toggle_key",
            "Play or pause", ""));
    private final StringSetting nextKey = addComponent(new StringSetting("next_key", "Next song", ""));
    private final StringSetting previousKey = addComponent(new StringSetting("previous_key",
            "Previous song", ""));
    private final StringSetting louderKey = addComponent(new StringSetting("louder_key",
            "Louder (launcher music)", ""));
    private final StringSetting quieterKey = addComponent(new StringSetting("quieter_key",
            "Quieter (launcher music)", ""));

    /**
     * One held flag per key setting, indexed 0 to 4 in the order tick polls them.
     */
    private final boolean[] keyHeld = new boolean[5];

    /** Shared player state, refreshed by {@link #refreshNowPlaying()} every 20 ticks. */
    private static volatile JsonObject nowPlaying = new JsonObject();
    /**
     * Time of the last reply in milliseconds. renderContent adds the time elapsed since then to
     * the reported position. Zero means a command was just sent and the position should not be
     * advanced.
     */
    private static volatile long lastUpdate;
    /**
     * Set before a request and cleared in its callback, so a poll is skipped while the previous
     * one is still pending.
     */
    private static volatile boolean fetching;
    /**
     * The reply's "key" value for the current track, or empty when the reply has none.
     */
    private static volatile String trackKey = "";
    private static volatile String coverUrl;
    /**
     * Cover requests made for the current track; reset on a track change and capped at 6 by the
     * retry check.
     */
    private static volatile int coverAttempts;
    private static volatile long coverRequestTime;

    private int tickCount;
    /**
     * Compared by identity. Each reply replaces nowPlaying with a new object, so the lines are
     * rebuilt once after every poll even when the track is unchanged.
     */
    private JsonObject lastRendered;
    private int lastWidth;
    private boolean lastSourceFlag;
    private String titleLine = "";
    private String artistLine = "";

    public MusicHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 60);
    }

    /* Data */

    @Override
    public void tick() {
        // The launcher is polled on every 20th tick, not on every tick.
        if (++tickCount % 20 == 0) {
            refreshNowPlaying();
        }
        // Keys only fire with no screen open, and are edge-detected per key.
        if (ClientHooks.getCurrentScreen() == null) {
            if (pollKey(0, toggleKey)) sendAction("toggle");
            if (pollKey(1, nextKey)) sendAction("next");
            if (pollKey(2, previousKey)) sendAction("previous");
            if (pollKey(3, louderKey)) sendAction("volume_up");
            if (pollKey(4, quieterKey)) sendAction("volume_down");
        }
    }

    /** Polls the launcher for the current track (asynchronous). */
    public static void refreshNowPlaying() {
        // Returns without a request while a poll is pending or when no launcher link is available.
        if (fetching || !LauncherLink.isAvailable()) return;
        fetching = true;
        LauncherLink.sendCommand("music_now").whenComplete((response, error) -> {
            // An error or a null reply empties the snapshot, so renderContent finds no title and
            // shows the idle text.
            nowPlaying = error == null && response != null ? response : new JsonObject();
            lastUpdate = System.currentTimeMillis();
            fetching = false;
            String key = getString(nowPlaying, "key");
            // A new track resets the attempt count and fetches its cover. For the same track with
            // no cover, a retry happens only when fewer than 6 attempts were made and over 2000 ms
            // have passed since the last request.
            if (!key.equals(trackKey)) {
                trackKey = key;
                coverAttempts = 0;
                refreshCover();
            } else if (coverUrl == null && !key.isEmpty() && coverAttempts < 6
                    && System.currentTimeMillis() - coverRequestTime > 2000) {
                refreshCover();
            }
        });
    }

    public static JsonObject getNowPlaying() {
        return nowPlaying;
    }

    public static long getLastUpdateTime() {
        return lastUpdate;
    }

    public static String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Returns true only on the call where the key goes from released to held: a key held for three
     * ticks gives true, false, false.
     */
    private boolean pollKey(int index, StringSetting setting) {
        boolean held = HeldKeys.isHeld(setting.stringValue());
        boolean pressed = held && !keyHeld[index];
        keyHeld[index] = held;
        return pressed;
    }

    /** Fetches the current track's cover. */
    private static void refreshCover() {
        // With no track there is nothing to fetch, so any old cover is cleared.
        if (trackKey.isEmpty()) {
            coverUrl = null;
            return;
        }
        // Captured now so the reply can be compared against trackKey as it is when the reply
        // arrives.
        String key = trackKey;
        coverAttempts++;
        coverRequestTime = System.currentTimeMillis();
        LauncherLink.sendCommand("music_cover").whenComplete((response, error) -> {
            String png = error == null && response != null ? getString(response, "png") : "";
            // The result is applied inside an execute task and dropped if the track changed in the
            // meantime, so a late cover never lands on a newer song.
            class_310.method_1551().execute(() -> {
                if (!key.equals(trackKey)) return; // superseded by a newer track
                if (png.isEmpty()) {
                    coverUrl = null;
                    return;
                }
                try {
                    // Base64 decoding throws IllegalArgumentException on malformed text; the catch
                    // below then leaves no cover. Every cover is registered under the one name
                    // "music_cover".
                    class_2960 id = CapeCache.registerPreview(
                            "music_cover", Base64.getDecoder().decode(png));
                    coverUrl = id == null ? null : id.toString();
                } catch (IllegalArgumentException e) {
                    coverUrl = null;
                }
            });
        });
    }

    /** Sends a music command (async; errors show on the action bar). */
    private static void sendAction(String action) {
        JsonObject command = new JsonObject();
        command.addProperty("action", action);
        sendCommand(command);
    }

    /** Sends an arbitrary music-control command. */
    public static void sendCommand(JsonObject command) {
        // Without the launcher link nothing is sent, and the player gets a hint on the action bar
        // instead.
        if (!LauncherLink.isAvailable()) {
            ClientHooks.setActionBar(class_2561.method_43470(
                    "Start the game from the Amethyst launcher to control music"));
            return;
        }
        // This writes "cmd" into the caller's own object before sending it.
        command.addProperty("cmd", "music_control");
        LauncherLink.sendRequest(command).whenComplete((result, error) -> {
            if (error != null) {
                class_310.method_1551().execute(() -> ClientHooks.setActionBar(
                        class_2561.method_43470(LauncherLink.messageOf(error))));
            }
            // Clearing lastUpdate stops the progress bar from advancing on stale data, and the
            // poll that follows picks up the effect of the command.
            lastUpdate = 0;
            refreshNowPlaying();
        });
    }

    private static String getString(JsonObject object, String key) {
        // Returns an empty string for absent or non-primitive values; the rest of the class treats
        // empty as missing.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static long getLong(JsonObject object, String key) {
        // Returns 0 when the value is absent; a zero duration leaves the bar unfilled.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : 0L;
    }

    /* Rendering */

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void renderContent(DrawContext context, boolean preview) {
        JsonObject track = nowPlaying;
        // The presence of a title decides idle, so the empty snapshot left by a failed poll counts
        // as idle.
        boolean idle = !track.has("title");
        if (idle && !preview) {
            return;
        }
        if (drawsBackground()) {
            Draw.roundedRect(context, 0, 0, WIDTH, HEIGHT, 4, backgroundColor.intValue());
        }
        int textX = PADDING;
        if (coverSetting.booleanValue()) {
            if (coverUrl != null && !idle) {
                context.drawTexture(coverUrl, PADDING, PADDING, COVER_SIZE);
            } else {
                // Placeholder box with the music icon.
                Draw.roundedRect(context, PADDING, PADDING, COVER_SIZE, COVER_SIZE, 3,
                        Draw.withAlpha(0xFF000000, 0.35));
                context.drawTexture("mod_music", PADDING + 8, PADDING + 8, 16, textColor.intValue());
            }
            // Text starts after the cover plus a 6-pixel gap: 4 + 32 + 6 = 42, leaving 168 - 42 -
            // 4 = 122 pixels of text; without a cover the text gets 160.
            textX = PADDING + COVER_SIZE + 6;
        }
        int textWidth = WIDTH - textX - PADDING;
        if (idle) {
            String idleText = LauncherLink.isAvailable() ? "Nothing playing" : "Start from the launcher";
            drawText(context, trimText(context, idleText, textWidth), textX, PADDING + 5);
            return;
        }
        // Formatting results are cached per track/width/source-flag change.
        if (track != lastRendered || textWidth != lastWidth || sourceSetting.booleanValue() != lastSourceFlag) {
            String artistLine = getString(track, "artist");
            if (sourceSetting.booleanValue() && !getString(track, "source").isEmpty()) {
                // Source and artist are joined with a middle dot; if there is no artist, the
                // source alone fills the line.
                artistLine = artistLine.isEmpty() ? getString(track, "source")
                        : artistLine + " · " + getString(track, "source");
            }
            this.titleLine = trimText(context, getString(track, "title"), textWidth);
            this.artistLine = trimText(context, artistLine, textWidth);
            lastRendered = track;
            lastWidth = textWidth;
            lastSourceFlag = sourceSetting.booleanValue();
        }
        drawText(context, titleLine, textX, PADDING + 1);
        context.drawString(artistLine, textX, PADDING + 12, Draw.withAlpha(textColor.intValue(), 0.7), hasShadow());
        if (progressSetting.booleanValue()) {
            long duration = getLong(track, "duration_ms");
            long position = getLong(track, "position_ms");
            // Advances the reported position while playing: 60000 ms reported and 1500 ms since
            // the reply draws as 61500.
            if (track.has("playing") && track.get("playing").getAsBoolean() && lastUpdate > 0) {
                position += System.currentTimeMillis() - lastUpdate;
            }
            int barY = PADDING + 29;
            int barWidth = textWidth;
            context.fillRect(textX, barY, textX + barWidth, barY + 2,
                    Draw.withAlpha(textColor.intValue(), 0.25));
            if (duration > 0) {
                // Clamped at 1 so an advanced position past the end cannot overfill the bar; 61500
                // of 180000 over 122 pixels fills 41.
                int filled = (int) (barWidth * Math.min(1D, (double) position / duration));
                context.fillRect(textX, barY, textX + filled, barY + 2, textColor.intValue());
            }
        }
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits. If even the ellipsis
     * alone is too wide, it returns just the ellipsis. This costs one measurement per removed
     * character, which is why renderContent caches the results.
     */
    private String trimText(DrawContext context, String text, int maxWidth) {
        if (measureText(context, text) <= maxWidth) {
            return text;
        }
        String shortened = text;
        String ellipsis = "…";
        while (shortened.length() > 0 && measureText(context, shortened + ellipsis) > maxWidth) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }
        return shortened + ellipsis;
    }
}
