// Stand-in for ProtocolLib's ProtocolLibrary: access to the protocol manager of the running server.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static ProtocolManager manager = new ProtocolManager();

    private ProtocolLibrary() { }

    public static ProtocolManager getProtocolManager() { return manager; }

    /** A new stand-in server starts with a fresh manager. */
    public static void reset() { manager = new ProtocolManager(); }
}
