// Stand-in for PacketEvents' PacketType: the server packet types the stand-in sends.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() { }

    public static final class Play {
        private Play() { }

        public enum Server implements PacketTypeCommon {
            CHUNK_DATA, BLOCK_CHANGE, MULTI_BLOCK_CHANGE, SPAWN_ENTITY, DESTROY_ENTITIES, ENTITY_SOUND_EFFECT,
            BLOCK_ENTITY_DATA;

            @Override
            public String getName() { return name(); }
        }
    }
}
