/*
 * Draws the title-screen background picker and handles its clicks, scrolling and status line. Each
 * frame, render lays out a grid of cards from the store's entries plus a leading cell for the
 * game's own background. For each card in view, renderEntry draws it, loads its thumbnail lazily
 * and registers a click handler. A click starts a selection in the store, and its completion is
 * moved onto the game thread to update the status line. render stores the content and viewport
 * heights that scrollBy later clamps against, so scrolling before the first frame is pinned at
 * zero.
 */
package dev.amethyst.client.background;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.amethyst.client.accounts.PanoramaStore;
import dev.amethyst.client.cape.CapeLoader;
import dev.amethyst.client.config.ConfigManager;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.util.ErrorText;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Title screen background picker: a scrolling grid of cards, one for the game's own background
 * and one per panorama the store offers, each with its thumbnail and download progress.
 */
final class BackgroundPicker {

    /**
     * Provides the buttons, mouse position, hover test and click registration used while drawing.
     */
    private final ScrollPanel panel;

    /** Returns to the settings screen. */
    private final Runnable onSettings;

    /** Thumbnails already registered with the renderer, keyed by entry id. {@code null} once
        decoding the file failed, so a bad file is not re-read from disk every frame. */
    private final Map<String, Identifier> thumbnails = new HashMap<>();
    /**
     * Empty means no message, so the footer shows a hint instead.
     */
    private String status = "";
    private double scrollOffset;
    private int contentHeight;
    private int viewportHeight;

    BackgroundPicker(ScrollPanel panel, Runnable onSettings) {
        this.panel = panel;
        this.onSettings = onSettings;
    }

    /**
     * Each wheel click moves 18 px, and positive clicks scroll up. With content 600, viewport 400,
     * offset 190 and clicks -1, the offset becomes 208 and is clamped to 200.
     */
    void scrollBy(double clicks) {
        scrollOffset = Math.max(0, Math.min(scrollOffset - clicks * 18.0,
                Math.max(0, contentHeight - viewportHeight)));
    }

    void render(DrawContext k, int x, int y, int width, int height) {
        panel.button(k, x, y, 70, 18, "\u2039 Settings", false, onSettings);
        BackgroundLabel.drawTitle(k, "Title screen background", x + 80, y + 2);

        // Capturing needs a loaded world.
        boolean nearTerrain = Minecraft.getInstance().level != null;
        if (nearTerrain) {
            panel.button(k, x + width - 140, y, 140, 18, "Capture from here", true, this::captureBackground);
        }

        int listY = y + 28;
        int listHeight = height - 28 - 18;
        viewportHeight = listHeight;
        List<PanoramaStore.PanoramaEntry> panoramas = PanoramaStore.entries();
        // With width 600 there are 4 per row, so cardWidth is (600 - 24) / 4 = 144, imageHeight is
        // 81 and cardHeight is 107.
        int perRow = width >= 520 ? 4 : 3;
        int gap = 8;
        int cardWidth = (width - gap * (perRow - 1)) / perRow;
        int imageHeight = cardWidth * 9 / 16;
        int cardHeight = imageHeight + 26;

        // One extra cell leads the list, standing for the game's own background.
        int cellCount = 1 + panoramas.size();
        // Row count is a ceiling division. For example, 7 cells at 4 per row give 2 rows, so the
        // content is 2 * (107 + 8) = 230 px.
        contentHeight = ((cellCount + perRow - 1) / perRow) * (cardHeight + gap);
        // Re-clamped every frame because the entry count or width may have changed since the last
        // scroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - viewportHeight)));

        k.enableScissor(x - 2, listY, x + width + 2, listY + listHeight);
        for (int index = 0; index < cellCount; index++) {
            int cellX = x + (index % perRow) * (cardWidth + gap);
            int cellY = listY + (index / perRow) * (cardHeight + gap) - (int) scrollOffset;
            // Cards wholly outside the list are skipped, and partly visible ones are clipped by
            // the scissor.
            if (cellY + cardHeight < listY || cellY > listY + listHeight) continue;
            renderEntry(k, index == 0 ? null : panoramas.get(index - 1),
                    cellX, cellY, cardWidth, imageHeight, cardHeight, listY);
        }
        k.disableScissor();

        String notice = status.isEmpty()
                ? (nearTerrain
                        ? "Pick one, or stand somewhere you like (snow, badlands\u2026) and press Capture from here."
                        : "Pick one. In a world you can also capture your own from where you stand.")
                : status;
        k.drawText(ScrollPanel.fit(k, notice, width, false), x,
                listY + listHeight + 6, status.isEmpty() ? ThemeColors.textMuted : ThemeColors.textNotice, false);
    }

