package dev.amethyst.client.chat2;

import dev.amethyst.client.mixin.ContainerSlotAccessor;

import java.util.BitSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import dev.amethyst.client.ui.ChatOverlay;
import dev.amethyst.client.config.ClientState;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.KeySetting;
import dev.amethyst.client.config.settings.SliderSetting;
import dev.amethyst.client.config.settings.TextSetting;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.loading.KeyUtil;

public final class ItemLock extends Feature {
    public static final FeatureInfo info = new FeatureInfo("item_lock", "Items",
            "Keep items you don't mean to lose: lock slots, or make dropping take two presses.",
            Category.UTILITY, false, false);

    /// Number of player inventory slots, armour and offhand included.
    private static final int slotCount = 41;

    private final BooleanSetting lockSlotsSetting = addSetting(new BooleanSetting("lock_slots", "Lock slots", true));
    private final KeySetting lockKey = (KeySetting) addSetting(new KeySetting("lock_key",
            "Lock key (in an inventory)", "key.keyboard.l")).visibleWhen(lockSlotsSetting::getValue);
    private final BooleanSetting hotbarIcons = (BooleanSetting) addSetting(new BooleanSetting(
            "hotbar_icons", "Padlocks on the hotbar", true)).visibleWhen(lockSlotsSetting::getValue);

    private final BooleanSetting doubleDrop = addSetting(new BooleanSetting("double_drop",
            "Double-press to drop", false));
    private final SliderSetting doubleDropTime = (SliderSetting) addSetting(new SliderSetting(
            "double_drop_time", "Time for the second press", 0.3, 0.1, 1.0, 0.05, " s"))
            .visibleWhen(doubleDrop::getValue);
    private final BooleanSetting hotbarOnly = (BooleanSetting) addSetting(new BooleanSetting("hotbar_only",
            "Hotbar only (not in inventories)", false)).visibleWhen(doubleDrop::getValue);

    // Player inventory slot indices (hotbar 0-8, main 9-35, armour 36-39,
    // offhand 40), stored comma separated.
    private final TextSetting lockedSlots = (TextSetting) addSetting(new TextSetting("locked",
            "Locked slots", "", 200)).visibleWhen(() -> false);
    /**
     * Parsed form of lockedSlots. lockedSource is the text it was parsed from, null until the
     * first parse.
     */
    private final BitSet lockedSet = new BitSet(slotCount);
    private String lockedSource;
    private boolean lockKeyHeld;
    /**
     * Starts at NO_SLOT's value, so nothing is armed. Holds hotbar slot 0-8 for drop key presses,
     * or 2000 + menu slot for container drops, which makes an outside-window drop 1001.
     */
    private int lastDropSlot = Integer.MIN_VALUE;
    private long lastDropTime;

    private static final int NO_SLOT = Integer.MIN_VALUE;

    public ItemLock() {
        super(info);
    }

    private static ItemLock getActive() {
        var entry = FeatureRegistry.get(info.getId());
        return entry != null && entry.getLoaded() instanceof ItemLock lock && lock.isEnabled() ? lock : null;
    }

    private BitSet lockedSlotSet() {
        String text = lockedSlots.getText();
        // Reparsed only when the stored text changed, e.g. after the config was loaded or edited.
        if (!text.equals(lockedSource)) {
            lockedSet.clear();
            for (String piece : text.split(",")) {
                try {
                    int index = Integer.parseInt(piece.trim());
                    // Bad pieces and indices outside 0-40 are dropped; empty text gives an empty
                    // set.
                    if (index >= 0 && index < slotCount) lockedSet.set(index);
                } catch (NumberFormatException ignored) {
                }
            }
            lockedSource = text;
        }
        return lockedSet;
    }

    private void saveLockedSlots() {
        StringBuilder text = new StringBuilder();
        // Written in ascending order, e.g. {0, 8, 40} becomes "0,8,40".
        for (int index = lockedSet.nextSetBit(0); index >= 0; index = lockedSet.nextSetBit(index + 1)) {
            if (!text.isEmpty()) text.append(',');
            text.append(index);
        }
        lockedSlots.setValue(text.toString());
        // Matching the cache to the new text avoids a reparse on the next read.
        lockedSource = lockedSlots.getText();
        ClientState.save();
    }

    /**
     * Returns the player inventory index, not the menu index. Null or foreign slots give -1, which
     * isLocked rejects.
     */
    private static int slotIndex(Slot slot, Player player) {
        // Only slots backed by the player's own inventory count.
        return slot == null || slot.container != player.getInventory()
                ? -1 : slot.getContainerSlot();
    }

    private boolean isLocked(int slot) {
        return lockSlotsSetting.getValue() && slot >= 0 && slot < slotCount
                && lockedSlotSet().get(slot);
    }

