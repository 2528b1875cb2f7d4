package net.minecraft;

/** Stand-in for Minecraft's class_9141 (PacketDecoder): plain state, no game logic. */
public interface class_9141<I, T> {
    T decode(I buf);
}
