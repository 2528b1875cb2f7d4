/*
 * Draws the title-screen background picker as a scrollable grid of tiles, with Minecraft's own
 * background first and every BackgroundRegistry entry after it. Each click calls
 * BackgroundRegistry.fetch, which selects the background, and capture does the same for a freshly
 * captured one. The fetch callbacks run on the class_310.method_1551() executor, and they write
 * the status field that render shows as the hint line. render must run before scroll is useful,
 * because render records contentHeight and viewportHeight, which scroll clamps against. Thumbnails
 * are loaded lazily into the panoramas cache, and a finished download evicts its entry so that it
 * is read again.
 */
package dev.amethyst.client.background;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.online.AmethystOnline;
import dev.amethyst.client.panorama.BackgroundRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The title-screen background picker: one grid with Minecraft's own background as the first entry,
 * then every background {@link BackgroundRegistry} lists.
 */
final class BackgroundPicker {
    private final Widgets host;
    private final Runnable onSettings;

    /** Cached textures for the preview thumbnails; null = loading it failed. */
    private final Map<String, class_2960> panoramas = new HashMap<>();
    /**
     * Empty means no message, and render then shows the default hint. It is set by clicks and by
     * the asynchronous fetch callbacks.
     */
    private String status = "";
    private double scrollOffset;
    private int contentHeight;
    private int viewportHeight;

    BackgroundPicker(Widgets host, Runnable onSettings) {
        this.host = host;
        this.onSettings = onSettings;
    }

    /**
     * A positive amount scrolls toward the top at 18 pixels per unit, so amount 1 takes 18 off the
     * offset. The result is clamped to 0 through contentHeight - viewportHeight, using the sizes
     * from the last render.
     */
    void scroll(double amount) {
        scrollOffset = Math.max(0, Math.min(scrollOffset - amount * 18,
            Math.max(0, contentHeight - viewportHeight)));
    }

    void render(DrawContext ctx, int x, int y, int w, int h) {
        host.button(ctx, x, y, 70, 18, "‹ Settings", false, onSettings);
        AmethystScreen.drawScaledText(ctx, "Title screen background", x + 80, y + 2);
        // The Capture button and the world-specific hint are shown only while
        // class_310.method_1551().field_1687 is non-null.
        boolean inWorld = class_310.method_1551().field_1687 != null;
        if (inWorld) {
            host.button(ctx, x + w - 140, y, 140, 18, "Capture from here", true, this::capture);
        }

        int gridY = y + 28;
        // This keeps 28 pixels for the header row and 18 for the hint line below the grid.
        viewportHeight = h - 28 - 18;
        List<BackgroundRegistry.Background> all = BackgroundRegistry.all();
        int cols = w >= 520 ? 4 : 3;
        int gap = 8;
        // For example, w = 600 gives 4 columns, tileW = (600 - 24) / 4 = 144, a 16:9 thumbnail
        // height of 81 and tileH = 107.
        int tileW = (w - gap * (cols - 1)) / cols;
        int thumbH = tileW * 9 / 16;
        int tileH = thumbH + 26;
        int count = all.size() + 1; // Minecraft's own + every named one
        // This is rounded-up rows times the row pitch. With 9 registry entries, count is 10, which
        // gives 3 rows of 115 = 345 with the sizes above.
        contentHeight = ((count + cols - 1) / cols) * (tileH + gap);
        // The offset is re-clamped every frame, so a shrinking list or a resized window cannot
        // leave it past the end.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - viewportHeight)));

        ctx.enableScissor(x - 2, gridY, x + w + 2, gridY + viewportHeight);
        for (int i = 0; i < count; i++) {
            int tx = x + (i % cols) * (tileW + gap);
            int ty = gridY + (i / cols) * (tileH + gap) - (int) scrollOffset;
            // Tiles wholly above or below the viewport are skipped. Partly visible ones are drawn
            // and trimmed by the scissor.
            if (ty + tileH < gridY || ty > gridY + viewportHeight) continue;
            // Index 0 is passed as a null entry, which stands for Minecraft's own background
            // throughout renderEntry and download.
            renderEntry(ctx, i == 0 ? null : all.get(i - 1), tx, ty, tileW, thumbH, tileH, gridY);
        }
        ctx.disableScissor();

        String hint = status.isEmpty()
            ? inWorld ? "Pick one, or stand somewhere you like (snow, badlands…) and press Capture from here."
            : "Pick one. In a world you can also capture your own from where you stand." : status;
        ctx.drawText(Widgets.truncateText(ctx, hint, w, false), x, gridY + viewportHeight + 6,
            status.isEmpty() ? Palette.TEXT_MUTED : Palette.TEXT_SECONDARY, false);
    }

