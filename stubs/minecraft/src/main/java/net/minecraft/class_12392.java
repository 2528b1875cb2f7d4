package net.minecraft;

/** Stand-in for Minecraft's class_12392 (AttackRange): plain state, no game logic. */
public class class_12392 {
        /** The reach, in blocks. */
        public double reach = 3.0;
        /** defaultFor(entity): the plain default reach. */
        public static class_12392 method_76734(class_1309 entity) {
            return new class_12392();
        }
        /** The effective reach for this entity. */
        public double method_76739(class_1309 entity) {
            return reach;
        }
}
