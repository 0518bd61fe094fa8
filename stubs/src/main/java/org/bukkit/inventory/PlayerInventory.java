// Stand-in for the Bukkit API's PlayerInventory: the hands and armour the plug-in reads.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private ItemStack mainHand = new ItemStack(Material.AIR);
    private ItemStack offHand = new ItemStack(Material.AIR);

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, "Inventory"); }

    public ItemStack getItemInMainHand() { return mainHand; }
    public void setItemInMainHand(ItemStack item) { mainHand = item == null ? new ItemStack(Material.AIR) : item; }
    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInOffHand(ItemStack item) { offHand = item == null ? new ItemStack(Material.AIR) : item; }
    /** No console line puts armour on, so these slots stay empty. */
    public ItemStack getBoots() { return null; }
    public ItemStack getLeggings() { return null; }
}
