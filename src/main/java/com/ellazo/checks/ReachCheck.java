package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;

/**
 * ReachCheck — 3-sub-check reach detection with ping-aware thresholds.
 *
 * Sub-check A (Combat):  EntityDamageByEntityEvent — eye→nearest-body-point.
 * Sub-check B (Block):   PlayerInteractEvent      — eye→nearest-block-point.
 * Sub-check C (Entity):  PlayerInteractAtEntityEvent — eye→nearest-body-point.
 *
 * ── Threshold formula ──────────────────────────────────────────────────────────
 *
 *     limit = BASE_REACH
 *           + TICK_BUFFER
 *           + min(pingMs / 1000.0 × SPRINT_SPEED, MAX_PING_TOLERANCE)
 *
 *   Where:
 *     BASE_REACH         = 3.1 (combat / entity) or 4.7 (block)
 *     TICK_BUFFER        = 0.15
 *     SPRINT_SPEED       = 5.6
 *     pingMs             = ping from PlayerData
 *     MAX_PING_TOLERANCE = 1.5
 *
 *   Total for combat:
 *     • 0ms ping  →  3.1 + 0.15 + 0.00 = 3.25
 *     • 50ms ping →  3.1 + 0.15 + 0.28 = 3.53
 *     • 100ms ping→  3.1 + 0.15 + 0.56 = 3.81
 *     • 200ms ping→  3.1 + 0.15 + 1.12 = 4.37
 *     • 500ms ping→  3.1 + 0.15 + min(2.8, 1.5) = 4.75
 *
 *   Distances are measured from the eye to the nearest point of the target's
 *   bounding box, not to its center.
 *
 * ── False-positive guards ──────────────────────────────────────────────────────
 *  • Exempts GameMode.CREATIVE and GameMode.SPECTATOR.
 *  • Exempts entities carrying "NPC" metadata.
 *  • Exempts if entity is in a different world.
 *  • Requires 2 consecutive flags before adding a violation (spike guard).
 *
 * ── Violation weights ───────────────────────────────────────────────────────────
 *  Combat interact (Sub-A): +3 VL per qualifying flag event
 *  Block interact  (Sub-B): +2 VL per qualifying flag event
 *  Entity interact (Sub-C): +2 VL per qualifying flag event
 */
public class ReachCheck implements Listener {

    /**
     * Each id is passed to both addViolation and flag, so every sub-check keeps its own violation
     * count.
     */
    private static final String CHECK_ID_COMBAT = "ReachCombat";
    private static final String CHECK_ID_BLOCK  = "ReachBlock";
    private static final String CHECK_ID_ENTITY = "ReachEntity";

    // ── Thresholds ────────────────────────────────────────────────────────────

    /**
     * Base maximum allowed attack reach in blocks (vanilla 3.0 + hitbox corner
     * rounding buffer).
     */
    private static final double BASE_COMBAT_REACH = 3.1;

    /**
     * Base maximum allowed block-interaction reach in blocks, measured from
     * the eye to the nearest point of the block.
     */
    private static final double BASE_BLOCK_REACH = 4.7;

    /**
     * Fixed allowance in blocks for one tick of position-update jitter.
     */
    private static final double TICK_BUFFER = 0.15;

    /**
     * Horizontal ground-sprint speed in blocks per second.
     * Used to translate ping into an equivalent movement tolerance.
     */
    private static final double SPRINT_SPEED_BPS = 5.6;

    /**
     * Maximum ping-based tolerance (1.5 blocks ≈ 268ms of full-speed movement).
     * Prevents a wildly inflated limit from lag spikes.
     */
    private static final double MAX_PING_TOLERANCE = 1.5;

    /** Consecutive flag events required before a violation is issued. */
    private static final int BUFFER_THRESHOLD    = 2;

    // ── Violation weights ─────────────────────────────────────────────────────

    private static final int VL_INCREMENT_COMBAT = 3;
    private static final int VL_INCREMENT_BLOCK  = 2;
    private static final int VL_INCREMENT_ENTITY = 2;

    // ── Per-player consecutive-flag buffers ───────────────────────────────────

    private final Map<UUID, Integer> combatBuffer = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> blockBuffer  = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> entityBuffer = new ConcurrentHashMap<>();

    private final AntiCheatPlugin plugin;
    private boolean enabled;

