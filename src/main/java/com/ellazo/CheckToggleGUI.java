package com.ellazo;

import java.util.List;
import java.util.function.Consumer;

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
 * CheckToggleGUI — chest screen opened by /quantumac checks.
 *
 * Each check gets one icon, in list order, whose lore shows whether it is on.
 * Clicking an icon flips the check's config key, saves the config and pushes
 * the new value into the live check through the entry's toggle callback.
 */
public class CheckToggleGUI implements Listener {

    /**
     * One toggleable check.
     *
     * @param id          short identifier of the check
     * @param displayName name shown on the icon and in chat
     * @param icon        item shown for the check
     * @param configKey   boolean config key holding the enabled state
     * @param toggle      receives the new state after each click
     */
    public record CheckEntry(String id, String displayName, Material icon, String configKey,
                             Consumer<Boolean> toggle) {}

    /** The screen is recognised by this title, so it must not match any other inventory. */
    private static final String TITLE = ChatColor.DARK_AQUA + "QuantumAC Checks";

    private final AntiCheatPlugin plugin;
    private final List<CheckEntry> entries;

    public CheckToggleGUI(AntiCheatPlugin plugin, List<CheckEntry> entries) {
        this.plugin = plugin;
        this.entries = List.copyOf(entries);
    }

    public void open(Player player) {
        // Chest inventories come in whole rows of 9, e.g. 14 entries need 18 slots.
        int size = Math.max(9, (entries.size() + 8) / 9 * 9);
        Inventory inv = Bukkit.createInventory(null, size, TITLE);
        for (int i = 0; i < entries.size(); i++) {
            inv.setItem(i, buildItem(entries.get(i)));
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!TITLE.equals(event.getView().getTitle())) return;
        // Every click on this screen is cancelled, so icons can never be taken out or moved in.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        // Raw slots past the entries are either empty chest slots or the player's own inventory.
        if (slot < 0 || slot >= entries.size()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        CheckEntry entry = entries.get(slot);
        // The config is the source of truth, so the flip starts from the stored value.
        boolean enabled = !plugin.getConfig().getBoolean(entry.configKey(), true);
        plugin.getConfig().set(entry.configKey(), enabled);
        plugin.saveConfig();
        entry.toggle().accept(enabled);

        event.getInventory().setItem(slot, buildItem(entry));
        player.sendMessage(ChatColor.GRAY + entry.displayName() + " is now "
                + stateText(enabled) + ChatColor.GRAY + ".");
    }

    private ItemStack buildItem(CheckEntry entry) {
        ItemStack item = new ItemStack(entry.icon());
        ItemMeta meta = item.getItemMeta();
        // Items such as air have no meta; they are shown bare rather than failing the screen.
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + entry.displayName());
            meta.setLore(List.of(stateText(plugin.getConfig().getBoolean(entry.configKey(), true))));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String stateText(boolean enabled) {
        return enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled";
    }
}
