package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SpeedCheck implements Listener {

    private static final double BASE_WALK_SPEED = 0.221;
    private static final double SPRINT_MULTIPLIER = 1.3;
    private static final double SPEED_AMPLIFIER = 0.02;

    private static final double SNEAK_BASE_FRACTION = 0.294;
    private static final double SWIFT_SNEAK_PER_LEVEL = 0.151;
    private static final double SWIFT_SNEAK_MAX_FRACTION = 0.75;
    private static final double COBWEB_MULTIPLIER = 0.05;
    private static final double HIGH_SPEED_SURFACE_MULTIPLIER = 3.5;

    private static final double SOUL_SAND_MULTIPLIER = 0.4;
    private static final double SOUL_SPEED_AMPLIFIER = 0.105;
    private static final double HONEY_BLOCK_MULTIPLIER = 0.58;
    private static final double BERRY_BUSH_MULTIPLIER = 0.57;
    private static final double MUD_MULTIPLIER = 0.85;
    private static final double POWDER_SNOW_MULTIPLIER = 0.45;
    private static final double WATER_WADING_MULTIPLIER = 0.6;
    private static final double DOLPHINS_GRACE_MULTIPLIER = 2.5;
    private static final double LAVA_WADING_MULTIPLIER = 0.35;

    private static final int HEAD_HITTER_GRACE_TICKS = 10;
    private static final int KNOCKBACK_GRACE_TICKS = 8;
    private static final int WIND_CHARGE_GRACE_TICKS = 20;
    private static final double ELYTRA_MAX_SPEED = 4.5;
    private static final int WALL_COLLISION_GRACE_TICKS = 10;
    private static final long ATTACK_SPRINT_GRACE_MS = 250L;
    private static final double ATTACK_SPRINT_SPEED_BONUS = 0.15;
    private static final long HIGH_SPEED_SURFACE_GRACE_MS = 1500L;
    private static final long ELYTRA_MOMENTUM_GRACE_MS = 2500L;
    private static final long TELEPORT_GRACE_MS = 1000L;
    private static final long RIPTIDE_GRACE_MS = 1500L;
    private static final long RESPAWN_GRACE_MS = 1000L;

    private static final double SPEED_VIOLATION_THRESHOLD = 15.0;

    private static final double FRICTION_GROUND = 0.91;
    private static final double FRICTION_AIR = 0.98;

    private final AntiCheatPlugin plugin;
    /**
     * Volatile so a toggle made on another thread is seen by the packet path.
     */
    private volatile boolean enabled;
    private final double maxSpeedMultiplier;

    private final Map<UUID, Long> lastGlideTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastHighSpeedSurfaceTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTeleportTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastRiptideTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastRespawnTimes = new ConcurrentHashMap<>();

    public SpeedCheck(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.speed.enabled", true);
        // Defaults are enabled and a 1.25 multiplier on every computed limit.
        this.maxSpeedMultiplier = plugin.getConfig().getDouble("checks.speed.max-speed-multiplier", 1.25);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reuses the teleport timestamp, so this grants the same 1000 ms exemption and clears the
     * speed buffer and violations.
     */
    public void grantChunkRefreshGrace(UUID uuid) {
        lastTeleportTimes.put(uuid, System.currentTimeMillis());
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data != null) {
            data.resetSpeedBuffer();
            data.resetSpeedViolations();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        lastGlideTimes.remove(id);
        lastHighSpeedSurfaceTimes.remove(id);
        lastTeleportTimes.remove(id);
        lastRiptideTimes.remove(id);
        lastRespawnTimes.remove(id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!enabled) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (isExempt(player)) return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        boolean isKnockback = cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || cause == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK
                || cause == EntityDamageEvent.DamageCause.PROJECTILE
                || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
        // Compared by name, so this compiles even when the DamageCause enum has no
        // ENTITY_WIND_CHARGE constant.
        boolean isWindCharge = cause.name().equals("ENTITY_WIND_CHARGE");

        if (!isKnockback && !isWindCharge) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        if (data == null) return;

        // Wind charges get 20 moves of grace. Other knockback gets 8.
        int graceTicks = isWindCharge ? WIND_CHARGE_GRACE_TICKS : KNOCKBACK_GRACE_TICKS;
        data.setKnockbackGraceTicks(graceTicks);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByPlayer(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!attacker.isSprinting()) return;
        if (isExempt(attacker)) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(attacker.getUniqueId());
        if (data != null) {
            data.setLastAttackTime(System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!enabled) return;
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        UUID id = event.getPlayer().getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(id);
        // Every teleport, this check's own lagback included, moves the stored position to the
        // destination, so the next move is not measured from where the player was before it.
        if (data != null) {
            data.setLastX(event.getTo().getX());
            data.setLastY(event.getTo().getY());
            data.setLastZ(event.getTo().getZ());
        }
        // Only chorus fruit and ender pearl teleports start the grace window here.
        if (cause != PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT
                && cause != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;

        lastTeleportTimes.put(id, System.currentTimeMillis());
        if (data != null) {
            data.resetSpeedBuffer();
            data.resetSpeedViolations();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRiptide(PlayerRiptideEvent event) {
        if (!enabled) return;
        UUID id = event.getPlayer().getUniqueId();
        lastRiptideTimes.put(id, System.currentTimeMillis());
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(id);
        if (data != null) {
            data.resetSpeedBuffer();
            data.resetSpeedViolations();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!enabled) return;
        UUID id = event.getPlayer().getUniqueId();
        lastRespawnTimes.put(id, System.currentTimeMillis());
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(id);
        if (data != null) {
            // Moving the stored position to the respawn point keeps the first move after respawn
            // from being measured from the death location.
            Location respawn = event.getRespawnLocation();
            data.setLastX(respawn.getX());
            data.setLastY(respawn.getY());
            data.setLastZ(respawn.getZ());
            data.resetSpeedBuffer();
            data.resetSpeedViolations();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVehicleExit(VehicleExitEvent event) {
        if (!enabled) return;
        if (!(event.getExited() instanceof Player player)) return;
        UUID id = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(id);
        if (data != null) {
            // The stored position is moved to where the player left the vehicle, so ridden
            // distance does not count as one walking step.
            Location loc = player.getLocation();
            data.setLastX(loc.getX());
            data.setLastY(loc.getY());
            data.setLastZ(loc.getZ());
            data.resetSpeedBuffer();
            data.resetSpeedViolations();
        }
    }

    public void processMovement(Player player, PlayerData data, double toX, double toY, double toZ, boolean clientOnGround, PacketEvent event) {
        if (!enabled) return;

        // Elytra flight is handled before the position initialization and the exemption checks. It
        // measures 3D distance against 4.5 * multiplier (5.625 blocks per move at the default
        // 1.25).
        if (player.isGliding()) {
            // The glide timestamp gives 2500 ms of exemption after landing, so leftover elytra
            // momentum is not flagged.
            lastGlideTimes.put(player.getUniqueId(), System.currentTimeMillis());
            
            double dxE = toX - data.getLastX();
            double dyE = toY - data.getLastY();
            double dzE = toZ - data.getLastZ();
            double speed3d = Math.sqrt(dxE * dxE + dyE * dyE + dzE * dzE);
            if (speed3d > ELYTRA_MAX_SPEED * maxSpeedMultiplier) {
                // Each block over the limit adds 10 points. With a threshold of 15, one move 1.6
                // blocks over the limit flags at once.
                data.addSpeedViolation((speed3d - ELYTRA_MAX_SPEED * maxSpeedMultiplier) * 10.0);
                if (data.getSpeedViolations() > SPEED_VIOLATION_THRESHOLD) {
                    data.resetSpeedViolations();
                    event.setCancelled(true);
                    String info = "speed3d=" + String.format("%.3f", speed3d) +
                            " max=" + String.format("%.3f", ELYTRA_MAX_SPEED * maxSpeedMultiplier);
                    // The flag and lagback are scheduled with runTask so the Bukkit calls run on
                    // the main server thread. The online check covers a player who leaves before
                    // the task runs.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            plugin.getViolationManager().flagAndLagback(player, "Speed", "Elytra", info);
                            performPacketLagback(player, data);
                        }
                    });
                }
            } else {
                data.decaySpeedViolations(0.1);
            }
            
            data.setLastX(toX);
            data.setLastY(toY);
            data.setLastZ(toZ);
            data.setClientOnGround(clientOnGround);
            return;
        }

        // The first packet only seeds the last position. Without a starting point the first delta
        // would be measured from the stored defaults.
        if (!data.isPacketPositionInitialized()) {
            updatePositionState(data, toX, toY, toZ, clientOnGround);
            data.setPacketPositionInitialized(true);
            return;
        }

        // Recorded before the exemption check, so the surface grace window keeps refreshing even
        // on moves that are exempt anyway.
        if (isOnHighSpeedSurface(player)) {
            lastHighSpeedSurfaceTimes.put(player.getUniqueId(), System.currentTimeMillis());
        }

        if (isExempt(player)) {
            updatePositionState(data, toX, toY, toZ, clientOnGround);
            data.resetSpeedViolations();
            return;
        }

        double dx = toX - data.getLastX();
        double dz = toZ - data.getLastZ();
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Sub-threshold moves return without updating the last position, so many tiny steps add up
        // and are measured together once they pass 0.001.
        if (dist < 0.001) {
            data.setClientOnGround(clientOnGround);
            return;
        }

        if (isInCobweb(player) || isInLava(player) || isInPowderSnow(player)) {
            data.setLastHorizontalSpeed(dist);
            data.resetSpeedViolations();
            updatePositionState(data, toX, toY, toZ, clientOnGround);
            return;
        }

        // Grace counts processed movement packets, not server ticks, and is only used up when a
        // move gets this far.
        if (data.getKnockbackGraceTicks() > 0) {
            data.decrementKnockbackGraceTicks();
            data.setLastHorizontalSpeed(dist);
            data.resetSpeedViolations();
            updatePositionState(data, toX, toY, toZ, clientOnGround);
            return;
        }

        if (player.isOnGround()) {
            data.setLastSafeLocation(player.getLocation());
        }

        Location fromLoc = new Location(player.getWorld(), data.getLastX(), data.getLastY(), data.getLastZ());
        Location toLoc = new Location(player.getWorld(), toX, toY, toZ);
        // Both ends of the move are probed, so the grace starts whether the player walks under the
        // ceiling or out from under it.
        if (hasHeadHitter(fromLoc) || hasHeadHitter(toLoc)) {
            data.setHeadHitterGraceTicks(HEAD_HITTER_GRACE_TICKS);
            data.resetSpeedViolations();
        }
        if (data.getHeadHitterGraceTicks() > 0) {
            data.decrementHeadHitterGraceTicks();
            data.setLastHorizontalSpeed(dist);
            updatePositionState(data, toX, toY, toZ, clientOnGround);
            return;
        }

        boolean airborne = !player.isOnGround();
        double dy = toY - data.getLastY();
        // Only rising airborne moves that hit a wall get grace. Moves on the ground or falling
        // stay checked.
        if (airborne && dy > 0 && hasWallCollision(fromLoc, toLoc)) {
            data.setWallCollisionGraceTicks(WALL_COLLISION_GRACE_TICKS);
            data.resetSpeedViolations();
        }
        if (data.getWallCollisionGraceTicks() > 0) {
            data.decrementWallCollisionGraceTicks();
            data.setLastHorizontalSpeed(dist);
            updatePositionState(data, toX, toY, toZ, clientOnGround);
            return;
        }

        double maxAllowed;
        if (airborne) {
            // Airborne limits always assume sprinting, whatever the player's current sprint flag
            // says.
            maxAllowed = calculateMaxSpeed(player, true, true) * maxSpeedMultiplier;
        } else {
            maxAllowed = calculateMaxSpeed(player, false) * maxSpeedMultiplier;
        }

        Vector ev = data.getExpectedVelocity();
        // Only the horizontal part of the expected velocity is added, to match the horizontal
        // distance being measured.
        double evH = Math.sqrt(ev.getX() * ev.getX() + ev.getZ() * ev.getZ());
        if (evH > 0.001) {
            maxAllowed += evH;
        }

        // Friction comes from the client's onGround flag, while the airborne choice above uses the
        // server's view. A velocity of 1.0 decays to 0.91 after one ground move and to 0.98 after
        // one air move.
        double friction = clientOnGround ? FRICTION_GROUND : FRICTION_AIR;
        data.setExpectedVelocity(ev.multiply(friction));

        long now = System.currentTimeMillis();
        long lastAttack = data.getLastAttackTime();
        // The bonus is applied after the velocity allowance, so it scales that allowance too. With
        // the default multiplier the limit grows by 15% for 250 ms after a sprint hit.
        if (lastAttack > 0 && now - lastAttack < ATTACK_SPRINT_GRACE_MS) {
            maxAllowed *= (1.0 + ATTACK_SPRINT_SPEED_BONUS);
        }

        data.setLastHorizontalSpeed(dist);

        if (dist > maxAllowed) {
            double delta = dist - maxAllowed;
            data.addSpeedViolation(delta * 10.0);

            if (data.getSpeedViolations() > SPEED_VIOLATION_THRESHOLD) {
                data.resetSpeedViolations();
                event.setCancelled(true);
                String info = "moved=" + String.format("%.3f", dist) +
                        " max=" + String.format("%.3f", maxAllowed) +
                        " airborne=" + airborne +
                        " sneaking=" + player.isSneaking() +
                        " inWater=" + player.isInWater();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        plugin.getViolationManager().flagAndLagback(player, "Speed", "A", info);
                        performPacketLagback(player, data);
                    }
                });
                // Returning here skips updatePositionState, so the next move is still measured
                // from the last accepted position, not from the rejected one.
                return;
            }
        } else {
            // Clean moves pass 0.1 to decaySpeedViolations, so isolated overshoots fade instead of
            // adding up forever.
            data.decaySpeedViolations(0.1);
        }

        updatePositionState(data, toX, toY, toZ, clientOnGround);
    }

    private void performPacketLagback(Player player, PlayerData data) {
        Location safe = data.getLastSafeLocation();
        if (safe == null) return;
        // The stored safe location is cloned before the player's current yaw and pitch are copied
        // in, so the player is moved back without a forced turn.
        Location dest = safe.clone();
        dest.setYaw(player.getLocation().getYaw());
        dest.setPitch(player.getLocation().getPitch());
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.teleport(dest);
            }
        });
    }

    private void updatePositionState(PlayerData data, double toX, double toY, double toZ, boolean clientOnGround) {
        data.setLastX(toX);
        data.setLastY(toY);
        data.setLastZ(toZ);
        data.setClientOnGround(clientOnGround);
    }


    private double calculateMaxSpeed(Player player, boolean airborne) {
        return calculateMaxSpeed(player, airborne, player.isSprinting());
    }

    private double calculateMaxSpeed(Player player, boolean airborne, boolean sprinting) {
        if (isInCobweb(player)) {
            // 0.221 * 0.05 = 0.01105 per move.
            return BASE_WALK_SPEED * COBWEB_MULTIPLIER;
        }

        if (!airborne && !player.isInWater() && player.isSneaking()) {
            // Swift Sneak III gives 0.294 + 3 * 0.151 = 0.747, just under the 0.75 cap, so 0.221 *
            // 0.747 ≈ 0.165 per move instead of ≈ 0.065 unenchanted.
            double sneakFraction = SNEAK_BASE_FRACTION + (getSwiftSneakLevel(player) * SWIFT_SNEAK_PER_LEVEL);
            sneakFraction = Math.min(sneakFraction, SWIFT_SNEAK_MAX_FRACTION);
            double speed = BASE_WALK_SPEED * sneakFraction;

            PotionEffect spd = player.getPotionEffect(PotionEffectType.SPEED);
            if (spd != null) {
                speed += SPEED_AMPLIFIER * (spd.getAmplifier() + 1);
            }

            PotionEffect slow = player.getPotionEffect(PotionEffectType.SLOWNESS);
            if (slow != null) {
                speed *= Math.max(0.0, 1.0 - (0.15 * (slow.getAmplifier() + 1)));
            }

            return applyTerrainMultipliers(player, speed, false);
        }

        double speed = BASE_WALK_SPEED;
        if (sprinting) {
            speed *= SPRINT_MULTIPLIER;
        }

        PotionEffect spd = player.getPotionEffect(PotionEffectType.SPEED);
        if (spd != null) {
            // The Speed bonus is scaled by the sprint factor too. Sprinting with Speed II: 0.221 *
            // 1.3 + 0.02 * 2 * 1.3 = 0.3393, or about 0.424 after the default 1.25 multiplier.
            speed += SPEED_AMPLIFIER * (spd.getAmplifier() + 1) * (sprinting ? SPRINT_MULTIPLIER : 1.0);
        }

        if (!airborne) {
            PotionEffect slow = player.getPotionEffect(PotionEffectType.SLOWNESS);
            if (slow != null) {
                // Each Slowness level removes 15%, so amplifier 0 gives 0.85. From amplifier 6 the
                // factor would go negative and is clamped to 0. Slowness is only applied on the
                // ground.
                speed *= Math.max(0.0, 1.0 - (0.15 * (slow.getAmplifier() + 1)));
            }
        }

        return applyTerrainMultipliers(player, speed, airborne);
    }

    private double applyTerrainMultipliers(Player player, double speed, boolean airborne) {
        if (!airborne) {
            if (isOnHighSpeedSurface(player)) {
                return speed * HIGH_SPEED_SURFACE_MULTIPLIER;
            }
            if (isOnSoulSand(player)) {
                double soulSpeed = speed * SOUL_SAND_MULTIPLIER;
                int ssLevel = getSoulSpeedLevel(player);
                if (ssLevel > 0) {
                    // Soul Speed is added after the 0.4 slowdown. Level 3 adds 0.315 on top of the
                    // reduced speed.
                    soulSpeed += SOUL_SPEED_AMPLIFIER * ssLevel;
                }
                return Math.max(0.0, soulSpeed);
            }
            if (isOnHoneyBlock(player)) {
                return speed * HONEY_BLOCK_MULTIPLIER;
            }
            if (isInBerryBush(player)) {
                return speed * BERRY_BUSH_MULTIPLIER;
            }
            if (isOnMud(player)) {
                return speed * MUD_MULTIPLIER;
            }
        }

        if (isInLava(player)) {
            return speed * LAVA_WADING_MULTIPLIER;
        }

        if (player.isInWater()) {
            int dsLevel = getDepthStriderLevel(player);
            // Depth Strider adds 2/15 per level. Level 3 gives 0.6 + 0.4 = 1.0, which is the cap,
            // so water stops slowing the player.
            double waterFactor = WATER_WADING_MULTIPLIER + (dsLevel * 0.13333333333333333);
            speed *= Math.min(1.0, waterFactor);
            if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                speed *= DOLPHINS_GRACE_MULTIPLIER;
            }
        }

        return speed;
    }

    private boolean isInCobweb(Player player) {
        return player.getLocation().getBlock().getType() == Material.COBWEB;
    }

    private boolean isOnHighSpeedSurface(Player player) {
        String t = player.getLocation().subtract(0, 0.1, 0).getBlock().getType().name();
        // Substring match: every material whose name contains ICE counts, plus slime block.
        return t.contains("ICE") || t.equals("SLIME_BLOCK");
    }

    private boolean isOnSoulSand(Player player) {
        String t = player.getLocation().subtract(0, 0.1, 0).getBlock().getType().name();
        return t.equals("SOUL_SAND") || t.equals("SOUL_SOIL");
    }

    private boolean isOnHoneyBlock(Player player) {
        return player.getLocation().subtract(0, 0.1, 0).getBlock().getType() == Material.HONEY_BLOCK;
    }

    private boolean isInBerryBush(Player player) {
        return player.getLocation().getBlock().getType() == Material.SWEET_BERRY_BUSH;
    }

    private boolean isOnMud(Player player) {
        String t = player.getLocation().subtract(0, 0.1, 0).getBlock().getType().name();
        return t.equals("MUD") || t.equals("MUDDY_MANGROVE_ROOTS");
    }

    private boolean isInPowderSnow(Player player) {
        return player.getLocation().getBlock().getType() == Material.POWDER_SNOW;
    }

    private boolean isInLava(Player player) {
        return player.getLocation().getBlock().getType() == Material.LAVA;
    }

    private int getDepthStriderLevel(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        return (boots != null) ? boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER) : 0;
    }

    private int getSwiftSneakLevel(Player player) {
        ItemStack leggings = player.getInventory().getLeggings();
        return (leggings != null) ? leggings.getEnchantmentLevel(Enchantment.SWIFT_SNEAK) : 0;
    }

    private int getSoulSpeedLevel(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        return (boots != null) ? boots.getEnchantmentLevel(Enchantment.SOUL_SPEED) : 0;
    }

    private boolean hasHeadHitter(Location loc) {
        // Probes the block row 1.9 above the feet at a 3x3 grid 0.29 off center, just inside the
        // player's 0.6-wide box.
        double headY = loc.getY() + 1.90;
        int by = (int) Math.floor(headY);
        double[] offs = {-0.29, 0, 0.29};
        for (double ox : offs) {
            for (double oz : offs) {
                Block b = loc.getWorld().getBlockAt(
                        (int) Math.floor(loc.getX() + ox),
                        by,
                        (int) Math.floor(loc.getZ() + oz));
                if (b.getType().isSolid()) return true;
            }
        }
        return false;
    }

    private boolean hasWallCollision(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A near-zero move has no direction to probe along.
        if (len < 0.001) return false;

        // Unit direction (ux, uz) and its perpendicular (px, pz). Moving toward +X gives probes at
        // x + 0.3 across z - 0.29 to z + 0.29, at three body heights.
        double ux = dx / len;
        double uz = dz / len;
        double px = -uz;
        double pz = ux;

        double[] bodyHeights = {0.5, 1.0, 1.5};
        double[] lateralOffs = {-0.29, 0.0, 0.29};

        for (double h : bodyHeights) {
            for (double off : lateralOffs) {
                Block b = to.getWorld().getBlockAt(
                        (int) Math.floor(to.getX() + ux * 0.3 + px * off),
                        (int) Math.floor(to.getY() + h),
                        (int) Math.floor(to.getZ() + uz * 0.3 + pz * off));
                if (b.getType().isSolid()) return true;
            }
        }
        return false;
    }

    /**
     * Cheap state checks run first and the permission lookup runs last. Any open grace window
     * exempts the whole move.
     */
    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return true;
        if (player.isFlying()) return true;
        if (player.isInsideVehicle()) return true;
        if (player.isGliding()) return true;
        if (player.isDead()) return true;
        if (player.isSleeping()) return true;

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        Long lastGlide = lastGlideTimes.get(id);
        if (lastGlide != null && (now - lastGlide) < ELYTRA_MOMENTUM_GRACE_MS) return true;

        Long lastHighSpeed = lastHighSpeedSurfaceTimes.get(id);
        if (lastHighSpeed != null && (now - lastHighSpeed) < HIGH_SPEED_SURFACE_GRACE_MS) return true;

        Long lastTeleport = lastTeleportTimes.get(id);
        if (lastTeleport != null && (now - lastTeleport) < TELEPORT_GRACE_MS) return true;

        Long lastRiptide = lastRiptideTimes.get(id);
        if (lastRiptide != null && (now - lastRiptide) < RIPTIDE_GRACE_MS) return true;

        Long lastRespawn = lastRespawnTimes.get(id);
        if (lastRespawn != null && (now - lastRespawn) < RESPAWN_GRACE_MS) return true;

        if (player.hasPermission("quantumac.bypass")) return true;

        return false;
    }
}
