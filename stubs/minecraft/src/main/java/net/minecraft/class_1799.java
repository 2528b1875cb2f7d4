package net.minecraft;

/** Stand-in for Minecraft's class_1799 (ItemStack): plain state, no game logic. */
public class class_1799 {
    /** Durability: the host sets maxDamage (0 = not damageable) and damage. */
    public int maxDamage;
    public int damage;
    /** isDamageable */
    public boolean method_7963() {
        return maxDamage > 0;
    }
    /** getMaxDamage */
    public int method_7936() {
        return maxDamage;
    }
    /** getDamage */
    public int method_7919() {
        return damage;
    }
    /** Data components by type (absent = null). */
    public final java.util.Map<class_9331<?>, Object> components = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        return (T) components.get(type);
    }
    public static boolean method_31577(class_1799 left, class_1799 right) {
        return left.item == right.item && left.components.equals(right.components);
    }
    public static final class_1799 field_8037 = new class_1799(null, 0);
    public final class_1792 item;
    public int count;
    public class_1799(class_1792 item) {
        this(item, 1);
    }
    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }
    public class_1792 method_7909() {
        return item;
    }
    public int method_7947() {
        return count;
    }
    public boolean method_7960() {
        return item == null || count <= 0;
    }
    public boolean method_31574(class_1792 other) {
        return item == other;
    }
    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.values.contains(item);
    }
    /**
     * The new stack starts with an empty components map, whereas Minecraft's copy keeps the
     * components.
     */
    public class_1799 method_46651(int newCount) {
        return new class_1799(item, newCount);
    }
    /**
     * Compares only item and count, whereas Minecraft also compares components.
     */
    public static boolean method_7984(class_1799 left, class_1799 right) {
        return left.item == right.item && left.count == right.count;
    }
}
