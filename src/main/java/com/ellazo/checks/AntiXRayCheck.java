/*
 * Hides valuable ores and storage blocks from clients by sending them a solid look-alike block
 * wherever all six faces are covered by solid blocks, and sends the real block again once a
 * neighbour is broken, blown up or pushed. When a player loads a chunk, or processRevealedSections
 * is called for a height range, a block snapshot is taken on the main thread and scanned on an
 * async task. The chosen facades are stored in hiddenCache and sent to that player ten ticks
 * later, after a recheck against the live world. Break, explosion and piston events drop cached
 * entries next to the changed block and resend real data to players within view distance, while
 * placing a solid block can add new entries and facades. hiddenCache is shared by the async scans
 * and the main-thread handlers, and a chunk's entries are dropped when it unloads.
 */
package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Registered as a Bukkit listener; all its handlers run at MONITOR priority, so they only react to
 * the outcome of events and never change them.
 */
public class AntiXRayCheck implements Listener {

    private final AntiCheatPlugin plugin;

    /**
     * Six axis-aligned unit offsets in the order +x, -x, +y, -y, +z, -z; the replacement pickers
     * return the first qualifying neighbour in this order, so reordering changes which facade is
     * chosen.
     */
    private static final int[][] FACES = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    // Blocks that should appear obfuscated when fully enclosed by solid blocks
    private final Set<Material> HIDDEN_BLOCKS = Set.of(
        Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
        Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
        Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
        Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
        Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
        Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
        Material.ANCIENT_DEBRIS,
        Material.NETHER_GOLD_ORE,
        Material.NETHER_QUARTZ_ORE,
        Material.CHEST, Material.TRAPPED_CHEST,
        Material.BARREL,
        Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
        Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX,
        Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
        Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX,
        Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
        Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
        Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX,
        Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX,
        Material.FURNACE, Material.BLAST_FURNACE,
        Material.DISPENSER, Material.HOPPER
    );
    // Ore ini tidak di-obfuscate, tapi juga tidak boleh dipakai sebagai facade
    private final Set<Material> EXEMPT_ORES = Set.of(
        Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
        Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE
        );
    /**
     * Built in the constructor because it is derived from the two instance sets above; used only
     * to reject facade candidates, never to decide what gets hidden.
     */
    private final Set<Material> ALL_TARGETS; // Gabungan HIDDEN + EXEMPT, di-cache saat startup
    /**
     * Checked at the start of most entry points, but switching it off leaves hiddenCache and any
     * facades already sent as they are; chunk unloads still prune the cache.
     */
    private boolean enabled;

    // key = blockKey, value = facade block data sent to clients
    final Map<BlockKey, BlockData> hiddenCache = new ConcurrentHashMap<>();

