// Stand-in for the Bukkit API's ChunkSnapshot: a copy of a chunk's block types, safe to read later.
package org.bukkit;

public class ChunkSnapshot {
    private static final int HEIGHT = World.MAX_HEIGHT - World.MIN_HEIGHT;
    private final Material[] types = new Material[16 * 16 * HEIGHT];

    public ChunkSnapshot(World world, int cx, int cz) {
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++)
                for (int y = World.MIN_HEIGHT; y < World.MAX_HEIGHT; y++)
                    types[index(lx, y, lz)] = world.getType((cx << 4) + lx, y, (cz << 4) + lz);
    }

    private static int index(int lx, int y, int lz) {
        return ((y - World.MIN_HEIGHT) * 16 + lz) * 16 + lx;
    }

    /** The type at chunk-relative x and z and world y. */
    public Material getBlockType(int x, int y, int z) { return types[index(x, y, z)]; }
}
