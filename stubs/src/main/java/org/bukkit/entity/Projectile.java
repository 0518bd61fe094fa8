// Stand-in for the Bukkit API's Projectile.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {
    public Projectile(EntityType type, Location location) { super(type, location, UUID.randomUUID()); }
}
