package net.minecraft;

/** Stand-in for Minecraft's class_956 (TntEntityRenderer): plain state, no rendering. */
public class class_956 extends class_897<class_1541, class_10075> {
    @Override
    public class_10075 method_55269() {
        return new class_10075();
    }
    /** updateRenderState(entity, state, tickDelta): the fuse left. */
    @Override
    public void method_62558(class_1541 entity, class_10075 state, float tickDelta) {
        super.method_62558(entity, state, tickDelta);
        state.field_53596 = entity.method_6969() - tickDelta + 1.0F;
    }
}
