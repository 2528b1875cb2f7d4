/*
 * Keeps entity position, rotation and flags in public fields that the getters read directly.
 */
package net.minecraft;

/** Stand-in for Minecraft's class_1297 (Entity): plain state, no game logic. */
public class class_1297 {
        /** getHorizontalFacing: from the yaw. */
        public class_2350 method_5735() {
            int index = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
            return new class_2350[] {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034}[index];
        }
        /** getRotationVector */
        public class_243 method_5720() {
            double p = Math.toRadians(pitch);
            double w = Math.toRadians(-yaw);
            return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
        }
        /** setPosition */
        public void method_5814(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        /** setInvisible */
        public void method_5648(boolean invisible) {
            this.invisible = invisible;
        }
        /** setCustomNameVisible */
        public void method_5880(boolean visible) {
            this.customNameVisible = visible;
        }
        /** setId */
        public void method_5838(int id) {
            this.id = id;
        }
        /** distanceTo */
        public float method_5739(class_1297 other) {
            double dx = x - other.x, dy = y - other.y, dz = z - other.z;
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        /** getEyeY */
        public double method_23320() {
            return y + eyeHeight;
        }
    /** Passengers riding this entity. */
    public final java.util.List<class_1297> passengers = new java.util.ArrayList<>();
    /** hasPassengers */
    public boolean method_5782() {
        return !passengers.isEmpty();
    }
    public boolean sprinting;
    /** isSprinting */
    public boolean method_5624() {
        return sprinting;
    }
    /** hasVehicle */
    public boolean method_5765() {
        return vehicle != null;
    }
    /** changeLookDirection: 0.15 degrees a unit of cursor movement, the pitch kept within -90 to 90. */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        float dPitch = (float) cursorDeltaY * 0.15F;
        float dYaw = (float) cursorDeltaX * 0.15F;
        pitch = Math.max(-90.0F, Math.min(90.0F, pitch + dPitch));
        yaw += dYaw;
        // prevPitch is raised without a clamp, whereas Minecraft also clamps it to -90 to 90 and
        // tells the vehicle of the turn.
        field_6004 += dPitch;
        field_5982 += dYaw;
    }
    /** setYaw */
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }
    /** setPitch */
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }
    /** prevYaw */
    public float field_5982;
    /** prevPitch */
    public float field_6004;
    /** getNameForScoreboard */
    public String method_5820() {
        // Gives the name text for every entity, whereas in Minecraft only a player gives its name
        // and other entities give their UUID string.
        return method_5477().getString();
    }
    /** The scoreboard team object, or null. */
    public class_268 scoreboardTeam;
    /** getScoreboardTeam */
    public class_268 method_5781() {
        return scoreboardTeam;
    }
    /** getWidth */
    public float method_17681() {
        return (float) (boundingBox.field_1320 - boundingBox.field_1323);
    }
    /** getHeight */
    public float method_17682() {
        return (float) (boundingBox.field_1325 - boundingBox.field_1322);
    }
    /** getDisplayName */
    public class_2561 method_5476() {
        // The bare name, without the team formatting and hover text that Minecraft adds.
        return method_5477();
    }
    public boolean glowing;
    public class_2561 customName;
    public boolean customNameVisible;
    public boolean invisible;
    public class_1297 method_5668() {
        return vehicle == null ? this : vehicle.method_5668();
    }
    public double method_5707(class_243 pos) {
        double dx = x - pos.field_1352, dy = y - pos.field_1351, dz = z - pos.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5649(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean method_5851() {
        return glowing;
    }
    public boolean method_16914() {
        return customName != null;
    }
    public boolean method_5807() {
        return customNameVisible;
    }
    public boolean method_5767() {
        return invisible;
    }
    /** Position at the previous tick (the host sets it). */
    public double field_6014;
    public double field_5969;
    public int method_31477() {
        return (int) Math.floor(x);
    }
    public int method_31478() {
        return (int) Math.floor(y);
    }
    public int method_31479() {
        return (int) Math.floor(z);
    }
    /**
     * tickDelta is ignored here, whereas Minecraft interpolates between the previous and current
     * yaw.
     */
    public float method_5705(float tickDelta) {
        return yaw;
    }
    public class_2338 method_24515() {
        return new class_2338(method_31477(), method_31478(), method_31479());
    }
    public class_1297 vehicle;
    public class_1297 method_5854() {
        return vehicle;
    }
    public int id;
    public java.util.UUID uuid = java.util.UUID.randomUUID();
    public class_2561 name = class_2561.method_43470("");
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public float eyeHeight = 1.62F;
    public boolean alive = true;
    public class_238 boundingBox = new class_238(0, 0, 0, 0, 0, 0);
    public class_1299<?> type;
    public class_3419 soundCategory;
    /** Scoreboard team name, null for none. */
    public String team;
    public int method_5628() {
        return id;
    }
    public java.util.UUID method_5667() {
        return uuid;
    }
    public class_2561 method_5477() {
        return name;
    }
    public double method_23317() {
        return x;
    }
    public double method_23318() {
        return y;
    }
    public double method_23321() {
        return z;
    }
    public float method_36454() {
        return yaw;
    }
    public float method_36455() {
        return pitch;
    }
    public class_243 method_73189() {
        return new class_243(x, y, z);
    }
    public class_243 method_33571() {
        return new class_243(x, y + eyeHeight, z);
    }
    public boolean method_5805() {
        return alive;
    }
    public class_238 method_5829() {
        return boundingBox;
    }
    public class_1299<?> method_5864() {
        return type;
    }
    public class_3419 method_5634() {
        return soundCategory;
    }
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
    /**
     * tickDelta is ignored, so the current pitch and yaw are used rather than the interpolated
     * ones Minecraft uses.
     */
    public class_243 method_5828(float tickDelta) {
        float p = pitch * (float) (Math.PI / 180.0), w = -yaw * (float) (Math.PI / 180.0);
        float cosP = (float) Math.cos(p);
        return new class_243(Math.sin(w) * cosP, -Math.sin(p), Math.cos(w) * cosP);
    }
    /**
     * Compares the team name strings, whereas Minecraft compares the scoreboard team objects.
     */
    public boolean method_5722(class_1297 other) {
        return team != null && team.equals(other.team);
    }
}
