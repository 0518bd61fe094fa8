// Stand-in for ProtocolLib's PacketEvent: one client packet on its way to the server.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

public class PacketEvent {
    private final Player player;
    private final PacketContainer packet;
    private boolean cancelled;

    public PacketEvent(Player player, PacketContainer packet) {
        this.player = player;
        this.packet = packet;
    }

    public Player getPlayer() { return player; }
    public PacketContainer getPacket() { return packet; }
    public PacketType getPacketType() { return packet.getType(); }
    public boolean isCancelled() { return cancelled; }
    /**
     * Never read-only here; ProtocolLib refuses to cancel a read-only event.
     */
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
