// Stand-in for PacketEvents' WrapperPlayServerBlockEntityData.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerBlockEntityData extends PacketWrapper<WrapperPlayServerBlockEntityData> {
    /**
     * Only the position is kept; PacketEvents' wrapper also carries the block entity type and its
     * NBT data.
     */
    private Vector3i position;

    public WrapperPlayServerBlockEntityData(PacketSendEvent event) { super(event); }

    public WrapperPlayServerBlockEntityData(Vector3i position) {
        super(PacketType.Play.Server.BLOCK_ENTITY_DATA);
        this.position = position;
    }

    @Override
    public void copy(WrapperPlayServerBlockEntityData w) { position = w.position; }

    public Vector3i getPosition() { return position; }

    @Override
    public String describe() { return "BLOCK_ENTITY_DATA " + position; }
}
