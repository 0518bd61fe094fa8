// Stand-in for PacketEvents' WrapperPlayServerDestroyEntities (printed as REMOVE_ENTITY).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private int[] entityIds;

    public WrapperPlayServerDestroyEntities(PacketSendEvent event) { super(event); }

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }

    @Override
    public void copy(WrapperPlayServerDestroyEntities w) { entityIds = w.entityIds; }

    public int[] getEntityIds() { return entityIds; }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("REMOVE_ENTITY");
        for (int id : entityIds) sb.append(' ').append(id);
        return sb.toString();
    }
}
