package net.minecraft;

/** Stand-in for Minecraft's class_355 (PlayerListHud): plain state, no game logic. */
public class class_355 {
    /** getPlayerName */
    public class_2561 method_1918(class_640 entry) {
        return entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().name());
    }
    /** renderLatencyIcon(context, width, x, y, entry): the signal bars at the entry's right end. */
    protected void method_1923(class_332 context, int width, int x, int y, class_640 entry) {
        int latency = entry.method_2959();
        int bars = latency < 0 ? 0 : latency < 150 ? 5 : latency < 300 ? 4 : latency < 600 ? 3 : latency < 1000 ? 2 : 1;
        context.method_52706(null, class_2960.method_60656(bars == 0 ? "icon/ping_unknown" : "icon/ping_" + bars), x + width - 11, y, 10, 8);
    }
    /**
     * render(context, scaledWindowWidth, scoreboard, objective): one row a player, sorted by name, centred, 10 from
     * the top; a row is as wide as the widest name plus 13 for the latency icon.
     */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        class_310 client = class_310.method_1551();
        java.util.List<class_640> entries = new java.util.ArrayList<>(client.method_1562().method_2880());
        entries.sort(java.util.Comparator.comparing(entry -> entry.method_2966().name()));
        int nameWidth = 0;
        for (class_640 entry : entries) nameWidth = Math.max(nameWidth, client.field_1772.method_1727(method_1918(entry).getString()));
        int width = nameWidth + 13;
        int x = scaledWindowWidth / 2 - width / 2;
        int y = 10;
        for (class_640 entry : entries) {
            context.method_25294(x, y, x + width, y + 8, 0x20FFFFFF);
            context.method_25303(client.field_1772, method_1918(entry).getString(), x, y, 0xFFFFFFFF);
            method_1923(context, width, x, y, entry);
            y += 9;
        }
    }
}
