package net.minecraft;

/** Stand-in for Minecraft's class_761 (WorldRenderer): counts what it is asked to do; renders nothing. */
public class class_761 {
    /** How many times reload ran. */
    public int reloads;
    /** The block positions asked to be redrawn, in order. */
    public final java.util.List<class_2338> updatedBlocks = new java.util.ArrayList<>();
    /** reload */
    public void method_3279() {
        reloads++;
    }
    /** updateBlock(world, pos, oldState, newState, flags) */
    public void method_8570(class_1922 world, class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        updatedBlocks.add(pos);
    }
}
