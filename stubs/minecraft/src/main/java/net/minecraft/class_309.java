package net.minecraft;

/** Stand-in for Minecraft's class_309 (Keyboard): plain state, no game logic. */
public class class_309 {
    /**
     * onKey(window, action, input): F11 toggles fullscreen; a press (1) or repeat (2) goes to the open screen; in game
     * F1 hides the HUD and a press presses the key bindings bound to the key. A release (0) lets them go.
     */
    public void method_1466(long window, int action, class_11908 input) {
        class_310 client = class_310.method_1551();
        class_3675.class_306 key = class_3675.method_15985(input);
        if (action == 1 && input.comp_4795() == 300) {
            client.method_22683().method_4500();
            client.field_1690.method_42447().method_41748(client.method_22683().field_5191);
        }
        if (action == 0) {
            class_304.method_1416(key, false);
        } else if (client.field_1755 != null) {
            client.field_1755.method_25404(input);
        } else {
            if (action == 1 && input.comp_4795() == 290) client.field_1690.field_1842 = !client.field_1690.field_1842;
            class_304.method_1416(key, true);
            if (action == 1) class_304.method_1420(key);
        }
    }
    /** onChar(window, input): a typed character goes to the open screen. */
    public void method_1457(long window, class_11905 input) {
        class_310 client = class_310.method_1551();
        if (client.field_1755 != null) client.field_1755.method_25400(input);
    }
    public String clipboard = "";
    public void method_1455(String text) {
        clipboard = text;
    }
    public String method_1460() {
        return clipboard;
    }
}
