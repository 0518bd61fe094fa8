// Stand-in for PacketEvents' EntityType: an entity type by its namespaced name.
package com.github.retrooper.packetevents.protocol.entity.type;

public final class EntityType {
    private final String name;

    EntityType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
