// Stand-in for ProtocolLib's PacketType: the client packet types the plug-in listens to.
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }

    public static final class Play {
        private Play() { }

        /**
         * Only four client types exist here; ProtocolLib declares many more.
         */
        public static final class Client {
            public static final PacketType POSITION = new PacketType("POSITION");
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK");
            public static final PacketType LOOK = new PacketType("LOOK");
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY");

            private Client() { }
        }
    }
}
