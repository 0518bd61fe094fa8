// Stand-in for the Bukkit API's Material: the block and item types the plug-in and the console use,
// each with whether it is a block, solid, occluding, and its hardness.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Only a subset of Bukkit's materials appears, in another order, so the ordinals here, which serve
 * as block state ids, do not match Bukkit's.
 */
public enum Material {
    // kinds: a = air, s = solid and occluding, t = solid but see-through, p = passable block,
    // l = liquid, i = item only. Hardness -1 cannot be broken.
    AIR('a', 0), CAVE_AIR('a', 0), VOID_AIR('a', 0),
    STONE('s', 1.5), DEEPSLATE('s', 3), DIRT('s', 0.5), GRASS_BLOCK('s', 0.6), COBBLESTONE('s', 2),
    OAK_PLANKS('s', 2), OAK_LOG('s', 2), SAND('s', 0.5), GRAVEL('s', 0.6), BEDROCK('s', -1), OBSIDIAN('s', 50),
    NETHERRACK('s', 0.4), SOUL_SAND('s', 0.5), SOUL_SOIL('s', 0.5), MUD('s', 0.5), MUDDY_MANGROVE_ROOTS('s', 0.7),
    HAY_BLOCK('s', 0.5), SLIME_BLOCK('t', 0), HONEY_BLOCK('t', 0), MAGMA_BLOCK('s', 0.5), ICE('t', 0.5),
    PACKED_ICE('s', 0.5), BLUE_ICE('s', 2.8), FROSTED_ICE('t', 0.5), GLASS('t', 0.3), RED_BED('t', 0.2),
    WHITE_BED('t', 0.2), SCAFFOLDING('t', 0), BARRIER('t', -1), COMMAND_BLOCK('s', -1),
    COAL_ORE('s', 3), DEEPSLATE_COAL_ORE('s', 4.5), COPPER_ORE('s', 3), DEEPSLATE_COPPER_ORE('s', 4.5),
    IRON_ORE('s', 3), DEEPSLATE_IRON_ORE('s', 4.5), GOLD_ORE('s', 3), DEEPSLATE_GOLD_ORE('s', 4.5),
    REDSTONE_ORE('s', 3), DEEPSLATE_REDSTONE_ORE('s', 4.5), LAPIS_ORE('s', 3), DEEPSLATE_LAPIS_ORE('s', 4.5),
    DIAMOND_ORE('s', 3), DEEPSLATE_DIAMOND_ORE('s', 4.5), EMERALD_ORE('s', 3), DEEPSLATE_EMERALD_ORE('s', 4.5),
    ANCIENT_DEBRIS('s', 30), NETHER_GOLD_ORE('s', 3), NETHER_QUARTZ_ORE('s', 3),
    CHEST('t', 2.5), TRAPPED_CHEST('t', 2.5), ENDER_CHEST('t', 22.5), BARREL('s', 2.5),
    SHULKER_BOX('t', 2), WHITE_SHULKER_BOX('t', 2), ORANGE_SHULKER_BOX('t', 2), MAGENTA_SHULKER_BOX('t', 2),
    LIGHT_BLUE_SHULKER_BOX('t', 2), YELLOW_SHULKER_BOX('t', 2), LIME_SHULKER_BOX('t', 2),
    PINK_SHULKER_BOX('t', 2), GRAY_SHULKER_BOX('t', 2), LIGHT_GRAY_SHULKER_BOX('t', 2), CYAN_SHULKER_BOX('t', 2),
    PURPLE_SHULKER_BOX('t', 2), BLUE_SHULKER_BOX('t', 2), BROWN_SHULKER_BOX('t', 2), GREEN_SHULKER_BOX('t', 2),
    RED_SHULKER_BOX('t', 2), BLACK_SHULKER_BOX('t', 2), FURNACE('s', 3.5), BLAST_FURNACE('s', 3.5),
    DISPENSER('s', 3.5), HOPPER('t', 3),
    WATER('l', 100), LAVA('l', 100), BUBBLE_COLUMN('l', 100), COBWEB('p', 4), POWDER_SNOW('p', 0.25),
    LADDER('p', 0.4), VINE('p', 0.2), SWEET_BERRY_BUSH('p', 0), TORCH('p', 0), WALL_TORCH('p', 0),
    SOUL_TORCH('p', 0), SOUL_WALL_TORCH('p', 0), REDSTONE_TORCH('p', 0), REDSTONE_WALL_TORCH('p', 0),
    REDSTONE_WIRE('p', 0), TRIPWIRE('p', 0), WHEAT('p', 0), CARROTS('p', 0), POTATOES('p', 0),
    BEETROOTS('p', 0), MELON_STEM('p', 0), PUMPKIN_STEM('p', 0), TORCHFLOWER_CROP('p', 0),
    PITCHER_CROP('p', 0), CAVE_VINES('p', 0), CAVE_VINES_PLANT('p', 0), COCOA('t', 0.2), SEAGRASS('p', 0),
    TALL_SEAGRASS('p', 0), FIRE('p', 0), SOUL_FIRE('p', 0), SHORT_GRASS('p', 0), PISTON('s', 1.5),
    OAK_SIGN('p', 1), OAK_WALL_SIGN('p', 1), BAMBOO('t', 1), BAMBOO_SAPLING('p', 1),
    REDSTONE('i', 0), WHEAT_SEEDS('i', 0), CARROT('i', 0), POTATO('i', 0), BEETROOT_SEEDS('i', 0),
    MELON_SEEDS('i', 0), PUMPKIN_SEEDS('i', 0), TORCHFLOWER_SEEDS('i', 0), PITCHER_POD('i', 0),
    SWEET_BERRIES('i', 0), GLOW_BERRIES('i', 0), COCOA_BEANS('i', 0), STRING('i', 0), FLINT_AND_STEEL('i', 0),
    FEATHER('i', 0), RABBIT_FOOT('i', 0), DIAMOND_SWORD('i', 0), DIAMOND_PICKAXE('i', 0), LEATHER_BOOTS('i', 0),
    OAK_BOAT('i', 0), BLAZE_ROD('i', 0), ENDER_EYE('i', 0), SHIELD('i', 0), WATER_BUCKET('i', 0),
    FISHING_ROD('i', 0), CLOCK('i', 0), MACE('i', 0), TRIDENT('i', 0), ELYTRA('i', 0), PLAYER_HEAD('t', 1);

    private final char kind;
    private final double hardness;

    Material(char kind, double hardness) {
        this.kind = kind;
        this.hardness = hardness;
    }

    public boolean isAir() { return kind == 'a'; }
    public boolean isBlock() { return kind != 'i'; }
    public boolean isSolid() { return kind == 's' || kind == 't'; }
    public boolean isOccluding() { return kind == 's'; }
    /**
     * Bukkit rejects a material that is not a block with IllegalArgumentException; this stub
     * returns the stored hardness, which is 0 for every item.
     */
    public float getHardness() { return (float) hardness; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return new BlockData(this);
    }

    public static Material matchMaterial(String name) {
        // The prefix is removed wherever it appears, not only at the start, and spaces are not
        // turned into underscores as Bukkit does.
        String n = name.toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "");
        for (Material m : values()) if (m.name().equals(n)) return m;
        return null;
    }
}
