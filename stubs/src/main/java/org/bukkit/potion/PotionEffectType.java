// Stand-in for the Bukkit API's PotionEffectType: the effect types the plug-in reads.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Only six types exist here, so getByName gives null for every other effect name, unlike Bukkit's
 * full set.
 */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    public static PotionEffectType getByName(String name) { return BY_NAME.get(name.toUpperCase(Locale.ROOT)); }
}
