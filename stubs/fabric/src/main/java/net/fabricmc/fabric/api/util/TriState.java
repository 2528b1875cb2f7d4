package net.fabricmc.fabric.api.util;

/** Stand-in for Fabric API's TriState. */
public enum TriState {
    FALSE,
    DEFAULT
}
