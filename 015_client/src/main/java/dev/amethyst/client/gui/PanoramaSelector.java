/*
 * Renders and drives the settings page for choosing the title screen panorama. render lays out a
 * scrolled grid whose entry 0 is the built-in background and whose others come from
 * PanoramaRepository.presets; renderEntry draws each card, loads its thumbnail through loadTexture
 * and registers a click that calls downloadPreset. Selection and capture finish asynchronously,
 * and their callbacks hop onto the client thread via Minecraft.execute to set statusMessage, shown
 * under the grid. scroll clamps against contentHeight and viewportHeight as last stored by render,
 * so its limits follow the most recent frame.
 */
package dev.amethyst.client.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.texture.TextureRegistry;
import dev.amethyst.client.util.ErrorFormatter;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.render.GuiCanvas;
import dev.amethyst.client.panorama.PanoramaRepository;
import dev.amethyst.client.panorama.PanoramaRepository.PanoramaPreset;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The title screen background page: a scrollable grid of panorama presets with
 * thumbnails, the current one marked, Minecraft's own background as the first
 * entry, and capturing a new one from where the player stands.
 */
final class PanoramaSelector {

    private final SettingsScreen owner;
    private final Runnable onBack;
    /** Loaded thumbnails, keyed by preset id; failed loads are cached as null. */
    private final Map<String, Identifier> textureCache = new HashMap<>();
    /**
     * Empty means render shows the default hint rather than a status.
     */
    private String statusMessage = "";

    // Scroll state of the preset grid.
    private double scrollOffset;
    /**
     * Both are written during render and read by scroll to cap the offset.
     */
    private int contentHeight;
    private int viewportHeight;

    PanoramaSelector(SettingsScreen owner, Runnable onBack) {
        this.owner = owner;
        this.onBack = onBack;
    }

    /** Mouse-wheel scroll for this page's viewport. */
    void scroll(double scrollY) {
        // Each wheel step moves 18 px, positive scrollY lowering the offset; the result stays in
        // 0..contentHeight - viewportHeight, or 0 when everything fits.
        scrollOffset = Math.max(0, Math.min(scrollOffset - scrollY * 18,
                Math.max(0, contentHeight - viewportHeight)));
    }

    void render(GuiCanvas g, int x, int y, int width, int height) {
        owner.button(g, x, y, 70, 18, "\u2039 Settings", false, onBack);
        Titles.draw(g, "Title screen background", x + 80, y + 2);

        // Capture is offered only while a world is loaded.
        boolean inWorld = Minecraft.getInstance().level != null;
        if (inWorld) {
            owner.button(g, x + width - 140, y, 140, 18,
                    "Capture from here", true, this::capture);
        }
        int viewportY = y + 28;
        // 28 px header above the grid and 18 px below it for the status line.
        int viewportHeight = height - 28 - 18;
        // The local shadows the field; storing it lets scroll and renderEntry's hover and click
        // checks use this frame's height.
        this.viewportHeight = viewportHeight;

        List<PanoramaPreset> presets = PanoramaRepository.presets();
        // Four columns from 520 px wide, else three; thumbnails keep 16:9, e.g. width 520 gives
        // cardWidth (520 - 24) / 4 = 124 and thumbHeight 69.
        int columns = width >= 520 ? 4 : 3;
        int gap = 8;
        int cardWidth = (width - gap * (columns - 1)) / columns;
        int thumbHeight = cardWidth * 9 / 16;
        int cardHeight = thumbHeight + 26;
        // One extra entry for the built-in background at index 0; rows is a ceiling division, so 7
        // entries in 3 columns give 3 rows.
        int entryCount = presets.size() + 1;
        int rows = (entryCount + columns - 1) / columns;
        contentHeight = rows * (cardHeight + gap);
        // Re-clamped every frame so a shrunken window or list never leaves the grid scrolled past
        // its end.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - viewportHeight)));

        // Clips card drawing to the viewport, extended 2 px past the grid on each side.
        g.enableScissor(x - 2, viewportY, x + width + 2, viewportY + viewportHeight);
        for (int i = 0; i < entryCount; i++) {
            int cardX = x + (i % columns) * (cardWidth + gap);
            int cardY = viewportY + (i / columns) * (cardHeight + gap) - (int) scrollOffset;
            // Cards wholly above or below the viewport are skipped.
            if (cardY + cardHeight < viewportY || cardY > viewportY + viewportHeight) {
                continue;
            }
            // Index 0 passes null, which renderEntry and downloadPreset treat as the built-in
            // background.
            renderEntry(g, i == 0 ? null : presets.get(i - 1),
                    cardX, cardY, cardWidth, thumbHeight, cardHeight, viewportY);
        }
        g.disableScissor();

        String note = statusMessage.isEmpty()
                ? (inWorld
                ? "Pick one, or stand somewhere you like (snow, badlands\u2026) and press "
                + "Capture from here."
                : "Pick one. In a world you can also capture your own from where you stand.")
                : statusMessage;
        g.drawText(SettingsScreen.ellipsize(g, note, width, false), x, viewportY + viewportHeight + 6,
                statusMessage.isEmpty() ? Colors.TEXT_MUTED : Colors.TEXT_SECONDARY, false);
    }

