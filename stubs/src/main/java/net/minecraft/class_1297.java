package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.game.Out;

/** Stand-in for Minecraft's entity: position, look, identity and the flags the mods set. */
public class class_1297 {
    private static int nextId = 1;

    public int field_6012;
    private int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private final class_638 world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private class_243 velocity = class_243.field_1353;
    private boolean removed;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean customNameVisible;
    private boolean onGround = true;
    private boolean sneaking;
    private class_2561 customName;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    protected String standInName = "entity";

    public class_1297(class_638 world) {
        this.world = world;
    }

    /** Stand-in: the world this entity lives in. */
    public class_638 standInWorld() {
        return world;
    }

    public int method_5628() {
        return id;
    }

    public void method_5838(int id) {
        this.id = id;
    }

    public UUID method_5667() {
        return uuid;
    }

    protected void standInSetUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(standInName);
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean method_5807() {
        return customNameVisible;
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

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** Moves the entity and sets its look. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18800(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }

    /**
     * Always true here, as nothing clears it; Minecraft works it out from movement and collisions.
     */
    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5715() {
        return sneaking;
    }

    /** Stand-in: the sneak key or the server sets this. */
    public void standInSetSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5767() {
        return invisible;
    }

    public void standInSetInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void method_5803(boolean silent) {
        this.silent = silent;
    }

    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean method_5805() {
        return !removed;
    }

    /** Whether the crosshair can pick this entity: not for a plain entity. */
    public boolean method_5863() {
        return false;
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_31481() {
        return removed;
    }

    /** Removes the entity from its world. */
    public void method_31472() {
        removed = true;
        if (world != null) world.standInRemove(this);
    }

    public List<class_1297> method_5685() {
        return passengers;
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    /** Stand-in: this entity now rides the other one. */
    public void standInStartRiding(class_1297 other) {
        this.vehicle = other;
        other.passengers.add(this);
    }

    /** 0.6 wide, 1.8 high, around the feet. */
    public class_238 method_5829() {
        // A fixed 0.6 by 1.8 box; Minecraft sizes the box from the entity's type.
        return new class_238(x - 0.3D, y, z - 0.3D, x + 0.3D, y + 1.8D, z + 0.3D);
    }

    public float method_5871() {
        return 0.0F;
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }

    /** The eye position. */
    public class_243 method_5836(float tickDelta) {
        // Eyes sit a fixed 1.62 up and tickDelta is ignored; Minecraft uses the type's eye height
        // and blends the previous and current position.
        return new class_243(x, y + 1.62D, z);
    }

    /** The look direction. */
    public class_243 method_5828(float tickDelta) {
        // tickDelta is ignored here, while Minecraft blends the previous and current pitch and
        // yaw.
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    /** What the look ray hits within reach: the top of the flat ground, or nothing. */
    public class_239 method_5745(double reach, float tickDelta, boolean fluids) {
        class_243 eye = method_5836(tickDelta);
        class_243 look = method_5828(tickDelta);
        // Only a flat ground plane at class_638.GROUND_Y is tested and fluids is ignored;
        // Minecraft traces the world's real blocks.
        double ground = look.field_1351 < 0.0D ? (class_638.GROUND_Y - eye.field_1351) / look.field_1351 : reach + 1.0D;
        if (ground <= reach) return class_239.standInBlock(eye.method_1019(look.method_1021(ground)));
        return class_239.standInMiss(eye.method_1019(look.method_1021(reach)));
    }

    /** Plays a sound at this entity. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (silent) return;
        Out.line("sound", sound + String.format(java.util.Locale.ROOT, " volume %.2f pitch %.2f", volume, pitch));
    }

    /** Stand-in: one world tick of this entity. */
    public void standInTick() {
        field_6012++;
    }

    @Override
    public String toString() {
        return standInName + " " + method_5477().getString();
    }
}
