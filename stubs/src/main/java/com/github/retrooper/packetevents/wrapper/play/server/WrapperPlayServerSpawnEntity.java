// Stand-in for PacketEvents' WrapperPlayServerSpawnEntity.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.Optional;
import java.util.UUID;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.bukkit.util.Vector;

public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private int entityId;
    private Optional<UUID> uuid;
    private EntityType entityType;
    /**
     * PacketEvents' wrapper takes a Vector3d position along with rotation, data and velocity; this
     * stub keeps a Bukkit Vector and has no rotation, data or velocity.
     */
    private Vector position;

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) { super(event); }

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector position) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
    }

    @Override
    public void copy(WrapperPlayServerSpawnEntity w) {
        entityId = w.entityId;
        uuid = w.uuid;
        entityType = w.entityType;
        position = w.position;
    }

    public int getEntityId() { return entityId; }
    public Optional<UUID> getUUID() { return uuid; }
    public EntityType getEntityType() { return entityType; }

    @Override
    public String describe() {
        return "SPAWN_ENTITY " + entityId + " " + entityType.getName().replace("minecraft:", "").toUpperCase();
    }
}
