/*
 * Catches a player-ridden boat that keeps rising outside water. Each boat move appends its Y
 * change to a window keyed by the boat's entity id and holding the last eight changes. Only the
 * upward changes are summed. A total of at least 1.1 removes the player from the boat, teleports
 * them to where the move started and flags them. A window is dropped when the boat moves with no
 * player aboard and after a flag.
 */
package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * BoatFly Check
 *
 * Sums the upward Y deltas of a player-ridden boat over the last WINDOW_SIZE
 * moves. If the total reaches GAIN_THRESHOLD outside water, the player is
 * dismounted, teleported back and flagged.
 */
public class BoatFlyCheck implements Listener {

    // Only flag sustained upward displacement, not single-tick noise.
    private static final int    WINDOW_SIZE = 8;
    /**
     * Downward moves never offset the sum, so eight moves of +0.15 each reach 1.2 and flag even if
     * the boat dips in between.
     */
    private static final double GAIN_THRESHOLD = 1.1;

    private final AntiCheatPlugin plugin;
    private volatile boolean enabled;
    /**
     * Plain HashMap keyed by entity id, so the same boat keeps its window across riders.
     */
    private final Map<Integer, Deque<Double>> yDeltaHistory = new HashMap<>();

    public BoatFlyCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.boatfly.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleMove(VehicleMoveEvent event) {
        if (!enabled) return;
        if (!(event.getVehicle() instanceof Boat boat)) return;

        Player player = null;
        // Only the first player passenger is checked and punished; any others are ignored.
        for (Entity passenger : boat.getPassengers()) {
            if (passenger instanceof Player p) { player = p; break; }
        }
        if (player == null) {
            yDeltaHistory.remove(boat.getEntityId());
            return;
        }
        if (player.hasPermission("quantumac.bypass")) return;

        double deltaY = event.getTo().getY() - event.getFrom().getY();
        Deque<Double> window = yDeltaHistory.computeIfAbsent(
                boat.getEntityId(), k -> new ArrayDeque<>());
        window.addLast(deltaY);
        while (window.size() > WINDOW_SIZE) window.pollFirst();

        // The delta is stored first, but an exempt move empties the window, so no rise gathered in
        // water carries into the following dry moves.
        if (isWaterExempt(boat)) { window.clear(); return; }

        double totalGain = window.stream()
                .filter(d -> d > 0).mapToDouble(Double::doubleValue).sum();

        if (totalGain >= GAIN_THRESHOLD) {
            yDeltaHistory.remove(boat.getEntityId());
            boat.removePassenger(player);
            // The rider's current yaw and pitch are kept so that the teleport does not turn their
            // view.
            Location safe = event.getFrom().clone();
            safe.setYaw(player.getLocation().getYaw());
            safe.setPitch(player.getLocation().getPitch());
            player.teleport(safe);
            plugin.getViolationManager().flag(player, "BoatFly", "A-Rise",
                "totalGain=" + String.format("%.2f", totalGain)
                + " over=" + WINDOW_SIZE + "ticks");
        }
    }

    /**
     * Boats in water, or above bubble columns, soul sand or magma blocks,
     * can rise legitimately.
     */
    private boolean isWaterExempt(Boat boat) {
        if (boat.isInWater()) return true;
        Material atBoat = boat.getLocation().getBlock().getType();
        if (atBoat == Material.WATER) return true;
        // Reading 0.1 below the boat's position gives the block the boat rests on.
        Material below = boat.getLocation().subtract(0, 0.1, 0).getBlock().getType();
        return below == Material.BUBBLE_COLUMN
            || below == Material.SOUL_SAND
            || below == Material.MAGMA_BLOCK;
    }
}
