package com.ellazo;

import com.ellazo.checks.SpeedCheck;
import com.ellazo.data.PlayerData;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * PlayerListener — per-player lifecycle and the movement packet feed.
 *
 * Responsibilities:
 *   - POSITION / POSITION_LOOK packets → refresh the player's ping and hand the
 *     reported position to {@link SpeedCheck#processMovement}.
 *   - Join     → create the player's data and seed the lagback target.
 *   - Quit     → drop the player's data.
 *   - Teleport → grant SpeedCheck its teleport grace, so the jump is not
 *                measured as a move.
 */
public class PlayerListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final SpeedCheck speedCheck;

    public PlayerListener(AntiCheatPlugin plugin, SpeedCheck speedCheck) {
        this.plugin = plugin;
        this.speedCheck = speedCheck;

        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                // Delegated to the outer class: inside PacketAdapter the name "plugin" refers to
                // the adapter's own Plugin field, not to AntiCheatPlugin.
                handleMovePacket(event);
            }
        });
    }

    private void handleMovePacket(PacketEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // This is the only place the ping is refreshed, so every check reads the value from the
        // player's latest movement packet.
        data.setPingMs(player.getPing());

        double x, y, z;
        boolean onGround;
        try {
            PacketContainer packet = event.getPacket();
            x = packet.getDoubles().read(0);
            y = packet.getDoubles().read(1);
            z = packet.getDoubles().read(2);
            onGround = packet.getBooleans().read(0);
        } catch (RuntimeException e) {
            // A packet layout this version cannot read is skipped rather than measured wrongly.
            return;
        }
        speedCheck.processMovement(player, data, x, y, z, onGround, event);
    }

    // ── Bukkit lifecycle ─────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // The join point is the first lagback target, so a flag before the player has stood on
        // the ground still has somewhere to send them.
        data.setLastSafeLocation(player.getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getPlayerDataManager().removePlayerData(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Covers every cause, the plug-in's own lagbacks included, so the distance jumped is not
        // scored as one movement step.
        UUID uuid = event.getPlayer().getUniqueId();
        speedCheck.grantChunkRefreshGrace(uuid);
    }
}
