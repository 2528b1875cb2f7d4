package net.minecraft;

/**
 * Stand-in for Minecraft's class_6861 (LifecycledResourceManagerImpl): the resources of the packs on the class path
 * (assets/NAMESPACE/PATH), as the vanilla pack and mod jars give them; a game texture the stand-in lacks is blank art
 * of the game's size for it (see {@link #blankTexture}).
 */
public class class_6861 implements class_3300 {
    /** getResource */
    @Override
    public java.util.Optional<class_3298> method_14486(class_2960 id) {
        try (java.io.InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("assets/" + id.method_12836() + "/" + id.method_12832())) {
            if (in == null) return blankTexture(id);
            class_3298 resource = new class_3298();
            resource.bytes = in.readAllBytes();
            return java.util.Optional.of(resource);
        } catch (java.io.IOException e) {
            return java.util.Optional.empty();
        }
    }
    /**
     * A transparent PNG for a game texture whose size is known (the player skins, 64x64; the title panorama's faces,
     * 1024x1024); empty for any other id.
     */
    private static java.util.Optional<class_3298> blankTexture(class_2960 id) throws java.io.IOException {
        if (!id.method_12836().equals("minecraft")) return java.util.Optional.empty();
        int size = id.method_12832().matches("textures/entity/player/(wide|slim)/[a-z_]+\\.png") ? 64
                : id.method_12832().matches("textures/gui/title/background/panorama_[0-5]\\.png") ? 1024 : 0;
        if (size == 0) return java.util.Optional.empty();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        class_3298 resource = new class_3298();
        resource.bytes = png.toByteArray();
        return java.util.Optional.of(resource);
    }
}
