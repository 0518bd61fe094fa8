// Stand-in for the Bukkit API's Chunk: a 16x16 column of the world.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.EnderChest;

public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    /** The block entities (containers, ender chests) in this chunk that the predicate accepts. */
    public Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot) {
        List<BlockState> out = new ArrayList<>();
        // Only positions that the world records as changed are scanned, so a block entity that was
        // never placed through it is not found, whereas Bukkit returns every matching block entity
        // in the chunk.
        for (int[] p : world.changedIn(x, z)) {
            Block b = world.getBlockAt(p[0], p[1], p[2]);
            BlockState s = b.getState(useSnapshot);
            if ((s instanceof Container || s instanceof EnderChest) && blockPredicate.test(b)) out.add(s);
        }
        return out;
    }

    /**
     * The three flags are ignored here; the snapshot always holds block types and nothing else.
     */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        return new ChunkSnapshot(world, x, z);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return 31 * x + z; }
}