    public ReachCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        // A missing config key leaves the check enabled.
        this.enabled = plugin.getConfig().getBoolean("checks.reach.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    // =========================================================================
    // Sub-check A — Combat reach (EntityDamageByEntityEvent)
    // =========================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        // Only direct player damagers are checked; damage whose damager is a projectile is
        // skipped.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;

        // NPC guard: skip fake players carrying "NPC" metadata
        if (attacker.hasMetadata("NPC") || victim.hasMetadata("NPC")) return;

        // Creative / Spectator bypass
        if (attacker.getGameMode() == GameMode.CREATIVE
                || attacker.getGameMode() == GameMode.SPECTATOR) return;

        // Cross-world guard: entities in different worlds have no spatial relation
        if (!attacker.getWorld().equals(victim.getWorld())) return;

        UUID uuid = attacker.getUniqueId();
        // The returned data is used without a null check, so every checked player must have
        // PlayerData.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);

        // For combat at 100 ms ping: 3.1 + 0.15 + 0.56 = 3.81 blocks. The distance must strictly
        // exceed this to count.
        double limit = computeLimit(data, BASE_COMBAT_REACH);

        // Nearest-body-point formula: eye position vs. closest face of bounding box
        Location eye    = attacker.getEyeLocation();
        double   dist   = eyeToEntityEdge(eye, victim);

        if (dist > limit) {
            // merge stores 1 for the first out-of-range event and otherwise adds 1, returning the
            // new streak.
            int streak = combatBuffer.merge(uuid, 1, Integer::sum);
            // With a threshold of 2, a single long hit never adds violation points. Two
            // consecutive out-of-range events for the same player are needed, and any in-range
            // event between them clears the streak.
            if (streak >= BUFFER_THRESHOLD) {
                // Resetting to 0 rather than removing means each further violation needs another
                // two consecutive flags.
                combatBuffer.put(uuid, 0);
                int total = data.addViolation(CHECK_ID_COMBAT, VL_INCREMENT_COMBAT);
                plugin.getViolationManager().flag(
                    attacker, CHECK_ID_COMBAT, String.valueOf(total),
                    "Sub-A (Combat) | dist=" + fmt(dist)
                    + " limit=" + fmt(limit)
                    + " delta=+" + fmt(dist - limit)
                    + " ping=" + data.getPingMs() + "ms"
                    + " target=" + victim.getName()
                );
            }
        } else {
            // Clean hit — clear streak
            combatBuffer.remove(uuid);
        }
    }

    // =========================================================================
    // Sub-check B — Block interaction reach (PlayerInteractEvent)
    // =========================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockInteract(PlayerInteractEvent event) {
        if (!enabled) return;

        // Only care about block-targeting interactions
        Block block = event.getClickedBlock();
        // Clicks that target no block have a null clicked block and are ignored.
        if (block == null) return;
        // The server fires one right click once per hand; the off-hand copy is the same click.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        Player player = event.getPlayer();

        // Creative / Spectator bypass
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;

