package net.minecraft;

/** Stand-in for Minecraft's class_442 (TitleScreen): plain state, no rendering. */
public class class_442 extends class_437 {
    /** render: the panorama, then the version line. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_2960 front = panoramaFace(0);
        for (int face = 1; face < 6; face++) panoramaFace(face);
        context.method_25302(null, front, 0, 0, 0, 0, field_22789, field_22790, field_22789, field_22790, field_22789, field_22790);
        context.method_25303(field_22793, "Minecraft 1.21.11", 2, field_22790 - 10, 0xFFFFFFFF);
    }
    /** A face of the panorama's cube map, loaded through the resource manager into the texture manager when first drawn. */
    private class_2960 panoramaFace(int face) {
        class_2960 id = class_2960.method_60656("textures/gui/title/background/panorama_" + face + ".png");
        class_1060 textures = field_22787.method_1531();
        if (!(textures.textures.get(id) instanceof class_1043)) {
            field_22787.method_1478().method_14486(id).ifPresent(resource -> {
                try (java.io.InputStream in = resource.method_14482()) {
                    textures.method_4616(id, new class_1043(id::toString, class_1011.method_4309(in)));
                } catch (java.io.IOException e) {
                    // an unreadable face is left out, as the game leaves a missing texture
                }
            });
        }
        return id;
    }
    /** mouseClicked */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }
}
