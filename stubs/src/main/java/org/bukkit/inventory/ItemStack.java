// Stand-in for the Bukkit API's ItemStack: a type with a name, lore and enchantment levels.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    /**
     * Always returns a copy of the meta, even for AIR, where Bukkit's getItemMeta gives null.
     */
    public ItemMeta getItemMeta() { return meta.clone(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta.clone(); return true; }
    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }
}
