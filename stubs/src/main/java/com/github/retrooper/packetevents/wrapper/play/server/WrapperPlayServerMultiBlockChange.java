// Stand-in for PacketEvents' WrapperPlayServerMultiBlockChange: several blocks of one section.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerMultiBlockChange extends PacketWrapper<WrapperPlayServerMultiBlockChange> {
    public static class EncodedBlock {
        private int blockId;
        private final int x, y, z;

        public EncodedBlock(int blockId, int x, int y, int z) {
            this.blockId = blockId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getBlockId() { return blockId; }
        public void setBlockId(int blockId) { this.blockId = blockId; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
    }

    /**
     * PacketEvents' wrapper also holds the section position and a trust-edges flag; this stub has
     * only the blocks, and Server finds each block's chunk from that block's own world
     * coordinates.
     */
    private EncodedBlock[] blocks;

    public WrapperPlayServerMultiBlockChange(PacketSendEvent event) { super(event); }

    public WrapperPlayServerMultiBlockChange(EncodedBlock[] blocks) {
        super(PacketType.Play.Server.MULTI_BLOCK_CHANGE);
        this.blocks = blocks;
    }

    @Override
    public void copy(WrapperPlayServerMultiBlockChange w) { blocks = w.blocks; }

    public EncodedBlock[] getBlocks() { return blocks; }

    @Override
    public String describe() { return "MULTI_BLOCK_CHANGE " + blocks.length + " blocks"; }
}
