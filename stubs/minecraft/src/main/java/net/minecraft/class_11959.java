package net.minecraft;

/** Stand-in for Minecraft's class_11959 (ChestRenderState): plain state, no game logic. */
public class class_11959 {
    /** ChestRenderState.ChestMaterialType */
    public enum class_11960 {
        field_62697,
        field_62698,
        field_62699,
        field_62700,
        field_62701,
        field_62702,
        field_62703,
        field_62704;
    }
}
