/*
 * Generated getter that reads class_1046's field_5210 as a File; callers cast a class_1046 to this
 * interface.
 */
package dev.amethyst.client.mixin.version;

import java.io.File;

import net.minecraft.class_1046;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1046.class)
public interface HttpTextureAccessor {

    @Accessor("field_5210")
    File amethyst$file();
}
