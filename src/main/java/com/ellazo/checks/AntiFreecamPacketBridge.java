package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Anti-Freecam continuous floor-fill bridge.
 *
 * Replaces blocks far below the player with a filler block in every outgoing
 * chunk, block change and multi block change packet.
 *
 * Void threshold:
 *   hideBelow = min(0, playerY - VERTICAL_GAP)
 *
 *   y >= 0        → cave visible above sea level
 *   y >= hideBelow → cave visible within VERTICAL_GAP blocks of player
 *   y < hideBelow  → replaced with filler block on every outgoing packet
 *
 * The fill replaces actual block IDs in the chunk section array before
 * re-encoding.
 *
 * Movement handling:
 *   Refresh is only scheduled after the player descends DESCEND_REFRESH_TRIGGER
 *   blocks past the last refresh baseline. This prevents excessive refresh spam
 *   on slow descent.
 *
 * Teleport handling:
 *   The destination threshold is committed immediately. Vertical drops of at
 *   least DESCEND_REFRESH_TRIGGER blocks trigger an immediate refresh.
 */
public class AntiFreecamPacketBridge extends PacketListenerAbstract implements Listener {

    /**
     * Blocks below the player position within which caves remain visible.
     */
    private static final int VERTICAL_GAP               = 50;

    /**
     * Minimum vertical descent (in blocks) before a refresh cycle is scheduled.
     * Descending 8+ blocks past the last refresh baseline triggers a new wave.
     */
    private static final int DESCEND_REFRESH_TRIGGER    = 8;

    private final AntiCheatPlugin plugin;

    /** Filler block state and its global ID (deepslate preferred, stone fallback). */
    private final WrappedBlockState fillerState;
    /**
     * Written into chunk sections, and compared with outgoing block IDs so blocks that are already
     * filler are not rewritten.
     */
    private final int               fillerStateId;

    /**
     * Per-player map: chunk key → hideThreshold used when that chunk was last sent.
     * Cleared on quit.
     */
    private final Map<UUID, Map<Long, Integer>> sentChunkThresholds      = new ConcurrentHashMap<>();

    /**
     * Per-player last threshold that actually triggered a chunk refresh.
     * Used to gate how far the player must descend before the next wave fires.
     */
    private final Map<UUID, Integer>           refreshBaselineThreshold  = new ConcurrentHashMap<>();

    /**
     * Per-player threshold used as the live fill threshold in handleChunkData.
     * Lags behind descent — only updated when a refresh is scheduled
     * or the player teleports.
     * Cleared on quit.
     */
    private final Map<UUID, Integer>           committedThreshold        = new ConcurrentHashMap<>();

    // ═════════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═════════════════════════════════════════════════════════════════════════

