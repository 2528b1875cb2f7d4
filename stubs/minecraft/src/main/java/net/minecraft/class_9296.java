package net.minecraft;

/** Stand-in for Minecraft's class_9296 (ProfileComponent): plain state, no game logic. */
public class class_9296 {
        /** The profile. */
        public com.mojang.authlib.GameProfile profile;
        /** ofStatic(profile) */
        public static class_9296 method_73307(com.mojang.authlib.GameProfile profile) {
            class_9296 component = new class_9296();
            component.profile = profile;
            return component;
        }
}
