package net.minecraft;

/** Stand-in for Minecraft's class_1071 (PlayerSkinProvider): skins the host puts in {@link #skins}, by profile id. */
public class class_1071 {
    public final java.util.Map<java.util.UUID, class_8685> skins = new java.util.concurrent.ConcurrentHashMap<>();
    /** fetchSkinTextures */
    public java.util.concurrent.CompletableFuture<java.util.Optional<class_8685>> method_52863(com.mojang.authlib.GameProfile profile) {
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.ofNullable(skins.get(profile.id())));
    }
}
