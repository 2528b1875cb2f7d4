package net.minecraft;

/** Stand-in for Minecraft's class_642 (ServerInfo): plain state, no game logic. */
public class class_642 {
    public String field_3761 = "";
}
