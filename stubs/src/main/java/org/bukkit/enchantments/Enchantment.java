// Stand-in for the Bukkit API's Enchantment: the enchantments the plug-in reads.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed");
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    /** The enchantment with that name (SHARPNESS), or null. */
    public static Enchantment getByName(String name) {
        for (Enchantment e : new Enchantment[]{DEPTH_STRIDER, SOUL_SPEED, SWIFT_SNEAK, SHARPNESS}) {
            if (e.key.equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    @Override
    public String toString() { return key; }
}
