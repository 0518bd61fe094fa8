// Stand-in for PacketEvents' EventManager: server packets pass through every listener, in priority
// order, before they reach the client.
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new ArrayList<>();

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerCommon::getPriority));
        return listener;
    }

    public void callEvent(PacketSendEvent event) {
        for (PacketListenerCommon l : new ArrayList<>(listeners)) {
            if (l instanceof PacketListenerAbstract a) a.onPacketSend(event);
        }
    }
}
