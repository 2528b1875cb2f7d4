package net.minecraft;

/** Stand-in for Minecraft's class_2519 (NbtString): plain state, no game logic. */
public class class_2519 implements class_2520 {
        private final String value;
        private class_2519(String value) {
            this.value = value;
        }
        /** of */
        public static class_2519 method_23256(String value) {
            return new class_2519(value);
        }
        @Override
        public java.util.Optional<String> method_68658() {
            return java.util.Optional.of(value);
        }
}
