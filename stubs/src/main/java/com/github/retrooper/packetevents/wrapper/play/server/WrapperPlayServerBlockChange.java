// Stand-in for PacketEvents' WrapperPlayServerBlockChange: one block shown to a client.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    private Vector3i blockPosition;
    private int blockId;

    /**
     * Built from a send event, this stub copies the fields of the event's source wrapper instead
     * of reading a byte buffer as PacketEvents does.
     */
    public WrapperPlayServerBlockChange(PacketSendEvent event) { super(event); }

    public WrapperPlayServerBlockChange(Vector3i blockPosition, int blockId) {
        super(PacketType.Play.Server.BLOCK_CHANGE);
        this.blockPosition = blockPosition;
        this.blockId = blockId;
    }

    @Override
    public void copy(WrapperPlayServerBlockChange w) {
        blockPosition = w.blockPosition;
        blockId = w.blockId;
    }

    public Vector3i getBlockPosition() { return blockPosition; }
    public int getBlockId() { return blockId; }
    public WrappedBlockState getBlockState() { return WrappedBlockState.getByGlobalId(blockId); }
    public void setBlockState(WrappedBlockState state) { this.blockId = state.getGlobalId(); }

    @Override
    public String describe() { return "BLOCK_CHANGE " + blockPosition + " " + getBlockState(); }
}
