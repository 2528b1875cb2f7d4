package net.minecraft;

/** Stand-in for Minecraft's class_7775 (Baker). */
public interface class_7775 {
    /** Stand-in for the sprite getter method_65732 returns (no caller names its type). */
    interface SpriteGetter {
        class_1058 method_65739(class_4730 id, ModelName model);
    }
    /** Stand-in for the model-name argument of method_65739 (callers pass a lambda). */
    interface ModelName {
        String name();
    }
    default SpriteGetter method_65732() {
        return (id, model) -> new class_1058();
    }
}
