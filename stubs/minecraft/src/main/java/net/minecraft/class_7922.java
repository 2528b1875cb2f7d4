package net.minecraft;

/** Stand-in for Minecraft's class_7922 (DefaultedRegistry): plain state, no game logic. */
public class class_7922<T> extends class_2378<T> {
        /** The id given for a value that is not registered (the defaulted registry's default id). */
        public class_2960 defaultId;
        @Override
        public class_2960 method_10221(T value) {
            class_2960 id = super.method_10221(value);
            return id != null ? id : defaultId;
        }
}
