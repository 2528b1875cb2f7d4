package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's class_6862 (TagKey): plain state, no game logic. */
public final class class_6862<T> {
    /** The values in this tag (the host fills it). */
    public final Set<T> values = new HashSet<>();
}
