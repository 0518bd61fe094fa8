package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.EnderChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * Anti-ESP — hides entities from players who don't have line-of-sight.
 *
 * Both entities AND block entities (chests, shulkers, etc.) are hidden when
 * the player can't see them. This prevents chest-ESP cheats.
 *
 * - Chunk change detection: when player moves between chunks, immediately scan
 *   newly visible block entities in the new chunks
 * - Occlusion results are cached for a short time per observer/target pair
 * - 5 raycast probes per entity, 8 corner probes per block entity
 * - Line-of-sight grace period of 30 seconds for entities and block entities
 */
public class AntiESPCheck implements Listener {

    // ── Scanning ──────────────────────────────────────────────────────────────
    private static final int SCAN_INTERVAL_TICKS = 2;
    /**
     * Number of consecutive occluded scans needed before hiding; 1 means a single scan is enough.
     */
    private static final int CONFIRM_SCANS = 1;

    // ── Always-visible distance ──────────────────────────────────────────────
    private static final double ALWAYS_SHOW_DIST_SQ = 20.0 * 20.0;

    // ── Raycast ───────────────────────────────────────────────────────────────
    private static final int PROBE_COUNT = 5;

    // ── Cache ─────────────────────────────────────────────────────────────────
    private static final long CACHE_TTL_MS = 400L;
    private static final double CACHE_MOVE_SQ = 1.5 * 1.5;
    private static final float CACHE_ROTATE_DEG = 15f;

    // ── Block Entity ESP ──────────────────────────────────────────────────────
    // Block entities within this distance are always shown
    private static final double BLOCK_ENTITY_ALWAYS_SHOW_DIST_SQ = 4.0 * 4.0; // 4 blocks
    // Grace period for block entities that were previously visible (ms)
    private static final long BLOCK_ENTITY_LOS_GRACE_MS = 30000L; // 30 seconds
    // Minimum ms a block entity must be hidden before it can be revealed by line-of-sight.
    private static final long BLOCK_ENTITY_HIDE_PROTECTION_MS = 1000L; // 1 second post-hide cooldown

    // ── Initial hide delay ──────────────────────────────────────────────────
    // Delay before sending fake block changes after join/world-change.
    private static final long INITIAL_HIDE_DELAY_TICKS = 1L;

    // ── Player-to-Entity LOS History ──────────────────────────────────────────
    // Tracks when each player last had line-of-sight to each entity
    // Key: playerUUID, Value: Map of entityUUID -> lastSeenTimestamp (millis)
    private static final Map<UUID, Map<UUID, Long>> PLAYER_LOS_HISTORY =
        new ConcurrentHashMap<>();
    // Grace period for entities that were previously visible (ms)
    private static final long LOS_GRACE_MS = 30000L; // 30 seconds

    /**
     * Checks if a player has had recent line-of-sight to an entity.
     * Returns true if the entity was seen within the grace period.
     */
    public static boolean hasLOSGrace(UUID playerId, UUID entityId) {
        // A null entity id or an unknown player never has grace.
        if (entityId == null) return false;
        Map<UUID, Long> history = PLAYER_LOS_HISTORY.get(playerId);
        if (history == null) return false;
        Long lastSeen = history.get(entityId);
        // Example: last seen 29 999 ms ago is still in grace; at 30 000 ms it is not.
        return lastSeen != null && System.currentTimeMillis() - lastSeen < LOS_GRACE_MS;
    }

    /** Records that a player has line-of-sight to an entity now, which starts its grace period. */
    static void recordLineOfSight(UUID playerId, UUID entityId) {
        PLAYER_LOS_HISTORY.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                .put(entityId, System.currentTimeMillis());
    }

    /**
     * Entities of these types are never hidden, whatever the line of sight.
     */
    private static final Set<EntityType> NEVER_HIDE = Set.of(
        EntityType.ITEM, EntityType.EXPERIENCE_ORB,
        EntityType.ITEM_FRAME, EntityType.GLOW_ITEM_FRAME,
        EntityType.PAINTING,
        EntityType.FALLING_BLOCK,
        EntityType.AREA_EFFECT_CLOUD,
        EntityType.ARROW, EntityType.SPECTRAL_ARROW, EntityType.TRIDENT,
        EntityType.FIREBALL, EntityType.SMALL_FIREBALL,
        EntityType.DRAGON_FIREBALL, EntityType.WITHER_SKULL,
        EntityType.ENDER_PEARL, EntityType.EXPERIENCE_BOTTLE,
        EntityType.SNOWBALL, EntityType.EGG, EntityType.FISHING_BOBBER
    );

    // ── State ─────────────────────────────────────────────────────────────────
    private final AntiCheatPlugin plugin;
    private volatile boolean enabled;
    private final int scanIntervalTicks;
    private final double alwaysShowDistSq;

    /**
     * Either bridge may be null. Every use checks for null, and the block path falls back to
     * sendBlockChange.
     */
    @Nullable private final AntiEntityESPPacketBridge entityBridge;
    @Nullable private final AntiBlockEntityESPPacketBridge blockEntityBridge;

