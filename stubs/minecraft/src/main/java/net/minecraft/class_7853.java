package net.minecraft;

/** Stand-in for Minecraft's class_7853 (ProfileKeys): plain state, no game logic. */
public class class_7853 {
        public final com.mojang.authlib.minecraft.UserApiService userApiService;
        public final class_320 session;
        public class_7853(com.mojang.authlib.minecraft.UserApiService userApiService, class_320 session) {
            this.userApiService = userApiService;
            this.session = session;
        }
        /** create: keys fetched from the account's service. */
        public static class_7853 method_46532(com.mojang.authlib.minecraft.UserApiService userApiService, class_320 session, java.nio.file.Path gameDir) {
            return new class_7853(userApiService, session);
        }
        private java.util.concurrent.CompletableFuture<java.util.Optional<class_7427>> keyPair;
        /** fetchKeyPair: the service's chat key pair, asked for once; empty when it issues none. */
        public synchronized java.util.concurrent.CompletableFuture<java.util.Optional<class_7427>> method_46522() {
            if (keyPair == null) {
                keyPair = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                    var response = userApiService == null ? null : userApiService.getKeyPair();
                    return java.util.Optional.ofNullable(response).map(r -> new class_7427(r.keyPair().getPrivate(),
                            new class_7428(new class_7428.class_7443(r.expiresAt(), r.keyPair().getPublic(), r.publicKeySignature())),
                            r.refreshedAfter()));
                }, class_156.method_55473());
            }
            return keyPair;
        }
}
