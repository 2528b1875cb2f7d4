package net.minecraft;

/** Stand-in for Minecraft's class_323 (MonitorTracker): plain state, no game logic. */
public class class_323 {
    /** The monitor every window is on (the host sets it). */
    public class_313 monitor;
    /** getMonitor(window) */
    public class_313 method_1681(class_1041 window) {
        return monitor;
    }
}
