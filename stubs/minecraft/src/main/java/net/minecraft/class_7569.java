package net.minecraft;

/** Stand-in for Minecraft's class_7569 (AbuseReportContext): plain state, no game logic. */
public class class_7569 {
        /** the local environment */
        public static class_7569 method_44586() {
            return new class_7569();
        }
}
