package net.minecraft;

/** Stand-in for Minecraft's class_9334 (DataComponentTypes): plain state, no game logic. */
public class class_9334 {
        /** ATTACK_RANGE */
        public static final class_9331<class_12392> field_64680 = new class_9331<>();
    /** FOOD */
    public static final class_9331<class_4174> field_50075 = new class_9331<>();
    public static final class_9331<class_9288> field_49622 = new class_9331<>();
}
