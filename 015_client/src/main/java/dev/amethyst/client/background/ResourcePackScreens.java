/*
 * Draws the extra controls and hover previews that sit on a resource-pack screen, and maps each
 * option row to a setting flag. renderPackScreen is the per-frame entry point: it paints a backing
 * panel and one switch per toggle button the host screen exposes. When previews are on, it then
 * picks the selected or hovered pack and draws a card for it. Preview images are read from the
 * pack off the calling thread, one pack at a time, and turned into textures on a later call. They
 * are kept in a small access-ordered cache, with the vanilla pack's images filling any slot a pack
 * lacks. The preview fields are static and shared by every screen, and clearPreviews resets them.
 */
package dev.amethyst.client.background;

import dev.amethyst.client.mixin.PackEntryAccessor;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_124;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_350;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_521;

public final class ResourcePackScreens {

    private ResourcePackScreens() {}


    /**
     * Row labels in display order; each label's position is the index that isToggleOn,
     * toggleOption and the render loop use, so reordering them changes which flag each row drives.
     */
    public static final String[] toggleLabels = {
            "Clear Glass", "Show Incompatible Packs", "Colored String",
            "Transparent Background", "Pack Previews", "Loading Screen" };

    /** Index of the loading-screen toggle, which shows a text badge instead of an on/off switch. */
    private static final int loadingToggleIndex = 5;

    /**
     * Vertical pitch of one toggle row in pixels, shared by the panel height and toggleListHeight.
     */
    public static final int rowHeight = 14;

    /**
     * Six labels at 14 pixels plus 6 of padding gives 90.
     */
    public static final int toggleListHeight = toggleLabels.length * rowHeight + 6;

    /**
     * Switch track size; the track width plus a 6 pixel gap is the 32 added in toggleLabelWidth.
     */
    private static final int toggleWidth = 26;
    private static final int toggleHeight = 10;


    /**
     * Reads the flag behind rows 0 to 4, and any other index falls to the default branch; the
     * render loop does not call this for the loading-screen row, which shows a badge instead.
     */
    public static boolean isToggleOn(int index) {
        switch (index) {
            case 0: return dev.amethyst.client.config.SettingsManager.packClearGlass;
            case 1: return dev.amethyst.client.config.SettingsManager.packIncompatible;
            case 2: return dev.amethyst.client.config.SettingsManager.packColoredString;
            case 3: return dev.amethyst.client.config.SettingsManager.packTransparent;
            default: return dev.amethyst.client.config.SettingsManager.packPreviews;
        }
    }

    /** Toggles the flag behind an option index; returns whether the incompatible-packs option was toggled. */
    public static boolean toggleOption(int index) {
        // Index 5 changes the loading-screen theme rather than a boolean; indexes above 5 and
        // negative ones toggle the previews flag.
        switch (index) {
            case 0: dev.amethyst.client.config.SettingsManager.packClearGlass = !dev.amethyst.client.config.SettingsManager.packClearGlass; break;
            case 1: dev.amethyst.client.config.SettingsManager.packIncompatible = !dev.amethyst.client.config.SettingsManager.packIncompatible; break;
            case 2: dev.amethyst.client.config.SettingsManager.packColoredString = !dev.amethyst.client.config.SettingsManager.packColoredString; break;
            case 3: dev.amethyst.client.config.SettingsManager.packTransparent = !dev.amethyst.client.config.SettingsManager.packTransparent; break;
            case loadingToggleIndex: LoadingScreen.toggleTheme(); break;
            default: dev.amethyst.client.config.SettingsManager.packPreviews = !dev.amethyst.client.config.SettingsManager.packPreviews;
        }
        // Runs for every index, including the theme change, so each toggle marks the settings
        // dirty.
        dev.amethyst.client.config.SettingsManager.markDirty();
        return index == 1;
    }