    // observerUUID → set of ENTITY UUIDs currently hidden
    private final Map<UUID, Set<UUID>> hidden = new ConcurrentHashMap<>();
    // observerUUID → (targetUUID → cache entry)
    private final Map<UUID, Map<UUID, OcclusionCache>> cache = new ConcurrentHashMap<>();
    // observerUUID → (targetUUID → consecutive occluded scans)
    private final Map<UUID, Map<UUID, Integer>> streak = new ConcurrentHashMap<>();

    // ── Block Entity ESP state ────────────────────────────────────────────────
    // observerUUID → set of BLOCK ENTITY encoded positions currently hidden (as long)
    private final Map<UUID, Set<Long>> hiddenBlockEntities = new ConcurrentHashMap<>();
    // observerUUID → (encodedPos → lastSeenTimestamp) for grace period
    private final Map<UUID, Map<Long, Long>> blockEntityLOSHistory = new ConcurrentHashMap<>();
    // observerUUID → (encodedPos → timestamp when hidden) for anti-oscillation protection
    private final Map<UUID, Map<Long, Long>> blockEntityHideTimestamps = new ConcurrentHashMap<>();

    /**
     * Holds one occlusion result together with the observer's eye position and angles at the time
     * it was traced.
     */
    private record OcclusionCache(
            boolean occluded, long timestamp,
            double ex, double ey, double ez,
            float eyaw, float epitch) {}

