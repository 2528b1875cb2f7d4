package net.minecraft;

/** Stand-in for Minecraft's class_3489 (ItemTags): plain state, no game logic. */
public class class_3489 {
        public static final class_6862<class_1792> field_63257 = new class_6862<>();
    public static final class_6862<class_1792> field_42612 = new class_6862<>();
}
