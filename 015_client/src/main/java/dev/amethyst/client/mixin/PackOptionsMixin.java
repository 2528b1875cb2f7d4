/*
 * Turns the pack-selection screen class_5375 into a ResourcePackScreens.PackToggleHost, so the
 * helper can read the screen's toggles and both pack lists and press options through it. Buttons
 * are built at the end of method_25426 and placed again after each method_48640 layout pass.
 * Around method_25419 the enabled pack ids are snapshotted at HEAD and compared at TAIL, so the
 * two close hooks work as a pair.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.background.ResourcePackScreens;
import dev.amethyst.client.modules.OverlayTweaks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_350;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_521;
import net.minecraft.class_5375;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds per-option toggle buttons below a pack list of the resource-pack {@link class_5375}, and reloads resources on close when the
 * toggle state changed while the enabled packs did not.
 */
@Mixin(class_5375.class)
abstract class PackOptionsMixin extends class_437 implements ResourcePackScreens.PackToggleHost {
    @Shadow private class_521 field_25472;
    @Shadow private class_521 field_25473;
    @Shadow @Final private Path field_25474;
    @Shadow private void method_29680() {}

    /**
     * Rebuilt on every init; the same buttons are also registered with the screen through
     * method_37063, and this list only tracks them for placement.
     */
    @Unique
    private final List<class_4185> amethyst$buttons = new ArrayList<>();
    /**
     * Non-null only between the HEAD and TAIL hooks of one method_25419 call on the active pack
     * path; null tells the TAIL hook to do nothing.
     */
    @Unique
    private List<String> amethyst$idsAtClose;

    protected PackOptionsMixin(class_2561 title) { super(title); }

    @Override public boolean amethyst$resourcePacks() { return ResourcePackScreens.isActivePackPath(field_25474); }
    @Override public List<class_4185> amethyst$toggles() { return amethyst$buttons; }
    /**
     * A new list on each call, with field_25472 first and field_25473 second.
     */
    @Override public List<class_350<?>> amethyst$lists() {
        List<class_350<?>> lists = new ArrayList<>(2);
        lists.add(field_25472);
        lists.add(field_25473);
        return lists;
    }
    /**
     * method_29680 runs only when toggleOption returns true.
     */
    @Override public void amethyst$press(int option) {
        if (ResourcePackScreens.toggleOption(option)) method_29680();
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void amethyst$addToggles(CallbackInfo ci) {
        // Cleared first so repeated inits on the same screen do not pile up stale buttons in the
        // list.
        amethyst$buttons.clear();
        if (!amethyst$resourcePacks()) return;

        for (int option = 0; option < ResourcePackScreens.toggleLabels.length; option++) {
            final int o = option;
            // Each lambda captures the copy o, because the loop variable option changes; the width
            // comes from toggleLabelWidth and the height is 12.
            class_4185 toggle = class_4185.method_46430(class_2561.method_43473(), press -> amethyst$press(o))
                    .method_46434(0, 0, ResourcePackScreens.toggleLabelWidth(field_22793, option), 12).method_46431();
            toggle.method_25350(0f);
            amethyst$buttons.add(method_37063(toggle));
        }
        amethyst$place();
    }

    /**
     * Shrinks the list by the height the toggles take, keeping its x position.
     */
    @Inject(method = "method_48640", at = @At("TAIL"))
    private void amethyst$makeRoom(CallbackInfo ci) {
        if (field_25473 == null || !amethyst$resourcePacks()) return;

        // Example: a list 200 high with toggleListHeight 40 gives room 160 and is shrunk; if less
        // than 48 would remain, the list keeps its height and amethyst$place may then hide the
        // toggles.
        int room = field_25473.method_25364() - ResourcePackScreens.toggleListHeight;
        if (room >= 48) {
            int scroll = field_25473.method_46426();
            // The x position from method_46426 is saved before method_57714 and put back with
            // method_46421 after it.
            field_25473.method_57714(field_25473.method_25368(), room, field_25473.method_46427());
            field_25473.method_46421(scroll);
        }
        amethyst$place();
    }

    @Unique
    private void amethyst$place() {
        // With no list yet, the buttons keep their 0,0 origin until a later call.
        if (field_25473 == null) return;
        // Shown only while the toggles stay above the other list's bottom edge.
        boolean visible = field_25472 == null
                || field_25473.method_55443() + ResourcePackScreens.toggleListHeight - 2 <= field_25472.method_55443();
        // Buttons start 4 right of the list and 5 below its method_55443 edge, stacked 14 apart,
        // so the third sits at y + 28 and 12-high buttons leave a 2-pixel gap.
        int x = field_25473.method_46426() + 4;
        int y = field_25473.method_55443() + 5;
        for (int i = 0; i < amethyst$buttons.size(); i++) {
            class_4185 b = amethyst$buttons.get(i);
            b.method_46421(x);
            b.method_46419(y + i * 14);
            // One visibility value is applied to every button, so the toggles show all together or
            // not at all.
            b.field_22764 = visible;
        }
    }

    /**
     * Snapshot the enabled pack IDs so the close can tell whether they changed.
     */
    @Inject(method = "method_25419", at = @At("HEAD"))
    private void amethyst$beforeClose(CallbackInfo ci) {
        // Copied into a new ArrayList so the snapshot keeps the ids as they were at HEAD.
        amethyst$idsAtClose = amethyst$resourcePacks() ? new ArrayList<>(class_310.method_1551().method_1520().method_29210()) : null;
    }

    /**
     * Clears the pack previews; when the glass state changed, remembers it and reloads resources unless the enabled packs changed.
     */
    @Inject(method = "method_25419", at = @At("TAIL"))
    private void amethyst$afterClose(CallbackInfo ci) {
        if (amethyst$idsAtClose == null) return;
        ResourcePackScreens.clearPreviews();
        if (OverlayTweaks.glassModeChanged()) {
            // ArrayList.equals compares element by element, so reordering the same packs also
            // counts as a change and skips the reload below.
            boolean done = !amethyst$idsAtClose.equals(new ArrayList<>(class_310.method_1551().method_1520().method_29210()));
            OverlayTweaks.rememberGlassState();
            if (!done) class_310.method_1551().method_1521();
        }
        // Reset so a later close cannot reuse this snapshot.
        amethyst$idsAtClose = null;
    }
}
