package net.minecraft;

/** Stand-in for Minecraft's class_11582 (CopperChestBlock): plain state, no game logic. */
public class class_11582 extends class_2281 {
    public class_5955.class_5811 oxidation = class_5955.class_5811.field_28704;
    public class_5955.class_5811 method_72601() {
        return oxidation;
    }
}