    private void renderEntry(DrawContext k, PanoramaStore.PanoramaEntry panorama, int x, int y,
                             int width, int imageHeight, int cardHeight, int listTop) {
        String id = panorama == null ? "default" : panorama.id();
        // A null or empty config value counts as the game's own background.
        boolean active = id.equals(ConfigManager.titleBackground == null || ConfigManager.titleBackground.isEmpty()
                ? "default" : ConfigManager.titleBackground);
        // Stops cards scrolled under the header or footer from lighting up when the pointer is
        // outside the list area.
        boolean visible = panel.mouseY >= listTop && panel.mouseY < listTop + viewportHeight;
        boolean hovered = panel.isHovered(x, y, width, cardHeight) && visible;

        DrawUtil.roundedRectOutlined(k, x, y, width, cardHeight, 7,
                DrawUtil.withAlpha(hovered ? ThemeColors.cardHover : ThemeColors.card, 0.82F), active
                ? ThemeColors.borderActive : hovered ? ThemeColors.borderHover : ThemeColors.border);

        int innerX = x + 4;
        int innerY = y + 4;
        int innerWidth = width - 8;
        int innerHeight = imageHeight - 4;
        // The leading cell has no thumbnail, so it always falls through to the placeholder label.
        Identifier texture = panorama == null ? null : loadThumbnail(panorama);
        if (texture != null) {
            k.drawTexture(texture.toString(), innerX, innerY, innerWidth, innerHeight,
                    0, 0, 160, 90, 160, 90);
        } else {
            DrawUtil.roundedRect(k, innerX, innerY, innerWidth, innerHeight, 4,
                    DrawUtil.withAlpha(ThemeColors.surface, 0.9F));
            String label = panorama == null ? "Minecraft's own" : "\u2026";
            k.drawText(label, innerX + (innerWidth - k.textWidth(label, false)) / 2,
                    innerY + innerHeight / 2 - 4, ThemeColors.textMuted, false);
        }

        // Download progress bar.
        Float progress = panorama == null ? null : PanoramaStore.progress(panorama.id());
        if (progress != null) {
            DrawUtil.roundedRect(k, innerX + 6, innerY + innerHeight - 8, innerWidth - 12, 4, 2,
                    DrawUtil.withAlpha(ThemeColors.surface, 0.85F));
            // Filled part is kept at least 4 px wide so a fresh download still shows. With
            // innerWidth 136 and progress 0.5, the fill is 62 of 124 px.
            DrawUtil.roundedRect(k, innerX + 6, innerY + innerHeight - 8,
                    Math.max(4, (int) ((innerWidth - 12) * progress)), 4, 2, ThemeColors.accent);
        }

        int ly = y + imageHeight + 8;
        String title = panorama == null ? "Minecraft's own" : panorama.title();
        String tag = panorama == null ? "this version" : panorama.release();
        int tagWidth = k.textWidth(tag, false);
        // Title width leaves room for the tag on the right plus padding.
        k.drawText(ScrollPanel.fit(k, title, width - 16 - tagWidth - 6, true), x + 7, ly, ThemeColors.text, true);
        k.drawText(tag, x + width - 7 - tagWidth, ly, ThemeColors.textMuted, false);

        if (active) {
            DrawUtil.roundedRect(k, x + width - 18, y + 8, 12, 12, 6, ThemeColors.accent);
            k.drawIcon("check", x + width - 16, y + 10, 8, ThemeColors.onAccent);
        }
        // Only cards fully inside the list (1 px slack) take clicks, so a clipped edge cannot be
        // clicked through the header or footer.
        if (y >= listTop && y + cardHeight <= listTop + viewportHeight + 1) {
            panel.onClick(x, y, width, cardHeight, () -> downloadBackground(panorama));
        }
    }

    /** Registers the file as a texture once and reuses it; {@code null} while there is none. */
    private Identifier loadThumbnail(PanoramaStore.PanoramaEntry panorama) {
        // containsKey rather than a null check, so a recorded decode failure returns null without
        // touching the disk again.
        if (thumbnails.containsKey(panorama.id())) return thumbnails.get(panorama.id());
        Path file = PanoramaStore.cachedFile(panorama.id());
        if (file == null) {
            // Not on disk yet: ask the store for it.
            PanoramaStore.prefetch(panorama);
            return null;
        }
        try {
            // Texture name comes from the id's hash in hex.
            Identifier id = CapeLoader.registerPreview(
                    "panorama_" + Integer.toHexString(panorama.id().hashCode()),
                    Files.readAllBytes(file));
            thumbnails.put(panorama.id(), id);
            return id;
        } catch (Exception e) {
            thumbnails.put(panorama.id(), null);
            return null;
        }
    }

    private void downloadBackground(PanoramaStore.PanoramaEntry panorama) {
        String id = panorama == null ? "default" : panorama.id();
        // A message appears at once only when there is something to download; choosing the game's
        // own or a cached panorama starts with an empty status.
        status = panorama == null || PanoramaStore.isDownloaded(id) ? "" : "Downloading " + panorama.title() + " from Mojang\u2026";
        PanoramaStore.select(id).whenComplete((path, err) ->
                Minecraft.getInstance().execute(() -> {
                    status = err != null ? "Could not download it: " + ErrorText.describe
                            (err) : (panorama == null ? "Minecraft's own background." : panorama.title() + " is your title screen now.");
                    // Drops any cached entry, including a recorded failure, so the next frame
                    // reloads the thumbnail from disk.
                    thumbnails.remove(id);
                }));
    }

    private void captureBackground() {
        try {
            // Only exceptions thrown while capturing or starting the selection reach the catch;
            // the outcome of the selection is reported when the returned future completes.
            PanoramaStore.select(PanoramaStore.captureHere()).whenComplete((path, err) ->
                    Minecraft.getInstance().execute(() -> {
                        status = err != null ? "Could not capture: " + ErrorText.describe(err)
                                : "Captured. It is your title screen now.";
                    }));
        } catch (Exception e) {
            status = "Could not capture: " + e.getMessage();
        }
    }
}