    public AntiXRayCheck(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        // Defaults to on when the config key is absent.
        this.enabled = plugin.getConfig().getBoolean("antixray.enabled", true);
        Set<Material> all = new HashSet<>(HIDDEN_BLOCKS);
        all.addAll(EXEMPT_ORES);
        this.ALL_TARGETS = Collections.unmodifiableSet(all);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Answers from the cache alone, whatever the enabled flag says.
     */
    public boolean isHidden(UUID worldId, int x, int y, int z) {
        return hiddenCache.containsKey(new BlockKey(worldId, x, y, z));
    }

    /**
     * Does nothing while disabled; a second call for the same position overwrites the stored
     * facade.
     */
    public void registerHiddenBlock(UUID worldId, int x, int y, int z, BlockData filler) {
        if (!enabled) return;
        hiddenCache.put(new BlockKey(worldId, x, y, z), filler);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        UUID worldId = event.getWorld().getUID();
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        // Keys map to chunks with an arithmetic shift, which floors toward negative infinity: x =
        // -1 gives -1 >> 4 = -1, so it belongs to chunk -1, not chunk 0. This runs even while
        // disabled.
        hiddenCache.keySet().removeIf(key ->
            key.worldId().equals(worldId) &&
            (key.x() >> 4) == chunkX &&
            (key.z() >> 4) == chunkZ
        );
    }

    // ───────────────────────────── Chunk Processing ─────────────────────────────

    /**
     * Obfuscates hidden blocks in the given world Y range of a loaded chunk
     * and sends the facades to the player.
     */
    public void processRevealedSections(Player player, int chunkX, int chunkZ, int fromWorldY, int toWorldY) {
        // Players with the bypass permission get no facades and add nothing to the cache.
        if (!enabled) return;
        if (player.hasPermission("quantumac.bypass")) return;
        World world = player.getWorld();
        // Returns early rather than forcing the chunk to load.
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;
        Chunk chunk     = world.getChunkAt(chunkX, chunkZ);
        UUID worldId    = world.getUID();
        int minY        = world.getMinHeight();
        int maxY        = world.getMaxHeight();
        int baseX       = chunkX << 4;
        int baseZ       = chunkZ << 4;
        // Chunk data must be read on the main thread; the snapshot is a copy of block types that
        // the async task can read. No height map or biome data is requested.
        ChunkSnapshot snap = chunk.getChunkSnapshot(false, false, false);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Map.Entry<Location, BlockData>> changes = new ArrayList<>();
            for (int lx = 0; lx < 16; lx++)
                for (int lz = 0; lz < 16; lz++)
                    for (int y = Math.max(fromWorldY, minY); y < Math.min(toWorldY, maxY); y++) {
                        Material mat = snap.getBlockType(lx, y, lz);
                        // Only HIDDEN_BLOCKS are scanned; EXEMPT_ORES are never faked.
                        if (!HIDDEN_BLOCKS.contains(mat)) continue;
                        int wx = baseX + lx, wz = baseZ + lz;
                        BlockKey key = new BlockKey(worldId, wx, y, wz);
                        if (shouldHide(snap, lx, y, lz, minY, maxY)) {
                            BlockData fake = pickReplacement(snap, lx, y, lz, minY, maxY);
                            // Cached before the live recheck; stillEnclosed removes the entry
                            // again if the block no longer qualifies.
                            hiddenCache.put(key, fake);
                            changes.add(Map.entry(new Location(world, wx, y, wz), fake));
                        }
                    }
            if (!changes.isEmpty()) {
                // Facades go out on the main thread ten ticks later, and only while the player is
                // still online.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) return;
                    for (var e : changes) {
                        if (stillEnclosed(worldId, e.getKey())) player.sendBlockChange(e.getKey(), e.getValue());
                    }
                }, 10L);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(PlayerChunkLoadEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        if (player.hasPermission("quantumac.bypass")) return;
        Chunk chunk       = event.getChunk();
        World world       = chunk.getWorld();
        UUID worldId      = world.getUID();
        int minY          = world.getMinHeight();
        int maxY          = world.getMaxHeight();
        int baseX         = chunk.getX() << 4;
        int baseZ         = chunk.getZ() << 4;
        ChunkSnapshot snap = chunk.getChunkSnapshot(false, false, false);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Map.Entry<Location, BlockData>> changes = new ArrayList<>();

            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    // Scans the whole world height of the chunk, unlike processRevealedSections,
                    // which takes a caller-given range.
                    for (int y = minY; y < maxY; y++) {
                        Material mat = snap.getBlockType(lx, y, lz);
                        if (!HIDDEN_BLOCKS.contains(mat)) continue;

                        int wx = baseX + lx;
                        int wz = baseZ + lz;
                        BlockKey key = new BlockKey(worldId, wx, y, wz);

                        if (shouldHide(snap, lx, y, lz, minY, maxY)) {
                            BlockData fake = pickReplacement(snap, lx, y, lz, minY, maxY);
                            hiddenCache.put(key, fake);
                            changes.add(Map.entry(new Location(world, wx, y, wz), fake));
                        }
                    }
                }
            }

