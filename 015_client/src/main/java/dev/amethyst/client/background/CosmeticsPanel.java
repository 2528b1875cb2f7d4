/*
 * Draws the cosmetics page and turns its controls into requests to the launcher and the online
 * service. render draws the drag-to-turn player preview on the left and a tab control that selects
 * either the shared-cape tab or the skin tab; selectedTab is static, so the chosen tab carries
 * over to new panels. Every asynchronous reply is moved onto the client through
 * class_310.method_1551().execute before it touches fields. Each action writes a progress text to
 * status or armsStatus, and its reply replaces that text. The launcher's cosmetics JSON is fetched
 * when it is null, and changes set it back to null so the next render fetches it again.
 */
package dev.amethyst.client.background;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.online.AmethystOnline;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.cape.CapeImageLoader;
import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.CapeSync;
import dev.amethyst.client.cape.SkinEntry;
import dev.amethyst.client.cape.CapePreview;
import dev.amethyst.client.cape.SkinManager;
import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.helper.ClientHooks;

import net.minecraft.class_310;

import static dev.amethyst.client.background.Widgets.fitText;
import static dev.amethyst.client.background.AmethystScreen.drawScaledText;
import static dev.amethyst.client.background.Palette.*;
import static dev.amethyst.client.render.Draw.roundRect;
import static dev.amethyst.client.render.Draw.withAlpha;

/**
 * The cosmetics page: a turnable player preview beside two tabs, one for the
 * shared cape and one for the skin and the account's Minecraft capes.
 */
final class CosmeticsPanel {
    /**
     * These labels serve as the tab control's values and as the stored tab key.
     */
    private static final String SKIN_LABEL = "Skin";
    private static final String SHARED_CAPE_LABEL = "Shared cape";

    /** The tab the screen opens on for the rest of the session. */
    private static String selectedTab = SKIN_LABEL;

    /**
     * Shared widget helper used for buttons, sliders, hover tests and click regions.
     */
    private final Widgets screen;
    /**
     * Holds a pasted cape link or file path; the Load button passes its text to loadCapeSource.
     */
    final TextField searchField = new TextField("Paste an image link or file path", 400);

    /**
     * A cape that has been chosen but not uploaded yet. While it is non-null, the cape tab shows
     * size, speed and Upload/Cancel instead of Choose/Remove.
     */
    private CapeImageLoader.DecodedImage loadedCape;
    /** One texture per frame of the loaded cape. */
    private net.minecraft.class_2960[] previewTextures;
    /**
     * Effective frame time: baseFrameMs divided by 2^playbackSpeed, clamped to 20–1000 ms.
     */
    private int frameMs = 100;
    /**
     * The frame time reported by the loaded image.
     */
    private int baseFrameMs = 100;
    /**
     * An exponent of two within −2..2: 0 keeps baseFrameMs, 1 halves the frame time and −1 doubles
     * it.
     */
    private double playbackSpeed;
    private String capeName = "Cape";
    /**
     * Taken modulo 4, so cape previews cycle through the texture names preview0 to preview3.
     */
    private int previewCounter;
    private String status = "";
    private String armsStatus = "";
    /**
     * Set while an upload is running; it blocks a second upload and setCape.
     */
    private boolean uploading;
    /**
     * The last launcher cosmetics reply. Null means it is not loaded or has been invalidated, and
     * the tabs then fetch it again.
     */
    private JsonObject cosmetics;
    private boolean loadingCosmetics;
    /**
     * Shown on the skin tab in place of Loading… after a failed fetch.
     */
    private String cosmeticsError;
    /**
     * Either "classic" or "slim"; the arms control highlights Slim only for "slim".
     */
    private String armsVariant = "classic";
    /**
     * Set once a profile reply gives the active skin's variant. While SkinManager also has a slim
     * override, later replies no longer change armsVariant.
     */
    private boolean skinVariantKnown;
    /**
     * Keyed by file path. A null value marks a path that failed, so it is not read again.
     */
    private final java.util.Map<String, TexturePreview> previewCache = new java.util.HashMap<>();
    /**
     * 200 on the shared-cape tab and 30 on the skin tab, the same values setSharedCapeMode uses.
     */
    private float previewYaw = SHARED_CAPE_LABEL.equals(selectedTab) ? 200 : 30;
    private float previewPitch = -5;
    /**
     * The pointer position and angles when the current drag began; lastDragTime separates a new
     * drag from one that is continuing.
     */
    private float dragStartYaw, dragStartPitch;
    private double dragStartX, dragStartY;
    private long lastDragTime;

    private record TexturePreview(String id, int width, int height) {
    }

    /** This build has no shared mode: the service dot is muted whenever the online service is not signed in. */
    private static final boolean sharedMode = false;

