package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_1087;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7775;

/** Stand-in for Fabric API's ModelModifier: the wrap-last phase and the after-bake block model modifier. */
public interface ModelModifier {
    /** Runs after the listeners of the default phase. */
    class_2960 WRAP_LAST_PHASE = class_2960.method_60655("fabric", "wrap_last");

    @FunctionalInterface
    interface AfterBakeBlock {
        class_1087 modifyModelAfterBake(class_1087 model, Context context);

        interface Context {
            class_2680 state();

            class_7775 baker();
        }
    }
}