    public AntiESPCheck(AntiCheatPlugin plugin,
                        @Nullable AntiEntityESPPacketBridge entityBridge,
                        @Nullable AntiBlockEntityESPPacketBridge blockEntityBridge) {
        this.plugin = plugin;
        this.entityBridge = entityBridge;
        this.blockEntityBridge = blockEntityBridge;
        this.enabled = plugin.getConfig().getBoolean("antiesp.enabled", true);
        this.scanIntervalTicks = plugin.getConfig().getInt("antiesp.scan-interval-ticks", SCAN_INTERVAL_TICKS);
        double r = plugin.getConfig().getDouble("antiesp.always-show-radius", 20.0);
        // The config value is a radius and is squared here. The default 20 gives 400.
        this.alwaysShowDistSq = r * r;

        // Players already online when this is constructed get no join event, so they are
        // registered here.
        if (enabled) Bukkit.getOnlinePlayers().forEach(p -> register(p.getUniqueId()));
        // The scan task always starts, with both delay and period set to scanIntervalTicks. runScan
        // does nothing while disabled, so enabling at runtime through setEnabled takes effect.
        Bukkit.getScheduler().runTaskTimer(plugin, this::runScan, scanIntervalTicks, scanIntervalTicks);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling reveals everything to every online player at once.
        if (!enabled) Bukkit.getOnlinePlayers().forEach(this::revealAll);
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @EventHandler public void onJoin(PlayerJoinEvent e) {
        register(e.getPlayer().getUniqueId());
        // Schedule initial hide of block entities on the next server tick.
        scheduleInitialHide(e.getPlayer());
    }

    @EventHandler public void onQuit(PlayerQuitEvent e) {
        // revealAll must run before unregister because it reads the maps that unregister removes.
        revealAll(e.getPlayer());
        unregister(e.getPlayer().getUniqueId());
    }

    /** Clear all state when a player changes worlds to prevent stale data. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        clearState(e.getPlayer());
        // Hide block entities in loaded chunks near the player in the new world
        // on the next server tick.
        scheduleInitialHide(e.getPlayer());
    }

    /** Clear all state on respawn to prevent stale data from before death. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        clearState(e.getPlayer());
        scheduleInitialHide(e.getPlayer());
    }

    /** Handle teleports that cross worlds. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent e) {
        // Objects.equals also handles a null world on either side.
        if (!Objects.equals(e.getFrom().getWorld(), e.getTo().getWorld())) {
            clearState(e.getPlayer());
            scheduleInitialHide(e.getPlayer());
        }
    }

    /** Schedule initial block entity hide on the next server tick, if the player is still online. */
    private void scheduleInitialHide(Player player) {
        // Runs INITIAL_HIDE_DELAY_TICKS later. The online check covers a player who quits in
        // between.
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> {
                    if (player.isOnline()) {
                        initialHideAllBlockEntities(player);
                    }
                },
                INITIAL_HIDE_DELAY_TICKS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent e) {
        // runScan also reveals spectators on every scan; this does it at the moment of the change.
        if (e.getNewGameMode() == GameMode.SPECTATOR) revealAll(e.getPlayer());
    }

    /** Clean up stale entity references when entities die to prevent memory leaks. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent e) {
        UUID eid = e.getEntity().getUniqueId();
        // Every observer's maps are checked, so the cost grows with the number of online players.
        showToHiddenObservers(e.getEntity());
        for (Map<UUID, ?> c : cache.values()) c.remove(eid);
        for (Map<UUID, Integer> s : streak.values()) s.remove(eid);
        for (Map<UUID, Long> hist : PLAYER_LOS_HISTORY.values()) hist.remove(eid);
    }

    /** Clean up stale entity references when entities are removed from the world. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityRemove(EntityRemoveEvent e) {
        UUID eid = e.getEntity().getUniqueId();
        showToHiddenObservers(e.getEntity());
        for (Map<UUID, ?> c : cache.values()) c.remove(eid);
        for (Map<UUID, Integer> s : streak.values()) s.remove(eid);
        for (Map<UUID, Long> hist : PLAYER_LOS_HISTORY.values()) hist.remove(eid);
    }

    /**
     * Drops the entity from every observer's hidden set and shows it again to each of them. The
     * server keeps a hide by entity, so a player who respawns, or an entity that comes back after a
     * chunk unload, would otherwise stay hidden with nothing left to reveal it.
     */
    private void showToHiddenObservers(Entity entity) {
        for (Map.Entry<UUID, Set<UUID>> h : hidden.entrySet()) {
            Player observer = Bukkit.getPlayer(h.getKey());
            if (!h.getValue().remove(entity.getUniqueId()) || observer == null) continue;
            observer.showEntity(plugin, entity);
            if (entityBridge != null) entityBridge.notifyRevealed(observer, entity.getEntityId());
        }
    }

    // ── Chunk change detection ─────────────────────────────────────────────────

    /**
     * When a player crosses a chunk boundary, hide block entities in the chunks
     * that newly came into view instead of waiting for the next scan cycle.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMoveChunk(PlayerMoveEvent e) {
        if (!enabled) return;
        Player player = e.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        if (player.hasPermission("quantumac.bypass")) return;

        Location to = e.getTo();
        if (to == null) return;

        // >> 4 is floor division by 16, so negative coordinates land in the right chunk. Block -1
        // is in chunk -1, not chunk 0.
        int newCX = to.getBlockX() >> 4;
        int newCZ = to.getBlockZ() >> 4;
        int oldCX = e.getFrom().getBlockX() >> 4;
        int oldCZ = e.getFrom().getBlockZ() >> 4;

        if (newCX == oldCX && newCZ == oldCZ) return; // Same chunk

        // Player crossed a chunk boundary — handle chunks outside the old view area
        int viewDist = Math.min(player.getClientViewDistance(), Bukkit.getViewDistance());
        World world = player.getWorld();

        // The view area is the square of chunks within viewDist of the player's chunk. Chunks
        // already inside the old square are skipped. Example: with viewDist 8, a one-chunk step in
        // +X leaves only the column at newCX + 8, which is 17 chunks.
        for (int cx = newCX - viewDist; cx <= newCX + viewDist; cx++) {
            for (int cz = newCZ - viewDist; cz <= newCZ + viewDist; cz++) {
                if (Math.abs(cx - oldCX) <= viewDist && Math.abs(cz - oldCZ) <= viewDist) continue;
                if (!world.isChunkLoaded(cx, cz)) continue;

                // Hide block entities in the newly visible chunk
                hideBlockEntitiesInChunk(player, world.getChunkAt(cx, cz));
            }
        }
    }

    // ── Scanning ──────────────────────────────────────────────────────────────

    private void runScan() {
        if (!enabled) return;
        for (Player observer : Bukkit.getOnlinePlayers()) {
            if (!observer.isOnline()) continue;
            // Spectators and holders of the bypass permission are revealed on every scan, not only
            // once.
            if (observer.getGameMode() == GameMode.SPECTATOR || observer.hasPermission("quantumac.bypass")) {
                revealAll(observer);
                continue;
            }
            scanObserver(observer);
        }
    }

    private void scanObserver(Player observer) {
        UUID obsId = observer.getUniqueId();
        Location eye = observer.getEyeLocation();
        World world = observer.getWorld();
        int viewDist = observer.getClientViewDistance(); // in chunks (e.g., 8 = 128 blocks)
        int ocx = observer.getLocation().getChunk().getX();
        int ocz = observer.getLocation().getChunk().getZ();

        // Collect nearby entities within render distance.
        double radius = viewDist * 16.0;
        // The radius is a half-extent on every axis, vertical included. Example: 8 chunks gives a
        // 256-block cube centred on the observer.
        List<Entity> nearby = new ArrayList<>();
        for (Entity e : observer.getNearbyEntities(radius, radius, radius)) {
            if (!isTarget(e, observer)) continue;
            nearby.add(e);
        }

        // computeIfAbsent covers an observer with no registered state.
        Set<UUID> hidSet = hidden.computeIfAbsent(obsId, k -> ConcurrentHashMap.newKeySet());
        Map<UUID, OcclusionCache> cMap = cache.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>());
        Map<UUID, Integer> sMap = streak.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>());
        Map<UUID, Long> historyMap = PLAYER_LOS_HISTORY.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>());

        Set<UUID> nearbyIds = new HashSet<>();

        for (Entity entity : nearby) {
            UUID eid = entity.getUniqueId();
            nearbyIds.add(eid);

            // Always visible within alwaysShowDistSq
            if (observer.getLocation().distanceSquared(entity.getLocation()) <= alwaysShowDistSq) {
                // Inside the always-show radius (measured from the feet) the entity counts as
                // seen, its streak is cleared and it is revealed if hidden.
                historyMap.put(eid, System.currentTimeMillis());
                sMap.remove(eid);
                if (hidSet.remove(eid)) {
                    observer.showEntity(plugin, entity);
                    if (entityBridge != null) entityBridge.notifyRevealed(observer, entity.getEntityId());
                }
                continue;
            }

            // Check occlusion cache
            boolean raycastOccluded;
            OcclusionCache cached = cMap.get(eid);
            if (cached != null && isCacheValid(cached, eye)) {
                raycastOccluded = cached.occluded();
            } else {
                raycastOccluded = allProbesBlocked(eye, entity, world);
                // Stores the eye pose used for this trace so later scans can test whether the
                // result still applies.
                cMap.put(eid, new OcclusionCache(raycastOccluded, System.currentTimeMillis(),
                        eye.getX(), eye.getY(), eye.getZ(), eye.getYaw(), eye.getPitch()));
            }

            // If there's direct line-of-sight, update history timestamp
            if (!raycastOccluded) {
                historyMap.put(eid, System.currentTimeMillis());
            }

            // Check grace period — if player recently had line-of-sight, treat as visible
            Long lastSeen = historyMap.get(eid);
            // Grace is checked after history is updated, so a clear ray always puts the entity in
            // grace. An entity is hidden only when it is occluded and has not been seen for 30 s.
            boolean inGrace = (lastSeen != null && System.currentTimeMillis() - lastSeen < LOS_GRACE_MS);
            boolean finalOccluded = raycastOccluded && !inGrace;

            if (finalOccluded) {
                // With CONFIRM_SCANS at 1, the first occluded scan past grace hides the entity.
                // hidSet.add keeps hideEntity from being sent twice.
                int count = sMap.merge(eid, 1, Integer::sum);
                if (count >= CONFIRM_SCANS && hidSet.add(eid)) {
                    observer.hideEntity(plugin, entity);
                    if (entityBridge != null) entityBridge.notifyHidden(observer, entity.getEntityId());
                }
            } else {
                sMap.remove(eid);
                if (hidSet.remove(eid)) {
                    observer.showEntity(plugin, entity);
                    if (entityBridge != null) entityBridge.notifyRevealed(observer, entity.getEntityId());
                }
            }
        }

        // Clean up entities that left render distance
        for (UUID eid : hidSet) {
            // Hidden entities that are no longer in range are revealed and dropped. The concurrent
            // key set allows removal while iterating.
            if (nearbyIds.contains(eid)) continue;
            // The entity may no longer exist; in that case only its state is dropped.
            Entity e = Bukkit.getEntity(eid);
            if (e != null) {
                observer.showEntity(plugin, e);
                if (entityBridge != null) entityBridge.notifyRevealed(observer, e.getEntityId());
            }
            sMap.remove(eid);
            hidSet.remove(eid);
        }

        // ── Block Entity ESP scan ──────────────────────────────────────────────
        scanBlockEntities(observer, obsId, eye, world, ocx, ocz, viewDist);
    }

    // ── Block Entity ESP ──────────────────────────────────────────────────────

    /**
     * Hide all block entities in loaded chunks near the player on join or world change.
     * Proactively hides every loaded block entity that isn't already hidden, isn't
     * within the always-visible radius and has no LOS history entry.
     */
    private void initialHideAllBlockEntities(Player observer) {
        // Nothing is hidden while disabled or from bypass holders, since no scan would reveal it.
        if (!enabled || observer.hasPermission("quantumac.bypass")) return;
        UUID obsId = observer.getUniqueId();
        World world = observer.getWorld();
        int viewDist = Math.min(observer.getClientViewDistance(), Bukkit.getViewDistance());
        int ocx = observer.getLocation().getChunk().getX();
        int ocz = observer.getLocation().getChunk().getZ();

        Set<Long> hiddenBEs = hiddenBlockEntities.computeIfAbsent(obsId, k -> ConcurrentHashMap.newKeySet());
        Map<Long, Long> histMap = blockEntityLOSHistory.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>());

        for (int cx = ocx - viewDist; cx <= ocx + viewDist; cx++) {
            for (int cz = ocz - viewDist; cz <= ocz + viewDist; cz++) {
                if (!world.isChunkLoaded(cx, cz)) continue;
                Chunk chunk = world.getChunkAt(cx, cz);
                for (BlockState state : chunk.getTileEntities(this::isBlockEntityTarget, false)) {
                    Block block = state.getBlock();
                    Location blockLoc = block.getLocation();
                    int bx = blockLoc.getBlockX();
                    int by = blockLoc.getBlockY();
                    int bz = blockLoc.getBlockZ();
                    long encoded = AntiBlockEntityESPPacketBridge.encodePos(bx, by, bz);

                    // Skip if already hidden (from a prior scan)
                    if (hiddenBEs.contains(encoded)) continue;

                    // Skip if it has LOS history
                    if (histMap.containsKey(encoded)) continue;

                    // Skip if within always-visible distance
                    double distSq = observer.getLocation().distanceSquared(blockLoc.toCenterLocation());
                    if (distSq <= BLOCK_ENTITY_ALWAYS_SHOW_DIST_SQ) continue;

                    // Hide it
                    if (hiddenBEs.add(encoded)) {
                        hideBlockEntityInternal(observer, obsId, block, bx, by, bz, encoded);
                    }
                }
            }
        }
    }

