package net.minecraft;

/** Stand-in for Minecraft's class_11683 (RenderCommandQueue): plain state, no game logic. */
public interface class_11683 {
    /** ModelCommandRenderer.CrumblingOverlayCommand */
    public static class class_11792 {
    }
}
