package net.minecraft;

/** Stand-in for Minecraft's class_355 (PlayerListHud): plain state, no game logic. */
public class class_355 {
    /** getPlayerName */
    public class_2561 method_1918(class_640 entry) {
        return entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().name());
    }
    /** renderLatencyIcon(context, width, x, y, entry) */
    protected void method_1923(class_332 context, int width, int x, int y, class_640 entry) {
    }
    /** render(context, scaledWindowWidth, scoreboard, objective) */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
    }
}
