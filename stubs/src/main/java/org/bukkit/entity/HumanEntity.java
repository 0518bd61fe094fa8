// Stand-in for the Bukkit API's HumanEntity: game mode, inventory and open screens.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    protected GameMode gameMode = GameMode.SURVIVAL;
    protected InventoryView openView;

    public HumanEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    public InventoryView openInventory(Inventory inv) {
        openView = new InventoryView(inv, this, "");
        return openView;
    }

    public InventoryView getOpenInventory() { return openView; }
    public void closeInventory() { openView = null; }
    /**
     * Always false in this stub, unlike Bukkit, which reports whether the entity is asleep.
     */
    public boolean isSleeping() { return false; }
}
