package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Flight Check
 *
 * Sub-checks:
 *   A — vertical prediction: while airborne (judged from the blocks under the
 *       player's footprint, never from the client's onGround), each move's Y delta
 *       is compared with vanilla gravity, v' = (v - 0.08) * 0.98, starting from a
 *       0.42 jump when the player leaves a support. Rising faster than predicted on
 *       FLAG_BUFFER_THRESHOLD moves of one airtime flags and lags back.
 *
 * Exempt: flying / allowed flight, vehicles, elytra (plus a short grace after it),
 * levitation and slow falling, liquids and climbables (water surfaces are left to
 * JesusCheck), and a velocity grace after damage and lagbacks.
 */
public class FlightCheck implements Listener {

    private static final double GRAVITY          = 0.08;
    private static final double DRAG             = 0.98;
    private static final double JUMP_VELOCITY    = 0.42;
    /** Slack above the prediction; covers rounding in client positions. */
    private static final double TOLERANCE        = 0.05;
    private static final int    FLAG_BUFFER_THRESHOLD = 3;
    /** Knockback lifts the player, so the prediction is suspended for this many moves. */
    private static final int    DAMAGE_GRACE_TICKS = 10;
    /** Elytra momentum carries on after gliding stops. */
    private static final int    ELYTRA_GRACE_TICKS = 20;

    /** Half the player's 0.6-wide hitbox. */
    static final double FOOTPRINT_HALF = 0.3;
    /** How far below the feet the supporting block is probed. */
    static final double GROUND_EPSILON = 0.01;
    private static final double[] CORNERS = {-FOOTPRINT_HALF, FOOTPRINT_HALF};

    /** Shared with NoFallCheck. */
    static final Set<Material> LIQUIDS = EnumSet.of(
            Material.WATER, Material.LAVA, Material.BUBBLE_COLUMN);
    /** Climbables and webs: vertical movement in them does not follow plain gravity. */
    private static final Set<Material> CLIMBABLES = EnumSet.of(
            Material.LADDER, Material.VINE, Material.SCAFFOLDING,
            Material.CAVE_VINES, Material.CAVE_VINES_PLANT,
            Material.COBWEB, Material.POWDER_SNOW);

    private final AntiCheatPlugin plugin;
    private volatile boolean enabled;

    public FlightCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.flight.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null || to.getWorld() == null) return;
        double dy = to.getY() - from.getY();
        // Rotation-only updates carry no movement to judge.
        if (dy == 0.0 && from.getX() == to.getX() && from.getZ() == to.getZ()) return;

        Player player = event.getPlayer();
        if (isExempt(player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());

        if (player.getAllowFlight() || player.isFlying() || player.isInsideVehicle()) {
            resetAirState(data, dy);
            return;
        }
        if (player.isGliding()) {
            data.setElytraGraceTicks(ELYTRA_GRACE_TICKS);
            data.setElytraLastGlidingMs(System.currentTimeMillis());
            resetAirState(data, dy);
            return;
        }
        if (data.isElytraGraceActive()) {
            data.decrementElytraGraceTicks();
            resetAirState(data, dy);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            resetAirState(data, dy);
            return;
        }

        // Swimming, climbing and hovering on a liquid surface are not gravity-driven.
        boolean inMedium = isInMedium(to);
        data.setWasInFluid(inMedium);
        if (inMedium) {
            resetAirState(data, dy);
            return;
        }

        if (isOnServerGround(to)) {
            data.resetAirTicks();
            data.resetFlightViolationBuffer();
            data.setPredictedYVel(0.0);
            data.setLastSafeLocation(to);
            // Counted down on the ground too, so an old hit cannot excuse a much later flight.
            data.decrementVelocityGraceTicks();
            return;
        }

        data.incrementAirTicks();
        if (data.getVelocityGraceTicks() > 0) {
            // External velocity is unknown to us, so the observed motion becomes the new basis.
            data.decrementVelocityGraceTicks();
            data.setPredictedYVel(dy);
            return;
        }

        double predicted = (data.getPredictedYVel() - GRAVITY) * DRAG;
        if (data.getAirTicks() == 1 && dy > 0) {
            // First airborne move after a support: a jump may launch the player.
            predicted = Math.max(predicted, JUMP_VELOCITY);
        }

        if (dy > predicted + TOLERANCE) {
            data.incrementFlightViolationBuffer();
            if (data.getFlightViolationBuffer() >= FLAG_BUFFER_THRESHOLD) {
                data.resetFlightViolationBuffer();
                plugin.getViolationManager().flagAndLagback(player, "Flight", "A",
                        String.format("dy=%.3f predicted=%.3f airTicks=%d",
                                dy, predicted, data.getAirTicks()));
            }
        }
        // Never drop below the prediction: a move shortened by a ceiling or merged with the
        // next one must not make the following prediction stricter than gravity allows.
        data.setPredictedYVel(Math.max(dy, predicted));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!enabled) return;
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        data.setVelocityGraceTicks(Math.max(data.getVelocityGraceTicks(), DAMAGE_GRACE_TICKS));
    }


    /**
     * Airtime restarts after an exempt move; the observed motion is the basis for gravity, so a
     * player dropping out of an exempt state is predicted from where they really are.
     */
    private void resetAirState(PlayerData data, double dy) {
        data.resetAirTicks();
        data.resetFlightViolationBuffer();
        data.setPredictedYVel(dy);
    }

    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return true;
        return player.hasPermission("quantumac.bypass");
    }

    /** Feet block or the block just below the feet is a liquid, climbable or web. */
    private static boolean isInMedium(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        Material feet  = world.getBlockAt(x, loc.getBlockY(), z).getType();
        Material below = world.getBlockAt(x, (int) Math.floor(loc.getY() - GROUND_EPSILON), z).getType();
        return LIQUIDS.contains(feet) || LIQUIDS.contains(below)
            || isClimbable(feet) || isClimbable(below);
    }

    /** Shared with NoFallCheck. */
    static boolean isClimbable(Material type) {
        return CLIMBABLES.contains(type);
    }

    /**
     * Server-side ground test shared with NoFallCheck and JesusCheck: a solid block just under
     * any corner of the 0.6-wide footprint.
     */
    static boolean isOnServerGround(Location loc) {
        World world = loc.getWorld();
        if (world == null) return false;
        int feetY = (int) Math.floor(loc.getY() - GROUND_EPSILON);
        for (double ox : CORNERS) {
            for (double oz : CORNERS) {
                int bx = (int) Math.floor(loc.getX() + ox);
                int bz = (int) Math.floor(loc.getZ() + oz);
                if (world.getBlockAt(bx, feetY, bz).getType().isSolid()) return true;
            }
        }
        return false;
    }
}
