// Stand-in for the Bukkit API's EquipmentSlot: the two hands an interaction can come from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
