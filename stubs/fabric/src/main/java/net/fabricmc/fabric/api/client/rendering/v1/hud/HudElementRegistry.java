/*
 * Only attach-after and replace exist; Fabric API also has attachElementFirst, attachElementLast,
 * attachElementBefore and removeElement.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers. The vanilla layers start as the game's own
 * (the player list; the others draw nothing); the host renders {@link #layers()} in order each frame.
 */
public final class HudElementRegistry {
    private static final List<class_2960> ORDER = new ArrayList<>();
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // Every vanilla layer here draws nothing except the player list, unlike Fabric API, where
        // each draws its own part of the vanilla HUD.
        for (class_2960 id : VanillaHudElements.ORDER) {
            ORDER.add(id);
            ELEMENTS.put(id, id == VanillaHudElements.PLAYER_LIST
                    ? (context, tickCounter) -> class_310.method_1551().field_1705.renderPlayerList(context, tickCounter)
                    : (context, tickCounter) -> { });
        }
    }

    private HudElementRegistry() {
    }

    public static synchronized void attachElementAfter(class_2960 afterThis, class_2960 id, HudElement element) {
        checkNew(id, element);
        int at = ORDER.indexOf(afterThis);
        if (at < 0) throw new IllegalArgumentException("No HUD element " + afterThis);
        ORDER.add(at + 1, id);
        ELEMENTS.put(id, element);
    }

    public static synchronized void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        HudElement replaced = replacer.apply(old);
        if (replaced == null) throw new NullPointerException("replacement for " + id);
        ELEMENTS.put(id, replaced);
    }

    /** Host side: the layers in render order. */
    public static synchronized List<Map.Entry<class_2960, HudElement>> layers() {
        List<Map.Entry<class_2960, HudElement>> out = new ArrayList<>();
        for (class_2960 id : ORDER) out.add(Map.entry(id, ELEMENTS.get(id)));
        return out;
    }

    private static void checkNew(class_2960 id, HudElement element) {
        if (element == null) throw new NullPointerException("element");
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
    }
}
