/*
 * Keeps living-entity state in public fields and maps that plain getters read.
 */
package net.minecraft;

/** Stand-in for Minecraft's class_1309 (LivingEntity): plain state, no game logic. */
public abstract class class_1309 extends class_1297 implements class_11566 {
        /** equipStack */
        public void method_5673(class_1304 slot, class_1799 stack) {
            equipment.put(slot, stack);
        }
    /** isLiving */
    public boolean method_5709() {
        return true;
    }
    /** Active status effects. */
    public final java.util.List<class_1293> statusEffects = new java.util.ArrayList<>();
    /** getStatusEffects */
    public java.util.Collection<class_1293> method_6026() {
        return statusEffects;
    }
    /** Equipped stacks by slot (absent = empty). */
    public final java.util.Map<class_1304, class_1799> equipment = new java.util.EnumMap<>(class_1304.class);
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }
    public float maxHealth = 20.0F;
    /** Attribute values by attribute (absent = 0). */
    public final java.util.Map<class_6880<class_1320>, Double> attributes = new java.util.HashMap<>();
    /**
     * Returns its own field, not the max-health attribute that Minecraft reads.
     */
    public float method_6063() {
        return maxHealth;
    }
    /**
     * An attribute the entity lacks gives 0 here, whereas Minecraft throws
     * IllegalArgumentException.
     */
    public double method_45326(class_6880<class_1320> attribute) {
        return attributes.getOrDefault(attribute, 0.0);
    }
    public int field_6235;
    public class_1799 field_6277 = class_1799.field_8037;
    public int field_6222;
    public float health = 20.0F;
    public float absorption;
    public boolean blocking;
    public boolean gliding;
    public boolean usingItem;
    public class_1268 activeHand = class_1268.field_5808;
    public class_1799 mainHandStack = class_1799.field_8037;
    public class_1799 offHandStack = class_1799.field_8037;
    public final java.util.Set<class_6880<class_1291>> effects = new java.util.HashSet<>();
    public float method_6032() {
        return health;
    }
    public float method_6067() {
        return absorption;
    }
    public boolean method_29504() {
        return health <= 0.0F;
    }
    public boolean method_6039() {
        return blocking;
    }
    public boolean method_6128() {
        return gliding;
    }
    public boolean method_6115() {
        return usingItem;
    }
    public class_1799 method_6030() {
        return field_6277;
    }
    public class_1268 method_6058() {
        return activeHand;
    }
    public class_1799 method_6047() {
        return mainHandStack;
    }
    public class_1799 method_6079() {
        return offHandStack;
    }
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? mainHandStack : offHandStack;
    }
    /**
     * Checks the separate effects set, not statusEffects, whereas Minecraft checks the active
     * effects.
     */
    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.contains(effect);
    }
}
