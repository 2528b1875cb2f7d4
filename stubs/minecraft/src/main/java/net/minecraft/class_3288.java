package net.minecraft;

/** Stand-in for Minecraft's class_3288 (ResourcePackProfile): plain state, no game logic. */
public class class_3288 {
        /** The pack's folder (assets/NAMESPACE/PATH inside), or null for an empty pack. */
        public java.nio.file.Path folder;
        /** createResourcePack: reads files under folder. */
        public class_3262 method_14458() {
            java.nio.file.Path root = folder;
            return new class_3262() {
                @Override
                public class_7367<java.io.InputStream> method_14405(class_3264 type, class_2960 id) {
                    if (root == null) return null;
                    java.nio.file.Path file = root.resolve("assets").resolve(id.method_12836()).resolve(id.method_12832());
                    return java.nio.file.Files.isRegularFile(file) ? () -> java.nio.file.Files.newInputStream(file) : null;
                }
                @Override
                public void close() {
                }
            };
        }
    public class_5352 source = class_5352.field_25347;
    public class_5352 method_29483() {
        return source;
    }
    public String id = "";
    public class_2561 displayName = class_2561.method_43470("");
    public String method_14463() {
        return id;
    }
    public class_2561 method_14457() {
        return displayName;
    }
}
