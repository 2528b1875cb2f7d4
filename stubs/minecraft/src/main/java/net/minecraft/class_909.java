package net.minecraft;

/** Stand-in for Minecraft's class_909 (BipedEntityRenderer): plain state, no rendering. */
public abstract class class_909<T extends class_1308, S extends class_10034, M> extends class_922<T, S, M> {
    /** updateBipedRenderState(entity, state, tickProgress, itemModelManager): the worn armour and the held items (right-handed). */
    public static void method_62461(class_1309 entity, class_10034 state, float tickProgress, class_10442 itemModelManager) {
        state.field_55309 = entity.method_6118(class_1304.field_6169);
        state.field_53418 = entity.method_6118(class_1304.field_6174);
        state.field_53419 = entity.method_6118(class_1304.field_6172);
        state.field_53420 = entity.method_6118(class_1304.field_6166);
        state.field_63601 = entity.method_6047();
        state.field_63602 = entity.method_6079();
        class_1937 world = class_310.method_1551().field_1687;
        // The game places held stacks by the entity's main arm; this stub always gives the
        // main-hand stack to the right hand.
        itemModelManager.method_65598(state.field_55305, state.field_63601, class_811.field_4320, world, entity, entity.id);
        itemModelManager.method_65598(state.field_55307, state.field_63602, class_811.field_4323, world, entity, entity.id);
    }
}
