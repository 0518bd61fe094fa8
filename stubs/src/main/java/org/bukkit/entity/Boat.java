// Stand-in for the Bukkit API's Boat: a vehicle that floats when its block is water.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Boat extends Entity {
    public Boat(Location location) { super(EntityType.OAK_BOAT, location, UUID.randomUUID()); }
}
