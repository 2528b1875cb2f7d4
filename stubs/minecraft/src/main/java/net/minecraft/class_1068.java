package net.minecraft;

/** Stand-in for Minecraft's class_1068 (DefaultSkinHelper): plain state, no game logic. */
public class class_1068 {
        /** getSkinTextures(UUID): the default skin, one plain entry per UUID. */
        public static class_8685 method_4648(java.util.UUID uuid) {
            return new class_8685();
        }
}
