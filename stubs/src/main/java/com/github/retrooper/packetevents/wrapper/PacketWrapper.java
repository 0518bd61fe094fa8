// Stand-in for PacketEvents' PacketWrapper: the base of the packet wrappers. A wrapper made from a
// send event copies the packet it reads and becomes the event's last used wrapper.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) { this.packetType = packetType; }

    /** Copies the fields of the event's packet into this wrapper. */
    @SuppressWarnings("unchecked")
    protected PacketWrapper(PacketSendEvent event) {
        this.packetType = event.getPacketType();
        copy((T) event.source());
        event.setLastUsedWrapper(this);
    }

    public PacketTypeCommon getPacketTypeData() { return packetType; }

    public abstract void copy(T wrapper);

    /** The packet as the console prints it, starting with its type. */
    public abstract String describe();
}
