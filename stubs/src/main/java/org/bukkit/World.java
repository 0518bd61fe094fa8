// Stand-in for the Bukkit API's World: one flat world (STONE from -64 to 63, AIR above) with block
// storage, entities, chunk loading around players and a block-walking ray trace.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    private static final int SURFACE_Y = 64;

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Map<Long, Material> changed = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return MIN_HEIGHT; }
    public int getMaxHeight() { return MAX_HEIGHT; }

    static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The block type at a position: a changed block, else the flat generator's. */
    public Material getType(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.VOID_AIR;
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        return y < SURFACE_Y ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(key(x, y, z), type);
    }

    /** Positions of changed blocks inside one chunk, for block entity look-ups. */
    public List<int[]> changedIn(int cx, int cz) {
        List<int[]> out = new ArrayList<>();
        for (Long k : changed.keySet()) {
            int x = (int) (k >> 38), z = (int) ((k << 26) >> 38), y = (int) ((k << 52) >> 52);
            if (x >> 4 == cx && z >> 4 == cz) out.add(new int[]{x, y, z});
        }
        return out;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }
    public Location getSpawnLocation() { return new Location(this, 0.5, SURFACE_Y, 0.5); }

    /** A chunk is loaded while it lies within the view distance of an online player. */
    public boolean isChunkLoaded(int cx, int cz) {
        for (Player p : getPlayers()) {
            if (p.canSeeChunk(cx, cz)) return true;
        }
        return false;
    }

    /** Sends the chunk again to every player who has it in view. */
    public boolean refreshChunk(int cx, int cz) {
        for (Player p : getPlayers()) {
            if (p.canSeeChunk(cx, cz)) server.sendChunks(p, List.of(new long[]{cx, cz}));
        }
        return true;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities.values());
        out.addAll(getPlayers());
        return out;
    }

    public void addEntity(Entity e) { entities.put(e.getEntityId(), e); }
    public void removeEntity(Entity e) { entities.remove(e.getEntityId()); }

    /**
     * Walks the blocks along the ray, cell by cell, and returns the first block it hits: fluids only
     * when the mode allows, passable blocks only when not ignored. Every block is a full cube.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector dir = direction.clone().normalize();
        double sx = start.getX(), sy = start.getY(), sz = start.getZ();
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        int stepX = dir.getX() > 0 ? 1 : -1, stepY = dir.getY() > 0 ? 1 : -1, stepZ = dir.getZ() > 0 ? 1 : -1;
        double tDeltaX = dir.getX() == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getX());
        double tDeltaY = dir.getY() == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getY());
        double tDeltaZ = dir.getZ() == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getZ());
        double tMaxX = dir.getX() == 0 ? Double.MAX_VALUE : ((stepX > 0 ? x + 1 - sx : sx - x) * tDeltaX);
        double tMaxY = dir.getY() == 0 ? Double.MAX_VALUE : ((stepY > 0 ? y + 1 - sy : sy - y) * tDeltaY);
        double tMaxZ = dir.getZ() == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? z + 1 - sz : sz - z) * tDeltaZ);
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            Material m = getType(x, y, z);
            boolean fluid = m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
            boolean hits = fluid ? fluidCollisionMode != FluidCollisionMode.NEVER
                    : !m.isAir() && (m.isSolid() || !ignorePassableBlocks);
            if (hits) {
                Vector hit = new Vector(sx, sy, sz).add(dir.clone().multiply(t));
                return new RayTraceResult(hit, getBlockAt(x, y, z), face);
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX; tMaxX += tDeltaX; x += stepX; face = stepX > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY; tMaxY += tDeltaY; y += stepY; face = stepY > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tMaxZ; tMaxZ += tDeltaZ; z += stepZ; face = stepZ > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }
}
