// Stand-in for PacketEvents' PacketEventsAPI.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public class PacketEventsAPI {
    /**
     * Only the event manager is offered here, unlike PacketEvents' API.
     */
    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() { return eventManager; }
}
