// Stand-in for PacketEvents' PacketListenerAbstract.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract extends PacketListenerCommon {
    public PacketListenerAbstract(PacketListenerPriority priority) { super(priority); }

    public PacketListenerAbstract() { this(PacketListenerPriority.NORMAL); }

    /**
     * No onPacketReceive here, unlike PacketEvents.
     */
    public void onPacketSend(PacketSendEvent event) { }
}
