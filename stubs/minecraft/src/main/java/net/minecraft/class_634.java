package net.minecraft;

/** Stand-in for Minecraft's class_634 (ClientPlayNetworkHandler): plain state, no game logic. */
public class class_634 {
        /** getPlayerList: the tab-list entries. */
        public java.util.Collection<class_640> method_2880() {
            return playerList.values();
        }
    public java.util.Collection<class_640> method_45732() {
        return playerList.values();
    }
    /** Every chat message sent, in order. */
    public final java.util.List<String> sentMessages = new java.util.ArrayList<>();
    /** sendChatMessage */
    public void method_45729(String message) {
        sentMessages.add(message);
    }
    /** onPlaySound */
    public void method_11146(class_2767 packet) {
    }
    /** onGameStateChange */
    public void method_11085(class_2668 packet) {
    }
    /** onBlockEntityUpdate */
    public void method_11094(class_2622 packet) {
    }
    /** onEntityStatus: a used totem (35) of the player floats up in front of the view. */
    public void method_11148(class_2663 packet) {
        class_310 client = class_310.method_1551();
        class_1297 entity = packet.method_11469(client.field_1687);
        if (entity != null && packet.method_11470() == 35 && entity == client.field_1724) {
            client.field_1773.method_3189(new class_1799(class_1802.field_8288));
        }
    }
    public void method_45730(String command) {
    }
    public final java.util.Map<java.util.UUID, class_640> playerList = new java.util.HashMap<>();
    public class_640 method_2871(java.util.UUID uuid) {
        return playerList.get(uuid);
    }
}
