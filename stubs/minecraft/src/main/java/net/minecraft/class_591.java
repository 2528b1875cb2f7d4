package net.minecraft;

/** Stand-in for Minecraft's class_591 (PlayerEntityModel): plain state, no game logic. */
public class class_591 {
    private final class_630 root;
    /** Whether the arms are the slim ones. */
    public final boolean thinArms;
    public class_591(class_630 root, boolean thinArms) {
        this.root = root;
        this.thinArms = thinArms;
    }
    /** getRootPart */
    public class_630 method_63512() {
        return root;
    }
    /** getTexturedModelData (the player mesh): body, arms and legs under the root. */
    public static class_5609 method_32028(class_5605 dilation, boolean slim) {
        class_5609 data = new class_5609();
        for (String part : new String[] {"head", "hat", "body", "left_arm", "right_arm", "left_leg", "right_leg"}) {
            data.method_32111().method_32116(part);
        }
        return data;
    }
}
