package net.minecraft;

/** Stand-in for Minecraft's class_5219 (SaveProperties): plain state, no game logic. */
public class class_5219 {
    public String levelName = "";
    public String method_150() {
        return levelName;
    }
}
