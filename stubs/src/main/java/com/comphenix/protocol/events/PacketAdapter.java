// Stand-in for ProtocolLib's PacketAdapter: a listener for the packet types given to it.
package com.comphenix.protocol.events;

import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = Set.of(types);
    }

    @Override public void onPacketReceiving(PacketEvent event) { }
    @Override public void onPacketSending(PacketEvent event) { }
    /**
     * Every given type counts as receiving here; ProtocolLib sorts them by sender into two
     * whitelists.
     */
    @Override public Set<PacketType> getReceivingTypes() { return types; }
    @Override public ListenerPriority getPriority() { return priority; }
    @Override public Plugin getPlugin() { return plugin; }
}