    /** Width of a toggle row: the switch, a gap and the label. */
    public static int toggleLabelWidth(DrawContext context, int index) {
        return 32 + context.textWidth(toggleLabels[index]);
    }

    /**
     * Same width rule measured with a font object instead of a draw context, so layout code
     * without a context gets matching sizes.
     */
    public static int toggleLabelWidth(class_327 font, int index) {
        return 32 + font.method_1727(toggleLabels[index]);
    }


    /**
     * True when the path, made absolute and normalized, equals the path from the client instance
     * treated the same way; a null path or any runtime exception while resolving gives false
     * rather than an error.
     */
    public static boolean isActivePackPath(Path path) {
        try {
            return path != null && path.toAbsolutePath().normalize().equals(
                    class_310.method_1551().method_1479().toAbsolutePath().normalize());
        } catch (RuntimeException ignored) {
            return false;
        }
    }


    /**
     * Identity check against the client's own repository, and only while the incompatible-packs
     * option is off; turning that option on makes this false for every repository.
     */
    public static boolean isSelectedRepository(class_3283 repository) {
        return !dev.amethyst.client.config.SettingsManager.packIncompatible
                && repository == class_310.method_1551().method_1520();
    }


    /**
     * Needs all three: the transparent-background option on, a current screen that implements
     * PackToggleHost, and that screen reporting itself as the resource-pack screen.
     */
    public static boolean isPackScreenOpen() {
        return dev.amethyst.client.config.SettingsManager.packTransparent
                && dev.amethyst.client.helper.ClientHooks.getCurrentScreen() instanceof PackToggleHost host
                && host.amethyst$resourcePacks();
    }


    /**
     * Contract a screen implements so this class can reach its toggle buttons, pack lists and
     * press handler; amethyst$resourcePacks separates the resource-pack screen from other screens
     * that share the interface.
     */
    public interface PackToggleHost {
        boolean amethyst$resourcePacks();
        java.util.List<class_4185> amethyst$toggles();
        java.util.List<class_350<?>> amethyst$lists();
        void amethyst$press(int i);
    }

    public static void renderPackScreen(class_437 screen, DrawContext context, int mouseX, int mouseY) {
        // Screens that are not hosts, or hosts that are not the resource-pack screen, get nothing
        // drawn.
        if (!(screen instanceof PackToggleHost host) || !host.amethyst$resourcePacks()) {
            return;
        }
        java.util.List<class_4185> toggles = host.amethyst$toggles();
        // The backing panel is placed from the first button's position, so it is drawn only when
        // that button is visible; its width is the widest label plus 8, and its height counts only
        // rows with both a button and a label, e.g. six rows give 6 * 14 + 4 = 88.
        if (!toggles.isEmpty() && toggles.get(0).field_22764) {
            int maxLabel = 0;
            for (int i = 0; i < toggles.size() && i < toggleLabels.length; i++) {
                maxLabel = Math.max(maxLabel, toggleLabelWidth(context, i));
            }
            class_4185 first = toggles.get(0);
            Draw.roundedRect(context, first.method_46426() - 4, first.method_46427() - 3,
                    maxLabel + 8, Math.min(toggles.size(), toggleLabels.length) * rowHeight + 4, 3f, -1072689132);
        }

        // Buttons beyond the label count are skipped, and hidden buttons are left undrawn while
        // the rest keep their own positions.
        for (int i = 0; i < toggles.size() && i < toggleLabels.length; i++) {
            class_4185 toggle = toggles.get(i);
            if (!toggle.field_22764) continue;
            // The loading-screen row passes the button's hover state and the current theme label
            // to the badge toggle.
            if (i == loadingToggleIndex) {
                drawIconToggle(context, toggle.method_46426(), toggle.method_46427(),
                        toggleLabels[i], LoadingScreen.themeLabel(), toggle.method_25367());
            } else {
                drawSwitchToggle(context, toggle.method_46426(), toggle.method_46427(),
                        toggleLabels[i], isToggleOn(i), toggle.method_25367());
            }
        }

        // A selected pack wins over the hovered one; when neither exists lastPackName is cleared,
        // so the next hover restarts the settle delay in renderPreviewPanel.
        if (dev.amethyst.client.config.SettingsManager.packPreviews) {
            class_3288 previewPack = selectedPack != null ? selectedPack : findPackAt(host, mouseX, mouseY);
            if (previewPack != null) {
                renderPreviewPanel(context, previewPack, mouseX, mouseY);
            } else {
                lastPackName = null;
            }
        }
    }


