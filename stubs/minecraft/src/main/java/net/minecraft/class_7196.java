package net.minecraft;

/** Stand-in for Minecraft's class_7196 (IntegratedServerLoader): records the world asked to be opened; the host opens it. */
public class class_7196 {
    /** The save folder name asked for, or null. */
    public String requestedWorld;
    /** Run if opening is cancelled. */
    public Runnable onCancel;
    /** start(levelName, onCancel) */
    public void method_57784(String levelName, Runnable onCancel) {
        requestedWorld = levelName;
        this.onCancel = onCancel;
    }
}
