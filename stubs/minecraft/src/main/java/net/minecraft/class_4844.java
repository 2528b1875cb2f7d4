package net.minecraft;

/** Stand-in for Minecraft's class_4844 (PlayerEntityModel helper): plain state, no game logic. */
public class class_4844 {
        /** toIntArray */
        public static int[] method_26275(java.util.UUID uuid) {
            long most = uuid.getMostSignificantBits();
            long least = uuid.getLeastSignificantBits();
            return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
        }
}
