package net.minecraft;

/** Stand-in for Minecraft's class_2960 (Identifier): plain state, no game logic. */
public class class_2960 {
    /** of("ns:path"); no namespace means minecraft. */
    public static class_2960 method_60654(String id) {
        // No character check here, unlike Minecraft's Identifier, which throws
        // InvalidIdentifierException when the namespace or path holds a character it does not
        // allow.
        int colon = id.indexOf(':');
        return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }
        public static class_2960 method_60655(String namespace, String path) {
            return new class_2960(namespace, path);
        }
        public String method_12836() {
            return namespace;
        }
    private final String namespace;
    private final String path;
    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }
    public String method_12832() {
        return path;
    }
    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }
    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