    /**
     * Hide all block entities in a specific chunk when the player moves
     * to a new chunk, without waiting for the regular scan interval.
     */
    void hideBlockEntitiesInChunk(Player observer, Chunk chunk) {
        // Nothing is hidden while disabled or from bypass holders, since no scan would reveal it.
        if (!enabled || observer.hasPermission("quantumac.bypass")) return;
        UUID obsId = observer.getUniqueId();
        Set<Long> hiddenBEs = hiddenBlockEntities.computeIfAbsent(obsId, k -> ConcurrentHashMap.newKeySet());

        // Unlike the scan, this ignores LOS history and hides every target beyond 4 blocks. The
        // hide records a timestamp, so a block that is in plain view here stays hidden for at
        // least BLOCK_ENTITY_HIDE_PROTECTION_MS before a scan can reveal it.
        for (BlockState state : chunk.getTileEntities(this::isBlockEntityTarget, false)) {
            Block block = state.getBlock();
            Location blockLoc = block.getLocation();
            int bx = blockLoc.getBlockX();
            int by = blockLoc.getBlockY();
            int bz = blockLoc.getBlockZ();
            long encoded = AntiBlockEntityESPPacketBridge.encodePos(bx, by, bz);

            double distSq = observer.getLocation().distanceSquared(blockLoc.toCenterLocation());
            if (distSq <= BLOCK_ENTITY_ALWAYS_SHOW_DIST_SQ) continue;

            if (hiddenBEs.add(encoded)) {
                hideBlockEntityInternal(observer, obsId, block, bx, by, bz, encoded);
            }
        }
    }

