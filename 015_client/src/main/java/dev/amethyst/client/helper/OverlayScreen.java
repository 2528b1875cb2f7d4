/*
 * Routes drawing and input to simpler hooks. Each render wraps the vanilla context in
 * DrawContextWrapper, passes it to renderContent and then flushes it. Input events are unpacked
 * into coordinates, button numbers, key codes and key names and handed to overridable handlers
 * that return false by default. The input overrides are final, so subclasses can customise input
 * only through these hooks.
 */
package dev.amethyst.client.helper;

import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

public abstract class OverlayScreen extends class_437 {

	protected OverlayScreen(class_2561 title) {
		super(title);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		DrawContextWrapper drawContext = new DrawContextWrapper(context);
		renderContent(drawContext, mouseX, mouseY, delta);
		// Flushing comes after renderContent, so the wrapper has received all of the frame's calls
		// first.
		drawContext.flush();
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		// method_57728 runs only when field_1687 is null.
		if (field_22787.field_1687 == null) {
			method_57728(context, delta);
		}
		// method_57734 is added only for subclasses that override hasOverlay to return true.
		if (hasOverlay()) {
			method_57734(context);
		}
	}

	protected boolean hasOverlay() {
		return false;
	}

	protected boolean onMouseClick(double mouseX, double mouseY, int button, boolean doubleClick) {
		return false;
	}

	protected boolean onMouseRelease(double mouseX, double mouseY, int button) {
		return false;
	}

	protected boolean onMouseDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return false;
	}

	protected boolean onKeyPress(int keyCode, String keyName, boolean repeat) {
		return false;
	}

	protected boolean onCharTyped(int codePoint) {
		return false;
	}

	@Override
	public final boolean method_25402(class_11909 event, boolean doubleClick) {
		// The || short-circuits, so the superclass handling runs only when the hook returns false.
		return onMouseClick(event.comp_4798(), event.comp_4799(), event.comp_4800().comp_4801(), doubleClick) || super.method_25402(event, doubleClick);
	}

	@Override
	public final boolean method_25406(class_11909 event) {
		return onMouseRelease(event.comp_4798(), event.comp_4799(), event.comp_4800().comp_4801()) || super.method_25406(event);
	}

	@Override
	public final boolean method_25403(class_11909 event, double deltaX, double deltaY) {
		return onMouseDrag(event.comp_4798(), event.comp_4799(), event.comp_4800().comp_4801(), deltaX, deltaY) || super.method_25403(event, deltaX, deltaY);
	}

	@Override
	public final boolean method_25404(class_11908 event) {
		// The key name passed on comes from method_1441 on the result of class_3675.method_15985
		// for this event.
		return onKeyPress(event.comp_4795(), class_3675.method_15985(event).method_1441(), event.method_74240()) || super.method_25404(event);
	}

	@Override
	public final boolean method_25400(class_11905 event) {
		return onCharTyped(event.comp_4793()) || super.method_25400(event);
	}

	protected abstract void renderContent(DrawContext context, int mouseX, int mouseY, float delta);
}
