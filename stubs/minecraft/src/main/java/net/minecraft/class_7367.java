package net.minecraft;

/** Stand-in for Minecraft's class_7367 (InputSupplier): plain state, no game logic. */
public interface class_7367<T> {
    T get() throws java.io.IOException;
}
