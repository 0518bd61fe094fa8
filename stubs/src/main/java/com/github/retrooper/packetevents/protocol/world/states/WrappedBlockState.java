// Stand-in for PacketEvents' WrappedBlockState: a block state by global id. Ids here are the stand-in
// server's Material ordinals, so air is 0.
package com.github.retrooper.packetevents.protocol.world.states;

import org.bukkit.Material;

public class WrappedBlockState {
    private final int globalId;

    private WrappedBlockState(int globalId) { this.globalId = globalId; }

    public int getGlobalId() { return globalId; }

    public static WrappedBlockState getByGlobalId(int id) { return new WrappedBlockState(id); }

    /** A state by its name, as in "minecraft:deepslate"; null when there is no such block. */
    public static WrappedBlockState getByString(String name) {
        Material m = Material.matchMaterial(name);
        return m == null || !m.isBlock() ? null : new WrappedBlockState(m.ordinal());
    }

    @Override
    public String toString() { return Material.values()[globalId].name(); }
}