            if (!changes.isEmpty()) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) return;
                    for (var entry : changes) {
                        if (stillEnclosed(worldId, entry.getKey())) player.sendBlockChange(entry.getKey(), entry.getValue());
                    }
                }, 10L);
            }
        });
    }

    // ───────────────────────────── Block Reveal ─────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled) return;
        // Only neighbours that are in hiddenCache get their real data resent; the broken block
        // itself is not examined.
        checkRevealNeighbors(event.getBlock());
    }

    // Ledakan juga membuka block di sekitarnya
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!enabled) return;
        for (Block b : event.blockList()) checkRevealNeighbors(b);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!enabled) return;
        for (Block b : event.blockList()) checkRevealNeighbors(b);
    }

    // Block yang digeser piston juga bisa membuka block di sekitarnya
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!enabled) return;
        // The blocks being moved count as removed from their old positions, so hidden blocks next
        // to each of them are revealed.
        for (Block b : event.getBlocks()) checkRevealNeighbors(b);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!enabled) return;
        for (Block b : event.getBlocks()) checkRevealNeighbors(b);
    }

    private void checkRevealNeighbors(Block removed) {
        World world   = removed.getWorld();
        UUID worldId  = world.getUID();

        for (int[] f : FACES) {
            Block nb = removed.getRelative(f[0], f[1], f[2]);
            if (!HIDDEN_BLOCKS.contains(nb.getType())) continue;

            BlockKey key = new BlockKey(worldId, nb.getX(), nb.getY(), nb.getZ());
            if (hiddenCache.containsKey(key)) {
                // Removing the key first means a later event next to the same block will not
                // resend it.
                hiddenCache.remove(key);
                // Sends the block's current live data to each player who can see the chunk, except
                // bypass players.
                revealToNearbyPlayers(nb.getLocation(), nb.getBlockData(), world);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!enabled) return;

        Block placed = event.getBlock();
        boolean nowSolid  = placed.getType().isSolid();

        // A non-solid placement cannot complete an enclosure, so nothing is re-evaluated.
        if (!nowSolid) return;

        World world  = placed.getWorld();
        UUID worldId = world.getUID();

        for (int[] f : FACES) {
            Block nb = placed.getRelative(f[0], f[1], f[2]);
            if (!HIDDEN_BLOCKS.contains(nb.getType())) continue;

            // Re-evaluated against the live world, including neighbours in other chunks, unlike
            // the snapshot-based shouldHide.
            if (isFullySurrounded(nb)) {
                BlockKey key = new BlockKey(worldId, nb.getX(), nb.getY(), nb.getZ());
                // pick placeholder from a solid, non-target neighbour of the hidden block
                BlockData fake = pickReplacementForBlock(nb);
                // Unlike the chunk scans, this caches and fakes for every non-bypass player in
                // range, not just one.
                hiddenCache.put(key, fake);
                fakeToNearbyPlayers(nb.getLocation(), fake, world);
            }
        }
    }

    /**
     * Checked on the main thread when the delayed facades are sent, against the live world: a block
     * broken or opened since the snapshot, or open to a neighbouring chunk that the snapshot scan
     * could not see, is dropped from the cache instead of faked.
     */
    private boolean stillEnclosed(UUID worldId, Location loc) {
        Block block = loc.getBlock();
        // The type is checked again because the position may now hold a different block than the
        // snapshot showed.
        if (HIDDEN_BLOCKS.contains(block.getType()) && isFullySurrounded(block)) return true;
        hiddenCache.remove(new BlockKey(worldId, block.getX(), block.getY(), block.getZ()));
        return false;
    }

    private boolean isFullySurrounded(Block block) {
        for (int[] f : FACES) {
            // Checks the live world, so faces across a chunk border count as well.
            if (!block.getRelative(f[0], f[1], f[2]).getType().isSolid()) return false;
        }
        return true;
    }

    /**
     * Copies the full block data of the first solid, non-target neighbour in FACES order, for
     * example coal ore at +x is skipped and deepslate at -x is used; stone is the fallback when no
     * neighbour qualifies.
     */
    private BlockData pickReplacementForBlock(Block ore) {
        for (int[] f : FACES) {
            Block nb = ore.getRelative(f[0], f[1], f[2]);
            Material m = nb.getType();
            // Gunakan ALL_TARGETS - copper dan coal tidak boleh jadi facade
            if (m.isSolid() && !ALL_TARGETS.contains(m)) return nb.getBlockData();
        }
        return Material.STONE.createBlockData();
    }

    private void fakeToNearbyPlayers(Location loc, BlockData fake, World world) {
        // Chunk coordinates of the target block, used for the per-player view-distance test.
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        for (Player p : world.getPlayers()) {
            if (p.hasPermission("quantumac.bypass")) continue;
            if (!isChunkVisible(p, cx, cz)) continue;
            p.sendBlockChange(loc, fake);
        }
    }

    // ───────────────────────────── Helpers ─────────────────────────────

    private boolean shouldHide(ChunkSnapshot snap, int lx, int y, int lz, int minY, int maxY) {
        for (int[] f : FACES) {
            int nx = lx + f[0], ny = y + f[1], nz = lz + f[2];
            // Neighbours outside the chunk or the world height are skipped, so they count as
            // covering: a block at lx = 15 ignores its +x face at nx = 16.
            if (nx < 0 || nx >= 16 || nz < 0 || nz >= 16 || ny < minY || ny >= maxY) continue;
            // Any non-solid neighbour (air, cave air, liquids, ...) exposes the block
            if (!snap.getBlockType(nx, ny, nz).isSolid()) return false;
        }
        return true;
    }

    /**
     * The snapshot yields only a material, so the facade is that material's default block data
     * rather than a copy of the neighbour's exact state.
     */
    private BlockData pickReplacement(ChunkSnapshot snap, int lx, int y, int lz, int minY, int maxY) {
        for (int[] f : FACES) {
            int nx = lx + f[0], ny = y + f[1], nz = lz + f[2];
            if (nx < 0 || nx >= 16 || nz < 0 || nz >= 16 || ny < minY || ny >= maxY) continue;
            Material m = snap.getBlockType(nx, ny, nz);
            // Gunakan ALL_TARGETS - copper dan coal tidak boleh jadi facade
            if (m.isSolid() && !ALL_TARGETS.contains(m)) return m.createBlockData();
        }
        return Material.STONE.createBlockData();
    }

    private void revealToNearbyPlayers(Location loc, BlockData real, World world) {
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        for (Player p : world.getPlayers()) {
            if (p.hasPermission("quantumac.bypass")) continue;
            if (!isChunkVisible(p, cx, cz)) continue;
            p.sendBlockChange(loc, real);
        }
    }

    private boolean isChunkVisible(Player player, int chunkX, int chunkZ) {
        int px = player.getLocation().getBlockX() >> 4;
        int pz = player.getLocation().getBlockZ() >> 4;
        int vd = player.getClientViewDistance();
        // A square test on chunk distance against the client's view distance: a player in chunk
        // (3, 5) with view distance 10 sees chunk (13, 5) but not chunk (14, 5), since |3 - 14| =
        // 11.
        return Math.abs(px - chunkX) <= vd && Math.abs(pz - chunkZ) <= vd;
    }

    /**
     * Records compare all four components, so equal positions in the same world map to the same
     * cache entry.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {}
}
