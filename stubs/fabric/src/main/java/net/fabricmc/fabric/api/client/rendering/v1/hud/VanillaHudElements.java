package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

/** Stand-in for Fabric API's VanillaHudElements: ids of the vanilla HUD layers the mod refers to, in vanilla order. */
public final class VanillaHudElements {
    public static final class_2960 CROSSHAIR = class_2960.method_60656("crosshair");
    public static final class_2960 FOOD_BAR = class_2960.method_60656("food_bar");
    public static final class_2960 STATUS_EFFECTS = class_2960.method_60656("status_effects");
    public static final class_2960 BOSS_BAR = class_2960.method_60656("boss_bar");
    public static final class_2960 SCOREBOARD = class_2960.method_60656("scoreboard");
    public static final class_2960 PLAYER_LIST = class_2960.method_60656("player_list");

    static final class_2960[] ORDER = {CROSSHAIR, FOOD_BAR, STATUS_EFFECTS, BOSS_BAR, SCOREBOARD, PLAYER_LIST};

    private VanillaHudElements() {
    }
}