        // NPC bypass
        if (player.hasMetadata("NPC")) return;

        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);

        // For blocks at 100 ms ping: 4.7 + 0.15 + 0.56 = 5.41 blocks.
        double limit = computeLimit(data, BASE_BLOCK_REACH);

        Location eye  = player.getEyeLocation();
        double   dist = eyeToBlockEdge(eye, block);

        if (dist > limit) {
            int streak = blockBuffer.merge(uuid, 1, Integer::sum);
            if (streak >= BUFFER_THRESHOLD) {
                blockBuffer.put(uuid, 0);
                int total = data.addViolation(CHECK_ID_BLOCK, VL_INCREMENT_BLOCK);
                plugin.getViolationManager().flag(
                    player, CHECK_ID_BLOCK, String.valueOf(total),
                    "Sub-B (Block) | dist=" + fmt(dist)
                    + " limit=" + fmt(limit)
                    + " delta=+" + fmt(dist - limit)
                    + " ping=" + data.getPingMs() + "ms"
                    + " block=" + block.getType().name()
                    + " @ " + fmtLoc(block.getLocation())
                );
            }
        } else {
            // An in-range block interaction clears the block streak.
            blockBuffer.remove(uuid);
        }
    }

    // =========================================================================
    // Sub-check C — Entity interaction reach (PlayerInteractAtEntityEvent)
    // =========================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractAtEntityEvent event) {
        if (!enabled) return;

        // The server fires one right click once per hand; the off-hand copy is the same click.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        Player player = event.getPlayer();
        Entity target = event.getRightClicked();

        // Creative / Spectator bypass
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;

        // NPC bypass
        if (player.hasMetadata("NPC") || target.hasMetadata("NPC")) return;

        // Cross-world guard
        if (!player.getWorld().equals(target.getWorld())) return;

        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);

        double limit = computeLimit(data, BASE_COMBAT_REACH); // same base as combat reach

        Location eye  = player.getEyeLocation();
        double   dist = eyeToEntityEdge(eye, target);

        if (dist > limit) {
            // Each sub-check has its own buffer, so combat streaks and interact streaks never
            // combine.
            int streak = entityBuffer.merge(uuid, 1, Integer::sum);
            if (streak >= BUFFER_THRESHOLD) {
                entityBuffer.put(uuid, 0);
                int total = data.addViolation(CHECK_ID_ENTITY, VL_INCREMENT_ENTITY);
                plugin.getViolationManager().flag(
                    player, CHECK_ID_ENTITY, String.valueOf(total),
                    "Sub-C (Entity Interact) | dist=" + fmt(dist)
                    + " limit=" + fmt(limit)
                    + " delta=+" + fmt(dist - limit)
                    + " ping=" + data.getPingMs() + "ms"
                    + " target=" + target.getType().name()
                );
            }
        } else {
            // An in-range entity interaction clears the entity streak.
            entityBuffer.remove(uuid);
        }
    }

    // =========================================================================
    // Quit cleanup — prevent stale buffer entries
    // =========================================================================

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Clearing all three buffers means a rejoining player starts with no streak.
        combatBuffer.remove(uuid);
        blockBuffer.remove(uuid);
        entityBuffer.remove(uuid);
    }

    // =========================================================================
    // Core calculation helpers
    // =========================================================================

    /**
     * Computes the effective reach limit for a player given their ping and the
     * base limit.
     *
     * Formula:
     *   baseLimit + TICK_BUFFER + min(pingSeconds × SPRINT_SPEED_BPS, MAX_PING_TOLERANCE)
     *
     * The ping component converts the player's latency (in seconds) into the
     * distance they could have moved at sprint speed, capped at MAX_PING_TOLERANCE.
     */
    private double computeLimit(PlayerData data, double baseLimit) {
        // Dividing by 1000.0 keeps the fraction. For example, 50 ms becomes 0.05 s and 0.28 blocks
        // of tolerance.
        double pingSeconds     = data.getPingMs() / 1000.0;
        // The cap is reached at about 268 ms (1.5 / 5.6 s). Above that, extra ping no longer
        // raises the limit.
        double pingTolerance   = Math.min(pingSeconds * SPRINT_SPEED_BPS, MAX_PING_TOLERANCE);
        return baseLimit + TICK_BUFFER + pingTolerance;
    }

    /**
     * Computes the shortest distance from the player's eye to the nearest point
     * on the target entity's axis-aligned bounding box.
     *
     * By clamping the eye position to the box bounds, we always measure from the
     * closest point on the entity's surface.
     */
    private double eyeToEntityEdge(Location eye, Entity entity) {
        BoundingBox bb = entity.getBoundingBox();

        double ex = eye.getX(), ey = eye.getY(), ez = eye.getZ();

        // Clamp eye coordinates to the AABB — nearest point on/inside the box
        double nearX = clamp(ex, bb.getMinX(), bb.getMaxX());
        double nearY = clamp(ey, bb.getMinY(), bb.getMaxY());
        double nearZ = clamp(ez, bb.getMinZ(), bb.getMaxZ());

        double dx = ex - nearX;
        double dy = ey - nearY;
        double dz = ez - nearZ;
        // If the eye is inside the box every axis clamps to itself and the distance is 0. Example:
        // eye (0, 1.62, 0), box x 3.2–3.8, y 0–1.8, z −0.3–0.3 gives nearest (3.2, 1.62, 0) and a
        // distance of 3.2.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Computes the shortest distance from the player's eye to the nearest point
     * on a full block's AABB (1×1×1 unit cube).
     */
    private double eyeToBlockEdge(Location eye, Block block) {
        // Block coordinates are the integer minimum corner, so the cube spans [x, x+1] on each
        // axis. The block's real shape is not considered.
        double bx = block.getX(), by = block.getY(), bz = block.getZ();

        double ex = eye.getX(), ey = eye.getY(), ez = eye.getZ();

        // Block AABB: [bx, bx+1] × [by, by+1] × [bz, bz+1]
        double nearX = clamp(ex, bx, bx + 1.0);
        double nearY = clamp(ey, by, by + 1.0);
        double nearZ = clamp(ez, bz, bz + 1.0);

        double dx = ex - nearX;
        double dy = ey - nearY;
        double dz = ez - nearZ;
        // Example: block (10, 64, 10), eye (6.5, 65.62, 10.5) gives nearest (10, 65, 10.5), so dx
        // = −3.5, dy = 0.62, and the distance is about 3.55.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Clamps value to [min, max]. */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // ── Formatting helpers ────────────────────────────────────────────────────

    private static String fmt(double v) { return String.format("%.4f", v); }

    private static String fmtLoc(Location loc) {
        return loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }
}
