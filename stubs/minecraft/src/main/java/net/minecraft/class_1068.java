package net.minecraft;

/** Stand-in for Minecraft's class_1068 (DefaultSkinHelper): plain state, no game logic. */
public class class_1068 {
        /** getSkinTextures(UUID): the default skin (here always Steve's, wide arms), as the game never lacks a body texture. */
        public static class_8685 method_4648(java.util.UUID uuid) {
            return new class_8685(new class_12079.class_10726(class_2960.method_60656("entity/player/wide/steve"),
                    class_2960.method_60656("textures/entity/player/wide/steve.png")), null, null, class_7920.field_41123, true);
        }
}
