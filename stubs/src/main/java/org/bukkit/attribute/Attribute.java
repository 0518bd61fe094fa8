// Stand-in for the Bukkit API's Attribute, with each attribute's player default.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20), GENERIC_ATTACK_DAMAGE(1), GENERIC_KNOCKBACK_RESISTANCE(0);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double defaultValue() { return defaultValue; }
}
