package net.minecraft;

/** Stand-in for Minecraft's class_6880 (RegistryEntry): plain state, no game logic. */
public class class_6880<T> {
    public T comp_349() {
        return value;
    }
    public class_5321<T> key;
    public java.util.Optional<class_5321<T>> method_40230() {
        return java.util.Optional.ofNullable(key);
    }
    public final T value;

    public class_6880(T value) {
        this.value = value;
    }
}
