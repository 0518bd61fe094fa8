// Stand-in for the Bukkit API's Entity: position, velocity, box by type, passengers and vehicles.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    protected boolean onGround = true;
    private float fallDistance;
    private boolean removed;

    public Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location.clone();
        this.uniqueId = uniqueId != null ? uniqueId : UUID.randomUUID();
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public String getName() { return type.name(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { this.fallDistance = distance; }
    public double getHeight() { return type.height(); }
    /**
     * Always false in this stub, which keeps no metadata; Bukkit reports whether a value is set
     * under the key.
     */
    public boolean hasMetadata(String key) { return false; }
    public boolean isDead() { return removed; }

    public BoundingBox getBoundingBox() {
        double hw = type.width() / 2;
        return new BoundingBox(location.getX() - hw, location.getY(), location.getZ() - hw,
                location.getX() + hw, location.getY() + type.height(), location.getZ() + hw);
    }

    /**
     * Only the block at the feet is checked; Bukkit also counts waterlogged blocks the entity's
     * box touches.
     */
    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    public boolean isInLava() { return location.getBlock().getType() == Material.LAVA; }

    /** Moves the entity (and its passengers) without events; players override this with the event. */
    public void moveTo(Location to) {
        location = to.clone();
        for (Entity p : passengers) p.location = to.clone();
    }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /**
     * Always true and ignores cause, unlike Bukkit, which returns false for a removed entity or
     * one carrying passengers.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        moveTo(to);
        return true;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean addPassenger(Entity passenger) {
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e == this) continue;
            Location l = e.location;
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }
}
