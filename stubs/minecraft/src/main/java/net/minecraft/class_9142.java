package net.minecraft;

/** Stand-in for Minecraft's class_9142 (PacketEncoder): plain state, no game logic. */
public interface class_9142<O, T> {
    void encode(O buf, T value);
}
