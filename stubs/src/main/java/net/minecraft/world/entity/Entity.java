/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final Level level;
    /**
     * UUIDs here count up from one with zero high bits, while the game draws random ones.
     */
    private UUID uuid = new UUID(0L, NEXT_ID.incrementAndGet());
    private Vec3 position = new Vec3(0, 0, 0);
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** Moves the entity and its passengers. */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        for (Entity passenger : passengers) {
            // Passengers are moved at once to the same point, while the game positions riders each
            // tick with a riding offset.
            passenger.setPos(x, y, z);
        }
    }

    public Vec3 position() {
        return position;
    }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockZ() { return (int) Math.floor(position.z); }

    public Entity getVehicle() {
        return vehicle;
    }

    /** Sits on {@code vehicle}, at its position, leaving any earlier vehicle. */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle == null) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPos(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /**
     * Every entity gets a 0.6 by 1.8 box here, while the game reads the size from the entity type.
     */
    public float getBbWidth() {
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    /** The box standing on the position, {@link #getBbWidth()} wide and {@link #getBbHeight()} high. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }
}
