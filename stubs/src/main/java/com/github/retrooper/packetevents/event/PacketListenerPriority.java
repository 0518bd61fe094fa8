// Stand-in for PacketEvents' PacketListenerPriority, in the order listeners run.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
