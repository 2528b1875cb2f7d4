/*
 * Both classes here are plain classes with identity equals and hashCode, unlike the game's
 * records, which compare their components.
 */
package net.minecraft;

/** Stand-in for Minecraft's class_7428 (PlayerKeyPair): plain state, no game logic. */
public class class_7428 {
        public final class_7443 data;
        public class_7428(class_7443 data) {
            this.data = data;
        }
        /** data */
        public class_7443 comp_767() {
            return data;
        }
    /** PlayerPublicKey.PublicKeyData */
    public static class class_7443 {
                public final java.time.Instant expiresAt;
                public final java.security.PublicKey key;
                public final byte[] keySignature;
                public class_7443(java.time.Instant expiresAt, java.security.PublicKey key, byte[] keySignature) {
                    this.expiresAt = expiresAt;
                    this.key = key;
                    this.keySignature = keySignature;
                }
                /** expiresAt */
                public java.time.Instant comp_769() {
                    return expiresAt;
                }
                /** key */
                public java.security.PublicKey comp_770() {
                    return key;
                }
                /** keySignature */
                public byte[] comp_771() {
                    return keySignature;
                }
    }
}
