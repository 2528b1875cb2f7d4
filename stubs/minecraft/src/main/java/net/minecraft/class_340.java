package net.minecraft;

/** Stand-in for Minecraft's class_340 (DebugHud): plain state, no game logic. */
public class class_340 {
        /** shouldShowRenderingChart: shown while the client's switch (field_61504) is on. */
        public boolean method_53536() {
            return class_310.method_1551().field_61504.enabled;
        }
    /** Whether the profiler pie chart is shown. */
    public boolean chartShown;
    public boolean method_53537() {
        return chartShown;
    }
    public void method_53542() {
        chartShown = !chartShown;
    }
}