    /// Returns true to hold back a drop. The first press arms it for this
    /// slot; a second press on the same slot within the set time goes through.
    private boolean registerDropPress(int slot) {
        long now = System.currentTimeMillis();
        // Example: 0.3 s gives a 300 ms window.
        long window = Math.round(doubleDropTime.getValue() * 1000);
        // A press on a different slot re-arms for that slot instead of passing through.
        if (slot == lastDropSlot && now - lastDropTime <= window) {
            // The second press disarms, so the next press arms again.
            lastDropSlot = NO_SLOT;
            return false;
        }
        lastDropSlot = slot;
        lastDropTime = now;
        return true;
    }

    private boolean isAwaitingSecondPress() {
        return lastDropSlot != NO_SLOT
                && System.currentTimeMillis() - lastDropTime
                <= Math.round(doubleDropTime.getValue() * 1000);
    }

    private static String dropHint() {
        return "Press " + Minecraft.getInstance().options.keyDrop.getTranslatedKeyMessage().getString()
                + " again to drop";
    }

    /// Turns double-press dropping on or off while the feature is on.
    public static void setDoubleDrop(boolean enabled) {
        ItemLock lock = getActive();
        if (lock != null) {
            lock.doubleDrop.setValue(enabled);
            lock.lastDropSlot = NO_SLOT;
        }
    }

    /// Replaces the locked slot set outright.
    public static void setLockedSlots(int... slots) {
        ItemLock lock = getActive();
        if (lock != null) {
            lock.lockedSet.clear();
            // Slots must be 0 or more, since BitSet.set throws on negatives. Values of 41 or more
            // are stored, but isLocked never reports them.
            for (int slot : slots) lock.lockedSet.set(slot);
            lock.saveLockedSlots();
        }
    }

