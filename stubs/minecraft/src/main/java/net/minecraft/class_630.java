package net.minecraft;

/** Stand-in for Minecraft's class_630 (ModelPart): plain state, no game logic. */
public class class_630 {
    /** yaw */
    public float field_3675;
    public float pivotX;
    public float pivotY;
    public float pivotZ;
    /** The cuboids of this part. */
    public final java.util.List<class_628> cuboids = new java.util.ArrayList<>();
    public void method_2851(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }
    /** Visits every cuboid of this part and its children. */
    public void method_35745(class_4587 matrices, class_6229 consumer) {
        // Every cuboid gets the same unchanged matrix entry in this stub, whereas Minecraft's
        // ModelPart pushes the stack and applies each part's pivot and rotation before visiting
        // its cuboids and children.
        forEachCuboid(matrices.method_23760(), "", consumer);
    }
    private void forEachCuboid(class_4587.class_4665 entry, String path, class_6229 consumer) {
        for (int i = 0; i < cuboids.size(); i++) consumer.accept(entry, path, i, cuboids.get(i));
        children.forEach((name, child) -> child.forEachCuboid(entry, path + "/" + name, consumer));
    }
    /** ModelPart.CuboidConsumer */
    @FunctionalInterface
    public interface class_6229 {
        void accept(class_4587.class_4665 entry, String path, int index, class_628 cuboid);
    }
    /** ModelPart.Cuboid */
    public static class class_628 {
        public class_593[] field_3649 = new class_593[0];
        /** A box from (x, y, z) of the given size, in model units (1/16 block): its six faces. */
        public class_628(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
            // Vertex u and v stay zero here, with no dilation or mirroring, unlike Minecraft's
            // Cuboid, which derives texture coordinates from its uv offset and texture size.
            float x1 = x + sizeX, y1 = y + sizeY, z1 = z + sizeZ;
            field_3649 = new class_593[] {
                    face(0, -1, 0, x, y, z, x1, y, z, x1, y, z1, x, y, z1),
                    face(0, 1, 0, x, y1, z1, x1, y1, z1, x1, y1, z, x, y1, z),
                    face(0, 0, -1, x1, y, z, x, y, z, x, y1, z, x1, y1, z),
                    face(0, 0, 1, x, y, z1, x1, y, z1, x1, y1, z1, x, y1, z1),
                    face(-1, 0, 0, x, y, z, x, y, z1, x, y1, z1, x, y1, z),
                    face(1, 0, 0, x1, y, z1, x1, y, z, x1, y1, z, x1, y1, z1)};
        }
        private static class_593 face(float nx, float ny, float nz, float... corners) {
            class_593 quad = new class_593();
            quad.direction.set(nx, ny, nz);
            for (int i = 0; i < 4; i++) {
                quad.vertices[i] = new class_618();
                quad.vertices[i].x = corners[i * 3];
                quad.vertices[i].y = corners[i * 3 + 1];
                quad.vertices[i].z = corners[i * 3 + 2];
            }
            return quad;
        }
    }
    public final java.util.Map<String, class_630> children = new java.util.LinkedHashMap<>();
    /** pitch */
    public float field_3654;
    /** roll */
    public float field_3674;
    /** visible */
    public boolean field_3665 = true;
    /** Builds a part tree from part data (the stand-in's createModel). */
    static class_630 of(class_5610 data) {
        class_630 part = new class_630();
        part.cuboids.addAll(data.cuboids);
        data.children.forEach((name, child) -> part.children.put(name, of(child)));
        return part;
    }
    /** getChild */
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }
    /** ModelPart.Quad */
    public static class class_593 {
        public class_618[] vertices = new class_618[4];
        public org.joml.Vector3f direction = new org.joml.Vector3f(0, 1, 0);
        public class_618[] comp_3184() {
            return vertices;
        }
        public org.joml.Vector3fc comp_3185() {
            return direction;
        }
    }
    /** ModelPart.Vertex */
    public static class class_618 {
        public float x;
        public float y;
        public float z;
        public float u;
        public float v;
        public float method_74250() {
            return x / 16F;
        }
        public float method_74251() {
            return y / 16F;
        }
        public float method_74252() {
            return z / 16F;
        }
        public float comp_3187() {
            return u;
        }
        public float comp_3188() {
            return v;
        }
    }
}
