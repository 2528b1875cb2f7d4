package net.minecraft;

/** Stand-in for Minecraft's class_1657 (PlayerEntity): plain state, no game logic. */
public abstract class class_1657 extends class_1309 {
        /** sendMessage(message, overlay): other players are not shown anything. */
        public void method_7353(class_2561 message, boolean overlay) {
        }
        /** playerScreenHandler */
        public final class_1723 field_7498 = new class_1723();
    public class_1306 mainArm = class_1306.field_6183;
    /** getMainArm */
    public class_1306 method_6068() {
        return mainArm;
    }
    public final class_1702 hungerManager = new class_1702();
    /** getHungerManager */
    public class_1702 method_7344() {
        return hungerManager;
    }
    public final class_1656 abilities = new class_1656();
    /** getAbilities */
    public class_1656 method_31549() {
        return abilities;
    }
    public class_1703 field_7512 = new class_1703();
    /** getDisplayName */
    @Override
    public class_2561 method_5476() {
        return method_5477();
    }
    public final class_1661 inventory = new class_1661();
    public final class_1796 cooldowns = new class_1796();
    public boolean spectator;
    /** Attack charge, 0 to 1. */
    public float attackCooldownProgress = 1.0F;
    public class_1661 method_31548() {
        return inventory;
    }
    public class_1796 method_7357() {
        return cooldowns;
    }
    public boolean method_7325() {
        return spectator;
    }
    /**
     * baseTime is ignored and the stored field is returned, whereas Minecraft derives the charge
     * from ticks since the last attack and attack speed.
     */
    public float method_7261(float baseTime) {
        return attackCooldownProgress;
    }
}
