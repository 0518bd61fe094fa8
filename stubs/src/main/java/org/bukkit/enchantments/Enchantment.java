// Stand-in for the Bukkit API's Enchantment: the enchantments the plug-in reads.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed");
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override
    public String toString() { return key; }
}