    private void renderEntry(DrawContext ctx, BackgroundRegistry.Background entry,
                             int x, int y, int w, int thumbH, int tileH, int clipTop) {
        String id = entry == null ? "default" : entry.id();
        // A null or empty SettingsManager.panorama counts as "default", so the first tile is
        // marked selected in that case.
        boolean selected = id.equals(SettingsManager.panorama != null && !SettingsManager.panorama.isEmpty()
            ? SettingsManager.panorama : "default");
        // Hover also requires the mouse to be inside the clipped viewport, so tiles scrolled under
        // the header or hint do not light up.
        boolean hovered = host.isHovered(x, y, w, tileH)
            && host.mouseY >= clipTop && host.mouseY < clipTop + viewportHeight;
        Draw.roundRect(ctx, x, y, w, tileH, 7, Draw.withAlpha(
            hovered ? Palette.CARD_HOVER : Palette.CARD, 0.82f),
            selected ? Palette.SELECTED_BORDER : hovered ? Palette.BORDER_HOVER : Palette.BORDER);

        int pad = 4;
        int ix = x + pad, iy = y + pad, iw = w - pad * 2, ih = thumbH - pad;
        class_2960 texture = entry == null ? null : loadPanorama(entry);
        if (texture != null) {
            // The source region is 160x90, which is stretched into the thumbnail box.
            ctx.drawTexture(texture.toString(), ix, iy, iw, ih, 0, 0, 160, 90, 160, 90);
        } else {
            Draw.roundRect(ctx, ix, iy, iw, ih, 4, Draw.withAlpha(Palette.PANEL, 0.9f));
            String initials = entry == null ? "Minecraft's own" : "…";
            ctx.drawText(initials, ix + (iw - ctx.measureText(initials, false)) / 2,
                iy + ih / 2 - 4, Palette.TEXT_MUTED, false);
        }
        Float progress = entry == null ? null : BackgroundRegistry.progressOf(entry.id());
        if (progress != null) {
            Draw.roundRect(ctx, ix + 6, iy + ih - 8, iw - 12, 4, 2,
                Draw.withAlpha(Palette.PANEL, 0.85f));
            // The fill is at least 4 pixels wide, so a download at 0 progress still shows a
            // sliver.
            Draw.roundRect(ctx, ix + 6, iy + ih - 8, Math.max(4, (int) ((iw - 12) * progress)), 4, 2, Palette.ACCENT);
        }

        String name = entry == null ? "Minecraft's own" : entry.name();
        String version = entry == null ? "this version" : entry.version();
        // The name gets the tile width less padding, the version's width and a 6 pixel gap, so the
        // two never overlap.
        ctx.drawText(Widgets.truncateText(ctx, name, w - 16 - ctx.measureText(version, false) - 6, true),
            x + 7, y + thumbH + 8, Palette.TEXT, true);
        ctx.drawText(version, x + w - 7 - ctx.measureText(version, false), y + thumbH + 8, Palette.TEXT_MUTED, false);

        if (selected) {
            Draw.roundRect(ctx, x + w - 18, y + 8, 12, 12, 6, Palette.ACCENT);
            ctx.drawIcon("check", x + w - 16, y + 10, 8, Palette.ON_ACCENT);
        }
        // Only tiles fully inside the viewport, with 1 pixel of slack, become clickable. A
        // half-hidden tile cannot be picked through the clip edge.
        if (y >= clipTop && y + tileH <= clipTop + viewportHeight + 1) {
            host.addClickArea(x, y, w, tileH, () -> download(entry));
        }
    }

    private class_2960 loadPanorama(BackgroundRegistry.Background entry) {
        // containsKey is used so that a cached null, meaning a failed read, is returned without
        // retrying the file every frame.
        if (panoramas.containsKey(entry.id())) return panoramas.get(entry.id());
        Path file = BackgroundRegistry.pathOf(entry.id());
        // With no local file yet, a download is requested and nothing is cached, so later frames
        // check again until the file exists.
        if (file == null) { BackgroundRegistry.requestDownload(entry); return null; }
        try {
            class_2960 texture = CapeCache.registerPreview(
                "panorama_" + Integer.toHexString(entry.id().hashCode()), Files.readAllBytes(file));
            panoramas.put(entry.id(), texture);
            return texture;
        } catch (Exception ignored) {
            panoramas.put(entry.id(), null);
            return null;
        }
    }

    private void download(BackgroundRegistry.Background entry) {
        String id = entry == null ? "default" : entry.id();
        // The downloading message is shown only for entries that are neither the default nor built
        // in. Otherwise the status is cleared until the fetch completes.
        status = entry == null || BackgroundRegistry.isBuiltIn(id)
            ? "" : "Downloading " + entry.name() + " from Mojang…";
        BackgroundRegistry.fetch(id).whenComplete((done, e) ->
            class_310.method_1551().execute(() -> {
                status = e != null
                    ? "Could not download it: " + AmethystOnline.describeError(e)
                    : entry == null ? "Minecraft's own background."
                    : entry.name() + " is your title screen now.";
                // The cached thumbnail, including a cached failure, is dropped so that the next
                // render reloads it from the fetched file.
                panoramas.remove(id);
            }));
    }

    private void capture() {
        try {
            // A synchronous failure in capture() is caught below, and an asynchronous one is
            // reported through the whenComplete callback.
            BackgroundRegistry.fetch(BackgroundRegistry.capture()).whenComplete((done, e) ->
                class_310.method_1551().execute(() -> {
                    status = e != null
                        ? "Could not capture: " + AmethystOnline.describeError(e)
                        : "Captured. It is your title screen now.";
                }));
        } catch (Exception e) {
            status = "Could not capture: " + e.getMessage();
        }
    }
}
