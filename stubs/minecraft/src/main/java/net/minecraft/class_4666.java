package net.minecraft;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for Minecraft's class_4666 (StickyKeyBinding): while its toggle option is on, a press flips the held
 * state and a release leaves it; with the option off it is a plain binding.
 */
public class class_4666 extends class_304 {
    private final BooleanSupplier toggled;

    public class_4666(String boundKey, BooleanSupplier toggled) {
        super(boundKey);
        this.toggled = toggled;
    }

    /** setPressed */
    @Override
    public void method_23481(boolean pressed) {
        if (!toggled.getAsBoolean()) super.method_23481(pressed);
        else if (pressed) super.method_23481(!method_1434());
    }
}
