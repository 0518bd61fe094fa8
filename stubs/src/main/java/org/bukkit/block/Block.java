// Stand-in for the Bukkit API's Block: a view of one position in the world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public BlockData getBlockData() { return new BlockData(getType()); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    /** Containers give a Container state, ender chests an EnderChest state, other blocks a plain one. */
    public BlockState getState(boolean useSnapshot) {
        // useSnapshot is ignored, and containers get a bare Container rather than Bukkit's Chest,
        // Furnace and other subtypes.
        Material m = getType();
        String n = m.name();
        if (m == Material.ENDER_CHEST) return new EnderChest(this);
        if (n.endsWith("CHEST") || n.equals("BARREL") || n.endsWith("SHULKER_BOX") || n.endsWith("FURNACE")
                || n.equals("DISPENSER") || n.equals("HOPPER")) return new Container(this);
        return new BlockState(this);
    }

    public BlockState getState() { return getState(true); }

    /** Breaking progress per tick: 1 / (hardness * 30), instant at hardness 0, none when unbreakable. */
    public float getBreakSpeed(Player player) {
        // The player is ignored here, unlike Bukkit, where the held tool, enchantments and effects
        // change the speed.
        float hardness = getType().getHardness();
        if (hardness < 0) return 0f;
        if (hardness == 0) return 1f;
        return 1f / (hardness * 30f);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
}
