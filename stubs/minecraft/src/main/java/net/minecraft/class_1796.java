package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's class_1796 (ItemCooldownManager): plain state, no game logic. */
public class class_1796 {
        /** set(stack, duration): the item is fully on cooldown. */
        public void method_62835(class_1799 stack, int duration) {
            progress.put(stack.method_7909(), 1.0F);
        }
    /** Cooldown progress left (1 = just started, 0 = done) per item (the host sets it). */
    public final Map<class_1792, Float> progress = new HashMap<>();

    public boolean method_7904(class_1799 stack) {
        return method_7905(stack, 0.0F) > 0.0F;
    }

    public float method_7905(class_1799 stack, float tickDelta) {
        return progress.getOrDefault(stack.method_7909(), 0.0F);
    }
}
