// Stand-in for ProtocolLib's ListenerPriority, in the order listeners run.
package com.comphenix.protocol.events;

public enum ListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
