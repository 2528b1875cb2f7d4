/*
 * Runs the Friends tab, which is redrawn every frame by render and refreshed in the background.
 * Once 30 seconds have passed since the last fetch, refreshIfStale fetches the friend list and the
 * shares in parallel. Their results go into volatile fields that render reads on the next frame.
 * Each button hands its request to showRequestStatus, which shows the outcome and zeroes
 * lastRefresh so the next frame fetches again. installPack downloads a verified resource pack from
 * Modrinth into the game folder, and installShare passes a modpack share to the launcher.
 */
package dev.amethyst.client.background;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.online.AmethystOnline;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

/** Friends tab: add by the friend's Minecraft name, accept/decline incoming requests, a presence
 * list, and the packs friends shared with you. **/
final class Friends {

    /**
     * Shared by every instance and used only by installPack, with a 10 second connect timeout.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Widgets screen;
    final TextField nameField = new TextField("Minecraft name", 16);
    /**
     * Stays null until the first fetch succeeds, and render shows "Loading…" until then; it holds
     * the "incoming" and "friends" arrays.
     */
    private volatile JsonObject state;
    private volatile JsonArray shares = new JsonArray();
    private volatile String status = "";
    /**
     * Set when a fetch starts, so a failed fetch also waits 30 seconds before the next try; 0
     * forces a fetch on the next frame.
     */
    private volatile long lastRefresh;
    /**
     * Stops a second fetch from starting while one is still in flight.
     */
    private volatile boolean loading;

    Friends(Widgets screen) {
        this.screen = screen;
    }

    private void refreshIfStale() {
        if (loading || !AmethystOnline.isSignedIn()) return;
        loading = true;
        lastRefresh = System.currentTimeMillis();
        // Both requests run in parallel; the friends list and the shares are stored together.
        AmethystOnline.getFriends().thenCombine(AmethystOnline.getShares(), (f, s) -> {
            state = f;
            shares = s.has("shares") ? s.getAsJsonArray("shares") : new JsonArray();
            return null;
        }).whenComplete((v, e) -> {
            if (e != null) status = LauncherLink.messageOf(e);
            loading = false;
        });
    }

    /**
     * The placeholder shows while the request runs; an empty onSuccess, as for Decline or delete,
     * clears the status line when it finishes.
     */
    private void showRequestStatus(CompletableFuture<?> f, String onSuccess) {
        status = "…";
        f.whenComplete((v, e) -> {
            status = e != null ? LauncherLink.messageOf(e) : onSuccess;
            lastRefresh = 0;
        });
    }

    /**
     * Returns "" when the element is not an object or the key is missing or JSON null, so a
     * malformed row draws blank text.
     */
    private static String stringField(JsonElement e, String key) {
        return e.isJsonObject() && e.getAsJsonObject().has(key) && !e.getAsJsonObject().get(key).isJsonNull()
                ? e.getAsJsonObject().get(key).getAsString() : "";
    }

