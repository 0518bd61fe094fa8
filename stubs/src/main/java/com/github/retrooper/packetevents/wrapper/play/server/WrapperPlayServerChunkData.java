// Stand-in for PacketEvents' WrapperPlayServerChunkData: a whole chunk column.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerChunkData extends PacketWrapper<WrapperPlayServerChunkData> {
    /**
     * Only the column is kept; PacketEvents' wrapper also carries the chunk's light data.
     */
    private Column column;

    public WrapperPlayServerChunkData(PacketSendEvent event) { super(event); }

    public WrapperPlayServerChunkData(Column column) {
        super(PacketType.Play.Server.CHUNK_DATA);
        this.column = column;
    }

    @Override
    public void copy(WrapperPlayServerChunkData w) { column = w.column; }

    public Column getColumn() { return column; }

    @Override
    public String describe() { return "CHUNK_DATA " + column.getX() + " " + column.getZ(); }
}
