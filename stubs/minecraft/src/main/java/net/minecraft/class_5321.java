package net.minecraft;

/** Stand-in for Minecraft's class_5321 (RegistryKey): plain state, no game logic. */
public final class class_5321<T> {
    public final class_2960 value;
    public class_5321(class_2960 value) {
        this.value = value;
    }
    public class_2960 method_29177() {
        return value;
    }
}
