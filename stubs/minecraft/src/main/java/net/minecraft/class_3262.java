package net.minecraft;

/** Stand-in for Minecraft's class_3262 (ResourcePack): plain state, no game logic. */
public interface class_3262 extends AutoCloseable {
        /** open(type, id): the resource, or null if the pack has none. */
        class_7367<java.io.InputStream> method_14405(class_3264 type, class_2960 id);
        @Override
        void close();
}
