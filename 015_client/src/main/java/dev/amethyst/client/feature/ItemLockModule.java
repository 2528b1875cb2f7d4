package dev.amethyst.client.feature;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;

import java.util.BitSet;

/**
 * Item protection: locked inventory slots (a padlock on the slot; clicks that would
 * move or throw their items are cancelled) and the double-press drop (dropping takes
 * two presses, with a hint naming the drop key).
 *
 * In an inventory screen the lock key toggles the lock on the hovered slot; with
 * shift held it unlocks every slot.
 */
public final class ItemLockModule extends Module {
    public static final ModuleInfo ITEM_LOCK = new ModuleInfo(
            "item_lock", "Items",
            "Keep items you don't mean to lose: lock slots, or make dropping take two presses.",
            ModuleCategory.UTILITY, false, false);

    /** Player inventory slots: hotbar 0-8, main 9-35, armor 36-39, offhand 40. */
    private static final int SLOT_COUNT = 41;

    private final SettingTypes.BooleanSetting lockSlotsSetting = addComponent(
            new SettingTypes.BooleanSetting("lock_slots", "Lock slots", true));
    /** Key that toggles the lock on the highlighted slot while an inventory is open. */
    private final SettingTypes.StringSetting lockKeySetting = (SettingTypes.StringSetting) addComponent(
            new SettingTypes.StringSetting("lock_key", "Lock key (in an inventory)", "key.keyboard.l"))
            .visibleIf(lockSlotsSetting::booleanValue);

