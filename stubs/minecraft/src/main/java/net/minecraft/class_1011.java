package net.minecraft;

/** Stand-in for Minecraft's class_1011 (NativeImage): plain state, no game logic. */
public class class_1011 implements AutoCloseable {
        /** copyFrom: copies the other image's texels (sizes match). */
        public void method_4317(class_1011 other) {
            System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
        }
    public void close() {
    }
    /** Decodes a PNG into a plain pixel array. */
    public static class_1011 method_4309(java.io.InputStream in) throws java.io.IOException {
        java.awt.image.BufferedImage decoded = javax.imageio.ImageIO.read(in);
        if (decoded == null) throw new java.io.IOException("not an image");
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < decoded.getHeight(); y++) {
            for (int x = 0; x < decoded.getWidth(); x++) {
                image.method_61941(x, y, decoded.getRGB(x, y));
            }
        }
        return image;
    }
    private final int width;
    private final int height;
    /** ARGB texels, row by row. */
    private final int[] pixels;
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }
    public int method_4307() {
        return width;
    }
    public int method_4323() {
        return height;
    }
    public int method_61940(int x, int y) {
        return pixels[y * width + x];
    }
    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }
}
