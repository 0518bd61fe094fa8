package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.EnderChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * PacketEvents-based bridge that hides block entities (containers and ender
 * chests) from a player on a per-player basis.
 *
 * <p>For each suppressed position:
 *
 * <ul>
 *   <li>{@code BLOCK_ENTITY_DATA} packets to that player are cancelled.</li>
 *   <li>A {@code Material.STONE} ghost block is shown to that player instead
 *       of the real block.</li>
 * </ul>
 */
public class AntiBlockEntityESPPacketBridge extends PacketListenerAbstract implements Listener {

    private final AntiCheatPlugin plugin;

    /** Suppressed block-entity positions per player, encoded as (x, y, z) longs. */
    private final Map<UUID, Set<Long>> suppressedPositions = new ConcurrentHashMap<>();

    /** Reference to AntiESPCheck, which handles hiding block entities in newly loaded chunks */
    private volatile AntiESPCheck antiESPCheck;
    public void setAntiESPCheck(AntiESPCheck check) { this.antiESPCheck = check; }

    public AntiBlockEntityESPPacketBridge(AntiCheatPlugin plugin) {
        super(PacketListenerPriority.HIGH);
        this.plugin = plugin;
        // Registers itself with both PacketEvents and Bukkit. Callers must not register it with
        // Bukkit again.
        PacketEvents.getAPI().getEventManager().registerListener(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Players who joined before this bridge existed get no join event here, so they are
        // registered now.
        for (Player p : Bukkit.getOnlinePlayers()) {
            registerPlayer(p.getUniqueId());
        }
    }

    // -------------------------------------------------------------------------
    // Player tracking
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        registerPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        unregisterPlayer(event.getPlayer().getUniqueId());
    }

    public void registerPlayer(UUID playerId) {
        // Uses put, so a player who rejoins starts with an empty set, and any old set is replaced.
        suppressedPositions.put(playerId, ConcurrentHashMap.newKeySet());
    }

    public void unregisterPlayer(UUID playerId) {
        suppressedPositions.remove(playerId);
    }

    // -------------------------------------------------------------------------
    // Ghost-based hiding for chunk-loaded block entities
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPlayerChunkLoad(PlayerChunkLoadEvent event) {
        final Player player = event.getPlayer();
        final UUID uuid = player.getUniqueId();
        Set<Long> suppressed = suppressedPositions.get(uuid);
        if (suppressed == null) return;

        final Chunk chunk = event.getChunk();
        // Runs one tick later, against the chunk captured here. The player may have left in the
        // meantime, so that is checked first.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            
            // Delegate to AntiESPCheck when it is set
            if (antiESPCheck != null) {
                antiESPCheck.hideBlockEntitiesInChunk(player, chunk);
                return;
            }
            
            // Fallback when no AntiESPCheck is set: hide every target block entity in the chunk
            for (BlockState state : chunk.getTileEntities(AntiBlockEntityESPPacketBridge::isBlockEntityStateTarget, false)) {
                Location loc = state.getLocation();
                int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
                long enc = encodePos(x, y, z);
                // A false result means the position is already hidden, so the ghost block is not
                // sent again.
                if (!suppressed.add(enc)) continue;
                player.sendBlockChange(loc, Material.STONE.createBlockData());
            }
        }, 1L);
    }

    // -------------------------------------------------------------------------
    // Block-entity data packet suppression
    // -------------------------------------------------------------------------

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Only block-entity data packets are inspected. All other packet types pass through
        // untouched.
        if (event.getPacketType() != PacketType.Play.Server.BLOCK_ENTITY_DATA) return;
        if (!(event.getPlayer() instanceof Player player)) return;

        Set<Long> suppressed = suppressedPositions.get(player.getUniqueId());
        // An empty set returns before the wrapper is built. Most packets for players with nothing
        // hidden stop here.
        if (suppressed == null || suppressed.isEmpty()) return;

        WrapperPlayServerBlockEntityData wrapper = new WrapperPlayServerBlockEntityData(event);
        Vector3i pos = wrapper.getPosition();
        if (suppressed.contains(encodePos(pos.getX(), pos.getY(), pos.getZ()))) {
            event.setCancelled(true);
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /** Lifts the suppression for a block-entity position. Restores the real block. */
    public void notifyBlockEntityRevealed(UUID playerId, int x, int y, int z) {
        Set<Long> suppressed = suppressedPositions.get(playerId);
        if (suppressed == null) return;
        if (!suppressed.remove(encodePos(x, y, z))) return;

        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            Block block = player.getWorld().getBlockAt(x, y, z);
            // The key is already removed by this point. If the block has stopped being a container
            // or ender chest, the real block is not re-sent.
            if (!isBlockEntityStateTarget(block)) return;
            player.sendBlockChange(block.getLocation(), block.getBlockData());
        }
    }

    /** Re-hides a block-entity position (ghost stone + BLOCK_ENTITY_DATA suppression). */
    public void notifyBlockEntityHidden(UUID playerId, int x, int y, int z) {
        Set<Long> suppressed = suppressedPositions.get(playerId);
        if (suppressed == null) return;
        // Returns when the position is already hidden or the player is unknown. An offline player
        // keeps the position in the set without a ghost block being sent.
        if (!suppressed.add(encodePos(x, y, z))) return;

        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            Block block = player.getWorld().getBlockAt(x, y, z);
            // The add above is undone when the block is no longer a target, so only real targets
            // stay suppressed.
            if (!isBlockEntityStateTarget(block)) {
                suppressed.remove(encodePos(x, y, z));
                return;
            }
            player.sendBlockChange(block.getLocation(), Material.STONE.createBlockData());
        }
    }

    /** Clears all suppressed positions for the player; ghost blocks already sent are not restored. */
    public void clearBlockEntitySuppression(UUID playerId) {
        Set<Long> s = suppressedPositions.get(playerId);
        if (s != null) s.clear();
    }

    /** Returns whether a block-entity position is currently in the suppressed set. */
    public boolean isSuppressed(UUID playerId, int x, int y, int z) {
        Set<Long> s = suppressedPositions.get(playerId);
        return s != null && s.contains(encodePos(x, y, z));
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** Bit-packs (x, y, z) into a long: x(26) + z(26) + y(12) = 64 bits. */
    public static long encodePos(int x, int y, int z) {
        return ((long)(x & 0x3FFFFFF) << 38)
             | ((long)(z & 0x3FFFFFF) << 12)
             | (y & 0xFFF);
    }

    private static boolean isBlockEntityStateTarget(Block block) {
        // getState(false) reads the live state without taking a snapshot. Only containers and
        // ender chests count as targets.
        BlockState state = block.getState(false);
        return state instanceof Container || state instanceof EnderChest;
    }
}