    /// The lock key toggles the hovered slot while an inventory is open;
    /// with shift held it clears every lock.
    @Override
    public void onTick() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean wasHeld = lockKeyHeld;
        // Acts only on the tick the key goes down, so holding it toggles once.
        boolean down = KeyUtil.isKeyDown(lockKey.getValue());
        lockKeyHeld = down;
        if (!down || wasHeld || minecraft.player == null) return;
        var screen = ChatOverlay.currentScreen();
        if (!(screen instanceof AbstractContainerScreen<?> container)) return;
        if (KeyUtil.isKeyDown("key.keyboard.left.shift") || KeyUtil.isKeyDown("key.keyboard.right.shift")) {
            // The message appears only when something was actually unlocked.
            if (!lockedSlotSet().isEmpty()) {
                lockedSet.clear();
                saveLockedSlots();
                ChatOverlay.showMessage(Component.literal("Item lock: every slot is unlocked.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        Slot hoveredSlot = ((ContainerSlotAccessor) container).amethyst$hoveredSlot();
        int index = slotIndex(hoveredSlot, minecraft.player);
        // The cursor is not over a player inventory slot.
        if (index < 0) return;
        lockedSlotSet().flip(index);
        saveLockedSlots();
    }

    /// True to cancel a container click: the first press of a double drop,
    /// clicks on locked slots (middle-click clone excepted), number-key swaps
    /// with a locked hotbar or offhand slot, and double-click gathers that
    /// would take from a locked slot.
    public static boolean shouldCancelClick(int slot, int button, String clickType, Player player) {
        ItemLock lock = getActive();
        if (lock == null || player == null) return false;
        AbstractContainerMenu menu = player.containerMenu;
        // In hotbar-only mode, container drops are not held back.
        if (lock.doubleDrop.getValue() && !lock.hotbarOnly.getValue()) {
            boolean ctrlDrop = "THROW".equals(clickType)
                    && slot >= 0 && slot < menu.slots.size()
                    && menu.slots.get(slot).hasItem();
            // A click outside the window while carrying a stack drops it.
            boolean outsideDrop = "PICKUP".equals(clickType) && slot == -999
                    && !menu.getCarried().isEmpty();
            // The 2000 offset keeps container drop presses from matching a hotbar slot 0-8; the
            // overlays use these ranges to tell them apart.
            if ((ctrlDrop || outsideDrop) && lock.registerDropPress(2000 + slot)) return true;
        }
        // The double-drop check above runs first, so it applies even when no slot is locked.
        if (!lock.lockSlotsSetting.getValue() || lock.lockedSlotSet().isEmpty()) return false;
        // `slot` is a menu index; slotIndex maps it to the inventory index.
        Slot clicked = (slot >= 0 && slot < menu.slots.size()) ? menu.slots.get(slot) : null;
        // Middle-click clone copies the stack without taking from the slot.
        if (lock.isLocked(slotIndex(clicked, player)) && !"CLONE".equals(clickType)) return true;
        // SWAP's `button` is the hotbar key 0-8 (or the offhand key 40).
        if ("SWAP".equals(clickType)) {
            if (button >= 0 && button <= 8 && lock.isLocked(button)) return true;
            if (button == 40 && lock.isLocked(40)) return true;
        }
        // Double-click gathers every same-item stack into the cursor -- if
        // even one of those source slots is locked, eat the whole gather.
        if ("PICKUP_ALL".equals(clickType)) {
            for (Slot other : menu.slots) {
                if (lock.isLocked(slotIndex(other, player)) && other.hasItem()
                        && ItemStack.isSameItemSameComponents(other.getItem(), menu.getCarried())) {
                    return true;
                }
            }
        }
        return false;
    }

    /// True to cancel a drop key press: the selected slot is locked, or
    /// double-press dropping holds back the first press.
    public static boolean shouldCancelDrop(Player player) {
        ItemLock lock = getActive();
        if (lock == null || player == null) return false;
        int held = player.getInventory().getSelectedSlot();
        // A locked slot cancels every press. registerDropPress runs only for unlocked slots that
        // hold an item, so empty-hand presses never arm.
        return lock.isLocked(held)
                || lock.doubleDrop.getValue() && !player.getMainHandItem().isEmpty()
                && lock.registerDropPress(held);
    }

    /// Whether the selected hotbar slot or the offhand slot is locked.
    public static boolean isHeldLocked(Player player) {
        ItemLock lock = getActive();
        return lock != null && player != null
                && (lock.isLocked(player.getInventory().getSelectedSlot()) || lock.isLocked(40));
    }

    // ---- overlays --------------------------------------------------

    /// Draws the drop hint by the cursor and padlocks over the locked slots
    /// of a container screen.
    public static void renderContainerOverlay(Screen screen, GuiDrawer drawer, int mouseX, int mouseY) {
        ItemLock lock = getActive();
        Minecraft minecraft = Minecraft.getInstance();
        if (lock == null || minecraft.player == null
                || !(screen instanceof AbstractContainerScreen<?> container)) return;
        // 1000 and up means a container drop armed it: 2000 + slot, or 1001 for outside the
        // window.
        if (lock.isAwaitingSecondPress() && lock.lastDropSlot >= 1000) {
            String hint = dropHint();
            drawer.drawText(hint, mouseX - drawer.getTextWidth(hint) / 2, mouseY - 20, 0xFFE6D9FF, true);
        }
        if (!lock.lockSlotsSetting.getValue() || lock.lockedSlotSet().isEmpty()) return;
        ContainerSlotAccessor geometry = (ContainerSlotAccessor) container;
        int originX = geometry.amethyst$leftPos();
        int originY = geometry.amethyst$topPos();
        for (Slot slot : container.getMenu().slots) {
            if (!lock.isLocked(slotIndex(slot, minecraft.player))) continue;
            int x = originX + slot.x;
            int y = originY + slot.y;
            // Translucent tint over the 16x16 slot, with the padlock in its top-right corner (10 +
            // 6 = 16).
            drawer.fillRect(x, y, x + 16, y + 16, 0x309A5CF0);
            drawPadlock(drawer, x + 10, y);
        }
    }

    /// With no screen open: the drop hint above the hotbar while a hotbar
    /// drop is armed, and padlocks on the locked hotbar slots.
    public static void renderHotbarOverlay(GuiDrawer drawer) {
        ItemLock lock = getActive();
        Minecraft minecraft = Minecraft.getInstance();
        if (lock == null || minecraft.player == null || ChatOverlay.currentScreen() != null) return;
        // Only hotbar drop presses (slots 0-8) show the hint here.
        if (lock.isAwaitingSecondPress() && lock.lastDropSlot >= 0 && lock.lastDropSlot < 9) {
            String hint = dropHint();
            drawer.drawText(hint, (drawer.getScaledWidth() - drawer.getTextWidth(hint)) / 2,
                    drawer.getScaledHeight() - 59, 0xFFE6D9FF, true);
        }
        if (!lock.lockSlotsSetting.getValue() || !lock.hotbarIcons.getValue() || lock.lockedSlotSet().isEmpty()) return;
        // The hotbar is 182 px wide and centred. For example, slot 2's padlock sits at barX + 1 +
        // 40 + 14 = barX + 55.
        int barX = drawer.getScaledWidth() / 2 - 91;
        int barY = drawer.getScaledHeight() - 22;
        for (int slot = 0; slot < 9; slot++) {
            if (lock.isLocked(slot)) {
                drawPadlock(drawer, barX + 1 + 20 * slot + 14, barY + 2);
            }
        }
    }

    /// 6x7 padlock: dark outline, light body.
    private static void drawPadlock(GuiDrawer drawer, int x, int y) {
        int dark = 0xFF1A0F2E;
        int light = 0xFFC9A6FF;
        drawer.fillRect(x, y + 2, x + 6, y + 7, dark);          // body outline
        drawer.fillRect(x + 1, y, x + 5, y + 1, dark);          // shackle top
        drawer.fillRect(x + 1, y + 1, x + 2, y + 3, dark);      // left leg
        drawer.fillRect(x + 4, y + 1, x + 5, y + 3, dark);      // right leg
        drawer.fillRect(x + 1, y + 3, x + 5, y + 6, light);     // body
        drawer.fillRect(x + 2, y + 1, x + 4, y + 2, light);     // inside of the shackle
        drawer.fillRect(x + 3, y + 4, x + 4, y + 5, dark);      // keyhole
    }
}
