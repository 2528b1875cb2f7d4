package net.minecraft;

/** Stand-in for Minecraft's class_342 (TextFieldWidget): plain state, no game logic. */
public class class_342 {
    public String text = "";
    public String method_1882() {
        return text;
    }
    public void method_1852(String text) {
        this.text = text;
    }
}
