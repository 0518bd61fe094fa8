// Stand-in for ProtocolLib's PacketContainer: a packet's fields, read and written by type.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.List;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

public class PacketContainer {
    private final PacketType type;
    private final List<Object> fields = new ArrayList<>();

    /**
     * A new container has no fields until add appends them; ProtocolLib's container starts with
     * every field its packet class declares.
     */
    public PacketContainer(PacketType type) { this.type = type; }

    public PacketType getType() { return type; }

    /** Appends a field, as the packet's class declares it. */
    public PacketContainer add(Object value) {
        fields.add(value);
        return this;
    }

    public StructureModifier<Object> getModifier() { return new StructureModifier<>(fields, Object.class); }
    public StructureModifier<Double> getDoubles() { return new StructureModifier<>(fields, Double.class); }
    public StructureModifier<Float> getFloat() { return new StructureModifier<>(fields, Float.class); }
    public StructureModifier<Boolean> getBooleans() { return new StructureModifier<>(fields, Boolean.class); }
    public StructureModifier<Integer> getIntegers() { return new StructureModifier<>(fields, Integer.class); }
    public StructureModifier<WrappedEnumEntityUseAction> getEnumEntityUseActions() {
        return new StructureModifier<>(fields, WrappedEnumEntityUseAction.class);
    }
}
