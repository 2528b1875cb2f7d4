package net.minecraft;

/** Stand-in for Minecraft's class_12079 (ClientAsset): plain state, no game logic. */
public class class_12079 {
    /** ClientAsset.ResourceTexture */
    public static class class_10726 implements class_12081 {
        public class_2960 comp_3627() {
            return texturePath;
        }
        /** id */
        public final class_2960 id;
        /** texturePath */
        public final class_2960 texturePath;
        public class_10726(class_2960 id) { this(id, id); } public class_10726(class_2960 id, class_2960 texturePath) { this.id = id; this.texturePath = texturePath; }
    }
    /** ClientAsset.Texture */
    public interface class_12081 {
        /** texturePath */
        class_2960 comp_3627();
    }
}