    private final SettingTypes.BooleanSetting hotbarIconsSetting = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("hotbar_icons", "Padlocks on the hotbar", true))
            .visibleIf(lockSlotsSetting::booleanValue);
    private final SettingTypes.BooleanSetting doubleDropSetting = addComponent(
            new SettingTypes.BooleanSetting("double_drop", "Double-press to drop", false));
    private final SettingTypes.DoubleSetting doubleDropTimeSetting = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("double_drop_time", "Time for the second press", 0.3, 0.1, 1.0, 0.05, " s"))
            .visibleIf(doubleDropSetting::booleanValue);
    private final SettingTypes.BooleanSetting hotbarOnlySetting = (SettingTypes.BooleanSetting) addComponent(
            new SettingTypes.BooleanSetting("hotbar_only", "Hotbar only (not in inventories)", false))
            .visibleIf(doubleDropSetting::booleanValue);

    /** Comma-separated locked slot indices. Hidden from the page (edited with the lock key). */
    private final SettingTypes.TextSetting lockedSlotsSetting = (SettingTypes.TextSetting) addComponent(
            new SettingTypes.TextSetting("locked", "Locked slots", "", 200))
            .visibleIf(() -> false);

    /**
     * Cache of the parsed lockedSlotsSetting text. It is rebuilt by getLockedSlots whenever the
     * stored text differs from lastLockedText.
     */
    private final BitSet lockedSlots = new BitSet(SLOT_COUNT);
    private String lastLockedText;
    private boolean wasLockKeyDown;

    /**
     * Drop key waiting for its second press. Hotbar drops use the slot 0-8 and screen clicks use
     * 2000 + slotId, so the two never collide.
     */
    private int pendingDropSlot = Integer.MIN_VALUE;
    private long lastDropPressTime;

    /** Marks that no drop press is pending. */
    private static final int NO_SLOT = Integer.MIN_VALUE;

    public ItemLockModule() {
        super(ITEM_LOCK);
    }

    // ---- The live instance (static hooks find the module this way) ----

    private static ItemLockModule getInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(ITEM_LOCK.id());
        return entry != null && entry.getExistingModule() instanceof ItemLockModule module && module.isActive()
                ? module : null;
    }

    // ---- Slot storage ----

    private BitSet getLockedSlots() {
        // lastLockedText starts null, so the first call always parses. Edits made to the setting
        // elsewhere are picked up on the next call.
        String text = lockedSlotsSetting.getValue();
        if (!text.equals(lastLockedText)) {
            lockedSlots.clear();
            // An empty text splits to one empty part, which fails to parse and leaves no slot
            // locked. Junk and out-of-range indices are skipped the same way.
            for (String part : text.split(",")) {
                try {
                    int index = Integer.parseInt(part.trim());
                    if (index >= 0 && index < SLOT_COUNT) lockedSlots.set(index);
                } catch (NumberFormatException ignored) {
                }
            }
            lastLockedText = text;
        }
        return lockedSlots;
    }

    private void saveLockedSlots() {
        StringBuilder text = new StringBuilder();
        // Writes the set bits in ascending order, e.g. {0, 3, 40} becomes "0,3,40".
        for (int index = lockedSlots.nextSetBit(0); index >= 0; index = lockedSlots.nextSetBit(index + 1)) {
            if (!text.isEmpty()) text.append(',');
            text.append(index);
        }
        lockedSlotsSetting.setValue(text.toString());
        // The stored value is read back so the cache key equals exactly what the setting holds,
        // and the next getLockedSlots does not reparse.
        lastLockedText = lockedSlotsSetting.getValue();
        SettingsManager.markDirty();
    }

    /** The player inventory index of a slot, or -1 for any other inventory. */
    private static int slotIndexOf(net.minecraft.class_1735 slot, net.minecraft.class_1657 player) {
        // Slots of any other inventory give -1, which isSlotLocked always treats as unlocked.
        return slot != null && slot.field_7871 == player.method_31548() ? slot.method_34266() : -1;
    }

    private boolean isSlotLocked(int index) {
        return lockSlotsSetting.booleanValue() && index >= 0 && index < SLOT_COUNT && getLockedSlots().get(index);
    }

    /**
     * Returns true (cancel) when this press arms a drop. It returns false (let the drop through)
     * only for the same key again within the window, which also disarms it. A different key
     * re-arms with the new key. With 0.3 s the second press must come within 300 ms.
     */
    private boolean registerDropPress(int key) {
        long now = System.currentTimeMillis();
        boolean confirm = key == pendingDropSlot
                && now - lastDropPressTime <= Math.round(doubleDropTimeSetting.doubleValue() * 1000.0);
        if (confirm) {
            pendingDropSlot = NO_SLOT;
            return false;
        }
        pendingDropSlot = key;
        lastDropPressTime = now;
        return true;
    }

    private boolean isDoublePressPending() {
        return pendingDropSlot != NO_SLOT
                && System.currentTimeMillis() - lastDropPressTime <= Math.round(doubleDropTimeSetting.doubleValue() * 1000.0);
    }

    private static String getDropHint() {
        return "Press " + net.minecraft.class_310.method_1551()
                .field_1690.field_1869.method_16007().getString() + " again to drop";
    }

    /** Turns the double-press drop on or off. */
    public static void setDoubleDropEnabled(boolean enabled) {
        ItemLockModule module = getInstance();
        if (module != null) {
            module.doubleDropSetting.setValue(enabled);
            // Clears any armed press so a stale one cannot confirm a drop after toggling.
            module.pendingDropSlot = NO_SLOT;
        }
    }

    /** Locks exactly the given player inventory slots. */
    public static void setLockedSlots(int... slots) {
        ItemLockModule module = getInstance();
        if (module != null) {
            module.lockedSlots.clear();
            for (int slot : slots) module.lockedSlots.set(slot);
            module.saveLockedSlots();
        }
    }

    // ---- Tick: the lock key toggles the hovered slot of the open screen ----

    @Override
    public void tick() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        boolean lockKeyDown = HeldKeys.isHeld(lockKeySetting.stringValue());
        boolean lockKeyPressed = lockKeyDown && !wasLockKeyDown;
        // The previous state is stored before the early returns, so holding the key down toggles
        // once, not every tick.
        wasLockKeyDown = lockKeyDown;
        if (!lockKeyPressed || client.field_1724 == null
                || !(ClientHooks.getCurrentScreen() instanceof net.minecraft.class_465<?> screen)) {
            return;
        }

        // Holding shift with the key clears every lock.
        if (HeldKeys.isHeld("key.keyboard.left.shift") || HeldKeys.isHeld("key.keyboard.right.shift")) {
            // Nothing is saved and no message is sent when no slot was locked.
            if (!getLockedSlots().isEmpty()) {
                lockedSlots.clear();
                saveLockedSlots();
                ClientHooks.sendPlayerMessage(net.minecraft.class_2561.method_43470("Item lock: every slot is unlocked.")
                        .method_27692(net.minecraft.class_124.field_1080));
            }
            return;
        }

        int index = slotIndexOf(((dev.amethyst.client.mixin.ContainerSlotAccessor) screen).amethyst$hoveredSlot(),
                client.field_1724);
        if (index < 0) return;

        // getLockedSlots returns the cached set itself, so the flip changes lockedSlots, which
        // saveLockedSlots then writes out.
        getLockedSlots().flip(index);
        saveLockedSlots();
    }

    // ---- Enforcement: the click never reaches the screen handler ----

    /**
     * Called for every slot action. Returns true when the click must be cancelled.
     */
    public static boolean shouldCancelClick(int slotId, int button, String actionName,
                                            net.minecraft.class_1657 player) {
        ItemLockModule module = getInstance();
        if (module == null || player == null) return false;
        net.minecraft.class_1703 handler = player.field_7512;

        // Double-press drop: what the click would throw.
        if (module.doubleDropSetting.booleanValue() && !module.hotbarOnlySetting.booleanValue()) {
            // Double-press handling runs before the lock checks. A confirmed second press still
            // falls through, so a locked slot stays protected either way.
            boolean throwSlot = "THROW".equals(actionName) && slotId >= 0 && slotId < handler.field_7761.size()
                    && handler.field_7761.get(slotId).method_7681();
            // slotId -999 with PICKUP is a click outside the slots that drops the cursor stack. It
            // only counts when the cursor is not empty.
            boolean throwHeld = "PICKUP".equals(actionName) && slotId == -999
                    && !handler.method_34255().method_7960();
            // Screen drops are keyed from 1000 up, apart from the hotbar presses (0-8).
            if ((throwSlot || throwHeld) && module.registerDropPress(2000 + slotId)) {
                return true;
            }
        }

        // Skips the per-slot checks when there is nothing to enforce.
        if (!module.lockSlotsSetting.booleanValue() || module.getLockedSlots().isEmpty()) return false;

        // An out-of-range slotId gives a null slot, which slotIndexOf maps to -1 (not locked).
        int clicked = slotIndexOf(slotId >= 0 && slotId < handler.field_7761.size()
                ? handler.field_7761.get(slotId) : null, player);
        // Cloning from a locked slot (creative middle-click) only copies, nothing leaves.
        if (module.isSlotLocked(clicked) && !"CLONE".equals(actionName)) return true;
        // Swapping a locked slot onto another (hotbar key) would displace it.
        if ("SWAP".equals(actionName) && ((button >= 0 && button <= 8 && module.isSlotLocked(button))
                || (button == 40 && module.isSlotLocked(40)))) return true;
        // Double-click pulls matching items to the cursor and drains locked slots.
        if ("PICKUP_ALL".equals(actionName)) {
            // One locked slot holding a stack that matches the cursor cancels the whole
            // double-click.
            for (net.minecraft.class_1735 slot : handler.field_7761) {
                if (module.isSlotLocked(slotIndexOf(slot, player)) && slot.method_7681()
                        && net.minecraft.class_1799.method_31577(slot.method_7677(), handler.method_34255())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- Enforcement: drops without an open screen ----

    /**
     * Drop of the held stack: returns true when the selected slot is locked or the
     * double-press drop still waits for its second press.
     */
    public static boolean isHeldSlotLocked(net.minecraft.class_1657 player) {
        ItemLockModule module = getInstance();
        if (module == null || player == null) return false;
        int selectedSlot = player.method_31548().method_67532();
        // The lock is checked first, so a locked slot never arms a pending drop.
        if (module.isSlotLocked(selectedSlot)) return true;
        return module.doubleDropSetting.booleanValue() && !player.method_6047().method_7960()
                && module.registerDropPress(selectedSlot);
    }

    /** True when the selected hotbar slot or the offhand is locked. */
    public static boolean isSelectedOrOffhandLocked(net.minecraft.class_1657 player) {
        ItemLockModule module = getInstance();
        return module != null && player != null
                && (module.isSlotLocked(player.method_31548().method_67532())
                || module.isSlotLocked(40));
    }

    // ---- Rendering: padlock icons and the double-press hint ----

    public static void renderScreen(net.minecraft.class_437 screen, dev.amethyst.client.render.DrawContext drawContext,
                                    int mouseX, int mouseY) {
        ItemLockModule module = getInstance();
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (module == null || client.field_1724 == null || !(screen instanceof net.minecraft.class_465<?> inventory)) {
            return;
        }

        // Only a pending drop from a screen click shows its hint here.
        if (module.isDoublePressPending() && module.pendingDropSlot >= 1000) {
            String hint = getDropHint();
            // The hint is centred horizontally on the cursor, 20 px above it.
            drawContext.drawString(hint, mouseX - drawContext.textWidth(hint) / 2, mouseY - 20, 0xFFE6D9FF, true);
        }

        if (!module.lockSlotsSetting.booleanValue() || module.getLockedSlots().isEmpty()) return;
        dev.amethyst.client.mixin.ContainerSlotAccessor accessor =
                (dev.amethyst.client.mixin.ContainerSlotAccessor) inventory;
        int left = accessor.amethyst$leftPos();
        int top = accessor.amethyst$topPos();
        for (net.minecraft.class_1735 slot : inventory.method_17577().field_7761) {
            if (!module.isSlotLocked(slotIndexOf(slot, client.field_1724))) continue;
            int x = left + slot.field_7873;
            int y = top + slot.field_7872;
            // Tints the 16x16 item area. The 6 px wide padlock at x + 10 ends exactly at the
            // slot's right edge.
            drawContext.fill(x, y, x + 16, y + 16, 0x309A5CF0);
            drawPadlock(drawContext, x + 10, y);
        }
    }

    public static void renderHud(dev.amethyst.client.render.DrawContext drawContext) {
        ItemLockModule module = getInstance();
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // The hotbar hint and icons are drawn only when no screen is open.
        if (module == null || client.field_1724 == null
                || ClientHooks.getCurrentScreen() != null) {
            return;
        }
        // Only hotbar presses (0-8) are hinted here. Pending screen drops show their hint in
        // renderScreen instead.
        if (module.isDoublePressPending() && module.pendingDropSlot >= 0 && module.pendingDropSlot < 9) {
            String hint = getDropHint();
            drawContext.drawString(hint, (drawContext.getScreenWidth() - drawContext.textWidth(hint)) / 2,
                    drawContext.getScreenHeight() - 59, 0xFFE6D9FF, true);
        }

        if (!module.lockSlotsSetting.booleanValue() || !module.hotbarIconsSetting.booleanValue()
                || module.getLockedSlots().isEmpty()) return;
        // Hotbar geometry: 182 px wide, centred, with 20 px per slot. With a screen width of 427,
        // left = 213 - 91 + 1 = 123, and slot 4's padlock sits at x = 123 + 80 + 14 = 217.
        int left = drawContext.getScreenWidth() / 2 - 91 + 1;
        int top = drawContext.getScreenHeight() - 22 + 2;
        for (int index = 0; index < 9; index++) {
            if (module.isSlotLocked(index)) drawPadlock(drawContext, left + 20 * index + 14, top);
        }
    }

    /** A small pixel-art padlock: dark body and shackle, light face. */
    private static void drawPadlock(dev.amethyst.client.render.DrawContext drawContext, int x, int y) {
        // The padlock fills a 6x7 px box starting at (x, y).
        final int steel = 0xFF1A0F2E;
        final int tumbler = 0xFFC9A6FF;
        drawContext.fill(x, y + 2, x + 6, y + 7, steel);          // body
        drawContext.fill(x + 1, y, x + 5, y + 1, steel);          // shackle top
        drawContext.fill(x + 1, y + 1, x + 2, y + 3, steel);      // shackle left leg
        drawContext.fill(x + 4, y + 1, x + 5, y + 3, steel);      // shackle right leg
        drawContext.fill(x + 1, y + 3, x + 5, y + 6, tumbler);    // tumbler face
        drawContext.fill(x + 2, y + 1, x + 4, y + 2, tumbler);    // tumbler top
        drawContext.fill(x + 3, y + 4, x + 4, y + 5, steel);      // keyhole
    }
}
