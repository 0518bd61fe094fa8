// Stand-in for PacketEvents' Column: a chunk column's sections, bottom first.
package com.github.retrooper.packetevents.protocol.world.chunk;

public class Column {
    private final int x, z;
    private final boolean fullChunk;
    private final BaseChunk[] chunks;

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks) {
        this.x = x;
        this.z = z;
        this.fullChunk = fullChunk;
        this.chunks = chunks;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isFullChunk() { return fullChunk; }
    public BaseChunk[] getChunks() { return chunks; }
}
