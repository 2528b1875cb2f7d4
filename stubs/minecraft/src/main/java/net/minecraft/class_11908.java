package net.minecraft;

/** Stand-in for Minecraft's class_11908 (KeyInput): plain state, no game logic. */
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    /** hasCtrl: the control modifier bit (2) is set. */
    public boolean method_74240() {
        return (comp_4797 & 2) != 0;
    }
}