    private void renderEntry(GuiCanvas g, PanoramaPreset preset, int cardX, int cardY,
                             int cardWidth, int thumbHeight, int cardHeight, int viewportY) {
        String id = preset == null ? "default" : preset.id();
        // A null or empty config value counts as "default", so the built-in card is marked
        // selected then.
        String current = ClientConfig.panorama != null && !ClientConfig.panorama.isEmpty()
                ? ClientConfig.panorama : "default";
        boolean selected = id.equals(current);
        // Hover also needs the mouse inside the viewport, so a card clipped by the scissor does
        // not light up.
        boolean inViewport = owner.mouseY >= viewportY
                && owner.mouseY < viewportY + viewportHeight;
        boolean hovered = owner.isHovered(cardX, cardY, cardWidth, cardHeight) && inViewport;
        DrawUtil.roundedBox(g,
                cardX, cardY, cardWidth, cardHeight, 7,
                DrawUtil.withAlpha(hovered ? Colors.CARD_HOVER : Colors.CARD, 0.82F),
                selected ? Colors.OUTLINE_SELECTED : hovered ? Colors.OUTLINE_HOVER : Colors.OUTLINE);

        int thumbX = cardX + 4, thumbY = cardY + 4;
        int innerWidth = cardWidth - 8;
        int innerHeight = thumbHeight - 4;
        // Only presets can have thumbnails; the built-in entry always draws the placeholder.
        Identifier texture = preset == null ? null : loadTexture(preset);
        if (texture != null) {
            // Scales a 160x90 source region into the thumbnail area.
            g.blit(texture.toString(), thumbX, thumbY, innerWidth, innerHeight,
                    0, 0, 160, 90, 160, 90);
        } else {
            // no thumbnail: a plain frame with a label
            DrawUtil.roundedRect(g,
                    thumbX, thumbY, innerWidth, innerHeight, 4,
                    DrawUtil.withAlpha(Colors.SURFACE, 0.9F));
            String placeholder = preset == null ? "Minecraft's own" : "\u2026";
            g.drawText(placeholder,
                    thumbX + (innerWidth - g.textWidth(placeholder, false)) / 2,
                    thumbY + innerHeight / 2 - 4, Colors.TEXT_MUTED, false);
        }

        // A non-null progress value draws a bar across the thumbnail bottom, at least 4 px wide.
        Float progress = preset == null ? null : PanoramaRepository.progress(preset.id());
        if (progress != null) {
            DrawUtil.roundedRect(g,
                    thumbX + 6, thumbY + innerHeight - 8, innerWidth - 12, 4, 2,
                    DrawUtil.withAlpha(Colors.SURFACE, 0.85F));
            DrawUtil.roundedRect(g,
                    thumbX + 6, thumbY + innerHeight - 8, Math.max(4, (int) ((innerWidth - 12) * progress)), 4, 2,
                    Colors.ACCENT);
        }

        String name = preset == null ? "Minecraft's own" : preset.name();
        String mood = preset == null ? "this version" : preset.subtitle();
        // The name gets the width left after the right-aligned subtitle, both 7 px paddings plus
        // 2, and a 6 px gap.
        String shownName = SettingsScreen.ellipsize(g, name, cardWidth - 16 - g.textWidth(mood, false) - 6, true);
        g.drawText(shownName, cardX + 7, cardY + thumbHeight + 8, Colors.TEXT, true);
        g.drawText(mood, cardX + cardWidth - 7 - g.textWidth(mood, false), cardY + thumbHeight + 8,
                Colors.TEXT_MUTED, false);

        if (selected) {
            DrawUtil.roundedRect(g, cardX + cardWidth - 18, cardY + 8, 12, 12, 6, Colors.ACCENT);
            g.drawIcon("check", cardX + cardWidth - 16, cardY + 10, 8, Colors.ON_ACCENT);
        }
        // clip: a card partly scrolled out is skipped, not mis-hit
        boolean clicked = cardY >= viewportY
                && cardY + cardHeight <= viewportY + viewportHeight + 1;
        if (clicked) {
            owner.onClick(cardX, cardY, cardWidth, cardHeight,
                    () -> downloadPreset(preset));
        }
    }

