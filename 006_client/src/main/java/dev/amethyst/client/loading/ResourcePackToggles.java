package dev.amethyst.client.loading;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.config.ClientState;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.font.RenderUtil;
import dev.amethyst.client.mixin.PackEntryAccessor;
import dev.amethyst.client.overlay.ChatOverlay;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/** Toggle column and hover previews for the resource pack screen: five
 *  display toggles plus a loading-screen style cycler. */
public final class ResourcePackToggles {

    private ResourcePackToggles() {
    }

    /** Labels of the toggle rows, in button order. */
    public static final String[] toggleLabels = {
            "Clear Glass",
            "Show Incompatible Packs",
            "Colored String",
            "Transparent Background",
            "Pack Previews",
            "Loading Screen"
    };

    /** Toggle row index of the loading-screen style button — special-cased
     *  to show its current {@link LoadingTheme} display name instead of
     *  ON/OFF. */
    private static final int LOADING_SCREEN_INDEX = 5;

    public static final int ROW_HEIGHT = 14;
    /**
     * Six rows of 14 px plus 6 px of padding gives 90 px.
     */
    public static final int togglesHeight = toggleLabels.length * ROW_HEIGHT + 6;

    private static final int PILL_WIDTH = 26;
    private static final int PILL_HEIGHT = 10;

    /** Reads the on/off state for row {@code i} from {@link ClientState}. */
    public static boolean isToggleEnabled(int i) {
        // Any index other than 0 to 3 reads packPreviews, including the loading-screen row; the
        // renderer never asks for that row's state.
        return switch (i) {
            case 0 -> ClientState.clearGlass;
            case 1 -> ClientState.showIncompatiblePacks;
            case 2 -> ClientState.coloredString;
            case 3 -> ClientState.transparentBackground;
            default -> ClientState.packPreviews;
        };
    }

    /** Flips row {@code i} and saves the settings. The loading-screen
     *  row advances the style; booleans toggle. Returns whether the click
     *  flipped "Show Incompatible Packs". */
    public static boolean flipToggle(int i) {
        // Index 4 and any out-of-range index flip packPreviews; only LOADING_SCREEN_INDEX cycles
        // the theme.
        switch (i) {
            case 0 -> ClientState.clearGlass = !ClientState.clearGlass;
            case 1 -> ClientState.showIncompatiblePacks = !ClientState.showIncompatiblePacks;
            case 2 -> ClientState.coloredString = !ClientState.coloredString;
            case 3 -> ClientState.transparentBackground = !ClientState.transparentBackground;
            case LOADING_SCREEN_INDEX -> LoadingTheme.cycle();
            default -> ClientState.packPreviews = !ClientState.packPreviews;
        }
        ClientState.save();
        // True only for row 1, since showing or hiding incompatible packs changes which packs the
        // lists hold.
        return i == 1;
    }

    /** Width in scaled px of toggle {@code i}: the label plus 32 px for the
     *  pill and spacing. Two overloads cover [GuiDrawer] and [Font]. */
    public static int toggleWidth(GuiDrawer g, int i) {
        // 32 is the 26 px pill plus the 6 px gap before the label, so "Clear Glass" at 60 px wide
        // gives 92.
        return 32 + g.getTextWidth(toggleLabels[i]);
    }

    public static int toggleWidth(Font font, int i) {
        return 32 + font.width(toggleLabels[i]);
    }

