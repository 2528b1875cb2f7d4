package net.minecraft;

/** Stand-in for Minecraft's class_2668 (GameStateChangeS2CPacket): plain state, no game logic. */
public class class_2668 {
        /** GameStateChangeS2CPacket.Reason */
        public static class class_5402 {
        }
        public static final class_5402 field_25651 = new class_5402();
        /** The packet's reason. */
        public class_5402 reason;
        /** getReason */
        public class_5402 method_11491() {
            return reason;
        }
}
