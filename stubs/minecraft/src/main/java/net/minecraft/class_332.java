package net.minecraft;

/** Stand-in for Minecraft's class_332 (DrawContext): plain state, no game logic. */
public class class_332 {
    /** drawText(textRenderer, String, x, y, color, shadow) */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        drawn.add("text \"" + text + "\" " + at(x, y) + " " + hex(color) + (shadow ? " shadow" : "") + scaleNote());
    }
    /** drawTextWithShadow(textRenderer, String, x, y, color) */
    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        method_51433(textRenderer, text, x, y, color, true);
    }
    /** drawTextWithShadow(textRenderer, OrderedText, x, y, color) */
    public void method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        method_51430(textRenderer, text, x, y, color, true);
    }
    /** drawTooltip(textRenderer, components, x, y, positioner, texture): in its own pose, 12 right of and 12 above the point. */
    public void method_51435(class_327 textRenderer, java.util.List<class_5684> components, int x, int y, class_8000 positioner, class_2960 texture) {
        field_44657.pushMatrix();
        drawn.add("tooltip " + (components.isEmpty() ? "" : components.get(0)) + " " + at(x + 12, y - 12));
        field_44657.popMatrix();
    }
    /**
     * What was drawn, one readable line per draw call, in order; the host prints and clears it after
     * a frame. Coordinates are GUI units after the pose (translate/scale) and print as integers when
     * whole. Colours are #AARRGGBB. The lines:
     * text "STRING" X,Y #COLOR [shadow] [scale S]      the game's font (method_51430)
     * fill X1,Y1 X2,Y2 #COLOR [n=K]                    method_25294, and each rectangle submitted as a
     *                                                  GUI element: touching quads of one RGB are one
     *                                                  line (a rounded rectangle is K quads), coloured
     *                                                  as its largest quad
     * quads X1,Y1 X2,Y2 #COLOR n=K                     a textured GUI element (the menu font's glyphs)
     * sprite ID X,Y WxH [#TINT]                        a GUI sprite (method_52706/52707)
     * texture ID X,Y WxH uv U,V RWxRH of TWxTH         a texture region (method_25302)
     * item ID X,Y [xCOUNT] / item-overlay ID X,Y       an item / its count and durability bar
     * face X,Y SIZE                                    a player's face (class_7532)
     * entity X1,Y1 X2,Y2 scale S / player-model ID X1,Y1 X2,Y2 [slim]
     * clip X1,Y1 X2,Y2 / unclip                        scissor push and pop
     */
    public final java.util.List<String> drawn = new java.util.ArrayList<>();
    /** The colour of the last fill. */
    public int lastFillColor;
    /** Scaled window size in GUI units. */
    public int width;
    public int height;
    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }
    /** The pose. */
    public final org.joml.Matrix3x2fStack field_44657 = new org.joml.Matrix3x2fStack(16);
    /** The scissor stack. */
    public final class_8214 field_44659 = new class_8214();
    /** The GUI render state that elements are submitted to. */
    public final class_11246 field_59826 = new class_11246(this);
    /** ScissorStack */
    public static class class_8214 {
        private final java.util.ArrayDeque<class_8030> stack = new java.util.ArrayDeque<>();
        /** peekLast: the active scissor, or null. */
        public class_8030 method_70863() {
            return stack.peek();
        }
    }
    /** getScaledWindowWidth */
    public int method_51421() {
        return width;
    }
    /** getScaledWindowHeight */
    public int method_51443() {
        return height;
    }
    /** getMatrices */
    public org.joml.Matrix3x2fStack method_51448() {
        return field_44657;
    }
    /** enableScissor: pushes the rectangle (after the pose), cut to the active one. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        org.joml.Vector2f a = field_44657.transformPosition(x1, y1, new org.joml.Vector2f());
        org.joml.Vector2f b = field_44657.transformPosition(x2, y2, new org.joml.Vector2f());
        int left = Math.round(Math.min(a.x, b.x));
        int top = Math.round(Math.min(a.y, b.y));
        class_8030 rect = new class_8030(left, top, Math.round(Math.max(a.x, b.x)) - left, Math.round(Math.max(a.y, b.y)) - top);
        class_8030 outer = field_44659.stack.peek();
        if (outer != null) {
            class_8030 cut = outer.method_49701(rect);
            rect = cut != null ? cut : new class_8030(rect.x, rect.y, 0, 0);
        }
        field_44659.stack.push(rect);
        drawn.add("clip " + rect.x + "," + rect.y + " " + (rect.x + rect.width) + "," + (rect.y + rect.height));
    }
    /** disableScissor */
    public void method_44380() {
        if (field_44659.stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        field_44659.stack.pop();
        drawn.add("unclip");
    }
    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        lastFillColor = color;
        drawn.add("fill " + at(x1, y1) + " " + at(x2, y2) + " " + hex(color));
    }
    /** drawText(textRenderer, OrderedText, x, y, color, shadow) */
    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        drawn.add("text \"" + text + "\" " + at(x, y) + " " + hex(color) + (shadow ? " shadow" : "") + scaleNote());
    }
    /** drawItem(stack, x, y) */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960()) return;
        drawn.add("item " + itemId(stack) + " " + at(x, y) + (stack.method_7947() != 1 ? " x" + stack.method_7947() : "") + scaleNote());
    }
    /** drawStackOverlay(textRenderer, stack, x, y): count and durability bar */
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960()) return;
        drawn.add("item-overlay " + itemId(stack) + " " + at(x, y));
    }
    /** drawGuiTexture(pipeline, sprite, x, y, width, height) */
    public void method_52706(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
        drawn.add("sprite " + sprite + " " + at(x, y) + " " + size(width, height));
    }
    /** drawTexture(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void method_25302(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add("texture " + texture + " " + at(x, y) + " " + size(width, height) + " uv " + num(u) + "," + num(v) + " "
                + regionWidth + "x" + regionHeight + " of " + textureWidth + "x" + textureHeight);
    }
    /** addEntity(state, scale, translation, rotation, overrideCameraAngle, x1, y1, x2, y2): the window is already in screen units */
    public void method_70856(class_10017 state, float scale, org.joml.Vector3f translation, org.joml.Quaternionf rotation, org.joml.Quaternionf cameraAngle, int x1, int y1, int x2, int y2) {
        drawn.add("entity " + x1 + "," + y1 + " " + x2 + "," + y2 + " scale " + num(scale));
    }
    /** addPlayerSkin(model, texture, scale, xRotation, yRotation, yPivot, x1, y1, x2, y2): the window is already in screen units */
    public void method_70854(class_591 model, class_2960 texture, float scale, float xRotation, float yRotation, float yPivot, int x1, int y1, int x2, int y2) {
        drawn.add("player-model " + texture + " " + x1 + "," + y1 + " " + x2 + "," + y2 + (model.thinArms ? " slim" : ""));
    }
    /** Records a GUI element's quads (called by field_59826). */
    public void recordElement(class_11244 element) {
        java.util.List<double[]> quads = new java.util.ArrayList<>();
        element.method_70917(new QuadRecorder(quads));
        if (quads.isEmpty()) return;
        if (element.comp_4055() == class_10799.field_56883) {
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] q : quads) grow(b, q);
            drawn.add("quads " + num((float) b[0]) + "," + num((float) b[1]) + " " + num((float) b[2]) + "," + num((float) b[3]) + " " + hex((int) quads.get(0)[4]) + " n=" + quads.size());
            return;
        }
        // Touching quads of one RGB form one group (union-find over the quads).
        int n = quads.size();
        int[] group = new int[n];
        for (int i = 0; i < n; i++) group[i] = i;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double[] a = quads.get(i), c = quads.get(j);
                if ((((int) a[4]) & 0xFFFFFF) != (((int) c[4]) & 0xFFFFFF)) continue;
                if (a[0] <= c[2] + 0.01f && c[0] <= a[2] + 0.01f && a[1] <= c[3] + 0.01f && c[1] <= a[3] + 0.01f) {
                    int ri = root(group, i), rj = root(group, j);
                    if (ri != rj) group[Math.max(ri, rj)] = Math.min(ri, rj);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (root(group, i) != i) continue;
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            int count = 0;
            double bestArea = -1;
            int color = 0;
            for (int j = i; j < n; j++) {
                if (root(group, j) != i) continue;
                double[] q = quads.get(j);
                grow(b, q);
                count++;
                double area = (q[2] - q[0]) * (q[3] - q[1]);
                if (area > bestArea) {
                    bestArea = area;
                    color = (int) q[4];
                }
            }
            drawn.add("fill " + num((float) b[0]) + "," + num((float) b[1]) + " " + num((float) b[2]) + "," + num((float) b[3]) + " " + hex(color) + (count > 1 ? " n=" + count : ""));
        }
    }
    /** Collects each run of four vertices as one quad: x1, y1, x2, y2 (bounds) and the colour. */
    private static final class QuadRecorder implements class_4588 {
        private final java.util.List<double[]> quads;
        private final float[] xs = new float[4], ys = new float[4];
        private int vertex;
        private int color;
        QuadRecorder(java.util.List<double[]> quads) {
            this.quads = quads;
        }
        @Override
        public class_4588 method_70815(org.joml.Matrix3x2f matrix, float x, float y) {
            org.joml.Vector2f p = matrix.transformPosition(x, y, new org.joml.Vector2f());
            xs[vertex] = p.x;
            ys[vertex] = p.y;
            return this;
        }
        @Override
        public class_4588 method_39415(int color) {
            this.color = color;
            if (++vertex == 4) {
                vertex = 0;
                float x1 = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
                float y1 = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
                float x2 = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
                float y2 = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
                quads.add(new double[] {x1, y1, x2, y2, this.color});
            }
            return this;
        }
        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }
    }
    /** drawGuiTexture(pipeline, sprite, x, y, width, height, color) */
    public void method_52707(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {
        drawn.add("sprite " + sprite + " " + at(x, y) + " " + size(width, height) + (color != -1 ? " " + hex(color) : ""));
    }
    private static int root(int[] group, int i) {
        while (group[i] != i) i = group[i];
        return i;
    }
    private static void grow(double[] bounds, double[] quad) {
        bounds[0] = Math.min(bounds[0], quad[0]);
        bounds[1] = Math.min(bounds[1], quad[1]);
        bounds[2] = Math.max(bounds[2], quad[2]);
        bounds[3] = Math.max(bounds[3], quad[3]);
    }
    /** A point after the pose, as "X,Y". */
    public String at(float x, float y) {
        org.joml.Vector2f p = field_44657.transformPosition(x, y, new org.joml.Vector2f());
        return num(p.x) + "," + num(p.y);
    }
    /** A size after the pose scale, as "WxH". */
    private String size(int width, int height) {
        return num(width * field_44657.m00()) + "x" + num(height * field_44657.m11());
    }
    private String scaleNote() {
        float scale = field_44657.m00();
        return Math.abs(scale - 1) > 1e-4f ? " scale " + num(scale) : "";
    }
    /** A whole number without decimals, anything else with up to two. */
    public static String num(float v) {
        if (Math.abs(v - Math.round(v)) < 1e-3f) return Integer.toString(Math.round(v));
        return new java.math.BigDecimal(v).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    public static String hex(int color) {
        return String.format("#%08X", color);
    }
    private static String itemId(class_1799 stack) {
        class_1792 item = stack.method_7909();
        if (item.id != null) return item.id;
        // Unnamed items print as the class_1802 constant that holds them.
        for (java.lang.reflect.Field f : class_1802.class.getFields()) {
            try {
                if (f.get(null) == item) return "class_1802." + f.getName();
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return "item";
    }
}
