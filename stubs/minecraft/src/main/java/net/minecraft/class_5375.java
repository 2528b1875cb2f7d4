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
    /** init */
    protected void method_25426() {
    }
    /** refreshWidgetPositions */
    protected void method_48640() {
    }
    /** close */
    @Override
    public void method_25419() {
        super.method_25419();
    }
}
