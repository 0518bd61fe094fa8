// Stand-in for ProtocolLib's WrappedEnumEntityUseAction.
package com.comphenix.protocol.wrappers;

public class WrappedEnumEntityUseAction {
    private final EnumWrappers.EntityUseAction action;

    private WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction action) { this.action = action; }

    /**
     * Only attack exists here; ProtocolLib also builds interact actions.
     */
    public static WrappedEnumEntityUseAction attack() { return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.ATTACK); }

    public EnumWrappers.EntityUseAction getAction() { return action; }

    @Override
    public String toString() { return action.name(); }
}
