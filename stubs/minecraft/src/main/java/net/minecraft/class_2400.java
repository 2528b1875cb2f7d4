package net.minecraft;

/** Stand-in for Minecraft's class_2400 (SimpleParticleType): a particle type that is its own effect. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    @Override
    public class_2396<?> method_10295() {
        return this;
    }
}