    /** A toggle whose state is shown as a small text badge; hovering brightens the badge and label. */
    private static void drawIconToggle(DrawContext context, int x, int y, String label, String badge, boolean value) {
        // The badge and label change colour on the passed flag, which the caller fills with hover
        // state; the badge text is drawn at half scale, centred on the track.
        int my = y + 1;
        Draw.roundedRect(context, x, my, toggleWidth, toggleHeight, 2f, value ? Theme.accentHover : Theme.accent);
        context.pushPose();
        context.translate(x + toggleWidth / 2f, my + toggleHeight / 2f);
        context.scale(0.5f);
        context.drawString(badge, -context.textWidth(badge) / 2, -4, -1, false);
        context.popPose();
        context.drawString(label, x + toggleWidth + 6, y + 2, value ? -1 : -5723992, true);
    }

    /**
     * Draws a track, a 14 pixel knob at the right end when on and at the left when off, an ON or
     * OFF word at half scale centred on the knob, and the label to the right.
     */
    private static void drawSwitchToggle(DrawContext context, int x, int y, String label, boolean on, boolean hovered) {
        int my = y + 1;
        Draw.roundedRect(context, x, my, toggleWidth, toggleHeight, 2f, hovered ? -13750732 : -14803422);
        Draw.outline(context, x, my, toggleWidth, toggleHeight, -12961216);

        int knob = 14;
        // With the 26 pixel track the knob starts 11 pixels in when on and 1 pixel in when off.
        int knobX = on ? x + toggleWidth - knob - 1 : x + 1;
        Draw.roundedRect(context, knobX, my + 1, knob, toggleHeight - 2, 2f, on ? Theme.accent : -11908528);

        String stateWord = on ? "ON" : "OFF";
        // Translating to the knob centre before halving the scale lets the word be centred with
        // offsets in scaled units; popPose restores the transform for the label.
        context.pushPose();
        context.translate(knobX + knob / 2f, my + toggleHeight / 2f);
        context.scale(0.5f);
        context.drawString(stateWord, -context.textWidth(stateWord) / 2, -4, -1, false);
        context.popPose();

        context.drawString(label, x + toggleWidth + 6, y + 2,
                hovered ? -1 : -5723992, true);
    }


    /**
     * A registered preview texture and the pixel size of its source image, used to crop a square
     * in drawPreviewImage.
     */
    private record PackPreview(class_2960 id, int width, int height) {}

    /**
     * Maps a pack id to one preview per path slot. The map is access-ordered, so iteration starts
     * at the least recently used entry; loadPreviews keeps it at ten entries and never evicts
     * vanilla.
     */
    private static final LinkedHashMap<String, PackPreview[]> previewCache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * At most one read runs at a time; pendingPackId names the pack whose bytes it will return.
     */
    private static CompletableFuture<byte[][]> pendingLoad;
    private static String pendingPackId;
    /**
     * Last pack shown in the card and when it changed, used for the settle delay.
     */
    private static String lastPackName;
    private static long lastPackChangeTime;
    /**
     * Grows with each decoded image, so every texture id is distinct.
     */
    private static int previewCounter;
    /**
     * Pinned pack whose preview replaces the hovered one; set by name and cleared by
     * clearPreviews.
     */
    private static class_3288 selectedPack;


