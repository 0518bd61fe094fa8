package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Jesus Check
 *
 * Sub-checks:
 *   A — liquid walking: counts consecutive level moves (|dy| below LEVEL_EPSILON)
 *       made with the feet resting on top of water or lava, i.e. the feet block is
 *       not liquid, the block just below it is, and no solid block lies under the
 *       footprint. A real player in a liquid bobs or sinks, so LEVEL_MOVES_THRESHOLD
 *       such moves in a row flag and lag back.
 *
 * Exempt: swimming, vehicles, players standing on a boat, flying, elytra.
 */
public class JesusCheck implements Listener {

    private static final double LEVEL_EPSILON = 0.001;
    private static final int    LEVEL_MOVES_THRESHOLD = 8;

    private final AntiCheatPlugin plugin;
    private volatile boolean enabled;
    /** Consecutive level moves on a liquid surface, per player. */
    private final Map<UUID, Integer> surfaceMoves = new HashMap<>();

    public JesusCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.jesus.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null || to.getWorld() == null) return;
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (isExempt(player) || Math.abs(to.getY() - from.getY()) >= LEVEL_EPSILON
                || !isOnLiquidSurface(to) || isStandingOnBoat(player)) {
            surfaceMoves.remove(id);
            return;
        }

        int count = surfaceMoves.merge(id, 1, Integer::sum);
        if (count >= LEVEL_MOVES_THRESHOLD) {
            surfaceMoves.remove(id);
            plugin.getViolationManager().flagAndLagback(player, "Jesus", "A",
                    String.format("levelMoves=%d y=%.3f", count, to.getY()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        surfaceMoves.remove(event.getPlayer().getUniqueId());
    }

    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return true;
        // A swimming player is in the liquid, and a boat legitimately rides on its surface.
        if (player.isSwimming() || player.isInsideVehicle()) return true;
        if (player.isFlying() || player.isGliding()) return true;
        return player.hasPermission("quantumac.bypass");
    }

    /** Feet above a liquid block, not inside one, with nothing solid to stand on. */
    private boolean isOnLiquidSurface(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        Material feet = world.getBlockAt(x, loc.getBlockY(), z).getType();
        if (isLiquid(feet)) return false;
        int belowY = (int) Math.floor(loc.getY() - FlightCheck.GROUND_EPSILON);
        if (!isLiquid(world.getBlockAt(x, belowY, z).getType())) return false;
        return !FlightCheck.isOnServerGround(loc);
    }

    private static boolean isLiquid(Material type) {
        return type == Material.WATER || type == Material.LAVA;
    }

    /** Standing on top of a boat entity holds a player level over water. */
    private boolean isStandingOnBoat(Player player) {
        for (Entity nearby : player.getNearbyEntities(1.0, 1.0, 1.0)) {
            if (nearby instanceof Boat) return true;
        }
        return false;
    }
}
