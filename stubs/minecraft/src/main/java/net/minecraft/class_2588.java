package net.minecraft;

/** Stand-in for Minecraft's class_2588 (TranslatableTextContent): plain state, no game logic. */
public class class_2588 implements class_7417 {
    public String key = "";
    public class_2588() {
    }
    public String method_11022() {
        return key;
    }
}
