package net.minecraft;

/** Stand-in for Minecraft's class_238 (Box): plain state, no game logic. */
public class class_238 {
        /** contract(value) */
        public class_238 method_1011(double value) {
            return method_1014(-value);
        }
    public class_238(class_2338 pos) {
        this(pos.x, pos.y, pos.z, pos.x + 1, pos.y + 1, pos.z + 1);
    }
    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }
    public class_238 method_1014(double value) {
        return method_1009(value, value, value);
    }
    public boolean method_1006(class_243 pos) {
        return pos.field_1352 >= field_1323 && pos.field_1352 < field_1320 && pos.field_1351 >= field_1322
                && pos.field_1351 < field_1325 && pos.field_1350 >= field_1321 && pos.field_1350 < field_1324;
    }
    public double method_17939() {
        return field_1320 - field_1323;
    }
    public double method_17940() {
        return field_1325 - field_1322;
    }
    public double method_17941() {
        return field_1324 - field_1321;
    }
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;
    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }
    public double method_49271(class_243 point) {
        double dx = Math.max(Math.max(field_1323 - point.field_1352, point.field_1352 - field_1320), 0.0);
        double dy = Math.max(Math.max(field_1322 - point.field_1351, point.field_1351 - field_1325), 0.0);
        double dz = Math.max(Math.max(field_1321 - point.field_1350, point.field_1350 - field_1324), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }
}