    /** Loads a preset's cached image as a texture, once per preset. */
    private Identifier loadTexture(PanoramaPreset preset) {
        // containsKey rather than a null check, so a cached failure returns null without retrying
        // the load.
        if (textureCache.containsKey(preset.id())) {
            return textureCache.get(preset.id());
        }
        Path video = PanoramaRepository.cachedFile(preset.id());
        if (video == null) {
            // not downloaded yet: fetch it so the tile has something to show next time
            PanoramaRepository.download(preset);
            return null; // don't cache the miss: the download will write the file
        }
        try {
            // The texture name is the preset id's hash in hex, so the same preset always registers
            // under the same name.
            Identifier tag = TextureRegistry.register(
                    "panorama_" + Integer.toHexString(preset.id().hashCode()),
                    Files.readAllBytes(video));
            textureCache.put(preset.id(), tag);
            return tag;
        } catch (Exception failure) {
            // Any read or register failure is cached as null, so the card keeps its placeholder
            // until downloadPreset removes the entry.
            textureCache.put(preset.id(), null);
            return null;
        }
    }

    private void downloadPreset(PanoramaPreset preset) {
        String id = preset == null ? "default" : preset.id();
        // No message for the built-in entry or a preset already on disk.
        statusMessage = preset == null || PanoramaRepository.isDownloaded(id)
                ? "" : "Downloading " + preset.name() + " from Mojang\u2026";
        // The future may complete off the client thread; execute moves the status update and cache
        // change onto it.
        PanoramaRepository.select(id).whenComplete((ignored, failure) -> Minecraft.getInstance().execute(() -> {
            statusMessage = failure != null ? "Could not download it: " + ErrorFormatter.describe(failure)
                    : preset == null ? "Minecraft's own background."
                    : preset.name() + " is your title screen now.";
            textureCache.remove(id); // re-load: the thumbnail may just have arrived
        }));
    }

    private void capture() {
        // Exceptions thrown directly by capture or select land in the catch below; failures of the
        // returned future are reported in the callback.
        try {
            PanoramaRepository.select(PanoramaRepository.capture()).whenComplete((ignored, failure) -> Minecraft.getInstance().execute(() -> {
                statusMessage = failure != null ? "Could not capture: " + ErrorFormatter.describe(failure)
                        : "Captured. It is your title screen now.";
            }));
        } catch (Exception failure) {
            statusMessage = "Could not capture: " + failure.getMessage();
        }
    }

}
