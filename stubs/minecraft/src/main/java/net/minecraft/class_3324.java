package net.minecraft;

/** Stand-in for Minecraft's class_3324 (PlayerManager): the server's players by uuid. */
public class class_3324 {
    public final java.util.Map<java.util.UUID, class_3222> players = new java.util.HashMap<>();

    /** getPlayer(uuid), or null */
    public class_3222 method_14602(java.util.UUID uuid) {
        return players.get(uuid);
    }
}