    CosmeticsPanel(Widgets screen) {
        this.screen = screen;
    }

    /**
     * Also resets the yaw to the new tab's starting view.
     */
    void setSharedCapeMode(boolean sharedCapeMode) {
        selectedTab = sharedCapeMode ? SHARED_CAPE_LABEL : SKIN_LABEL;
        previewYaw = sharedCapeMode ? 200 : 30;
    }

    void render(DrawContext context, int x, int top, int width, int height) {
        drawScaledText(context, "Cosmetics", x, top + 2);

        // The dot uses the online colour when signed in, and otherwise the muted colour, because
        // sharedMode is false.
        int dot = AmethystOnline.isSignedIn() ? ACCENT_ONLINE : sharedMode ? ACCENT_SHARED : TEXT_MUTED;
        // The status text is fitted into width − 120 and right-aligned; the dot sits 10 units to
        // its left.
        String service = fitText(context, AmethystOnline.getStatus(), width - 120, false);
        int serviceX = x + width - context.textWidth(service, false);
        context.drawText(service, serviceX, top + 5, TEXT_SECONDARY, false);
        roundRect(context, serviceX - 10, top + 6, 6, 6, 3, dot);

        int bodyY = top + 28;
        // A third of the page width, clamped to 110–150; width 390 gives 130 and width 600 gives
        // 150.
        int previewWidth = Math.max(110, Math.min(150, width / 3));
        renderPreview(context, x, bodyY, previewWidth, height - 32);

        int rightX = x + previewWidth + 16;
        int rightWidth = width - previewWidth - 16;
        String[] tabStops = {SKIN_LABEL, SHARED_CAPE_LABEL};
        // A tab click goes through setSharedCapeMode, which also resets the yaw.
        screen.segmented(context, rightX, bodyY, tabStops, selectedTab, value ->
                setSharedCapeMode(value.equals(SHARED_CAPE_LABEL)));
        int contentY = bodyY + 28;

        if (selectedTab.equals(SHARED_CAPE_LABEL)) {
            renderSharedCapeTab(context, rightX, contentY, rightWidth);
        } else {
            renderSkinTab(context, rightX, contentY, rightWidth);
        }
    }

    /**
     * Chooses the frame from the wall clock: index = (now / max(20, frameMs)) mod frame count.
     * With frameMs 100 and 4 frames, each frame shows for 100 ms and the cycle repeats every 400
     * ms. Returns null when no cape is loaded.
     */
    private net.minecraft.class_2960 currentPreviewTexture() {
        if (loadedCape == null || previewTextures == null || previewTextures.length == 0) {
            return null;
        }
        if (previewTextures.length == 1) {
            return previewTextures[0];
        }
        long now = System.currentTimeMillis();
        return previewTextures[(int) ((now / Math.max(20, frameMs)) % previewTextures.length)];
    }

    private void renderPreview(DrawContext context, int x, int y, int width, int height) {
        roundRect(context, x, y, width, height, 8, withAlpha(OVERLAY, 0.90f), PANEL);

        // The current frame, or null when no cape is loaded, is passed to SkinManager on every
        // render, so the animation advances as the page redraws.
        SkinManager.setPreviewTexture(currentPreviewTexture());

        long now = System.currentTimeMillis();
        int modelTop = y + 8;
        int modelBottom = y + height - 26;
        // Drag the portrait to turn it.
        screen.dragSurface(x, y, width, height, (mouseX, mouseY) -> {
            // A fresh drag (the mouse was away for a moment) starts from the current turn.
            long moment = System.currentTimeMillis();
            // A gap of more than 150 ms since the last drag callback starts a new drag from the
            // current angles.
            if (moment - lastDragTime > 150) {
                dragStartX = mouseX;
                dragStartY = mouseY;
                dragStartYaw = previewYaw;
                dragStartPitch = previewPitch;
            }
            lastDragTime = moment;
            // Dragging one model height sideways turns 360°; for a 200-unit model, a 50-unit drag
            // to the right adds 90°. % keeps the yaw between −360 and 360.
            previewYaw = (float) ((dragStartYaw + (mouseX - dragStartX) * 360.0 / Math.max(1, modelBottom - modelTop)) % 360);
            // Dragging one model height vertically tilts 180° against the mouse direction, clamped
            // to ±50°.
            previewPitch = (float) Math.max(-50, Math.min(50,
                    dragStartPitch - (mouseY - dragStartY) * 180.0 / Math.max(1, modelBottom - modelTop)));
        });

        SkinEntry player = ClientHooks.getCurrentProfile();
        net.minecraft.class_2960 bodyTexture = CapePreview.buildPreview(player);
        // A null body texture means the preview is not ready yet, so Loading… is shown in its
        // place.
        if (bodyTexture == null) {
            String message = "Loading…";
            context.drawText(message, x + (width - context.textWidth(message, false)) / 2, y + height / 2 - 4, TEXT_MUTED, false);
        } else {
            // The model height is capped at (width − 12) × 1.7. The spare height is split two
            // thirds above the model and one third below. Example: a 266-unit range and width 130
            // give a 200-unit model, with 44 units above and 22 below.
            int modelSize = Math.min(modelBottom - modelTop, (int) ((width - 12) * 2.125f / 1.25f));
            int bottom = modelBottom - modelSize - (modelBottom - modelTop - modelSize) / 3;
            context.drawPlayerPreview(bodyTexture, player.slim(), player.capeTexture() != null,
                    x + 4, bottom, x + width - 4, bottom + modelSize, previewPitch, previewYaw, now / 1000f);
        }
        String hint = "Drag to turn.";
        context.drawText(hint, x + (width - context.textWidth(hint, false)) / 2, y + height - 16, TEXT_MUTED, false);
    }

