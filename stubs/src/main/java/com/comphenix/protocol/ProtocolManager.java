// Stand-in for ProtocolLib's ProtocolManager: the registry of packet listeners. Client packets pass
// through every listener for their type, in priority order, before the server acts on them.
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;

public class ProtocolManager {
    private final List<PacketListener> listeners = new ArrayList<>();

    public void addPacketListener(PacketListener listener) { listeners.add(listener); }

    /** Passes a client packet to the listeners; returns the event, cancelled or not. */
    public PacketEvent receiveClientPacket(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(player, packet);
        List<PacketListener> matching = new ArrayList<>();
        for (PacketListener l : listeners) if (l.getReceivingTypes().contains(packet.getType())) matching.add(l);
        matching.sort(Comparator.comparing(PacketListener::getPriority));
        for (PacketListener l : matching) {
            try {
                l.onPacketReceiving(event);
            } catch (RuntimeException e) {
                l.getPlugin().getLogger().log(Level.SEVERE, "Packet listener failed on " + packet.getType(), e);
            }
        }
        return event;
    }
}
