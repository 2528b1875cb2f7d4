/*
 * Base screen that routes drawing through a GuiDrawContext and input through simple hook methods.
 * Each frame, extractRenderState wraps the graphics extractor, lets the subclass draw through
 * renderContent, then flushes the batched rectangles. The input overrides are final: they unpack
 * each event into coordinates, button, key name or codepoint and offer it to the matching on*
 * hook. They fall back to the standard Screen handling only when the hook returns false.
 */
package dev.amethyst.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import dev.amethyst.client.render.DrawTarget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AmethystScreen extends Screen {

    protected AmethystScreen(Component title) {
        super(title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiDrawContext draw = new GuiDrawContext(graphics);
        this.renderContent(draw, mouseX, mouseY, partialTick);
        // renderContent may leave rectangles queued in the context's batch, and without this flush
        // they would never be submitted.
        draw.flushBatch();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panorama is drawn only when no world is loaded, and blur happens only if a subclass
        // turns on shouldBlurBackground.
        if (this.minecraft.level == null) {
            this.extractPanorama(graphics, partialTick);
        }
        if (this.shouldBlurBackground()) {
            this.extractBlurredBackground(graphics);
        }
    }

    protected boolean shouldBlurBackground() {
        return false;
    }

    protected abstract void renderContent(DrawTarget draw, int mouseX, int mouseY, float partialTick);

    /**
     * Hooks return true to consume the event; the default false passes it on to the Screen
     * behaviour.
     */
    protected boolean onMouseClicked(double mouseX, double mouseY, int button, boolean doubleClick) {
        return false;
    }

    protected boolean onMouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    protected boolean onMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    protected boolean onKeyPressed(int keyCode, String keyName, boolean ctrlDown) {
        return false;
    }

    protected boolean onCharTyped(int codepoint) {
        return false;
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return this.onMouseClicked(event.x(), event.y(), event.buttonInfo().button(), doubleClick)
                || super.mouseClicked(event, doubleClick);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return this.onMouseReleased(event.x(), event.y(), event.buttonInfo().button())
                || super.mouseReleased(event);
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.onMouseDragged(event.x(), event.y(), event.buttonInfo().button(), dragX, dragY)
                || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public final boolean keyPressed(KeyEvent event) {
        // Resolves the event to its key name, which reaches onKeyPressed together with the raw key
        // code and the Ctrl state.
        String keyName = InputConstants.getKey(event).getName();
        return this.onKeyPressed(event.key(), keyName, event.hasControlDown()) || super.keyPressed(event);
    }

    @Override
    public final boolean charTyped(CharacterEvent event) {
        return this.onCharTyped(event.codepoint()) || super.charTyped(event);
    }
}
