package net.minecraft;

/** Stand-in for Minecraft's class_10034 (BipedEntityRenderState): plain state, no game logic. */
public class class_10034 extends class_10042 {
    /** equippedHeadStack */
    public class_1799 field_55309 = class_1799.field_8037;
    /** equippedChestStack */
    public class_1799 field_53418 = class_1799.field_8037;
    /** equippedLegsStack */
    public class_1799 field_53419 = class_1799.field_8037;
    /** equippedFeetStack */
    public class_1799 field_53420 = class_1799.field_8037;
    /** rightHandItemState */
    public final class_10444 field_55305 = new class_10444();
    /** leftHandItemState */
    public final class_10444 field_55307 = new class_10444();
    /** rightHandItemStack */
    public class_1799 field_63601 = class_1799.field_8037;
    /** leftHandItemStack */
    public class_1799 field_63602 = class_1799.field_8037;
}
