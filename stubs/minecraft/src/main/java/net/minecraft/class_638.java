package net.minecraft;

/** Stand-in for Minecraft's class_638 (ClientWorld): plain state, no game logic. */
public class class_638 extends class_1937 {
        /** The level properties (time of day). */
        public final class_5271 properties = new class_5271();
        /** addSyncedBlockEvent(pos, block, type, data) */
        public void method_8427(class_2338 pos, class_2248 block, int type, int data) {
        }
    public Iterable<class_1297> method_18112() {
        return entities;
    }
    /** The players in this world (the host fills it; also list them in entities). */
    public final java.util.List<class_742> players = new java.util.ArrayList<>();
    public java.util.List<class_742> method_18456() {
        return players;
    }
    /** ClientWorld.Properties */
    public static class class_5271 {
        /** timeOfDay (the host sets it) */
        public long timeOfDay;
        /** getTimeOfDay */
        public long method_217() {
            return timeOfDay;
        }
    }
}
