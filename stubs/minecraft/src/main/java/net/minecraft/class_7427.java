/*
 * Plain class with identity equals, unlike the game's record with value-based equals.
 */
package net.minecraft;

/** Stand-in for Minecraft's class_7427 (PlayerPublicKey): plain state, no game logic. */
public class class_7427 {
        public final java.security.PrivateKey privateKey;
        public final class_7428 publicKey;
        public final java.time.Instant refreshedAfter;
        public class_7427(java.security.PrivateKey privateKey, class_7428 publicKey, java.time.Instant refreshedAfter) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
            this.refreshedAfter = refreshedAfter;
        }
        /** privateKey */
        public java.security.PrivateKey comp_741() {
            return privateKey;
        }
        /** publicKey */
        public class_7428 comp_742() {
            return publicKey;
        }
}
