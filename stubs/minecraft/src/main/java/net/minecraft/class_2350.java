package net.minecraft;

/** Stand-in for Minecraft's class_2350 (Direction): plain state, no game logic. */
public enum class_2350 {
    field_11033,
    field_11036,
    field_11043,
    field_11035,
    field_11039,
    field_11034;
        /** getOffsetX */
        public int method_10148() {
            return this == field_11039 ? -1 : this == field_11034 ? 1 : 0;
        }
        /** getOffsetY */
        public int method_10164() {
            return this == field_11033 ? -1 : this == field_11036 ? 1 : 0;
        }
        /** getOffsetZ */
        public int method_10165() {
            return this == field_11043 ? -1 : this == field_11035 ? 1 : 0;
        }
        /** getOpposite */
        public class_2350 method_10153() {
            return switch (this) {
                case field_11033 -> field_11036;
                case field_11036 -> field_11033;
                case field_11043 -> field_11035;
                case field_11035 -> field_11043;
                case field_11039 -> field_11034;
                case field_11034 -> field_11039;
            };
        }
        /** rotateYClockwise (vertical directions stay) */
        public class_2350 method_10170() {
            return switch (this) {
                case field_11043 -> field_11034;
                case field_11034 -> field_11035;
                case field_11035 -> field_11039;
                case field_11039 -> field_11043;
                default -> this;
            };
        }
        /** rotateYCounterclockwise (vertical directions stay) */
        public class_2350 method_10160() {
            return method_10164() != 0 ? this : method_10170().method_10153();
        }
        /** asString */
        public String method_15434() {
            return switch (this) {
                case field_11033 -> "down";
                case field_11036 -> "up";
                case field_11043 -> "north";
                case field_11035 -> "south";
                case field_11039 -> "west";
                case field_11034 -> "east";
            };
        }
    public float method_10144() {
        return switch (this) {
            case field_11035 -> 0F;
            case field_11039 -> 90F;
            case field_11043 -> 180F;
            case field_11034 -> 270F;
            default -> 0F;
        };
    }
    public org.joml.Quaternionf method_23224() {
        // Gives the identity rotation for every direction in this stub, unlike Minecraft, where
        // each direction but up has its own rotation.
        return new org.joml.Quaternionf();
    }
    /** The direction closest to (x, y, z). */
    public static class_2350 method_10147(float x, float y, float z) {
        float ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        // A zero vector gives up here; Minecraft's version picks the direction with the largest
        // positive dot product and so gives north for it.
        if (ay >= ax && ay >= az) return y >= 0 ? field_11036 : field_11033;
        if (ax >= az) return x >= 0 ? field_11034 : field_11039;
        return z >= 0 ? field_11035 : field_11043;
    }
}
