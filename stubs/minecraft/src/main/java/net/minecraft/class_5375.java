package net.minecraft;

/** Stand-in for Minecraft's class_5375 (PackScreen): plain state, no game logic. */
public class class_5375 extends class_437 {
        /** The pack manager the screen edits. */
        public class_3283 packManager;
        /** Applies the chosen packs. */
        public java.util.function.Consumer<class_3283> applier;
        public class_5375(class_3283 packManager, java.util.function.Consumer<class_3283> applier, java.nio.file.Path file, class_2561 title) {
            super(title);
            this.packManager = packManager;
            this.applier = applier;
            this.field_25474 = file;
        }
    /** availablePackList */
    public class_521 field_25472;
    /** selectedPackList */
    public class_521 field_25473;
    /** file */
    public java.nio.file.Path field_25474;
    /** updatePackLists */
    private void method_29680() {
    }
    /** init: the available and the selected pack lists. */
    protected void method_25426() {
        field_25472 = method_37063(new class_521());
        field_25473 = method_37063(new class_521());
        method_29680();
        method_48640();
    }
    /** refreshWidgetPositions: the lists 200 wide either side of the middle, between a 33-high header and footer. */
    protected void method_48640() {
        field_25472.method_57714(200, field_22790 - 66, 33);
        field_25472.method_46421(field_22789 / 2 - 215);
        field_25473.method_57714(200, field_22790 - 66, 33);
        field_25473.method_46421(field_22789 / 2 + 15);
    }
    /** render: the two lists. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        field_25472.method_25394(context, mouseX, mouseY, delta);
        field_25473.method_25394(context, mouseX, mouseY, delta);
    }
    /** close */
    @Override
    public void method_25419() {
        super.method_25419();
    }
}