    private void renderSharedCapeTab(DrawContext context, int x, int y, int width) {
        context.drawText("Shared cape", x, y, TEXT_PRIMARY, true);
        context.drawText("Other Amethyst players see it.", x, y + 12, TEXT_MUTED, false);
        y += 30;

        AmethystOnline.CapeInfo current = AmethystOnline.getOwnCape();
        if (loadedCape != null) {
            // A cape is chosen but not uploaded yet.
            String size = loadedCape.width() + "×" + (loadedCape.height() / loadedCape.frames())
                    + (loadedCape.frames() > 1 ? ", animated" : "");
            // Shows the width, then the height of one frame, which is the total height divided by
            // the frame count.
            context.drawText(size, x, y + 2, TEXT_SECONDARY, false);
            y += 16;
            if (loadedCape.frames() > 1) {
                // The displayed factor is 2^playbackSpeed, from 0.25× to 4×, with two decimals
                // below 1: −1 shows 0.50× and 1.5 shows 2.8×.
                double factor = Math.pow(2, playbackSpeed);
                String value = String.format(Locale.ROOT, factor < 1 ? "%.2f" : "%.1f", factor) + "×";
                context.drawText("Speed", x, y + 2, TEXT_SECONDARY, false);
                context.drawText(value, x + width - context.textWidth(value, false), y + 2, TEXT_PRIMARY, false);
                // The slider position maps the speed from −2..2 onto 0..1 as (speed + 2) / 4.
                screen.slider(context, x, y + 14, width, (playbackSpeed + 2) / 4,
                        value01 -> {
                            // The slider value is mapped back and rounded to tenths. With
                            // baseFrameMs 100, speed 1.0 gives 50 ms and speed −2 gives 400 ms.
                            playbackSpeed = Math.round(((value01 * 4 - 2) * 10)) / 10.0;
                            frameMs = Math.max(20, Math.min(1000, (int) Math.round(baseFrameMs / Math.pow(2, playbackSpeed))));
                        });
                y += 30;
            }
            // The two buttons share the row, each (width − 6) / 2 wide with a 6-unit gap.
            screen.button(context, x, y, (width - 6) / 2, 20, uploading ? "Uploading…" : "Upload", true, this::upload);
            screen.button(context, x + (width - 6) / 2 + 6, y, (width - 6) / 2, 20, "Cancel", false, () -> {
                // Cancel only drops the local cape; no request is sent.
                loadedCape = null;
                previewTextures = null;
                status = "";
            });
        } else {
            // Remove is offered when the online service reports an own cape or CapeManager has a
            // current cape file.
            boolean hasCape = current != null || CapeManager.current() != null;
            int buttonWidth = hasCape ? (width - 6) / 2 : width;
            screen.button(context, x, y, buttonWidth, 20, "Choose PNG or GIF…", true, this::chooseCapeImage);
            if (hasCape) {
                screen.button(context, x + buttonWidth + 6, y, width - buttonWidth - 6, 20, "Remove", false, this::removeCape);
            }
        }
        y += 28;

        searchField.render(context, screen, x, y, width - 60, 20, null);
        screen.button(context, x + width - 54, y, 54, 20, "Load", false, () -> loadCapeSource(searchField.getText()));
        y += 30;

        // Saved capes: click one to wear it.
        JsonArray capes = cosmetics != null && cosmetics.has("capes") ? cosmetics.getAsJsonArray("capes") : null;
        // Saved capes come from the cosmetics reply. If none are known, no fetch is running and
        // the launcher is available, a fetch starts.
        if (capes != null && !capes.isEmpty()) {
            context.drawText("Your capes · click one to wear it", x, y, TEXT_MUTED, false);
            y += 13;
            // direction is the x position of the next thumbnail. Thumbnails are 26 wide with a
            // 4-unit gap, and a new row 42 units lower starts when the next one would pass the
            // right edge.
            int direction = x;
            String activeFile = CapeManager.current();
            for (JsonElement element : capes) {
                JsonObject capeEntry = element.getAsJsonObject();
                // Entries without a file are skipped.
                if (!capeEntry.has("file") || capeEntry.get("file").isJsonNull()) {
                    continue;
                }
                String file = capeEntry.get("file").getAsString();
                String id = capeEntry.get("id").getAsString();
                String name = capeEntry.has("name") ? capeEntry.get("name").getAsString() : "Cape";
                int capeFrameMs = capeEntry.has("frameMs") && !capeEntry.get("frameMs").isJsonNull()
                        ? capeEntry.get("frameMs").getAsInt() : 100;
                TexturePreview texture = getPreview(file, false);
                if (direction + 26 > x + width) {
                    direction = x;
                    y += 42;
                }
                // The active cape is matched by file path against CapeManager.current(), not by
                // id.
                boolean active = file.equals(activeFile);
                boolean hovered = screen.isHovered(direction, y, 26, 38);
                roundRect(context, direction, y, 26, 38, 4, hovered ? CARD_HOVER : CARD, active ? SELECTED_BORDER : hovered ? HOVER_BORDER : BORDER);
                if (texture != null) {
                    drawCapeThumbnail(context, texture.id(), direction + 3, y + 3, 20, 32, texture.width());
                }
                screen.onClick(direction, y, 26, 38, () -> setCape(id, name, file));
                direction += 30;
            }
            // Moves past the last thumbnail row, which is 38 units high, plus the gap below it.
            y += 46;
        } else if (cosmetics == null && !loadingCosmetics && LauncherLink.isAvailable()) {
            fetchCosmetics();
        }

        // When status is empty, the general hint is shown in the muted colour; any status text
        // replaces it.
        String note = status.isEmpty()
                ? "Any PNG or GIF works: 64×32 capes, the old 22×17 layout, or a picture, which is fitted onto the cape. Use only images you made or may use. Players without Amethyst keep seeing your Minecraft cape."
                : status;
        for (String line : wrapText(context, note, width) ) {
            context.drawText(line, x, y, status.isEmpty() ? TEXT_MUTED : TEXT_SECONDARY, false);
            y += 11;
        }
    }

