package net.minecraft;

/** Stand-in for Minecraft's class_2568 (HoverEvent): plain state, no game logic. */
public interface class_2568 {
    /** HoverEvent.ShowText */
    public static class class_10613 implements class_2568 {
                /** value */
                public final class_2561 value;
                public class_10613(class_2561 value) {
                    this.value = value;
                }
    }
}
