// Stand-in for PacketEvents' PacketSendEvent: one server packet on its way to a player. A wrapper
// made from the event reads the packet (or the last wrapper made from it); after markForReEncode
// the last wrapper is what the client receives.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent {
    private final Object player;
    private final PacketTypeCommon packetType;
    private final PacketWrapper<?> packet;
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    public PacketSendEvent(Object player, PacketTypeCommon packetType, PacketWrapper<?> packet) {
        this.player = player;
        this.packetType = packetType;
        this.packet = packet;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    public PacketTypeCommon getPacketType() { return packetType; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public void markForReEncode(boolean reEncode) { this.reEncode = reEncode; }
    public PacketWrapper<?> getLastUsedWrapper() { return lastUsedWrapper; }
    public void setLastUsedWrapper(PacketWrapper<?> wrapper) { this.lastUsedWrapper = wrapper; }

    /** What a new wrapper reads from. */
    public PacketWrapper<?> source() { return lastUsedWrapper != null ? lastUsedWrapper : packet; }

    /** What the client receives. */
    public PacketWrapper<?> getDeliveredPacket() { return reEncode && lastUsedWrapper != null ? lastUsedWrapper : packet; }
}