    /**
     * Source coordinates are given for a 64-wide layout and scaled by textureWidth / 64, with the
     * texture height taken as half its width. A 128-wide texture samples a 20×32 region at (2,2).
     */
    private static void drawCapeThumbnail(DrawContext context, String id, int x, int y, int width, int height, int textureWidth) {
        // The 10×16 region at (1,1), scaled to the texture's width.
        float scale = textureWidth / 64f;
        context.drawTexture(id, x, y, width, height, 1 * scale, 1 * scale,
                Math.round(10 * scale), Math.round(16 * scale), textureWidth, textureWidth / 2);
    }

    private void chooseCapeImage() {
        status = "Choose an image in the window that opened…";
        // A null path means nothing was chosen and clears the status. A chosen file goes through
        // loadCapeSource, the same as a pasted path.
        CapeImageLoader.saveImageAsync("Choose a cape image", "Cape images (*.png;*.gif)|*.png;*.gif")
                .whenComplete((path, failure) -> class_310.method_1551().execute(() -> {
                    if (failure != null) {
                        status = AmethystOnline.describeError(failure);
                    } else if (path == null) {
                        status = "";
                    } else {
                        loadCapeSource(path.toString());
                    }
                }));
    }

    private void loadCapeSource(String source) {
        if (source.isBlank()) {
            status = "Paste a link to a PNG or GIF, or a file path.";
            return;
        }
        status = "Loading…";
        // The image loads asynchronously. On the client, the callback replaces loadedCape, resets
        // the speed to 0 so frameMs equals the image's own frame time, and names the cape after
        // the file or link.
        CapeImageLoader.loadAsync(source).whenComplete((loaded, failure) -> class_310.method_1551().execute(() -> {
            if (failure != null) {
                status = AmethystOnline.describeError(failure);
                return;
            }
            loadedCape = loaded;
            baseFrameMs = loaded.frameMs();
            playbackSpeed = 0;
            frameMs = baseFrameMs;
            capeName = capeNameFromPath(source);
            // All frames are turned into textures at once, under one of four rotating names.
            previewTextures = CapeCache.decodeFrames("preview" + (previewCounter++ % 4), loaded.bytes(), loaded.frames());
            previewYaw = 200;
            String prefix = loaded.note().isEmpty() ? "" : loaded.note() + " ";
            // The hint follows the route upload will take: the launcher first, then the online
            // service.
            status = prefix + (LauncherLink.isAvailable()
                    ? "Press Upload to wear it and add it to your capes."
                    : AmethystOnline.isSignedIn() ? "Press Upload to share it."
                    : "Uploading needs the online service: " + AmethystOnline.getStatus() + ".");
        }));
    }

