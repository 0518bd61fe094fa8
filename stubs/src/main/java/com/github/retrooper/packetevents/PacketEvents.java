// Stand-in for PacketEvents' PacketEvents: access to the API of the running server.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api = new PacketEventsAPI();

    private PacketEvents() { }

    public static PacketEventsAPI getAPI() { return api; }

    /** A new stand-in server starts with a fresh API and no listeners. */
    public static void reset() { api = new PacketEventsAPI(); }
}
