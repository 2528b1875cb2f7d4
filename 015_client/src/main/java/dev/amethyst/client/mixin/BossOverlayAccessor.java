package dev.amethyst.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the active boss bars, keyed by UUID
 */
@Mixin(class_337.class)
public interface BossOverlayAccessor {
    /**
     * Reads field_2060; a Mixin getter hands back the map object held in the field itself.
     */
    @Accessor("field_2060")
    Map<UUID, class_345> amethyst$events();
}