    /**
     * Uses the launcher when it is available. Otherwise the online service must be signed in, and
     * it receives the raw bytes with the current frameMs.
     */
    private void upload() {
        if (loadedCape == null || uploading) {
            return;
        }
        if (LauncherLink.isAvailable()) {
            uploadCapeToService();
            return;
        }
        if (!AmethystOnline.isSignedIn()) {
            status = "Not connected: " + AmethystOnline.getStatus() + ".";
            return;
        }
        uploading = true;
        status = "Uploading…";
        AmethystOnline.uploadCape(loadedCape.bytes(), frameMs).whenComplete((copy, failure) -> class_310.method_1551().execute(() -> {
            uploading = false;
            if (failure != null) {
                status = "Upload failed: " + AmethystOnline.describeError(failure);
                return;
            }
            loadedCape = null;
            previewTextures = null;
            status = "Shared. Other Amethyst players see it within a few minutes.";
        }));
    }

    /** Add the chosen cape to the account's library and wear it, all through the launcher. */
    private void uploadCapeToService() {
        uploading = true;
        status = "Uploading…";
        // The launcher receives only a path, so the cape is written to cape-upload.png in the
        // config directory. The file is deleted once the launcher replies, whether it succeeded or
        // failed.
        java.nio.file.Path temp = SettingsManager.configDir.resolve("cape-upload.png");
        try {
            java.nio.file.Files.createDirectories(temp.getParent());
            java.nio.file.Files.write(temp, loadedCape.bytes());
        } catch (Exception exception) {
            uploading = false;
            status = "Could not save it: " + exception.getMessage();
            return;
        }
        String name = capeName;
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "add_cape");
        request.addProperty("path", temp.toString());
        request.addProperty("name", name);
        // frameMs is sent only for animated capes.
        if (loadedCape.frames() > 1) {
            request.addProperty("frameMs", frameMs);
        }
        LauncherLink.sendRequest(request).whenComplete((result, failure) -> class_310.method_1551().execute(() -> {
            uploading = false;
            try {
                java.nio.file.Files.deleteIfExists(temp);
            } catch (Exception ignored) {
            }
            if (failure != null) {
                status = "Upload failed: " + LauncherLink.messageOf(failure);
                return;
            }
            loadedCape = null;
            previewTextures = null;
            // Setting cosmetics to null makes the next render fetch again, so the new cape appears
            // among the saved ones.
            cosmetics = null;
            applyCapeResult(result, name);
        }));
    }

    private void setCape(String capeId, String name, String file) {
        // Ignores clicks during an upload and clicks on the cape already being worn.
        if (uploading || file.equals(CapeManager.current())) {
            return;
        }
        // Clearing the pending cape makes currentPreviewTexture return null, and the tab goes back
        // to Choose/Remove.
        loadedCape = null;
        previewTextures = null;
        previewYaw = 200;
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "set_cape");
        request.addProperty("id", capeId);
        status = "Changing your cape…";
        LauncherLink.sendRequest(request).whenComplete((result, failure) -> class_310.method_1551().execute(() -> {
            if (failure != null) {
                status = LauncherLink.messageOf(failure);
                return;
            }
            applyCapeResult(result, name);
        }));
    }

    private void applyCapeResult(JsonObject result, String name) {
        // The file and frame time from the reply go to CapeSync.checkCape, with frameMs defaulting
        // to 100. A missing file or a false result is reported as a cape that could not be loaded.
        String file = result.has("file") && !result.get("file").isJsonNull() ? result.get("file").getAsString() : null;
        int capeFrameMs = result.has("frameMs") && !result.get("frameMs").isJsonNull()
                ? result.get("frameMs").getAsInt() : 100;
        if (file != null && CapeSync.checkCape(file, capeFrameMs)) {
            status = AmethystOnline.isSignedIn()
                    ? "Wearing " + name + ". Other Amethyst players see it within a few minutes."
                    : "Wearing " + name + ". Other players see it once Amethyst online is connected ("
                            + AmethystOnline.getStatus() + ").";
            return;
        }
        status = "That cape could not be loaded.";
    }

    private void removeCape() {
        // A set_cape request without an id is sent only when the launcher has a current cape, and
        // its failure is ignored. The local cape is always cleared by checkCape(null, 100).
        if (LauncherLink.isAvailable() && CapeManager.current() != null) {
            JsonObject request = new JsonObject();
            request.addProperty("cmd", "set_cape");
            LauncherLink.sendRequest(request).exceptionally(ignored -> null);
        }
        CapeSync.checkCape(null, 100);
        // The online copy is deleted only when the service reports one; otherwise this ends with
        // Cape off.
        if (AmethystOnline.getOwnCape() == null) {
            status = "Cape off.";
            return;
        }
        AmethystOnline.deleteCape().whenComplete((ignored, failure) -> class_310.method_1551().execute(() ->
                status = failure != null
                        ? "Could not remove it: " + AmethystOnline.describeError(failure)
                        : "Cape off. Other Amethyst players stop seeing it within a few minutes."));
    }

    private static String capeNameFromPath(String path) {
        // Takes the last path or URL segment, drops any query and then the extension.
        // "C:\capes\aurora.png" gives aurora and "/img/cape.gif?size=2" gives cape.
        String clean = path.replace('\\', '/');
        String name = clean.substring(clean.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // A blank result falls back to Cape, and names longer than 40 characters are cut to 40.
        if (name.isBlank()) {
            name = "Cape";
        }
        return name.length() > 40 ? name.substring(0, 40) : name;
    }

    private void renderSkinTab(DrawContext context, int x, int y, int width) {
        context.drawText("Skin and Minecraft capes", x, y, TEXT_PRIMARY, true);
        context.drawText("Changed on your Minecraft account; you see it at once.", x, y + 12, TEXT_MUTED, false);
        y += 30;

        // Every skin action goes through the launcher, so without it the tab shows only a hint.
        if (!LauncherLink.isAvailable()) {
            for (String line : wrapText(context, "Start the game from the Amethyst launcher to change your skin here.", width)) {
                context.drawText(line, x, y, TEXT_SECONDARY, false);
                y += 11;
            }
            return;
        }
        if (cosmetics == null && !loadingCosmetics) {
            fetchCosmetics();
        }
        // Until a reply arrives, either the last fetch error or Loading… is shown.
        if (cosmetics == null) {
            context.drawText(cosmeticsError != null ? cosmeticsError : "Loading…", x, y, TEXT_SECONDARY, false);
            return;
        }

        // Arm shape.
        String[] variants = {"Classic", "Slim"};
        context.drawText("Arms", x, y + 4, TEXT_SECONDARY, false);
        // The chosen label is lowercased to match the classic/slim values in armsVariant; choosing
        // the current variant does nothing in setArmsVariant.
        screen.segmented(context, x + 34, y, variants, armsVariant.equals("slim") ? "Slim" : "Classic",
                value -> setArmsVariant(value.toLowerCase()));
        screen.button(context, x + width - 104, y, 104, 18, "Choose skin…", true, this::chooseSkinFile);
        y += 26;

        // Saved skins.
        JsonArray skins = cosmetics.has("skins") ? cosmetics.getAsJsonArray("skins") : new JsonArray();
        // At most five saved skins are listed; the loop stops at the sixth.
        int previews = 0;
        for (JsonElement element : skins) {
            if (previews >= 5) {
                break;
            }
            JsonObject skin = element.getAsJsonObject();
            String file = skin.has("file") && !skin.get("file").isJsonNull() ? skin.get("file").getAsString() : null;
            roundRect(context, x, y, width, 24, 5, CARD, BORDER);
            // The face comes from the local skin file through getPreview, which caches it by path.
            TexturePreview face = file != null ? getPreview(file, true) : null;
            if (face != null) {
                // The face at (8,8) and its overlay at (40,8).
                context.drawTexture(face.id(), x + 4, y + 4, 16, 16, 8, 8, 8, 8, face.width(), face.height());
                context.drawTexture(face.id(), x + 4, y + 4, 16, 16, 40, 8, 8, 8, face.width(), face.height());
            }
            // The label is fitted into width − 90 to leave room for the face and the Use button;
            // slim skins get a (slim) suffix.
            String label = fitText(context, skin.get("name").getAsString()
                    + (skin.get("variant").getAsString().equals("slim") ? "  (slim)" : ""), width - 90, false);
            context.drawText(label, x + 26, y + 8, TEXT_PRIMARY, false);
            String skinId = skin.get("id").getAsString();
            String skinVariant = skin.get("variant").getAsString();
            // Use sends the library id; the file is used only for the immediate local preview.
            screen.button(context, x + width - 48, y + 3, 44, 18, "Use", false,
                    () -> applySkin(skinId, null, file, skinVariant));
            y += 27;
            previews++;
        }
        if (skins.isEmpty()) {
            context.drawText("No skins in the launcher's library yet.", x, y, TEXT_MUTED, false);
            y += 14;
        }
        y += 4;

        // The account's own Minecraft capes.
        JsonObject profile = cosmetics.has("profile") ? cosmetics.getAsJsonObject("profile") : new JsonObject();
        JsonArray officialCapes = profile.has("capes") ? profile.getAsJsonArray("capes") : new JsonArray();
        // A profile error replaces the capes list with a single fitted line.
        if (profile.has("error")) {
            context.drawText(fitText(context, profile.get("error").getAsString(), width, false), x, y, TEXT_MUTED, false);
            y += 14;
        } else {
            context.drawText(officialCapes.isEmpty() ? "This account has no Minecraft capes."
                    : "Minecraft capes (everyone sees these)", x, y, TEXT_MUTED, false);
            y += 13;
            int pillX = x;
            boolean anyActive = false;
            for (JsonElement element : officialCapes) {
                JsonObject capeEntry = element.getAsJsonObject();
                // A cape is active when its state is ACTIVE; anyActive decides whether None is
                // highlighted.
                boolean active = "ACTIVE".equals(capeEntry.get("state").getAsString());
                anyActive |= active;
                String name = capeEntry.has("alias") && !capeEntry.get("alias").isJsonNull()
                        ? capeEntry.get("alias").getAsString() : "Cape";
                int pillWidth = context.textWidth(name, false) + 14;
                // Buttons wrap to a new row 22 units lower when the next one would pass the right
                // edge.
                if (pillX + pillWidth > x + width) {
                    pillX = x;
                    y += 22;
                }
                String capeId = capeEntry.get("id").getAsString();
                screen.button(context, pillX, y, pillWidth, 18, name, active, () -> setOfficialCape(capeId));
                pillX += pillWidth + 4;
            }
            // None is offered only when the account has capes; it sends the request without a
            // capeId.
            if (!officialCapes.isEmpty()) {
                int pillWidth = context.textWidth("None", false) + 14;
                if (pillX + pillWidth > x + width) {
                    pillX = x;
                    y += 22;
                }
                screen.button(context, pillX, y, pillWidth, 18, "None", !anyActive, () -> setOfficialCape(null));
                y += 22;
            }
        }
        y += 6;
        // armsStatus carries the messages from the skin, arms and Minecraft-cape actions.
        for (String line : wrapText(context, armsStatus, width)) {
            context.drawText(line, x, y, TEXT_SECONDARY, false);
            y += 11;
        }
    }

    private void fetchCosmetics() {
        // The flag stops renders from sending again while this runs. After a failure, cosmetics
        // stays null, so the next render that finds no fetch running sends again.
        loadingCosmetics = true;
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "cosmetics");
        request.addProperty("uuid", class_310.method_1551().method_1548().method_44717().toString());
        LauncherLink.sendRequest(request).whenComplete((result, failure) -> class_310.method_1551().execute(() -> {
            loadingCosmetics = false;
            if (failure != null) {
                cosmeticsError = LauncherLink.messageOf(failure);
                return;
            }
            cosmetics = result;
            cosmeticsError = null;
            // The reply may update armsVariant from the profile's active skin.
            applyProfileSkins(result.has("profile") ? result.getAsJsonObject("profile") : null);
        }));
    }

    private void applyProfileSkins(JsonObject profile) {
        // Returns when the variant is already known and SkinManager has a slim override. Otherwise
        // an ACTIVE skin with a variant sets armsVariant: slim in any case gives slim, anything
        // else gives classic.
        if (profile == null || !profile.has("skins")) {
            return;
        }
        if (skinVariantKnown && SkinManager.getSlimModel() != null) {
            return;
        }
        for (JsonElement element : profile.getAsJsonArray("skins")) {
            JsonObject skin = element.getAsJsonObject();
            if ("ACTIVE".equals(skin.get("state").getAsString()) && skin.has("variant")) {
                armsVariant = skin.get("variant").getAsString().equalsIgnoreCase("slim") ? "slim" : "classic";
                skinVariantKnown = true;
            }
        }
    }

    private void setArmsVariant(String variant) {
        if (variant.equals(armsVariant)) {
            return;
        }
        // The local model changes at once; the previous variant and override are kept so a failed
        // request can restore them.
        String previousVariant = armsVariant;
        Boolean previousOverride = SkinManager.getSlimModel();
        armsVariant = variant;
        SkinManager.setSlimModel(variant.equals("slim"));
        // Turns the preview to 20 so the change shows straight away.
        previewYaw = 20;
        armsStatus = "Changing the arms…";
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "set_variant");
        request.addProperty("uuid", class_310.method_1551().method_1548().method_44717().toString());
        request.addProperty("variant", variant);
        LauncherLink.sendRequest(request).whenComplete((result, failure) -> class_310.method_1551().execute(() -> {
            if (failure != null) {
                armsVariant = previousVariant;
                SkinManager.setSlimModel(previousOverride);
                armsStatus = LauncherLink.messageOf(failure);
                return;
            }
            armsStatus = (variant.equals("slim") ? "Slim" : "Classic") + " arms. Others see them after they rejoin.";
        }));
    }

    private void chooseSkinFile() {
        armsStatus = "Choose a skin in the window that opened…";
        CapeImageLoader.saveImageAsync("Choose a skin", "Skins (*.png)|*.png")
                .whenComplete((path, failure) -> class_310.method_1551().execute(() -> {
                    if (failure != null) {
                        armsStatus = AmethystOnline.describeError(failure);
                    } else if (path == null) {
                        armsStatus = "";
                    } else {
                        // The chosen file is sent as the path and also used for the preview, with
                        // the current arms variant.
                        applySkin(null, path.toString(), path.toString(), armsVariant);
                    }
                }));
    }

    private void applySkin(String skinId, String path, String previewPath, String variant) {
        // Shows the new skin locally before the launcher answers. The preview is loaded from
        // previewPath; when there is no path or loading gives null, the current texture is kept.
        // The slim flag follows variant.
        net.minecraft.class_2960 previousTexture = SkinManager.getSkinTexture();
        Boolean previousOverride = SkinManager.getSlimModel();
        String previousVariant = armsVariant;
        net.minecraft.class_2960 preview = previewPath != null ? SkinManager.loadSkinFile(previewPath) : null;
        SkinManager.setSkin(preview != null ? preview : previousTexture, variant.equals("slim"));
        armsVariant = variant;
        previewYaw = 20;
        armsStatus = "Changing your skin…";
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "set_skin");
        request.addProperty("uuid", class_310.method_1551().method_1548().method_44717().toString());
        // A library skin is sent by id and a new file by path.
        if (skinId != null) {
            request.addProperty("id", skinId);
        } else {
            request.addProperty("path", path);
        }
        request.addProperty("variant", variant);
        LauncherLink.sendRequest(request).whenComplete((result, failure) -> class_310.method_1551().execute(() -> {
            if (failure != null) {
                // A failure restores the earlier texture, override and variant.
                SkinManager.setSkin(previousTexture, previousOverride);
                armsVariant = previousVariant;
                armsStatus = LauncherLink.messageOf(failure);
                return;
            }
            armsStatus = "Skin changed. Others see it after they rejoin the world or server.";
            // Setting cosmetics to null makes the next render fetch the updated library.
            cosmetics = null; // refresh the library
        }));
    }

    private void setOfficialCape(String capeId) {
        // Nothing changes locally here; the result shows only after the launcher's reply.
        armsStatus = "Changing your cape…";
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "set_official_cape");
        request.addProperty("uuid", class_310.method_1551().method_1548().method_44717().toString());
        if (capeId != null) {
            request.addProperty("capeId", capeId);
        }
        LauncherLink.sendRequest(request).whenComplete((ignored, failure) -> class_310.method_1551().execute(() -> {
            if (failure != null) {
                armsStatus = LauncherLink.messageOf(failure);
                return;
            }
            armsStatus = "Cape changed. It shows after you rejoin the world or server.";
            cosmetics = null;
        }));
    }

    /** A local skin or cape texture, registered once and cached. */
    private TexturePreview getPreview(String path, boolean skin) {
        // containsKey is used instead of a null check, so a cached null for a failed path returns
        // without reading the file again.
        if (previewCache.containsKey(path)) {
            return previewCache.get(path);
        }
        // The null is stored before loading, so a failure leaves the path marked as failed.
        previewCache.put(path, null);
        TexturePreview preview = null;
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(path));
            // The texture id is built from the path's hash code in hex.
            String id = "lib" + Integer.toHexString(path.hashCode());
            // Skins register the whole image; capes use the first decoded frame, or null when
            // there is none.
            net.minecraft.class_2960 texture = skin
                    ? CapeCache.registerPreview(id, bytes)
                    : firstTexture(CapeCache.decodeFrames(id, bytes, 1));
            CapeImageLoader.DecodedImage image = CapeImageLoader.decode(bytes);
            if (texture != null) {
                // Cape previews record half the width as the height, matching the 2:1 source that
                // drawCapeThumbnail samples.
                preview = new TexturePreview(
                        texture.toString(), image.width(), skin ? image.height() : image.width() / 2);
                previewCache.put(path, preview);
            }
        } catch (Exception exception) {
            // Any exception is logged, and the method returns null for this path.
            System.err.println("[amethyst] cannot preview " + path + ": " + exception);
        }
        return preview;
    }

    private static net.minecraft.class_2960 firstTexture(net.minecraft.class_2960[] textures) {
        return textures.length == 0 ? null : textures[0];
    }

    /**
     * Greedy wrap in which null or empty text gives no lines. A word wider than maxWidth stays
     * whole on its own line.
     */
    private static List<String> wrapText(DrawContext context, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (context.textWidth(joined, false) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(joined);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }
}
