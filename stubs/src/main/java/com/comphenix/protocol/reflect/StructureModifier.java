// Stand-in for ProtocolLib's StructureModifier: the fields of one type in a packet, by index.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final List<Object> fields;
    private final Class<T> type;

    public StructureModifier(List<Object> fields, Class<T> type) {
        this.fields = fields;
        this.type = type;
    }

    private List<Integer> positions() {
        List<Integer> out = new ArrayList<>();
        // Matches by current value, so a null field matches no type; ProtocolLib matches by
        // declared field type.
        for (int i = 0; i < fields.size(); i++) if (type.isInstance(fields.get(i))) out.add(i);
        return out;
    }

    public int size() { return positions().size(); }

    public T read(int index) {
        List<Integer> p = positions();
        if (index >= p.size()) throw new IndexOutOfBoundsException("No field of " + type.getSimpleName() + " at " + index);
        return type.cast(fields.get(p.get(index)));
    }

    public StructureModifier<T> write(int index, T value) {
        fields.set(positions().get(index), value);
        return this;
    }
}
