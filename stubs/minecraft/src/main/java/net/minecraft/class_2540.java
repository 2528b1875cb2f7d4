package net.minecraft;

/** Stand-in for Minecraft's class_2540 (PacketByteBuf): plain state, no game logic. */
public class class_2540 {
    /** The bytes of this buffer; reads start at readerIndex. */
    public final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
    public int readerIndex;
    public class_2540 method_52997(int value) {
        written.write(value);
        return this;
    }
    public byte readByte() {
        return written.toByteArray()[readerIndex++];
    }
    public int readableBytes() {
        return written.size() - readerIndex;
    }
    public class_2540 skipBytes(int length) {
        readerIndex += length;
        return this;
    }
}
