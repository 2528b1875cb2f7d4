/*
 * A one-line hook into the start of the title screen's render extraction.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.launch.EventLog;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each title screen render to the launch event log as "title_first_render".
 */
@Mixin(TitleScreen.class)
abstract class TitleScreenMarkMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void amethyst$firstRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Running at HEAD puts the mark before any title screen drawing of that frame; the same
        // name goes out on every frame, so EventLog.mark receives it repeatedly.
        EventLog.mark("title_first_render");
    }
}