    public AntiFreecamPacketBridge(AntiCheatPlugin plugin) {
        super(PacketListenerPriority.NORMAL);
        this.plugin = plugin;

        // Deepslate is tried first, and stone only if that lookup returns null.
        WrappedBlockState filler = WrappedBlockState.getByString("minecraft:deepslate");
        if (filler == null) filler = WrappedBlockState.getByString("minecraft:stone");

        this.fillerState   = filler;
        this.fillerStateId = filler.getGlobalId();

        PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // KEY HELPERS
    // ═════════════════════════════════════════════════════════════════════════

    private static long chunkKey(int cx, int cz) {
        // cz is masked so a negative value does not sign-extend over cx. Example: cx=1, cz=-1
        // gives 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift restores a negative cx. The int cast in chunkKeyZ restores a negative
     * cz.
     */
    private static int chunkKeyX(long key) { return (int) (key >> 32); }

    private static int chunkKeyZ(long key) { return (int) (key & 0xFFFFFFFFL); }

    // ═════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═════════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only care about vertical movement
        if (event.getFrom().getBlockY() == event.getTo().getBlockY()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("quantumac.bypass")) return;

        // Never above 0. Example: Y 80 gives 30, clamped to 0. Y 20 gives -30. Y -10 gives -60.
        int newThreshold   = Math.min(0, event.getTo().getBlockY() - VERTICAL_GAP);
        UUID uuid          = player.getUniqueId();
        Integer baseline   = refreshBaselineThreshold.get(uuid);

        // The first vertical move after join or quit only sets the baseline. Chunk data may
        // already have set it first.
        if (baseline == null) {
            // No established baseline yet — initialise, don't refresh
            refreshBaselineThreshold.put(uuid, newThreshold);
            return;
        }

        // Only schedule a refresh wave if the player has descended enough,
        // i.e. newThreshold has dropped at least DESCEND_REFRESH_TRIGGER blocks
        // below the last baseline (lower threshold = deeper void below player).
        if (newThreshold <= baseline - DESCEND_REFRESH_TRIGGER) {
            // The baseline moves only here, so a slow descent adds up until 8 blocks are crossed.
            // Example: from baseline -30, a refresh fires at -38 or lower. Moving up never
            // refreshes and never raises the baseline. The baseline moves even when
            // scheduleChunkRefresh then returns without committing.
            refreshBaselineThreshold.put(uuid, newThreshold);
            scheduleChunkRefresh(player, newThreshold);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Commit the destination threshold immediately; refresh only on a
        // drop of at least DESCEND_REFRESH_TRIGGER blocks.
        Player player = event.getPlayer();
        if (player.hasPermission("quantumac.bypass")) return;

        int destinationY   = event.getTo().getBlockY();
        int newThreshold   = Math.min(0, destinationY - VERTICAL_GAP);
        UUID uuid          = player.getUniqueId();

        // Both values are set even without a refresh, so later packets use the destination
        // threshold. Chunks already sent keep their old fill until they are sent again.
        refreshBaselineThreshold.put(uuid, newThreshold);
        committedThreshold.put(uuid, newThreshold);

        // Positive when the destination is lower than the origin.
        int yDelta = event.getFrom().getBlockY() - destinationY;
        if (yDelta >= DESCEND_REFRESH_TRIGGER) {
            scheduleChunkRefresh(player, newThreshold);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // All three per-player maps are dropped together, so a rejoin starts from the live
        // position.
        sentChunkThresholds.remove(uuid);
        refreshBaselineThreshold.remove(uuid);
        committedThreshold.remove(uuid);
    }

    /**
     * Commits the new threshold as the live fill threshold and schedules a Bukkit
     * refreshChunk call on the next tick. refreshChunk sends the CHUNK_DATA packet
     * through this packet listener, which applies the new threshold as it re-encodes.
     */
    private void scheduleChunkRefresh(Player player, int currentThreshold) {
        Map<Long, Integer> chunkMap = sentChunkThresholds.get(player.getUniqueId());
        // With no chunks recorded for this player, nothing is refreshed and the committed
        // threshold is left unchanged.
        if (chunkMap == null || chunkMap.isEmpty()) return;

        long[] toRefresh = chunkMap.entrySet()
                .stream()
                .filter(e -> e.getValue() > currentThreshold)   // stored threshold is higher than new = more filled than needed
                .mapToLong(Map.Entry::getKey)
                .toArray();

        // If no chunk needs re-sending, the committed threshold also stays at its old value.
        if (toRefresh.length == 0) return;

        // Commit the new threshold BEFORE scheduling the refresh so handleChunkData
        // reads the correct value when the refresh packet arrives next tick.
        committedThreshold.put(player.getUniqueId(), currentThreshold);

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            for (long key : toRefresh) {
                int cx = chunkKeyX(key);
                int cz = chunkKeyZ(key);
                // Only loaded chunks are refreshed, using the player's current world. Keys do not
                // record a world.
                if (player.getWorld().isChunkLoaded(cx, cz)) {
                    player.getWorld().refreshChunk(cx, cz);
                }
            }
        });
    }

    // ═════════════════════════════════════════════════════════════════════════
    // OUTBOUND PACKET HANDLER
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Non-play packets are dropped before the cast below.
        if (!(event.getPacketType() instanceof PacketType.Play.Server)) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        if (player.hasPermission("quantumac.bypass")) return;

        PacketType.Play.Server type = (PacketType.Play.Server) event.getPacketType();

        if (type == PacketType.Play.Server.CHUNK_DATA) {
            handleChunkData(event, player);
        } else if (type == PacketType.Play.Server.BLOCK_CHANGE) {
            handleBlockChange(event, player);
        } else if (type == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
            handleMultiBlockChange(event, player);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CHUNK DATA — continuous full-section fill
    // ─────────────────────────────────────────────────────────────────────────

    private void handleChunkData(PacketSendEvent event, Player player) {
        // Overwrites blocks below the threshold in the section array, then flags the packet for
        // re-encoding.
        WrapperPlayServerChunkData wrapper = new WrapperPlayServerChunkData(event);
        Column column = wrapper.getColumn();
        if (column == null) return;

        BaseChunk[] sections = column.getChunks();
        if (sections == null || sections.length == 0) return;

        int worldMinY         = player.getWorld().getMinHeight();
        UUID uuid             = player.getUniqueId();

        // Use the committed threshold if one exists,
        // otherwise compute from live position (first load).
        int liveThreshold     = Math.min(0, player.getLocation().getBlockY() - VERTICAL_GAP);
        // The first chunk after join fixes the committed threshold from the live position. From
        // then on it changes only through a refresh or a teleport.
        int hideThreshold     = committedThreshold.computeIfAbsent(uuid, k -> liveThreshold);

        // Record the threshold this chunk was struck with so future descents
        // can be measured against it.
        long chunkKey         = chunkKey(column.getX(), column.getZ());
        // Overwrites any earlier entry for the same chunk, so the map holds the threshold of the
        // last send.
        sentChunkThresholds.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                .put(chunkKey, hideThreshold);

        // Initialise refresh baseline on first contact with this player
        refreshBaselineThreshold.putIfAbsent(uuid, hideThreshold);

        boolean modified = false;

        for (int si = 0; si < sections.length; si++) {
            BaseChunk section = sections[si];
            // Null sections and those the library reports as empty are skipped and stay unfilled.
            if (section == null || section.isEmpty()) continue;

            // Section si covers 16 blocks from the world minimum. Example: minimum -64 and si=2
            // give -32..-17.
            int sectionMinY = worldMinY + si * 16;
            int sectionMaxY = sectionMinY + 15;

            // Entire section is above hideThreshold — visible above void fill line.
            if (sectionMinY >= hideThreshold) continue;

            // Entire section is below hideThreshold — fill every block.
            if (sectionMaxY < hideThreshold) {
                // Index bits are x in the low 4, z in the next 4 and y in the top 4, covering all
                // 16^3 positions. Example: i=273 gives x=1, y=1, z=1.
                for (int i = 0; i < 4096; i++) {
                    int x = i & 0xF;
                    int y = (i >> 8) & 0xF;
                    int z = (i >> 4) & 0xF;
                    section.set(x, y, z, fillerStateId);
                }
                modified = true;
                continue;
            }

            // Section straddles the threshold — fill only blocks whose absolute
            // Y is below hideThreshold. Layer-by-layer keeps the inner loop tight.
            for (int y = 0; y < 16; y++) {
                // Example: sectionMinY -32 with threshold -30 fills layers 0 and 1, which are Y
                // -32 and -31.
                if (sectionMinY + y >= hideThreshold) continue;

                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        section.set(x, y, z, fillerStateId);
                    }
                }
                modified = true;
            }
        }

        if (modified) {
            // Only packets that were actually changed are re-encoded.
            event.markForReEncode(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // BLOCK CHANGE
    // ─────────────────────────────────────────────────────────────────────────

    private void handleBlockChange(PacketSendEvent event, Player player) {
        WrapperPlayServerBlockChange wrapper = new WrapperPlayServerBlockChange(event);

        // Already filler — skip re-encode
        if (wrapper.getBlockState().getGlobalId() == fillerStateId) return;

        int blockY             = wrapper.getBlockPosition().getY();
        // Without a committed value the live threshold is used but not stored, so this path never
        // sets the committed threshold.
        int hideThreshold      = committedThreshold.getOrDefault(
                player.getUniqueId(),
                Math.min(0, player.getLocation().getBlockY() - VERTICAL_GAP));

        // Blocks strictly below the threshold become filler. Blocks at or above it pass unchanged.
        if (blockY < hideThreshold) {
            wrapper.setBlockState(fillerState);
            event.markForReEncode(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MULTI BLOCK CHANGE
    // ─────────────────────────────────────────────────────────────────────────

    private void handleMultiBlockChange(PacketSendEvent event, Player player) {
        WrapperPlayServerMultiBlockChange wrapper =
                new WrapperPlayServerMultiBlockChange(event);

        int hideThreshold = committedThreshold.getOrDefault(
                player.getUniqueId(),
                Math.min(0, player.getLocation().getBlockY() - VERTICAL_GAP));

        boolean modified    = false;

        for (WrapperPlayServerMultiBlockChange.EncodedBlock block : wrapper.getBlocks()) {
            // Entries already holding the filler ID are left alone and do not force a re-encode.
            if (block.getBlockId() == fillerStateId) continue;
            if (block.getY() < hideThreshold) {
                block.setBlockId(fillerStateId);
                modified = true;
            }
        }

        if (modified) {
            event.markForReEncode(true);
        }
    }
}
