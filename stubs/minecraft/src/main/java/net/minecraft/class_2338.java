package net.minecraft;

/** Stand-in for Minecraft's class_2338 (BlockPos): plain state, no game logic. */
public class class_2338 {
        /** offset(direction, distance) */
        public class_2338 method_10079(class_2350 direction, int distance) {
            return new class_2338(x + direction.method_10148() * distance, y + direction.method_10164() * distance,
                    z + direction.method_10165() * distance);
        }
        /** offset(direction) */
        public class_2338 method_10093(class_2350 direction) {
            return method_10079(direction, 1);
        }
        /** up(distance) */
        public class_2338 method_10086(int distance) {
            return new class_2338(x, y + distance, z);
        }
        /** down(distance) */
        public class_2338 method_10087(int distance) {
            return new class_2338(x, y - distance, z);
        }
        /** ofFloored */
        public static class_2338 method_49637(double x, double y, double z) {
            return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
        @Override
        public boolean equals(Object o) {
            return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
        }
        @Override
        public int hashCode() {
            // Hashes the packed long from method_10063, unlike Minecraft's Vec3i, which combines
            // the three coordinates arithmetically; equal positions still hash alike.
            return Long.hashCode(method_10063());
        }
        @Override
        public String toString() {
            // Prints "x,y,z", unlike Minecraft's, which prints a labelled form such as
            // BlockPos{x=1, y=2, z=3}.
            return x + "," + y + "," + z;
        }
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }
    public int method_10263() {
        return x;
    }
    public int method_10264() {
        return y;
    }
    public int method_10260() {
        return z;
    }
    public long method_10063() {
        return method_10064(x, y, z);
    }
    public int x;
    public int y;
    public int z;
    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    /** BlockPos.Mutable */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
