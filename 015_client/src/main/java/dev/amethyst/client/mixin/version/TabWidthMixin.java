package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.TabList;

import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** The column's layout half: widens the ping column in {@code method_1919}
 *  while the numeric ping is shown. */
@Mixin(value = class_355.class, priority = 1500)
abstract class TabWidthMixin {

    /**
     * The 13 grows to 35 in numeric mode, matching TabPingMixin's check so the "Nms" text fits.
     * With require = 0, a missing constant leaves the vanilla width.
     */
    @ModifyConstant(method = "method_1919", constant = @Constant(intValue = 13), require = 0)
    private int amethyst$pingWidth(int original) {
        return TabList.isNumericPing() ? original + 22 : original;
    }
}
