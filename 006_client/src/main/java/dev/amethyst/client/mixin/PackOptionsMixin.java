/*
 * Adds a column of toggle buttons under the selected pack list, but only on the screen whose pack
 * directory is the resource-pack one, and shortens that list to make room. init builds the buttons
 * and repositionElements resizes the list; both end in amethyst$place, and all three share
 * amethyst$buttons. The onClose head hook records the selected pack ids and the tail hook compares
 * them to decide whether a resource reload is still needed.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.loading.ResourcePackToggles;
import dev.amethyst.client.visual.OverlayTweaks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/*
 * Adds the resource-pack toggles below the selected pack list and reloads
 * resources on close when needed.
 */
@Mixin(PackSelectionScreen.class)
abstract class PackOptionsMixin extends Screen implements ResourcePackToggles.ResourcePackHooks {

    @Shadow
    private TransferableSelectionList availablePackList;

    @Shadow
    private TransferableSelectionList selectedPackList;

    @Shadow
    @Final
    private Path packDir;

    @Shadow
    private void reload() {
    }

    /**
     * Buttons from the latest init, in label order, so a button's list position equals the toggle
     * index it passes to amethyst$press.
     */
    @Unique
    private final List<Button> amethyst$buttons = new ArrayList<>();

    protected PackOptionsMixin(Component title) {
        super(title);
    }

    @Override
    public boolean amethyst$resourcePacks() {
        // Every toggle step checks this first, so data-pack and other pack screens get no buttons,
        // no resizing and no close handling.
        return ResourcePackToggles.isResourcePackDirectory(packDir);
    }

    @Override
    public List<Button> amethyst$toggles() {
        return amethyst$buttons;
    }

    @Override
    public List<AbstractSelectionList<?>> amethyst$lists() {
        // A new list on each call, the available list first and the selected list second.
        final List<AbstractSelectionList<?>> lists = new ArrayList<>(2);
        lists.add(availablePackList);
        lists.add(selectedPackList);
        return lists;
    }

    @Override
    public void amethyst$press(int index) {
        // The screen's pack lists are rebuilt only when flipToggle returns true.
        if (ResourcePackToggles.flipToggle(index)) reload();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void amethyst$addToggles(CallbackInfo ci) {
        // init can run again on the same screen, for example after a resize, so the old buttons
        // are dropped before new ones are added.
        amethyst$buttons.clear();
        if (!amethyst$resourcePacks()) return;
        for (int i = 0; i < ResourcePackToggles.toggleLabels.length; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int index = i;
            final Button button = Button.builder(Component.empty(), pressed -> amethyst$press(index))
                    .bounds(0, 0, ResourcePackToggles.toggleWidth(font, i), 12).build();
            // At zero alpha the button draws nothing visible but stays a widget that takes clicks.
            button.setAlpha(0.0F);
            // addRenderableWidget returns its argument, so the same button is registered with the
            // screen and kept in the list.
            amethyst$buttons.add(addRenderableWidget(button));
        }
        amethyst$place();
    }

    @Inject(method = "repositionElements", at = @At("TAIL"))
    private void amethyst$makeRoom(CallbackInfo ci) {
        if (selectedPackList == null || !amethyst$resourcePacks()) return;
        // Example: a list 200 high with togglesHeight 60 gives 140; the list is shortened only
        // when the result is at least 48.
        final int shorter = selectedPackList.getHeight() - ResourcePackToggles.togglesHeight;
        if (shorter >= 48) {
            final int x = selectedPackList.getX();
            // updateSizeAndPosition takes no x, so x is saved before and set back after.
            selectedPackList.updateSizeAndPosition(selectedPackList.getWidth(), shorter, selectedPackList.getY());
            selectedPackList.setX(x);
        }
        // Runs even when the list was not shortened, so the buttons always follow the list's
        // current bottom.
        amethyst$place();
    }

    /** Lays the toggles out in a column under the selected list. */
    @Unique
    private void amethyst$place() {
        if (selectedPackList == null) return;
        // The toggles are hidden when they would reach past the available list.
        final boolean under = availablePackList == null
                || selectedPackList.getBottom() + ResourcePackToggles.togglesHeight - 2 <= availablePackList.getBottom();
        final int left = selectedPackList.getX() + 4;
        // Buttons start 5 below the list, each 12 high and 14 apart, leaving a 2 gap between rows.
        final int top = selectedPackList.getBottom() + 5;
        for (int i = 0; i < amethyst$buttons.size(); i++) {
            final Button button = amethyst$buttons.get(i);
            button.setX(left);
            button.setY(top + i * 14);
            button.visible = under;
        }
    }

    /**
     * Null means no ids were recorded; only the resource-pack screen sets it.
     */
    @Unique
    private List<String> amethyst$idsAtClose;

    /** Records the selected pack ids before the screen closes. */
    @Inject(method = "onClose", at = @At("HEAD"))
    private void amethyst$beforeClose(CallbackInfo ci) {
        amethyst$idsAtClose = amethyst$resourcePacks()
                ? new ArrayList<>(Minecraft.getInstance().getResourcePackRepository().getSelectedIds()) : null;
    }

    /** After closing, clears the toggle state and reloads resources when the
     *  glass setting needs it. */
    @Inject(method = "onClose", at = @At("TAIL"))
    private void amethyst$afterClose(CallbackInfo ci) {
        // Null here means the head hook did not run for the resource-pack screen, so nothing is
        // cleared or reloaded.
        if (amethyst$idsAtClose == null) return;
        ResourcePackToggles.clearPreviewCache();
        if (!OverlayTweaks.glassNeedsReload()) {
            amethyst$idsAtClose = null;
            return;
        }
        // List equality is by element and order, so a reordering of the same packs also counts as
        // a change.
        final boolean repacked = !amethyst$idsAtClose.equals(
                new ArrayList<>(Minecraft.getInstance().getResourcePackRepository().getSelectedIds()));
        OverlayTweaks.rememberGlassState();
        // Reload here only when the selection is unchanged; a changed
        // selection is reloaded by closing the screen.
        if (!repacked) Minecraft.getInstance().reloadResourcePacks();
        // Cleared so a later close cannot compare against stale ids.
        amethyst$idsAtClose = null;
    }
}
