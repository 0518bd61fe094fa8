// Stand-in for PacketEvents' BaseChunk: one 16x16x16 section of block state ids.
package com.github.retrooper.packetevents.protocol.world.chunk;

public class BaseChunk {
    private final int[] states = new int[4096];

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public int get(int x, int y, int z) { return states[index(x, y, z)]; }
    public void set(int x, int y, int z, int state) { states[index(x, y, z)] = state; }

    /** True when every block is air (state id 0). */
    public boolean isEmpty() {
        for (int s : states) if (s != 0) return false;
        return true;
    }
}