    public static void setSelectedPackName(String name) {
        // Null clears the pin; otherwise the name is looked up in the client's pack repository.
        selectedPack = name == null ? null : class_310.method_1551().method_1520().method_14449(name);
    }


    /**
     * True only when both this pack and the vanilla fallback have finished loading.
     */
    public static boolean isPreviewCached(String packId) {
        return previewCache.containsKey(packId) && previewCache.containsKey("vanilla");
    }

    private static final String[] previewPaths = {
            // 0-3: heart and hit-particle sprites
            "textures/gui/sprites/hud/heart/container.png",
            "textures/gui/sprites/hud/heart/full.png",
            "textures/particle/critical_hit.png",
            "textures/particle/enchanted_hit.png",
            // 4-13: items shown in rotation
            "textures/item/diamond_sword.png",
            "textures/item/netherite_sword.png",
            "textures/item/iron_sword.png",
            "textures/item/diamond_axe.png",
            "textures/item/bow.png",
            "textures/item/ender_pearl.png",
            "textures/item/golden_apple.png",
            "textures/item/fishing_rod.png",
            "textures/item/cooked_beef.png",
            "textures/item/splash_potion.png" };

    /**
     * Indexes into previewPaths and into each cached preview array.
     */
    private static final int heartContainerSlot = 0, heartFullSlot = 1, critSlot = 2, enchantSlot = 3;
    private static final int itemStartSlot = 4;


    /**
     * Checks each list that contains the pointer and returns the pack of the first entry under it,
     * looked up again by name in the client's repository; null when the pointer is over no entry.
     */
    private static class_3288 findPackAt(PackToggleHost host, int mouseX, int mouseY) {
        for (class_350<?> list : host.amethyst$lists()) {
            if (list == null || !list.method_25405(mouseX, mouseY)) continue;
            for (Object e : list.method_25396()) {
                if (e instanceof class_521.class_4271 entry && entry.method_25405(mouseX, mouseY)) {
                    String packName = ((PackEntryAccessor) entry).amethyst$pack().method_48276();
                    return class_310.method_1551().method_1520().method_14449(packName);
                }
            }
        }
        return null;
    }


    /**
     * Returns the cached previews for the pack, or null while they are not ready. Each call first
     * collects a finished read, decodes it and stores it under pendingPackId, which may belong to
     * another pack than the one asked for. A new read starts only when the flag allows it and no
     * read is running; other requests are retried on later frames.
     */
    private static PackPreview[] loadPreviews(class_3288 pack, boolean canUploadFallback) {
        if (pendingLoad != null && pendingLoad.isDone()) {
            byte[][] loadedBytes = pendingLoad.getNow(null);
            PackPreview[] previews = new PackPreview[previewPaths.length];
            // A null result leaves every slot null, so the pack is cached with no images and draws
            // entirely from the fallback; a null entry empties only its own slot.
            for (int i = 0; loadedBytes != null && i < loadedBytes.length; i++) {
                previews[i] = decodePreview(loadedBytes[i]);
            }
            previewCache.put(pendingPackId, previews);
            pendingLoad = null;
            // When the cache holds more than ten entries, the eldest entry's textures are
            // released. If the eldest is vanilla, it is first moved to the newest position by
            // removing and re-inserting it. For example, with vanilla eldest among eleven entries,
            // vanilla moves to the end and the second-eldest pack is dropped.
            while (previewCache.size() > 10) {
                String oldKey = previewCache.keySet().iterator().next();
                if (oldKey.equals("vanilla")) {
                    previewCache.put(oldKey, previewCache.remove(oldKey));
                    oldKey = previewCache.keySet().iterator().next();
                }
                releasePreviews(previewCache.remove(oldKey));
            }
        }

        PackPreview[] previews = previewCache.get(pack.method_14463());
        if (previews != null) return previews;
        if (canUploadFallback && pendingLoad == null) {
            pendingPackId = pack.method_14463();
            // The file reads run on the common pool; decoding and texture registration wait for a
            // later call on the calling thread.
            pendingLoad = CompletableFuture.supplyAsync(
                    () -> dev.amethyst.client.helper.ClientHooks.readResourceBytes(pack, previewPaths));
        }
        return null;
    }


