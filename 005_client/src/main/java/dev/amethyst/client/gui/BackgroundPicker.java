/*
 * Draws the title-screen background chooser as a scrollable grid of cards. Card 0 stands for
 * Minecraft's own background, and the rest follow PanoramaManager.getEntries() in order. render
 * lays out the grid each frame and recomputes contentHeight and viewportHeight, which scrollBy
 * uses to clamp the offset between frames. Each card that is fully visible registers a click that
 * calls PanoramaManager.applyBackground, and the result comes back on the client thread as a
 * status line in the footnote. Preview textures are read from disk once per entry and stay in
 * panoramaCache until that entry is applied again.
 */
package dev.amethyst.client.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.amethyst.client.cape.CapeTextureCache;
import dev.amethyst.client.config.ProfileManager;
import dev.amethyst.client.panorama.PanoramaManager;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.util.ErrorText;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The title-screen background picker: a scrollable grid of cards, one per
 * panorama plus Minecraft's own, each showing a preview of the background.
 */
final class BackgroundPicker {

    private final Widgets widgets;
    private final Runnable onBack;

    /**
     * Maps an entry id to its registered preview texture. A null value records a failed read, so
     * that file is not read again every frame.
     */
    private final Map<String, class_2960> panoramaCache = new HashMap<>();
    /**
     * Empty means there is no message; drawFootnote then shows a usage hint instead.
     */
    private String status = "";
    /**
     * Pixels scrolled down from the top of the grid, kept between 0 and contentHeight minus
     * viewportHeight.
     */
    private double scroll;
    private int contentHeight;
    private int viewportHeight;

    BackgroundPicker(Widgets widgets, Runnable onBack) {
        this.widgets = widgets;
        this.onBack = onBack;
    }

    /**
     * Each wheel click moves 18 pixels, and positive clicks scroll up. With contentHeight 400 and
     * viewportHeight 300 the offset stays within 0..100. Both heights come from the last render,
     * so before the first render the offset stays at 0.
     */
    void scrollBy(double clicks) {
        this.scroll = Math.max(0, Math.min(scroll - clicks * 18.0,
                Math.max(0, contentHeight - viewportHeight)));
    }

    void render(DrawContext context, int left, int top, int width, int height) {
        widgets.drawButton(context, left, top, 70, 18, "‹ Settings", false, onBack);
        MenuScreen.drawLabel(context, "Title screen background", left + 80, top + 2);

        boolean inWorld = class_310.method_1551().field_1687 != null;
        if (inWorld) {
            widgets.drawButton(context, left + width - 140, top, 140, 18,
                    "Capture from here", true, this::captureFromWorld);
        }
        int gridTop = top + 28;
        // Leaves 28 pixels for the header row and 18 at the bottom for the footnote.
        viewportHeight = height - 28 - 18;

        java.util.List<PanoramaManager.PanoramaEntry> entries = PanoramaManager.getEntries();
        int columns = width >= 520 ? 4 : 3;
        int gap = 8;
        // With width 600 this gives 4 columns of (600 - 24) / 4 = 144 pixels, a 16:9 preview 81
        // pixels high and a card 107 pixels high.
        int cellWidth = (width - gap * (columns - 1)) / columns;
        int previewHeight = cellWidth * 9 / 16;
        int cellHeight = previewHeight + 26;
        int total = entries.size() + 1; // + Minecraft's own
        // Ceiling division: 5 cards in 4 columns need 2 rows.
        int rows = (total + columns - 1) / columns;
        contentHeight = rows * (cellHeight + gap);
        // Clamped again here because the entry count or the panel size may have shrunk since the
        // last scroll.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - viewportHeight)));

        // The scissor clips partly scrolled cards to the grid area, and it is disabled again
        // before the footnote is drawn below.
        context.enableScissor(left - 2, gridTop, left + width + 2, gridTop + viewportHeight);
        for (int index = 0; index < total; index++) {
            int column = index % columns;
            int row = index / columns;
            int cellX = left + column * (cellWidth + gap);
            int cellY = gridTop + row * (cellHeight + gap) - (int) scroll;
            // Cards wholly above or below the viewport are skipped, so nothing is drawn or made
            // clickable for them.
            if (cellY + cellHeight < gridTop || cellY > gridTop + viewportHeight) {
                continue;
            }
            renderEntry(context, index == 0 ? null : entries.get(index - 1), cellX, cellY,
                    cellWidth, previewHeight, cellHeight, gridTop);
        }
        context.disableScissor();

        drawFootnote(context, left, gridTop + viewportHeight + 6, width, inWorld);
    }

