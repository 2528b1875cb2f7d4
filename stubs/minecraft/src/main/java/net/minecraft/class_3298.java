package net.minecraft;

/** Stand-in for Minecraft's class_3298 (Resource): plain state, no game logic. */
public class class_3298 {
    /** pack */
    public class_3262 pack;
    /** The stream supplier, or null to read bytes. */
    public class_7367<java.io.InputStream> supplier;
    public class_3298() { } public class_3298(class_3262 pack, class_7367<java.io.InputStream> supplier) { this.pack = pack; this.supplier = supplier; }
    /** getPack */
    public class_3262 method_45304() {
        return pack;
    }
    public byte[] bytes = new byte[0];
    /** getInputStream: from the supplier when there is one. */
    public java.io.InputStream method_14482() throws java.io.IOException {
        return supplier != null ? supplier.get() : new java.io.ByteArrayInputStream(bytes);
    }
}