    void render(DrawContext c, int x, int y, int w, int h) {
        // For example, at 30 001 ms after lastRefresh a fetch starts, unless one is already
        // running.
        if (System.currentTimeMillis() - lastRefresh > 30_000) refreshIfStale();
        AmethystScreen.drawScaledText(c, "Friends", x, y + 2);

        if (!AmethystOnline.isSignedIn()) {
            c.drawText(Widgets.ellipsize(c, "Friends need Amethyst online: " + AmethystOnline.getStatus(), w, false), x, y + 30, Palette.label, false);
            c.drawText("Turn on online features in Settings.", x, y + 44, Palette.muted, false);
            return;
        }

        int cy = y + 26;
        // The field is at most 200 wide; on a narrow tab it takes w - 80, leaving 6 for the gap
        // and 74 for the button.
        nameField.render(c, screen, x, cy, Math.min(200, w - 80), 18, null);
        screen.button(c, x + Math.min(200, w - 80) + 6, cy, 74, 18, "Add friend", true, () -> {
            String name = nameField.getText().trim();
            if (!name.isEmpty()) {
                nameField.setText("");
                showRequestStatus(AmethystOnline.sendField("/v1/friends/request", "name", name), "Request sent to " + name + ".");
            }
        });
        cy += 24;

        if (!status.isEmpty()) { c.drawText(Widgets.ellipsize(c, status, w, false), x, cy, Palette.label, false); cy += 14; }

        // Read once into a local so a refresh that finishes mid-frame cannot swap the data partway
        // through drawing.
        JsonObject state = this.state;
        if (state == null) { c.drawText("Loading…", x, cy + 4, Palette.muted, false); return; }
        // Every row checks that it fits above this bottom edge, and returning ends the whole
        // render, so any later sections are skipped too.
        int limit = y + h;
        for (JsonElement req : state.has("incoming") ? state.getAsJsonArray("incoming") : new JsonArray()) {
            if (cy + 22 > limit) return;
            String uuid = stringField(req, "uuid"), name = stringField(req, "name");
            c.drawText(name + " wants to be friends", x, cy + 6, Palette.text, false);
            // Decline sits flush right at w - 64 and Accept directly to its left at w - 132, each
            // 64 wide.
            screen.button(c, x + w - 132, cy, 64, 18, "Accept", true,
                    () -> showRequestStatus(AmethystOnline.sendField("/v1/friends/accept", "uuid", uuid), "You and " + name + " are friends now."));
            screen.button(c, x + w - 64, cy, 64, 18, "Decline", false,
                    () -> showRequestStatus(AmethystOnline.sendField("/v1/friends/remove", "uuid", uuid), ""));
            cy += 22;
        }
        JsonArray friends = state.has("friends") ? state.getAsJsonArray("friends") : new JsonArray();
        c.drawText(friends.isEmpty() ? "No friends yet. Add one by their Minecraft name (they need to have played with Amethyst)."
                : "Friends", x, cy + 6, friends.isEmpty() ? Palette.muted : Palette.label, !friends.isEmpty());
        cy += 18;
        for (JsonElement f : friends) {
            if (cy + 18 > limit) return;
            boolean online = f.getAsJsonObject().get("online").getAsBoolean();
            Draw.roundedRect(c, x, cy + 5, 7, 7, 3.5f, online ? Palette.success : Palette.inactive);
            c.drawText(stringField(f, "name"), x + 12, cy + 4, Palette.text, false);
            // Right-aligned by subtracting the label's own width from the right edge.
            c.drawText(online ? "Online" : "Offline", x + w - c.textWidth(online ? "Online" : "Offline", false), cy + 4, online ? Palette.success : Palette.muted, false);
            cy += 18;
        }

        // "Shared with you": modpacks and resource packs friends sent over.
        JsonArray shares = this.shares;
        // The section is only started when at least 40 pixels remain for its header and a first
        // row.
        if (!shares.isEmpty() && cy + 40 < limit) {
            cy += 6;
            c.drawText("Shared with you", x, cy + 6, Palette.label, true);
            cy += 18;
            for (JsonElement s : shares) {
                if (cy + 22 > limit) return;
                // Only kind "pack" is treated as a resource pack; any other kind is offered as a
                // modpack.
                boolean pack = "pack".equals(stringField(s, "kind"));
                String id = stringField(s, "id"), title = stringField(s, "title");
                // Capped at w - 190 so the text stops before the 160-wide install button at w -
                // 184 and the 18-wide delete button at w - 20.
                c.drawText(Widgets.ellipsize(c, title + " · " + (pack ? "resource pack" : "modpack") + " from " + stringField(s, "fromName"), w - 190, false), x, cy + 6, Palette.text, false);
                if (pack) {
                    // The Modrinth version id that installPack will look up.
                    String version = stringField(s.getAsJsonObject().get("payload"), "version");
                    screen.button(c, x + w - 184, cy, 160, 18, "Add to this game", true,
                            () -> showRequestStatus(installPack(version), "Added " + title + ": turn it on in Resource Packs."));
                } else {
                    screen.button(c, x + w - 184, cy, 160, 18, "Install in launcher", true,
                            () -> showRequestStatus(installShare(s.getAsJsonObject()), "The launcher is installing " + title + " as a new instance."));
                }
                screen.iconButton(c, x + w - 20, cy, 18, "x", Palette.muted,
                        () -> showRequestStatus(AmethystOnline.sendField("/v1/shares/delete", "id", id), ""));
                cy += 22;
            }
        }
    }

    /** Fetches a pack's file from Modrinth, checks its SHA-1 and drops it in this game's
     * resourcepacks folder. The user enables it in Minecraft themselves. */
    private static CompletableFuture<Void> installPack(String versionId) {
        return CompletableFuture.runAsync(() -> {
            try {
                // The id must be exactly eight letters or digits before it is placed in the URL
                // path.
                if (!versionId.matches("[A-Za-z0-9]{8}")) throw new IllegalArgumentException("Not a Modrinth version.");
                JsonObject version = JsonParser.parseString(client.send(
                        HttpRequest.newBuilder(URI.create("https://api.modrinth.com/v2/version/" + versionId))
                                .header("user-agent", "AmethystClient").timeout(Duration.ofSeconds(20)).GET().build(),
                        HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
                JsonObject file = null;
                // Starts with the first file and replaces it with any file marked primary; if
                // several are marked primary, the last one wins.
                for (JsonElement f : version.getAsJsonArray("files"))
                    if (file == null || f.getAsJsonObject().get("primary").getAsBoolean()) file = f.getAsJsonObject();
                String url = file == null ? "" : file.get("url").getAsString();
                String name = file == null ? "" : file.get("filename").getAsString();
                // The URL must be on Modrinth's CDN, and the name must be 1–200 characters ending
                // in .zip, with no slash, backslash, colon or other reserved character.
                if (!url.startsWith("https://cdn.modrinth.com/") || !name.matches("[^/\\\\:*?\"<>|]{1,200}\\.zip"))
                    throw new IllegalStateException("This pack has no zip file on Modrinth.");
                byte[] bytes = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
                // The SHA-1 of the downloaded bytes is hex-encoded and compared, ignoring case,
                // with the file's listed sha1.
                if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))
                        .equalsIgnoreCase(file.getAsJsonObject("hashes").get("sha1").getAsString()))
                    throw new IllegalStateException("The download did not match Modrinth's file.");
                Path dir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
                Files.createDirectories(dir);
                // An existing pack with the same file name is overwritten.
                Files.write(dir.resolve(name), bytes);
            } catch (RuntimeException e) {
                // Unchecked errors pass through unchanged; checked ones, such as IO or
                // interruption errors, are wrapped with their message so the status line can show
                // it.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** Asks the launcher to install a modpack share as a new instance. */
    private static CompletableFuture<JsonObject> installShare(JsonObject share) {
        // The launcher receives the command name "install_share" together with the whole share
        // object.
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", "install_share");
        cmd.add("share", share);
        return LauncherLink.sendRequest(cmd);
    }
}
