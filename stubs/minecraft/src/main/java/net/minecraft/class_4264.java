package net.minecraft;

/** Stand-in for Minecraft's class_4264 (PressableWidget): plain state, no game logic. */
public abstract class class_4264 extends class_339 {
        /** onPress */
        public void method_25306(class_11910 input) {
        }
}
