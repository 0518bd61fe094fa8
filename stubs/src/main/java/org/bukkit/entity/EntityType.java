// Stand-in for the Bukkit API's EntityType, with each type's box size and whether it is alive.
package org.bukkit.entity;

/**
 * Only these types exist in this stub, far fewer than in Bukkit's EntityType.
 */
public enum EntityType {
    PLAYER(0.6, 1.8, true), ZOMBIE(0.6, 1.95, true), SKELETON(0.6, 1.99, true), CREEPER(0.6, 1.7, true),
    COW(0.9, 1.4, true), PIG(0.9, 0.9, true), VILLAGER(0.6, 1.95, true), ARMOR_STAND(0.5, 1.975, true),
    OAK_BOAT(1.375, 0.5625, false), ITEM(0.25, 0.25, false), EXPERIENCE_ORB(0.5, 0.5, false),
    ITEM_FRAME(0.5, 0.5, false), GLOW_ITEM_FRAME(0.5, 0.5, false), PAINTING(0.5, 0.5, false),
    FALLING_BLOCK(0.98, 0.98, false), AREA_EFFECT_CLOUD(6, 0.5, false), ARROW(0.5, 0.5, false),
    SPECTRAL_ARROW(0.5, 0.5, false), TRIDENT(0.5, 0.5, false), FIREBALL(1, 1, false),
    SMALL_FIREBALL(0.3125, 0.3125, false), DRAGON_FIREBALL(1, 1, false), WITHER_SKULL(0.3125, 0.3125, false),
    ENDER_PEARL(0.25, 0.25, false), EXPERIENCE_BOTTLE(0.25, 0.25, false), SNOWBALL(0.25, 0.25, false),
    EGG(0.25, 0.25, false), FISHING_BOBBER(0.25, 0.25, false);

    private final double width, height;
    private final boolean alive;

    EntityType(double width, double height, boolean alive) {
        this.width = width;
        this.height = height;
        this.alive = alive;
    }

    public double width() { return width; }
    public double height() { return height; }
    public boolean isAlive() { return alive; }

    /** True for the projectile types. */
    public boolean isProjectile() {
        return switch (this) {
            case ARROW, SPECTRAL_ARROW, TRIDENT, FIREBALL, SMALL_FIREBALL, DRAGON_FIREBALL, WITHER_SKULL,
                 ENDER_PEARL, EXPERIENCE_BOTTLE, SNOWBALL, EGG, FISHING_BOBBER -> true;
            default -> false;
        };
    }
}