    private void renderEntry(DrawContext context, PanoramaManager.PanoramaEntry entry, int x, int y,
                             int width, int previewHeight, int cellHeight, int gridTop) {
        String id = entry == null ? "default" : entry.getId();
        // A null or empty profile panorama counts as "default", so Minecraft's own card is the
        // ticked one then.
        boolean selected = id.equals(ProfileManager.panorama == null || ProfileManager.panorama.isEmpty()
                ? "default" : ProfileManager.panorama);
        // The mouse must also lie inside the viewport, because parts of a card the scissor hides
        // can still overlap the mouse area.
        boolean hovered = widgets.isHovered(x, y, width, cellHeight)
                && widgets.mouseY >= gridTop && widgets.mouseY < gridTop + viewportHeight;

        DrawUtil.roundRect(context, x, y, width, cellHeight, 7,
                DrawUtil.withAlpha(hovered ? Theme.BUTTON_BG : Theme.PANEL_BG_HOVER, 0.82f),
                selected ? Theme.CURSOR_COLOR : hovered ? Theme.OUTLINE_HOVER : Theme.SLIDER_TRACK);

        int previewX = x + 4;
        int previewY = y + 4;
        int innerWidth = width - 8;
        int innerHeight = previewHeight - 4;
        class_2960 texture = entry == null ? null : loadTexture(entry);
        if (texture != null) {
            // The whole 160 by 90 source region is stretched to fit the preview box.
            context.drawTexture(texture.toString(), previewX, previewY, innerWidth, innerHeight,
                    0, 0, 160, 90, 160, 90);
        } else {
            DrawUtil.roundRect(context, previewX, previewY, innerWidth, innerHeight, 4,
                    DrawUtil.withAlpha(Theme.PANEL_BG, 0.90f));
            String hint = entry == null ? "Minecraft's own" : "…";
            int hintWidth = context.textWidth(hint, false);
            context.drawText(hint, previewX + (innerWidth - hintWidth) / 2, previewY + innerHeight / 2 - 4,
                    Theme.TEXT_HINT, false);
        }

        // Download progress, drawn over the preview.
        Float progress = entry == null ? null : PanoramaManager.readProgress(entry.getId());
        if (progress != null) {
            DrawUtil.roundRect(context, previewX + 6, previewY + innerHeight - 8, innerWidth - 12,
                    4, 2, DrawUtil.withAlpha(Theme.PANEL_BG, 0.85f));
            DrawUtil.roundRect(context, previewX + 6, previewY + innerHeight - 8,
                    Math.max(4, (int) ((innerWidth - 12) * progress)), 4, 2, Theme.ACCENT);
        }

        String title = entry == null ? "Minecraft's own" : entry.getName();
        String subtitle = entry == null ? "this version" : entry.getSubtitle();
        int subtitleWidth = context.textWidth(subtitle, false);
        // The title gets whatever width the subtitle and margins leave, so the subtitle itself is
        // never cut.
        context.drawText(Widgets.truncate(context, title, width - 16 - subtitleWidth - 6, true),
                x + 7, y + previewHeight + 8, Theme.TEXT, true);
        context.drawText(subtitle, x + width - 7 - subtitleWidth, y + previewHeight + 8,
                Theme.TEXT_HINT, false);

        if (selected) {
            DrawUtil.roundRect(context, x + width - 18, y + 8, 12, 12, 6, Theme.ACCENT);
            context.drawIcon("check", x + width - 16, y + 10, 8, Theme.WHITE);
        }

        // Only cards lying wholly inside the viewport, with 1 pixel of slack, are clickable, so a
        // click cannot land on a card the scissor has partly hidden.
        if (y >= gridTop && y + cellHeight <= gridTop + viewportHeight + 1) {
            widgets.addClick(x, y, width, cellHeight, () -> downloadPanorama(entry));
        }
    }