    /**
     * Scan block entities near the observer within the viewing area.
     * - Block entities are hidden when no line-of-sight and the grace period has expired
     * - Block entities within always-show distance are always visible
     *
     * Covers min(client view distance, server view distance) chunks around the
     * observer and uses 8-corner probes for visibility checks.
     *
     * After a block entity is hidden, it stays hidden for at least
     * BLOCK_ENTITY_HIDE_PROTECTION_MS before it can be revealed by line-of-sight.
     */
    private void scanBlockEntities(Player observer, UUID obsId, Location eye,
                                   World world, int ocx, int ocz, int viewDist) {
        Set<Long> hiddenBEs = hiddenBlockEntities.computeIfAbsent(obsId, k -> ConcurrentHashMap.newKeySet());
        Map<Long, Long> historyMap = blockEntityLOSHistory.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>());
        Map<Long, Long> hideTimestamps = blockEntityHideTimestamps.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>());

        // Cap the scan area to the smaller of client and server view distance.
        int scanRadius = Math.min(viewDist, Bukkit.getViewDistance());
        // Track which block positions were scanned (for cleanup of off-screen block entities)
        Set<Long> nearbyPositions = new HashSet<>();
        long now = System.currentTimeMillis();

        for (int cx = ocx - scanRadius; cx <= ocx + scanRadius; cx++) {
            for (int cz = ocz - scanRadius; cz <= ocz + scanRadius; cz++) {
                if (!world.isChunkLoaded(cx, cz)) continue;

                Chunk chunk = world.getChunkAt(cx, cz);
                for (BlockState state : chunk.getTileEntities(this::isBlockEntityTarget, false)) {
                    Block block = state.getBlock();
                    Location blockLoc = block.getLocation();
                    int bx = blockLoc.getBlockX();
                    int by = blockLoc.getBlockY();
                    int bz = blockLoc.getBlockZ();
                    long encoded = AntiBlockEntityESPPacketBridge.encodePos(bx, by, bz);
                    nearbyPositions.add(encoded);

                    // Within always-show distance: always visible, never hidden
                    double distSq = observer.getLocation().distanceSquared(blockLoc.toCenterLocation());
                    // Distance is measured from the player's feet to the block centre. A block
                    // within 4 blocks counts as seen, loses its hide protection and is revealed at
                    // once.
                    if (distSq <= BLOCK_ENTITY_ALWAYS_SHOW_DIST_SQ) {
                        historyMap.put(encoded, now);
                        hideTimestamps.remove(encoded);
                        if (hiddenBEs.remove(encoded)) {
                            revealBlockEntityInternal(observer, obsId, block, bx, by, bz, encoded);
                        }
                        continue;
                    }

                    // Check line-of-sight to the 8 corners of the block.
                    // If ANY corner is visible, the block is visible.
                    boolean anyCornerVisible = isBlockEntityVisible(eye, bx, by, bz, world);

                    if (anyCornerVisible) {
                        // Visible: update history. Only reveal if hide protection expired.
                        historyMap.put(encoded, now);
                        Long hiddenAt = hideTimestamps.get(encoded);
                        // Inside the protection window a sighting still refreshes history but does
                        // not reveal the block. This stops a block flickering when a corner sits
                        // at the edge of view. The timestamp is cleared only once a reveal is
                        // allowed.
                        boolean isProtected = (hiddenAt != null && now - hiddenAt < BLOCK_ENTITY_HIDE_PROTECTION_MS);
                        if (!isProtected) {
                            if (hiddenBEs.remove(encoded)) {
                                revealBlockEntityInternal(observer, obsId, block, bx, by, bz, encoded);
                            }
                            hideTimestamps.remove(encoded);
                        }
                        continue;
                    }

                    // Not visible: check grace period
                    Long lastSeen = historyMap.get(encoded);
                    // A block with no history counts as expired, so a never-seen block is hidden
                    // on its first occluded scan. Example: last seen 29 s ago, it keeps its
                    // current state; at 30 s it is hidden.
                    boolean graceExpired = (lastSeen == null || now - lastSeen >= BLOCK_ENTITY_LOS_GRACE_MS);

                    // Within grace nothing changes either way: a hidden block stays hidden and a
                    // shown one stays shown.
                    if (graceExpired) {
                        // Grace expired — hide it if not already hidden.
                        if (hiddenBEs.add(encoded)) {
                            hideBlockEntityInternal(observer, obsId, block, bx, by, bz, encoded);
                        }
                    }
                    // else: within grace — leave as-is
                }
            }
        }

        // Cleanup: reveal and forget hidden positions that are OUTSIDE the scan area
        for (Long encoded : new ArrayList<>(hiddenBEs)) {
            if (nearbyPositions.contains(encoded)) continue;
            int[] coords = decodePos(encoded);
            int bcx = coords[0] >> 4;
            int bcz = coords[2] >> 4;
            // A hidden position that was not found but whose chunk is still inside the square
            // stays hidden (its chunk unloaded or the block is no longer a target). Only positions
            // whose chunk left the square are revealed and forgotten.
            if (Math.abs(bcx - ocx) <= scanRadius && Math.abs(bcz - ocz) <= scanRadius) continue;
            // Outside the scan area — send real block data to clear any fake block
            Location loc = new Location(world, coords[0], coords[1], coords[2]);
            Block block = world.getBlockAt(loc);
            if (blockEntityBridge != null) {
                blockEntityBridge.notifyBlockEntityRevealed(obsId, coords[0], coords[1], coords[2]);
            } else {
                observer.sendBlockChange(loc, block.getBlockData());
            }
            historyMap.remove(encoded);
            hideTimestamps.remove(encoded);
            hiddenBEs.remove(encoded);
        }
    }

    /**
     * Internal helper: hide a block entity at the given encoded position.
     * Records the hide timestamp for anti-oscillation protection.
     */
    private void hideBlockEntityInternal(Player observer, UUID obsId, Block block,
                                         int x, int y, int z, long encoded) {
        // Remove from LOS grace history
        Map<Long, Long> histMap = blockEntityLOSHistory.get(obsId);
        // Dropping history means grace can't reveal the block again; a reveal needs a fresh
        // sighting.
        if (histMap != null) histMap.remove(encoded);
        // Record when hidden (for anti-oscillation protection)
        blockEntityHideTimestamps.computeIfAbsent(obsId, k -> new ConcurrentHashMap<>())
                .put(encoded, System.currentTimeMillis());
        // Send fake block change
        if (blockEntityBridge != null) {
            blockEntityBridge.notifyBlockEntityHidden(obsId, x, y, z);
        } else if (observer.isOnline()) {
            // Without a bridge, the client is sent stone in place of the real block.
            observer.sendBlockChange(block.getLocation(), Material.STONE.createBlockData());
        }
    }

    /**
     * Internal helper: reveal a block entity at the given encoded position.
     */
    private void revealBlockEntityInternal(Player observer, UUID obsId, Block block,
                                           int x, int y, int z, long encoded) {
        // Clear hide timestamp
        Map<Long, Long> hideTs = blockEntityHideTimestamps.get(obsId);
        // Clearing the timestamp means a revealed block carries no protection window.
        if (hideTs != null) hideTs.remove(encoded);
        // Send real block data
        if (blockEntityBridge != null) {
            blockEntityBridge.notifyBlockEntityRevealed(obsId, x, y, z);
        } else if (observer.isOnline()) {
            observer.sendBlockChange(block.getLocation(), block.getBlockData());
        }
    }

    /**
     * Check if a block entity is visible to the player by firing rays at the 8 corners
     * of the block. Returns true if ANY corner is visible.
     */
    private boolean isBlockEntityVisible(Location eye, int bx, int by, int bz, World world) {
        // 8 corners of the block, nudged inward by 0.1.
        double[] offsets = {0.1, 0.9};
        // Corner points sit 0.1 inside each face, so every target lies inside this block rather
        // than on edges shared with its neighbours. There are 8 rays at most, and the loop stops
        // at the first clear one.
        for (double dx : offsets) {
            for (double dy : offsets) {
                for (double dz : offsets) {
                    Vector corner = new Vector(bx + dx, by + dy, bz + dz);
                    if (!isRayBlocked(eye, corner, world)) {
                        return true; // At least one corner visible
                    }
                }
            }
        }
        return false; // All corners blocked
    }

    // ── Ray occlusion ─────────────────────────────────────────────────────────

    /** True only if ALL probe rays are blocked (fully hidden). */
    private boolean allProbesBlocked(Location eye, Entity entity, World world) {
        var box = entity.getBoundingBox();
        List<Vector> probes = buildProbes(box);
        // Any clear probe means visible; a fully hidden entity costs all 5 traces.
        for (Vector target : probes) {
            if (!isRayBlocked(eye, target, world)) return false;
        }
        return true;
    }

    /**
     * Ray eye→target: returns true if the ray is blocked by an occluding block.
     * Fluids are ignored; non-occluding blocks along the way are passed through.
     */
    private boolean isRayBlocked(Location eye, Vector target, World world) {
        return isRayBlockedInternal(eye, target, world, 0);
    }

    private boolean isRayBlockedInternal(Location eye, Vector target, World world, double shortBy) {
        Vector dir = target.clone().subtract(eye.toVector());
        double dist = dir.length() - shortBy;
        // A target closer than half a block (after shortBy) counts as visible without any trace.
        if (dist < 0.5) return false;
        dir.normalize();

        Location start = eye.clone();
        double remaining = dist;

        // Each pass shortens remaining by at least 0.02, so the loop ends even when every hit is a
        // non-occluding block.
        while (remaining > 0) {
            // Fluids are never hit and passable blocks are skipped (the true flag), so only solid,
            // non-passable blocks end a trace here.
            RayTraceResult hit = world.rayTraceBlocks(
                    start, dir, remaining,
                    FluidCollisionMode.NEVER, true);

            if (hit == null || hit.getHitBlock() == null) return false;

            Block hitBlock = hit.getHitBlock();
            // Non-occluding hits such as glass don't block sight; the trace resumes just beyond
            // them.
            if (hitBlock.getType().isOccluding()) return true;

            // Advance past this block and continue
            double advanced = start.toVector().distance(hit.getHitPosition()) + 0.02;
            if (advanced >= remaining) return false;

            remaining -= advanced;
            start = hit.getHitPosition().toLocation(world).add(dir.clone().multiply(0.02));
        }

        return false;
    }

    /**
     * 5 probe points along the vertical axis: 95%, 75%, 50%, 25%, 5% of the height.
     * Entities are considered visible if ANY probe has clear line-of-sight.
     */
    private List<Vector> buildProbes(BoundingBox box) {
        double cx = box.getCenterX();
        double cz = box.getCenterZ();
        double h = box.getHeight();
        double minY = box.getMinY();
        // Probes lie on the vertical centre line. Example: a box 1.8 high gives points 1.71, 1.35,
        // 0.9, 0.45 and 0.09 above its bottom.
        return List.of(
            new Vector(cx, minY + h * 0.95, cz),
            new Vector(cx, minY + h * 0.75, cz),
            new Vector(cx, minY + h * 0.50, cz),
            new Vector(cx, minY + h * 0.25, cz),
            new Vector(cx, minY + h * 0.05, cz)
        );
    }

    private boolean isCacheValid(OcclusionCache c, Location eye) {
        // An entry is reused only while all of these hold: it is at most 400 ms old, the eye has
        // moved at most 1.5 blocks, and yaw and pitch have each turned under 15 degrees. Only the
        // observer's eye is compared, not the target's position.
        if (System.currentTimeMillis() - c.timestamp() > CACHE_TTL_MS) return false;
        double dx = eye.getX() - c.ex();
        double dy = eye.getY() - c.ey();
        double dz = eye.getZ() - c.ez();
        if (dx * dx + dy * dy + dz * dz > CACHE_MOVE_SQ) return false;
        // Folds the yaw difference onto 0..180 so crossing the 0/360 seam counts as a small turn.
        // Example: 355 vs 5 gives 350, folded to 10, which is still valid; 350 vs 5 gives 345,
        // folded to 15, which is invalid.
        float dyaw = Math.abs(eye.getYaw() - c.eyaw()) % 360;
        if (dyaw > 180) dyaw = 360 - dyaw;
        if (dyaw >= CACHE_ROTATE_DEG) return false;
        return Math.abs(eye.getPitch() - c.epitch()) < CACHE_ROTATE_DEG;
    }

    // ── Filters ───────────────────────────────────────────────────────────────

    /** Entity target filter: applies NEVER_HIDE list and vehicle exclusion. */
    private boolean isTarget(Entity entity, Player observer) {
        // Compares entity ids; the observer itself and the vehicle it rides are never hidden.
        if (entity.getEntityId() == observer.getEntityId()) return false;
        Entity vehicle = observer.getVehicle();
        if (vehicle != null && vehicle.getEntityId() == entity.getEntityId()) return false;
        if (NEVER_HIDE.contains(entity.getType())) return false;
        return true;
    }

    /** Block entity target filter: only targets Container types (chest, shulker, barrel, etc.)
     *  and EnderChest. Other block entities (signs, etc.) are not ESP-hidden. */
    private boolean isBlockEntityTarget(Block block) {
        // getState(false) reads the live state instead of copying a snapshot.
        BlockState state = block.getState(false); // Don't use snapshot — we want live state
        if (state instanceof Container) return true;
        if (state instanceof EnderChest) return true;
        return false;
    }

    // ── Register / Unregister ─────────────────────────────────────────────────

    private void register(UUID id) {
        // put replaces any existing entry, so a returning player starts with empty state.
        hidden.put(id, ConcurrentHashMap.newKeySet());
        cache.put(id, new ConcurrentHashMap<>());
        streak.put(id, new ConcurrentHashMap<>());
        PLAYER_LOS_HISTORY.put(id, new ConcurrentHashMap<>());
        hiddenBlockEntities.put(id, ConcurrentHashMap.newKeySet());
        blockEntityLOSHistory.put(id, new ConcurrentHashMap<>());
        blockEntityHideTimestamps.put(id, new ConcurrentHashMap<>());
    }

    private void unregister(UUID id) {
        hidden.remove(id);
        cache.remove(id);
        streak.remove(id);
        PLAYER_LOS_HISTORY.remove(id);
        hiddenBlockEntities.remove(id);
        blockEntityLOSHistory.remove(id);
        blockEntityHideTimestamps.remove(id);
    }

    private void revealAll(Player observer) {
        UUID id = observer.getUniqueId();
        Set<UUID> h = hidden.get(id);
        if (h != null && !h.isEmpty()) {
            // Iterates over a copy; the set is cleared after the loop.
            for (UUID eid : new HashSet<>(h)) {
                Entity e = Bukkit.getEntity(eid);
                if (e != null) {
                    observer.showEntity(plugin, e);
                    if (entityBridge != null) entityBridge.notifyRevealed(observer, e.getEntityId());
                }
            }
            h.clear();
        }
        Map<UUID, OcclusionCache> c = cache.get(id);
        if (c != null) c.clear();
        Map<UUID, Integer> s = streak.get(id);
        if (s != null) s.clear();

        Set<Long> bh = hiddenBlockEntities.get(id);
        if (bh != null && !bh.isEmpty()) {
            World world = observer.getWorld();
            for (long encoded : new HashSet<>(bh)) {
                int[] coords = decodePos(encoded);
                if (blockEntityBridge != null) {
                    blockEntityBridge.notifyBlockEntityRevealed(id, coords[0], coords[1], coords[2]);
                } else {
                    Location loc = new Location(world, coords[0], coords[1], coords[2]);
                    observer.sendBlockChange(loc, world.getBlockAt(loc).getBlockData());
                }
            }
            bh.clear();
        }
        if (blockEntityBridge != null) {
            // Drops the bridge's suppression for this player once every position has been
            // revealed.
            blockEntityBridge.clearBlockEntitySuppression(id);
        }
        Map<Long, Long> beh = blockEntityLOSHistory.get(id);
        if (beh != null) beh.clear();
        Map<Long, Long> bht = blockEntityHideTimestamps.get(id);
        if (bht != null) bht.clear();
    }

    /** Clear ESP state for a player (cache, streaks, hidden sets, block entities)
     *  without resending block packets. Used on world change, respawn and cross-world teleport. */
    private void clearState(Player observer) {
        // Empties every per-player map without sending any block packets, unlike revealAll. Hidden
        // entities are shown again, since the server keeps their hide across a respawn or world
        // change and a forgotten hide would never be lifted.
        UUID id = observer.getUniqueId();
        Map<UUID, OcclusionCache> c = cache.get(id);
        if (c != null) c.clear();
        Map<UUID, Integer> s = streak.get(id);
        if (s != null) s.clear();
        Set<UUID> h = hidden.get(id);
        if (h != null) {
            for (UUID eid : h) {
                Entity e = Bukkit.getEntity(eid);
                if (e == null) continue;
                observer.showEntity(plugin, e);
                if (entityBridge != null) entityBridge.notifyRevealed(observer, e.getEntityId());
            }
            h.clear();
        }
        Map<UUID, Long> m = PLAYER_LOS_HISTORY.get(id);
        if (m != null) m.clear();
        Set<Long> bh = hiddenBlockEntities.get(id);
        if (bh != null) bh.clear();
        if (blockEntityBridge != null) {
            blockEntityBridge.clearBlockEntitySuppression(id);
        }
        Map<Long, Long> beh = blockEntityLOSHistory.get(id);
        if (beh != null) beh.clear();
        Map<Long, Long> bht = blockEntityHideTimestamps.get(id);
        if (bht != null) bht.clear();
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    /** Decode encoded position into [x, y, z] ints. */
    private static int[] decodePos(long encoded) {
        // Reads the packed layout: x in the top 26 bits (38–63), z in bits 12–37 and y in the low
        // 12 bits. Each field is first masked as unsigned and then sign-extended below.
        int x = (int) ((encoded >> 38) & ((1L << 26) - 1));
        int z = (int) ((encoded >> 12) & ((1L << 26) - 1));
        int y = (int) (encoded & ((1L << 12) - 1));
        // Sign extension: when a field's top bit is set, its upper bits are filled with ones.
        // Example: an x field of 0x3FFFFFF has bit 25 set, and OR-ing 0xFC000000 gives -1. x and z
        // cover -33554432..33554431, y covers -2048..2047.
        if ((x & (1 << 25)) != 0) x |= 0xFC000000;
        if ((z & (1 << 25)) != 0) z |= 0xFC000000;
        if ((y & (1 << 11)) != 0) y |= 0xFFFFF000;
        return new int[]{x, y, z};
    }
}
