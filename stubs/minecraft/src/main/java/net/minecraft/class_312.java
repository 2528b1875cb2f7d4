package net.minecraft;

/** Stand-in for Minecraft's class_312 (Mouse): plain state, no game logic. */
public class class_312 {
    public boolean cursorLocked;
    public boolean method_1613() {
        return cursorLocked;
    }
    /** cursorDeltaX */
    public double field_1789;
    /** cursorDeltaY */
    public double field_1787;
    /** The cursor, in GUI units. */
    public double x;
    public double y;
    /** The button held down, or -1. */
    public int activeButton = -1;
    /** onMouseButton(window, input, action): the open screen is clicked, or in game the mouse key's bindings are pressed. */
    public void method_1601(long window, class_11910 input, int action) {
        class_310 client = class_310.method_1551();
        boolean press = action == 1;
        activeButton = press ? input.comp_4801() : -1;
        if (client.field_1755 != null) {
            class_11909 click = new class_11909(x, y, input);
            if (press) client.field_1755.method_25402(click, false);
            else client.field_1755.method_25406(click);
        } else {
            class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(input.comp_4801());
            class_304.method_1416(key, press);
            if (press) class_304.method_1420(key);
        }
    }
    /** onCursorPos(window, x, y): with a button held the open screen is dragged. */
    public void method_1600(long window, double x, double y) {
        class_437 screen = class_310.method_1551().field_1755;
        double dx = x - this.x;
        double dy = y - this.y;
        this.x = x;
        this.y = y;
        if (screen != null && activeButton >= 0) screen.method_25403(new class_11909(x, y, new class_11910(activeButton, 0)), dx, dy);
    }
    /** onMouseScroll(window, horizontal, vertical): the open screen scrolls, or in game the hotbar slot moves. */
    public void method_1598(long window, double horizontal, double vertical) {
        class_310 client = class_310.method_1551();
        if (client.field_1755 != null) {
            client.field_1755.method_25401(x, y, horizontal, vertical);
        } else if (client.field_1724 != null) {
            class_1661 inventory = client.field_1724.method_31548();
            inventory.selectedSlot = Math.floorMod(inventory.selectedSlot - (int) Math.signum(vertical), 9);
        }
    }
    /** updateMouse(timeDelta): in game the player turns by the cursor's movement, which is then used up. */
    public void method_1606(double timeDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && client.field_1755 == null) client.field_1724.method_5872(field_1789, field_1787);
        field_1789 = 0;
        field_1787 = 0;
    }
}