    /**
     * Decodes image bytes, registers them under a new amethyst:pack_preview/<n> id and keeps the
     * image's width and height; missing bytes or any decode or registration failure yields null,
     * which previewAt treats as an empty slot.
     */
    private static PackPreview decodePreview(byte[] data) {
        if (data == null) return null;
        try {
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(data));
            class_2960 id = class_2960.method_60655("amethyst", "pack_preview/" + (previewCounter++));
            PackPreview preview = new PackPreview(id, image.method_4307(), image.method_4323());
            class_310.method_1551().method_1531().method_4616(id,
                    new class_1043(() -> "Amethyst pack preview", image));
            return preview;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Unregisters every non-null texture in the array; a null array is ignored.
     */
    private static void releasePreviews(PackPreview[] previews) {
        if (previews == null) return;
        for (PackPreview preview : previews) {
            if (preview != null) {
                class_310.method_1551().method_1531().method_4615(preview.id);
            }
        }
    }


    /**
     * Releases the textures of every cached pack and resets the shown and pinned pack; a read
     * already running still finishes and is cached on the next loadPreviews call.
     */
    public static void clearPreviews() {
        for (PackPreview[] previews : previewCache.values()) {
            releasePreviews(previews);
        }
        previewCache.clear();
        lastPackName = null;
        selectedPack = null;
    }

    /** A pack's own preview when it defines one, the vanilla fallback otherwise. */
    private static PackPreview previewAt(PackPreview[] main, PackPreview[] fallback, int slot) {
        // Per slot, the pack's image wins and vanilla's fills the gap, and either array may be
        // null; e.g. a pack with only a custom sword gets its own sword and vanilla's other
        // images.
        PackPreview preview = main == null ? null : main[slot];
        return preview != null ? preview : fallback == null ? null : fallback[slot];
    }


    private static void renderPreviewPanel(DrawContext context, class_3288 pack, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();

        // Switching packs restarts the timer that the settle check reads.
        if (!pack.method_14463().equals(lastPackName)) {
            lastPackName = pack.method_14463();
            lastPackChangeTime = now;
        }
        // Loading starts only once the pointer has rested on a pack briefly, or when a pack is selected.
        boolean settled = !(now - lastPackChangeTime <= 120 && selectedPack == null);

        // Vanilla is requested first on every frame, so its previews load first, and finished
        // reads are collected here even while the hovered pack is unsettled.
        class_3288 vanillaPack = class_310.method_1551().method_1520().method_14449("vanilla");
        PackPreview[] fallback = vanillaPack == null ? null : loadPreviews(vanillaPack, true);
        // Before settling only the cache is consulted, so passing quickly over packs starts no
        // reads; once settled, a read for this pack starts only when vanilla's previews are
        // already cached.
        PackPreview[] previews = settled
                ? loadPreviews(pack, fallback != null)
                : previewCache.get(pack.method_14463());

        // Formatting codes are stripped from the display name; a null result falls back to the
        // pack id.
        String name = class_124.method_539(pack.method_14457().getString());
        if (name == null) {
            name = pack.method_14463();
        }
        int textWidth = context.textWidth(name);
        // Card width is the name width clamped to 81..180 plus 12 of padding, e.g. 40 gives 93 and
        // 250 gives 192.
        int cardWidth = Math.max(Math.min(textWidth, 180), 81) + 12;
        int cardHeight = 64;
        int cardX = mouseX + 12;
        int cardY = mouseY - 12;
        // Flips the card to the left of the pointer when it would pass the right edge less a 2
        // pixel margin; the next step keeps it vertically within 2 pixels of the screen edges.
        if (cardX + cardWidth > context.width() - 2) {
            cardX = mouseX - 12 - cardWidth;
        }
        cardY = Math.max(2, Math.min(cardY, context.height() - cardHeight - 2));


        // Two overlapping fills, one a pixel wider and one a pixel taller, leave the four corner
        // pixels empty.
        context.fill(cardX - 1, cardY, cardX + cardWidth + 1, cardY + cardHeight, -267386864);
        context.fill(cardX, cardY - 1, cardX + cardWidth, cardY + cardHeight + 1, -267386864);
        Draw.outline(context, cardX, cardY, cardWidth, cardHeight, -8698666);

        String display = name;
        int maxTextWidth = cardWidth - 12;
        // Trims one char at a time until the name plus an ellipsis fits, stopping at a single
        // char.
        if (context.textWidth(display) > maxTextWidth) {
            while (display.length() > 1 && context.textWidth(display + "...") > maxTextWidth) {
                display = display.substring(0, display.length() - 1);
            }
            display = display + "...";
        }
        context.drawString(display, cardX + 6, cardY + 4, -1, true);

        // With neither set cached, only the name and a loading line are shown.
        if (previews == null && fallback == null) {
            context.drawText("Loading...", cardX + 6, cardY + 18, -6250336, false);
            return;
        }

        PackPreview heartContainer = previewAt(previews, fallback, heartContainerSlot);
        PackPreview heartFull = previewAt(previews, fallback, heartFullSlot);
        // Ten hearts 8 pixels apart and 9 pixels wide, so neighbours overlap by one; the full
        // heart is drawn over its container.
        for (int i = 0; i < 10; i++) {
            int lineX = cardX + 6 + i * 8;
            drawPreviewImage(context, heartContainer, lineX, cardY + 15, 9);
            drawPreviewImage(context, heartFull, lineX, cardY + 15, 9);
        }

        java.util.List<PackPreview> items = new java.util.ArrayList<>();
        for (int i = itemStartSlot; i < previewPaths.length; i++) {
            PackPreview item = previewAt(previews, fallback, i);
            if (item != null) {
                items.add(item);
            }
        }
        int itemCenterX = cardX + cardWidth / 2;
        int itemY = cardY + 28;
        // Shows one item at a time, advancing every 900 ms, e.g. with ten items at now = 9900 the
        // index is 11 % 10 = 1.
        if (!items.isEmpty()) {
            drawPreviewImage(context, items.get((int) ((now / 900) % items.size())),
                    itemCenterX - 16, itemY, 32);
        }

        PackPreview crit = previewAt(previews, fallback, critSlot);
        PackPreview enchant = previewAt(previews, fallback, enchantSlot);
        // Three crit and three enchant particles bob over a 1200 ms cycle, each a third of a cycle
        // apart; the enchant column moves opposite to the crit column by the same offset of up to
        // 2 pixels.
        float cycle = (now % 1200) / 1200f;
        for (int i = 0; i < 3; i++) {
            float phase = cycle + i / 3f;
            int bob = (int) (Math.sin(phase * Math.PI * 2) * 2);
            drawPreviewImage(context, crit, itemCenterX - 34 + i * 7, itemY + 4 + i * 8 + bob, 8);
            drawPreviewImage(context, enchant, itemCenterX + 20 + i * 5, itemY + 2 + i * 9 - bob, 8);
        }
    }


    /**
     * Draws the top-left square of side min(width, height) scaled to size, so a 16x48 strip shows
     * only its first 16x16 frame; a null preview draws nothing.
     */
    private static void drawPreviewImage(DrawContext context, PackPreview preview, int x, int y, int size) {
        if (preview == null) return;
        int src = Math.min(preview.width, preview.height);
        context.drawTexture(preview.id.toString(), x, y, size, size, 0, 0, src, src, preview.width, preview.height);
    }
}
