// Stand-in for PacketEvents' EntityTypes: the entity types the plug-in names, plus any other looked up.
package com.github.retrooper.packetevents.protocol.entity.type;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityTypes {
    private static final Map<String, EntityType> BY_NAME = new ConcurrentHashMap<>();

    public static final EntityType ITEM = getByName("minecraft:item");
    public static final EntityType EXPERIENCE_ORB = getByName("minecraft:experience_orb");
    public static final EntityType ITEM_FRAME = getByName("minecraft:item_frame");
    public static final EntityType GLOW_ITEM_FRAME = getByName("minecraft:glow_item_frame");
    public static final EntityType PAINTING = getByName("minecraft:painting");
    public static final EntityType FALLING_BLOCK = getByName("minecraft:falling_block");
    public static final EntityType AREA_EFFECT_CLOUD = getByName("minecraft:area_effect_cloud");
    public static final EntityType ARROW = getByName("minecraft:arrow");
    public static final EntityType SPECTRAL_ARROW = getByName("minecraft:spectral_arrow");
    public static final EntityType TRIDENT = getByName("minecraft:trident");
    public static final EntityType FIREBALL = getByName("minecraft:fireball");
    public static final EntityType SMALL_FIREBALL = getByName("minecraft:small_fireball");
    public static final EntityType DRAGON_FIREBALL = getByName("minecraft:dragon_fireball");
    public static final EntityType WITHER_SKULL = getByName("minecraft:wither_skull");
    public static final EntityType ENDER_PEARL = getByName("minecraft:ender_pearl");
    public static final EntityType EXPERIENCE_BOTTLE = getByName("minecraft:experience_bottle");
    public static final EntityType SNOWBALL = getByName("minecraft:snowball");
    public static final EntityType EGG = getByName("minecraft:egg");
    public static final EntityType FISHING_BOBBER = getByName("minecraft:fishing_bobber");

    private EntityTypes() { }

    public static EntityType getByName(String name) {
        // An unknown name gets a new type, kept for later lookups; PacketEvents returns null for a
        // name it does not know.
        return BY_NAME.computeIfAbsent(name.toLowerCase(Locale.ROOT), EntityType::new);
    }
}
