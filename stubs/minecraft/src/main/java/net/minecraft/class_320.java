package net.minecraft;

/** Stand-in for Minecraft's class_320 (SocialInteractionsManager): plain state, no game logic. */
public class class_320 {
        /**
         * Public fields here; the game's class keeps them private behind its getters.
         */
        public final String username;
        public final java.util.UUID uuid;
        public final String accessToken;
        public final java.util.Optional<String> xuid;
        public final java.util.Optional<String> clientId;
        public class_320(String username, java.util.UUID uuid, String accessToken, java.util.Optional<String> xuid, java.util.Optional<String> clientId) {
            this.username = username;
            this.uuid = uuid;
            this.accessToken = accessToken;
            this.xuid = xuid;
            this.clientId = clientId;
        }
        /** getUuidOrNull */
        public java.util.UUID method_44717() {
            return uuid;
        }
        /** getUsername */
        public String method_1676() {
            return username;
        }
        /** getAccessToken */
        public String method_1674() {
            return accessToken;
        }
}
