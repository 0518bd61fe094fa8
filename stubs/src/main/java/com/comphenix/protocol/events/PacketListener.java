// Stand-in for ProtocolLib's PacketListener.
package com.comphenix.protocol.events;

import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public interface PacketListener {
    void onPacketReceiving(PacketEvent event);
    void onPacketSending(PacketEvent event);
    /**
     * ProtocolLib's interface has whitelists in place of these two.
     */
    Set<PacketType> getReceivingTypes();
    ListenerPriority getPriority();
    Plugin getPlugin();
}
