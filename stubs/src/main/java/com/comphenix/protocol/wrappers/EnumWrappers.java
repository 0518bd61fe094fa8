// Stand-in for ProtocolLib's EnumWrappers: the entity use actions.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {
    private EnumWrappers() { }

    public enum EntityUseAction { INTERACT, ATTACK, INTERACT_AT }
}
