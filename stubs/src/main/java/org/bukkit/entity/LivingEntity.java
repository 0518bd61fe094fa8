// Stand-in for the Bukkit API's LivingEntity: health, eye height, potion effects and attributes.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private double health = 20.0;
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private boolean gliding;
    private boolean swimming;

    public LivingEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
    }

    public double getHealth() { return health; }
    /**
     * Stores any value, unlike Bukkit, which throws IllegalArgumentException for health below zero
     * or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }

    /** Damage from a plug-in: goes through the server's damage path with cause CUSTOM. */
    public void damage(double amount) {
        org.bukkit.Bukkit.getServer().damage(this, new org.bukkit.event.entity.EntityDamageEvent(
                this, org.bukkit.event.entity.EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    public double getEyeHeight() { return getHeight() * 0.85; }

    public Location getEyeLocation() {
        Location l = getLocation();
        l.add(0, getEyeHeight(), 0);
        return l;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Creates an instance with the attribute's default for any attribute asked for, whereas
        // Bukkit gives null for an attribute the entity lacks.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.defaultValue()));
    }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
}
