package net.minecraft;

/** Stand-in for Minecraft's class_309 (Keyboard): plain state, no game logic. */
public class class_309 {
    /** onKey(window, action, input) */
    private void method_1466(long window, int action, class_11908 input) {
    }
    public String clipboard = "";
    public void method_1455(String text) {
        clipboard = text;
    }
    public String method_1460() {
        return clipboard;
    }
}
