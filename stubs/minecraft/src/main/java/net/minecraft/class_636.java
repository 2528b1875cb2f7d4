package net.minecraft;

/** Stand-in for Minecraft's class_636 (ClientPlayerInteractionManager): plain state, no game logic. */
public class class_636 {
    /** attackEntity(player, target): the player's attack cooldown starts again. */
    public void method_2918(class_1657 player, class_1297 target) {
        player.attackCooldownProgress = 0;
    }
    /** The slot clicks sent to the server, "SLOT ACTION" each. */
    public final java.util.List<String> slotClicks = new java.util.ArrayList<>();
    /** clickSlot(syncId, slotId, button, actionType, player) */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        slotClicks.add(slotId + " " + actionType);
    }
    /** False in spectator and creative. */
    public boolean statusBars = true;
    /** hasStatusBars */
    public boolean method_2908() {
        return statusBars;
    }
}
