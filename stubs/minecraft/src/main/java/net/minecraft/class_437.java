package net.minecraft;

/** Stand-in for Minecraft's class_437 (Screen): plain state, no game logic. */
public abstract class class_437 {
        /** children: the elements added. */
        public java.util.List<? extends class_364> method_25396() {
            return children.stream().filter(c -> c instanceof class_364).map(c -> (class_364) c).toList();
        }
        /** Set once init(client, width, height) has run. */
        public boolean initialized;
        /** init(client, width, height): the host calls it when the screen opens. */
        public void method_25423(class_310 client, int width, int height) {
            field_22787 = client;
            field_22789 = width;
            field_22790 = height;
            if (!initialized) method_25426();
            initialized = true;
        }
        /** init */
        protected void method_25426() {
        }
    /** textRenderer */
    protected class_327 field_22793 = new class_327();
    /** The drawable children added, in order. */
    public final java.util.List<Object> children = new java.util.ArrayList<>();
    /** addDrawableChild */
    protected <T> T method_37063(T element) {
        children.add(element);
        return element;
    }
    /** render: the stand-in screen has no widgets of its own. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }
    /** renderPanoramaBackground */
    protected void method_57728(class_332 context, float delta) {
    }
    /** applyBlur */
    protected void method_57734(class_332 context) {
    }
    /** mouseClicked */
    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }
    /** mouseReleased */
    public boolean method_25406(class_11909 click) {
        return false;
    }
    /** mouseDragged */
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return false;
    }
    /** keyPressed: Escape (256) closes the screen when method_25422 allows it. */
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }
    /** charTyped */
    public boolean method_25400(class_11905 input) {
        return false;
    }
    public class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    public class_310 field_22787 = class_310.method_1551();
    protected class_437() {
    }
    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }
    public boolean method_25421() {
        return true;
    }
    public void method_25432() {
    }
    public void method_25419() {
        field_22787.method_1507(null);
    }
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }
}
