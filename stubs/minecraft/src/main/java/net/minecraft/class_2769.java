package net.minecraft;

/** Stand-in for Minecraft's class_2769 (Property): plain state, no game logic. */
public class class_2769<T extends Comparable<T>> {
    public final String name;
    public class_2769(String name) {
        this.name = name;
    }
}
