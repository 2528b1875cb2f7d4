package net.minecraft;

/** Stand-in for Minecraft's class_8685 (SkinTextures): plain state, no game logic. */
public class class_8685 {
    /** body */
    public class_12079.class_12081 body;
    /** cape, or null */
    public class_12079.class_12081 cape;
    /** elytra, or null */
    public class_12079.class_12081 elytra;
    /** model */
    public class_7920 model = class_7920.field_41123;
    /** secure */
    public boolean secure;
    /**
     * Unlike the game's record, these fields stay writable, and the no-argument constructor leaves
     * body null.
     */
    public class_8685() { } public class_8685(class_12079.class_12081 body, class_12079.class_12081 cape, class_12079.class_12081 elytra, class_7920 model, boolean secure) { this.body = body; this.cape = cape; this.elytra = elytra; this.model = model; this.secure = secure; }
    public class_12079.class_12081 comp_1626() {
        return body;
    }
    public class_12079.class_12081 comp_1627() {
        return cape;
    }
    public class_12079.class_12081 comp_1628() {
        return elytra;
    }
    public class_7920 comp_1629() {
        return model;
    }
    public boolean comp_1630() {
        return secure;
    }
}
