package com.ellazo;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * SAPanel — hidden staff panel opened by /sap.
 *
 * Layout (54 slots):
 *   0-44 → one head per player with violations, highest total VL first;
 *          clicking a head clears that player's violations.
 *   53   → barrier that clears every player's violations.
 */
public class SAPanel implements Listener {

    private static final String TITLE = ChatColor.DARK_RED + "QuantumAC Staff Panel";
    private static final int SIZE = 54;
    private static final int MAX_HEADS = 45;
    private static final int CLEAR_ALL_SLOT = 53;

    private final AntiCheatPlugin plugin;

    public SAPanel(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean hasAccess(Player player) {
        return player.hasPermission("quantumac.admin");
    }

    public void open(Player player) {
        Inventory inv = Bukkit.createInventory(null, SIZE, TITLE);
        int slot = 0;
        // The map keeps getTopViolators' order, so heads run from the highest VL down.
        for (Map.Entry<String, Integer> e : plugin.getViolationManager().getTopViolators(MAX_HEADS).entrySet()) {
            inv.setItem(slot++, item(Material.PLAYER_HEAD, ChatColor.YELLOW + e.getKey(),
                    List.of(ChatColor.RED + "VL: " + e.getValue())));
        }
        inv.setItem(CLEAR_ALL_SLOT, item(Material.BARRIER, ChatColor.RED + "Clear all violations", List.of()));
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!TITLE.equals(event.getView().getTitle())) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player staff)) return;

        // Access is checked again because the permission may have been removed while the panel
        // was open. Bukkit advises against closing or opening inventories inside a click event,
        // so such changes are made on the next tick.
        if (!hasAccess(staff)) {
            Bukkit.getScheduler().runTask(plugin, () -> staff.closeInventory());
            return;
        }

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE) return; // the staff member's own inventory
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null) return;

        if (slot == CLEAR_ALL_SLOT && clicked.getType() == Material.BARRIER) {
            plugin.getViolationManager().clearAll();
            staff.sendMessage(ChatColor.GREEN + "Cleared all violations.");
            Bukkit.getScheduler().runTask(plugin, () -> open(staff));
            return;
        }

        if (clicked.getType() != Material.PLAYER_HEAD) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;
        String name = ChatColor.stripColor(meta.getDisplayName());
        // Only online players can be resolved to a Player, which the clear methods require.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            staff.sendMessage(ChatColor.RED + name + " is not online.");
            return;
        }
        int vl = plugin.getViolationManager().getViolationLevel(target);
        plugin.getViolationManager().clearPlayer(target);
        staff.sendMessage(ChatColor.GREEN + "Cleared " + name + "'s violations (VL " + vl + ").");
        Bukkit.getScheduler().runTask(plugin, () -> open(staff));
    }

    private static ItemStack item(Material type, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            if (!lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