    /** True if {@code path} is equal to the resource pack directory. */
    public static boolean isResourcePackDirectory(Path path) {
        // Both sides are made absolute and normalized so that paths differing only by "." or ".."
        // segments still match; a runtime exception while resolving counts as no match.
        try {
            return path != null
                    && path.toAbsolutePath().normalize()
                    .equals(Minecraft.getInstance().getResourcePackDirectory().toAbsolutePath().normalize());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** True when incompatible packs are hidden and {@code repository} is the
     *  client's resource pack repository. */
    public static boolean isActiveRepository(PackRepository repository) {
        // With incompatible packs shown this is false for every repository.
        if (ClientState.showIncompatiblePacks) return false;
        return repository == Minecraft.getInstance().getResourcePackRepository();
    }

    /** True when the transparent background is enabled and the current
     *  screen is a resource pack screen. */
    public static boolean isPackPreviewActive() {
        return ClientState.transparentBackground
                && ChatOverlay.currentScreen() instanceof ResourcePackScreenHooks hooks
                && hooks.amethyst$resourcePacks();
    }

    // ── rendering ──

    /** Draws the toggle column and, if enabled, the preview card of the
     *  hovered pack for the given resource pack screen. */
    @SuppressWarnings("unchecked")
    public static void renderToggles(Screen screen, GuiDrawer g, int mouseX, int mouseY) {
        // Screens that don't implement the hooks, or report that they aren't the resource pack
        // screen, draw nothing.
        if (!(screen instanceof ResourcePackScreenHooks hooks) || !hooks.amethyst$resourcePacks()) return;

        List<Button> toggles = hooks.amethyst$toggles();
        // The first button's visibility decides whether the plate is drawn, and the plate is sized
        // as if rows stack ROW_HEIGHT apart below that button.
        if (!toggles.isEmpty() && toggles.get(0).visible) {
            // Background plate behind the whole column.
            int maxWidth = 0;
            // Bounded by both lists, so buttons beyond the label count are ignored.
            for (int j = 0; j < toggles.size() && j < toggleLabels.length; j++) {
                maxWidth = Math.max(maxWidth, toggleWidth(g, j));
            }
            Button base = toggles.get(0);
            RenderUtil.fillRounded(g,
                    base.getX() - 4, base.getY() - 3,
                    maxWidth + 8, Math.min(toggles.size(), toggleLabels.length) * ROW_HEIGHT + 4,
                    3f, 0xC0101014);
        }

        for (int i = 0; i < toggles.size() && i < toggleLabels.length; i++) {
            Button toggle = toggles.get(i);
            if (!toggle.visible) continue;
            if (i == LOADING_SCREEN_INDEX) {
                renderToggleButton(g, toggle.getX(), toggle.getY(),
                        toggleLabels[i], LoadingTheme.displayName(), toggle.isHoveredOrFocused());
            } else {
                renderSwitch(g, toggle.getX(), toggle.getY(),
                        toggleLabels[i], isToggleEnabled(i),
                        toggle.isHoveredOrFocused());
            }
        }

        if (ClientState.packPreviews) {
            // A forced pack takes priority over whatever is under the mouse.
            Pack pack = (forcedPack != null) ? forcedPack : findHoveredPack(hooks, mouseX, mouseY);
            if (pack != null) {
                renderPackPreview(g, pack, mouseX, mouseY);
            } else {
                // Reset the dwell-timer so a fresh delay applies when
                // hovering onto the next pack.
                hoveredPackId = null;
            }
        }
    }

    /** Draws a toggle as a rounded pill with the state text centered
     *  inside and the setting name to its right. */
    private static void renderToggleButton(GuiDrawer g, int x, int y,
                                           String name, String state, boolean hovered) {
        int pillY = y + 1;

        // ── pill ──
        RenderUtil.fillRounded(g, x, pillY, PILL_WIDTH, PILL_HEIGHT, 2f,
                hovered ? Palette.accentHovered : Palette.accent);

        // centered state text at half scale
        g.pushState();
        // Text drawn at y -4 in half scale is 4 px tall on screen, so it is centered vertically on
        // the pill.
        g.translate(x + PILL_WIDTH / 2f, pillY + PILL_HEIGHT / 2f);
        g.scale(0.5F);
        g.drawText(state, -g.getTextWidth(state) / 2, -4, -1, false);
        g.popState();

        // setting name
        g.drawText(name, x + PILL_WIDTH + 6, y + 2,
                hovered ? -1 : 0xFFA8A8A8, true);
    }

    // ── pill-switch drawing ──

    /** Draws a sliding on/off switch with a trailing label. The knob sits
     *  at the right edge of the slab when on and at the left edge when off. */
    private static void renderSwitch(GuiDrawer g, int x, int y,
                                     String label, boolean on, boolean hovered) {
        int switchY = y + 1;

        // slab
        RenderUtil.fillRounded(g, x, switchY, PILL_WIDTH, PILL_HEIGHT, 2f,
                hovered ? 0xFF2E2E34 : 0xFF1E1E22);
        RenderUtil.drawBorder(g, x, switchY, PILL_WIDTH, PILL_HEIGHT, 0xFF3A3A40);

        // knob with the ON/OFF text centered on it
        int sq = 14;
        // The 14 px knob in the 26 px slab sits at x+11 when on and at x+1 when off, 1 px inside
        // either edge.
        int sx = on ? x + PILL_WIDTH - sq - 1 : x + 1;
        RenderUtil.fillRounded(g, sx, switchY + 1, sq, 8, 2f,
                on ? Palette.accent : 0xFF4A4A50);
        String ON_OFF = on ? "ON" : "OFF";
        g.pushState();
        g.translate(sx + sq / 2f, switchY + PILL_HEIGHT / 2f);
        g.scale(0.5F);
        g.drawText(ON_OFF, -g.getTextWidth(ON_OFF) / 2, -4, -1, false);
        g.popState();

        g.drawText(label, x + PILL_WIDTH + 6, y + 2,
                hovered ? -1 : 0xFFA8A8A8, true);
    }

    /** Textures read from a pack for its preview card: hearts and hit
     *  particles in fixed slots, then items for the cycling showcase. */
    private static final String[] PREVIEW_TEXTURES = {
            "textures/gui/sprites/hud/heart/container.png",
            "textures/gui/sprites/hud/heart/full.png",
            "textures/particle/critical_hit.png",
            "textures/particle/enchanted_hit.png",
            "textures/item/diamond_sword.png",
            "textures/item/netherite_sword.png",
            "textures/item/iron_sword.png",
            "textures/item/diamond_axe.png",
            "textures/item/bow.png",
            "textures/item/ender_pearl.png",
            "textures/item/golden_apple.png",
            "textures/item/fishing_rod.png",
            "textures/item/cooked_beef.png",
            "textures/item/splash_potion.png",
    };
    
    // slot positions (see the layout code below)
    private static final int HEART_CONTAINER_SLOT = 0;
    private static final int HEART_FULL_SLOT = 1;
    private static final int CRITICAL_HIT_SLOT = 2;
    private static final int ENCHANTED_HIT_SLOT = 3;
    /**
     * Every entry from this index to the end of PREVIEW_TEXTURES joins the showcase, so new items
     * go at the end and the fixed slots stay first.
     */
    private static final int ITEM_START_SLOT = 4;

    /** Hooks the resource pack screen exposes to this class. */
    public interface ResourcePackScreenHooks {
        boolean amethyst$resourcePacks();

        List<Button> amethyst$toggles();

        List<AbstractSelectionList<?>> amethyst$lists();

        void amethyst$press(int index);
    }

    /**
     * Width and height are those of the decoded image and drive the square crop in drawPreview.
     */
    private record PreviewTexture(Identifier identifier, int width, int height) {
    }

    /** Decoded previews per pack, kept in access order so the least
     *  recently used entries are evicted once the cache grows too large. */
    private static final int PREVIEW_CACHE_MAX = 10;
    /**
     * Access order means that get and put move an entry to the newest end, and the iterator's
     * first key is the least recently used; containsKey does not reorder.
     */
    private static final LinkedHashMap<String, PreviewTexture[]> previewCache =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Only one read is in flight at a time; pendingPackId names the pack whose bytes pendingBytes
     * will deliver.
     */
    private static CompletableFuture<byte[][]> pendingBytes;
    private static String pendingPackId;

    /** Pack id hover-timer: arms when the mouse first lands on a row, so
     *  preview decoding only fires after 120ms of settled hovering. */
    private static String hoveredPackId;
    private static long hoverStartMillis;
    private static final long HOVER_DWELL_MS = 120;

    /**
     * Never reset, so every registered texture gets a fresh identifier, even after earlier ones
     * are released.
     */
    private static int previewCounter;

    /** When non-null, the preview card renders for this pack regardless of
     *  mouse-over. The setter resolves the [Pack] from the repository. */
    private static Pack forcedPack;

    public static void setForcedPack(String packId) {
        forcedPack = packId == null ? null
                : Minecraft.getInstance().getResourcePackRepository().getPack(packId);
    }

    /** True when previews for the given pack id are cached along with the
     *  vanilla fallback. */
    public static boolean hasCachedPreview(String packId) {
        // Vanilla is required too because it supplies every slot the pack leaves empty.
        return previewCache.containsKey(packId) && previewCache.containsKey("vanilla");
    }

    private static Pack findHoveredPack(ResourcePackScreenHooks hooks, int mouseX, int mouseY) {
        // The first pack entry under the mouse in any non-null list wins, and it is re-resolved
        // through the client's repository by id.
        for (AbstractSelectionList<?> list : hooks.amethyst$lists()) {
            if (list == null || !list.isMouseOver(mouseX, mouseY)) continue;
            for (Object child : list.children()) {
                if (child instanceof TransferableSelectionList.PackEntry entry
                        && entry.isMouseOver(mouseX, mouseY)) {
                    String packId = ((PackEntryAccessor) entry).amethyst$pack().getId();
                    return Minecraft.getInstance().getResourcePackRepository().getPack(packId);
                }
            }
        }
        return null;
    }

    /** Returns the cached textures for {@code pack} (textures missing from
     *  that pack are null). Registers the result of a finished background
     *  read, and starts a new read for an uncached pack when allowed. */
    private static PreviewTexture[] getPreviews(Pack pack, boolean vanillaReady) {
        // landed background read: register textures from the bytes — the
        // only part that has to run on the render thread
        if (pendingBytes != null && pendingBytes.isDone()) {
            byte[][] bytes = pendingBytes.getNow(null);
            PreviewTexture[] decoded = new PreviewTexture[PREVIEW_TEXTURES.length];
            // A null result or a short array leaves slots null, and that array is still cached, so
            // the pack isn't read again until it is evicted.
            for (int i = 0; bytes != null && i < bytes.length; i++) {
                decoded[i] = decodePreview(bytes[i]);
            }
            // Stored under the pack that started the read, which may differ from the pack
            // requested on this frame.
            previewCache.put(pendingPackId, decoded);
            pendingBytes = null;
            // LRU eviction: vanilla is the fallback source for every pack,
            // so when it is the eldest it is moved to the newest end and the
            // next eldest entry is evicted instead.
            while (previewCache.size() > PREVIEW_CACHE_MAX) {
                String eldest = previewCache.keySet().iterator().next();
                if (eldest.equals("vanilla")) {
                    // Removing and re-putting moves vanilla to the newest end, so the next key is
                    // never vanilla while two or more entries remain.
                    previewCache.put(eldest, previewCache.remove(eldest));
                    eldest = previewCache.keySet().iterator().next();
                }
                // The evicted entry's textures are released before it is dropped.
                releasePreviews(previewCache.remove(eldest));
            }
        }
        // This get also refreshes the pack's position in the access order.
        PreviewTexture[] cached = previewCache.get(pack.getId());
        // A pack requested while another read runs gets null now and starts its own read on a
        // later frame.
        if (cached == null && vanillaReady && pendingBytes == null) {
            pendingPackId = pack.getId();
            // Only the file reading runs off-thread; decoding and registering happen in the block
            // above on the render thread.
            pendingBytes = CompletableFuture.supplyAsync(
                    () -> ChatOverlay.readPackFiles(pack, PREVIEW_TEXTURES));
        }
        return cached; // null while the read is still running
    }

    private static PreviewTexture decodePreview(byte[] bytes) {
        // A missing or undecodable texture yields null, so pickPreview falls back to the vanilla
        // sprite.
        if (bytes == null) return null;
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
            Identifier id = Identifier.fromNamespaceAndPath("amethyst",
                    "pack_preview/" + previewCounter++);
            PreviewTexture texture = new PreviewTexture(id, image.getWidth(), image.getHeight());
            Minecraft.getInstance().getTextureManager().register(id,
                    new DynamicTexture(
                            () -> "Amethyst pack preview", image));
            return texture;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void releasePreviews(PreviewTexture[] previews) {
        if (previews == null) return;
        for (PreviewTexture preview : previews) {
            if (preview != null) {
                Minecraft.getInstance().getTextureManager().release(preview.identifier());
            }
        }
    }

    /** Releases every cached preview texture and resets the hover state. */
    public static void clearPreviewCache() {
        // A read still in flight is not cancelled, and it lands in the cache when it finishes.
        for (PreviewTexture[] previews : previewCache.values()) {
            releasePreviews(previews);
        }
        previewCache.clear();
        hoveredPackId = null;
        forcedPack = null;
    }

    /** Pack's own sprite, falling back to vanilla's when the pack omits
     *  it. */
    private static PreviewTexture pickPreview(PreviewTexture[] own, PreviewTexture[] vanilla, int i) {
        // A pack not yet read (own == null) shows vanilla sprites throughout; if both are missing
        // the result is null, which drawPreview skips.
        PreviewTexture texture = own == null ? null : own[i];
        return texture != null ? texture : (vanilla == null ? null : vanilla[i]);
    }

    private static void renderPackPreview(GuiDrawer g, Pack pack, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        // The dwell timer restarts only when the pack id changes.
        if (!pack.getId().equals(hoveredPackId)) {
            hoveredPackId = pack.getId();
            hoverStartMillis = now;
        }
        // dwell gate: reading a pack only starts after the pointer has
        // rested on it for a moment; a forced pack skips the wait.
        boolean dwellElapsed = now - hoverStartMillis > HOVER_DWELL_MS || forcedPack != null;

        // the vanilla pack is the fallback for sprites the hovered pack
        // doesn't ship
        Pack vanilla = Minecraft.getInstance().getResourcePackRepository().getPack("vanilla");
        // Vanilla is read without a dwell delay because every other pack waits on it.
        PreviewTexture[] vanillaPreviews = vanilla == null ? null : getPreviews(vanilla, true);
        // the hovered pack is only read after the dwell and once vanilla
        // is available
        PreviewTexture[] previews = dwellElapsed
                ? getPreviews(pack, vanillaPreviews != null)
                : previewCache.get(pack.getId());

        String rawTitle = ChatFormatting.stripFormatting(pack.getTitle().getString());
        // Falls back to the pack id when stripping the title yields null.
        String title = rawTitle != null ? rawTitle : pack.getId();
        int titleW = Math.min(g.getTextWidth(title), 180);
        // 81 px fits ten 9 px hearts placed 8 px apart (9*8 + 9), and 12 adds 6 px on each side: a
        // 40 px title gives 93, a 250 px title gives 192.
        int w = Math.max(titleW, 81) + 12;
        int h = 64;
        int px = mouseX + 12;
        int py = mouseY - 12;

        // flip to the left edge if it would spill off-screen
        if (px + w > g.getScaledWidth() - 2) px = mouseX - 12 - w;
        py = Math.max(2, Math.min(py, g.getScaledHeight() - h - 2));

        // popup fill + 1px border
        g.fillRect(px - 1, py, px + w + 1, py + h, 0xF0100010);
        g.fillRect(px, py - 1, px + w, py + h + 1, 0xF0100010);
        RenderUtil.drawBorder(g, px, py, w, h, 0xFF7B44D6);

        String header = title;
        if (g.getTextWidth(header) > w - 12) {
            // Trims one character at a time until the title plus "..." fits, keeping at least one
            // character.
            while (header.length() > 1 && g.getTextWidth(header + "...") > w - 12) {
                header = header.substring(0, header.length() - 1);
            }
            header = header + "...";
        }
        g.drawText(header, px + 6, py + 4, -1, true);

        // Once vanilla is ready, the card shows vanilla sprites while the pack's own read is
        // pending.
        if (previews == null && vanillaPreviews == null) {
            g.drawText("Loading...", px + 6, py + 18, 0xFFA0A0A0, false);
            return;
        }

        // ▸ a row of ten hearts: container with the full heart drawn on top
        PreviewTexture trio0 = pickPreview(previews, vanillaPreviews, 0);
        PreviewTexture trio1 = pickPreview(previews, vanillaPreviews, 1);
        for (int i = 0; i < 10; i++) {
            int cx = px + 6 + i * 8;
            drawPreview(g, trio0, cx, py + 15, 9);
            drawPreview(g, trio1, cx, py + 15, 9);
        }

        // ▸ the showcase cycles through the available items every 900ms
        List<PreviewTexture> onDeck = new ArrayList<>();
        for (int i = ITEM_START_SLOT; i < PREVIEW_TEXTURES.length; i++) {
            PreviewTexture texture = pickPreview(previews, vanillaPreviews, i);
            if (texture != null) onDeck.add(texture);
        }

        int midX = px + w / 2;
        int row2y = py + 28;

        if (!onDeck.isEmpty()) {
            // The item changes every 900 ms; with 10 items the cycle lasts 9 s, and items missing
            // from both sources are left out.
            PreviewTexture showcase = onDeck.get((int) ((now / 900L) % onDeck.size()));
            drawPreview(g, showcase, midX - 16, row2y, 32);
        }

        // ▸ critical and enchanted hit particles bobbing on either side
        PreviewTexture crit = pickPreview(previews, vanillaPreviews, CRITICAL_HIT_SLOT);
        PreviewTexture ench = pickPreview(previews, vanillaPreviews, ENCHANTED_HIT_SLOT);
        // Phase runs from 0 to 1 every 1200 ms, and each particle is a third of a cycle apart; the
        // bob is at most 2 px, and crit and enchanted move in opposite directions.
        float phase = (now % 1200L) / 1200f;
        for (int i = 0; i < 3; i++) {
            float t = phase + i / 3f;
            int bob = (int) (Math.sin(t * Math.PI * 2) * 2);
            drawPreview(g, crit, midX - 34 + i * 7, row2y + 4 + i * 8 + bob, 8);
            drawPreview(g, ench, midX + 20 + i * 5, row2y + 2 + i * 9 - bob, 8);
        }
    }

    private static void drawPreview(GuiDrawer g, PreviewTexture texture, int x, int y, int size) {
        if (texture == null) return;
        // Crops the top-left square, so a texture taller than it is wide, such as a vertical frame
        // strip, shows only its top square.
        int crop = Math.min(texture.width(), texture.height());
        g.drawSprite(texture.identifier().toString(), x, y, size, size,
                0, 0, crop, crop, texture.width(), texture.height());
    }
}
