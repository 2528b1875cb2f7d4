package net.minecraft;

/** Stand-in for Minecraft's class_7172 (SimpleOption): plain state, no game logic. */
public final class class_7172<T> {
    public void method_41748(T value) {
        this.value = value;
    }
    public T value;
    public class_7172(T value) {
        this.value = value;
    }
    public T method_41753() {
        return value;
    }
}