    /**
     * Preview textures are registered once, lazily, per entry.
     */
    private class_2960 loadTexture(PanoramaManager.PanoramaEntry entry) {
        // Checked with containsKey rather than get, so a null cached from an earlier failure is
        // returned without retrying.
        if (panoramaCache.containsKey(entry.getId())) {
            return panoramaCache.get(entry.getId());
        }
        Path cached = PanoramaManager.cachedPath(entry.getId());
        // With no file on disk, the entry goes to removeMissing and nothing is cached, so the
        // check runs again the next time it is drawn.
        if (cached == null) {
            PanoramaManager.removeMissing(entry);
            return null;
        }
        try {
            // The texture name is built from the id's hashCode in hex.
            class_2960 result = CapeTextureCache.registerPreview(
                    "panorama_" + Integer.toHexString(entry.getId().hashCode()),
                    Files.readAllBytes(cached));
            panoramaCache.put(entry.getId(), result);
            return result;
        } catch (Exception ignored) {
            panoramaCache.put(entry.getId(), null);
            return null;
        }
    }

    private void downloadPanorama(PanoramaManager.PanoramaEntry entry) {
        String id = entry == null ? "default" : entry.getId();
        // The download message appears only for a panorama entry that is not yet available;
        // choosing Minecraft's own clears the status.
        status = entry == null || PanoramaManager.isAvailable(id)
                ? "" : "Downloading " + entry.getName() + " from Mojang…";
        // The future may complete on another thread, so the status and cache updates are posted to
        // the client thread through execute.
        PanoramaManager.applyBackground(id).whenComplete((unused, error) ->
                class_310.method_1551().execute(() -> {
                    status = error != null
                            ? "Could not download it: " + ErrorText.describe(error)
                            : entry == null ? "Minecraft's own background."
                            : entry.getName() + " is your title screen now.";
                    // Dropping the cached preview makes the next render reload it, which picks up
                    // a file the download has just written.
                    panoramaCache.remove(id);
                }));
    }

    private void captureFromWorld() {
        try {
            // Only exceptions thrown during these calls reach the catch. The status is set once the
            // apply completes, on the client thread.
            PanoramaManager.applyBackground(PanoramaManager.captureWorld()).whenComplete((unused, error) ->
                    class_310.method_1551().execute(() -> status = error != null
                            ? "Could not capture: " + ErrorText.describe(error)
                            : "Captured. It is your title screen now."));
        } catch (Exception e) {
            // This path shows the raw exception message, while the completion path formats errors
            // through ErrorText.
            status = "Could not capture: " + e.getMessage();
        }
    }

    private void drawFootnote(DrawContext context, int x, int y, int width, boolean inWorld) {
        String text = status.isEmpty()
                ? inWorld
                ? "Pick one, or stand somewhere you like (snow, badlands…) and press Capture from here."
                : "Pick one. In a world you can also capture your own from where you stand."
                : status;
        // A set status is drawn in the dim colour and the hint in the hint colour; both are
        // truncated to the panel width.
        context.drawText(Widgets.truncate(context, text, width, false),
                x, y, status.isEmpty() ? Theme.TEXT_HINT : Theme.TEXT_DIM, false);
    }
}
