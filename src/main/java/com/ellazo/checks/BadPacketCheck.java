package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * BadPacketCheck — four sub-checks, each tracked and punished separately:
 *
 *  A-YSpoof     Per-tick Y change larger than MAX_Y_DELTA (+ Jump Boost grace)
 *               is reverted to the previous Y and flagged.
 *  B-MaceDMG    A mace hit whose self-reported fall distance exceeds the drop
 *               seen in the recorded Y history (+ MACE_FALL_LENIENCY) is
 *               cancelled and flagged.
 *  C-InvalidLook  NaN / infinite yaw or pitch, or pitch outside [-90.1, 90.1],
 *               cancels the move and flags.
 *  D-PosDelta   NaN / infinite coordinates, or a per-move horizontal distance
 *               above MAX_H_DELTA (+ Speed grace), is cancelled / reverted.
 */
public class BadPacketCheck implements Listener {

    // ── Check IDs ─────────────────────────────────────────────────────────────
    private static final String CHECK_ID_YSPOOF    = "BadPacket-A (YSpoof)";
    private static final String CHECK_ID_MACE      = "BadPacket-B (MaceDMG)";
    private static final String CHECK_ID_LOOK      = "BadPacket-C (InvalidLook)";
    private static final String CHECK_ID_POSDELTA  = "BadPacket-D (PosDelta)";

    // ── A-YSpoof: per-tick Y cap ──────────────────────────────────────────────
    private static final double MAX_Y_DELTA         = 3.92;
    /**
     * The allowance scales with the amplifier. Jump Boost II (amplifier 1) adds 2 × 0.5 = 1.0, so
     * the vertical cap becomes 4.92 blocks per move.
     */
    private static final double JUMP_GRACE_PER_LEVEL = 0.5;

    // Rolling history depth for fall analysis
    private static final int    Y_HISTORY_DEPTH     = 40;

    // Move events exempted after a riptide launch
    private static final int    RIPTIDE_GRACE_TICKS = 20;
    // Move events exempted from the horizontal cap after leaving an elytra glide in the air
    private static final int    ELYTRA_UNEQUIP_GRACE_TICKS = 140;

    // ── B-MaceDMG: fall distance model ───────────────────────────────────────
    // Mace minimum fall distance before the hit is checked at all.
    private static final float  MACE_MIN_FALL       = 1.5F;

    // Extra blocks allowed above the fall seen in the Y history.
    private static final double MACE_FALL_LENIENCY  = 5.0;

    // ── Violation levels ──────────────────────────────────────────────────────
    private static final int VL_YSPOOF    = 5;
    private static final int VL_MACE      = 8;
    private static final int VL_LOOK      = 4;
    private static final int VL_POSDELTA  = 3;

    private final AntiCheatPlugin plugin;
    private boolean enabled;

    // Last accepted Y
    private final Map<UUID, Double>           lastY           = new ConcurrentHashMap<>();
    // Rolling Y history used for mace fall validation
    private final Map<UUID, Deque<Double>>    yHistory        = new ConcurrentHashMap<>();
    // Highest Y since the player left the ground, so a fall longer than the history is seen whole
    private final Map<UUID, Double>           fallPeakY       = new ConcurrentHashMap<>();
    // Teleport / respawn grace
    private final Map<UUID, Boolean>          justTeleported  = new ConcurrentHashMap<>();
    // Riptide grace — set on PlayerRiptideEvent, decremented per move tick.
    private final Map<UUID, Integer>          riptideTicks    = new ConcurrentHashMap<>();
    // Elytra glide tracking
    private final Map<UUID, Boolean>          wasGliding       = new ConcurrentHashMap<>();
    // Post-elytra-unequip grace
    private final Map<UUID, Integer>          elytraUnequipTicks = new ConcurrentHashMap<>();
    // Horizontal distance spike threshold (blocks per move).
    private static final double MAX_H_DELTA          = 1.50;
    /**
     * Speed II (amplifier 1) adds 2 × 0.18 = 0.36, so the horizontal cap becomes 1.86 blocks per
     * move.
     */
    private static final double SPEED_GRACE_PER_LEVEL = 0.18;

    public BadPacketCheck(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.badpacket.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    // =========================================================================
    // A-YSpoof + D-PosDelta + C-InvalidLook — MOVE events
    // =========================================================================
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();

        GameMode gm = player.getGameMode();
        // These exits come before any other per-player state is touched. While they hold, the Y
        // history keeps its last values, and lastY is dropped: the first checked move after them
        // starts a new baseline instead of being measured against the height before.
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR || player.getAllowFlight()) {
            lastY.remove(player.getUniqueId());
            return;
        }
        if (player.hasMetadata("NPC")) return;

        UUID uuid = player.getUniqueId();
        Location from = event.getFrom();
        Location to   = event.getTo();

        // Bukkit allows a null destination, and there is nothing to measure without one.
        if (to == null) return;

        // Elytra glide tracking
        boolean gliding          = player.isGliding();
        // The previous glide state is read before it is overwritten, so the change from gliding to
        // not gliding is seen on exactly one move.
        boolean prevGlide        = wasGliding.getOrDefault(uuid, false);
        wasGliding.put(uuid, gliding);

        // While gliding, every check is skipped. The baseline and history still follow the player,
        // so the first move after the glide and later mace hits use the gliding altitude.
        if (gliding) {
            lastY.put(uuid, to.getY());
            recordY(uuid, to.getY());
            return;
        }

        // Elytra unequip grace: glide ended while still airborne
        if (prevGlide && !player.isOnGround()) {
            // This is set only on the move where the glide ends, and only if the player is
            // airborne. It counts move events, not ticks, and is reset rather than added to.
            elytraUnequipTicks.put(uuid, ELYTRA_UNEQUIP_GRACE_TICKS);
        }

        PlayerData pd = plugin.getPlayerDataManager().getPlayerData(uuid);

        // ──────────────────────────────────────────────────────────────────────
        // C-InvalidLook: pitch / yaw outside the valid range
        // ──────────────────────────────────────────────────────────────────────
        float pitch = to.getPitch();
        float yaw   = to.getYaw();
        // The look check runs before anything else. A flagged look cancels the move without
        // updating the baseline.
        if (Float.isNaN(pitch) || Float.isInfinite(pitch)
                || pitch < -90.1F || pitch > 90.1F
                || Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            int vl = pd.addViolation(CHECK_ID_LOOK, VL_LOOK);
            plugin.getViolationManager().flag(player, CHECK_ID_LOOK,
                String.valueOf(vl),
                "pitch=" + pitch + " yaw=" + yaw);
            event.setCancelled(true);
            return;
        }

        // ──────────────────────────────────────────────────────────────────────
        // D-PosDelta: NaN / infinite coordinate values.
        // Checked before the delta math, since NaN comparisons are always false.
        // ──────────────────────────────────────────────────────────────────────
        double toX = to.getX(), toY = to.getY(), toZ = to.getZ();
        if (Double.isNaN(toX) || Double.isNaN(toY) || Double.isNaN(toZ)
                || Double.isInfinite(toX) || Double.isInfinite(toY) || Double.isInfinite(toZ)) {
            int vl = pd.addViolation(CHECK_ID_POSDELTA, VL_POSDELTA);
            plugin.getViolationManager().flag(player, CHECK_ID_POSDELTA,
                String.valueOf(vl),
                "NaN/Inf coords x=" + toX + " y=" + toY + " z=" + toZ);
            event.setCancelled(true);
            return;
        }

        // The teleport flag is used up by the first move after a teleport or respawn, even if that
        // move later returns early through the riptide grace.
        boolean wasTeleported = justTeleported.getOrDefault(uuid, false);
        justTeleported.put(uuid, false);

        // Riptide grace — set by onRiptide(), decremented here.
        int riptideGrace = riptideTicks.getOrDefault(uuid, 0);
        // During riptide grace the baseline and history follow the player, so no Y spike shows up
        // when the grace ends. The elytra countdown does not decrease on these moves.
        if (riptideGrace > 0) {
            riptideTicks.put(uuid, riptideGrace - 1);
            lastY.put(uuid, toY);
            recordY(uuid, toY);
            return;
        }

        Double prevY = lastY.get(uuid);

        // The first move with no baseline, the move right after a teleport, and moves inside a
        // vehicle skip A and D. They only update the baseline.
        if (prevY != null && !wasTeleported && !player.isInsideVehicle()) {

            // ── A: Per-tick Y-spike cap (up or down) ──────────────────────────
            double yDelta = Math.abs(toY - prevY);
            double yLimit = MAX_Y_DELTA + jumpGrace(player);

            if (yDelta > yLimit) {
                int vl = pd.addViolation(CHECK_ID_YSPOOF, VL_YSPOOF);
                plugin.getViolationManager().flag(player, CHECK_ID_YSPOOF,
                    String.valueOf(vl),
                    "yDelta=" + fmt(yDelta) + " limit=" + fmt(yLimit)
                    + " prevY=" + fmt(prevY) + " toY=" + fmt(toY));
                // Only Y is pulled back; X, Z and look are kept from the destination. lastY is not
                // updated, so the next move is still measured against the same prevY.
                Location safe = to.clone();
                safe.setY(prevY);
                event.setTo(safe);
                return;
            }

            // The horizontal cap is skipped while the unequip grace runs down.
            int eGrace = elytraUnequipTicks.getOrDefault(uuid, 0);
            // The elytra countdown only decreases on moves that reach this point: not in a
            // vehicle, not just teleported, and within the Y cap.
            if (eGrace > 0) {
                elytraUnequipTicks.put(uuid, eGrace - 1);
            } else {
                // ── D: spike in horizontal movement ───────────────────────────
                double hDelta = Math.sqrt(sq(toX - from.getX()) + sq(toZ - from.getZ()));
                double hLimit  = MAX_H_DELTA + speedGrace(player);
                if (hDelta > hLimit) {
                    int vl = pd.addViolation(CHECK_ID_POSDELTA, VL_POSDELTA);
                    plugin.getViolationManager().flag(player, CHECK_ID_POSDELTA,
                        String.valueOf(vl),
                        "hDelta=" + fmt(hDelta) + " limit=" + fmt(hLimit));
                    // The whole move is rolled back, Y included, and the baseline is left
                    // unchanged.
                    event.setTo(from);
                    return;
                }
            }
        }

        // Only moves that pass every check reach this point and move the baseline.
        lastY.put(uuid, toY);
        recordY(uuid, toY);
        if (player.isOnGround()) fallPeakY.remove(uuid);
        else fallPeakY.merge(uuid, toY, Math::max);
    }

    // =========================================================================
    // on teleport / respawn — reset Y baseline so grace windows are clean
    // =========================================================================
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent event) {
        // This runs even while the check is disabled, so the baseline is current when it is
        // enabled again.
        if (event.getTo() == null) return;
        UUID uuid = event.getPlayer().getUniqueId();
        double y = event.getTo().getY();
        lastY.put(uuid, y);
        recordY(uuid, y);
        // The grace covers exactly the next move event.
        justTeleported.put(uuid, true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        double y = event.getRespawnLocation().getY();
        lastY.put(uuid, y);
        recordY(uuid, y);
        justTeleported.put(uuid, true);
    }

    // =========================================================================
    // B-MaceDMG Validation — EntityDamageByEntityEvent
    // Cross-references the claimed fallDistance against the recorded Y history
    // and cancels the hit if it is higher than the history allows.
    // =========================================================================
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMaceHit(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (!(event.getDamager() instanceof Player attacker)) return;

        GameMode gm = attacker.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;
        if (attacker.hasMetadata("NPC")) return;

        ItemStack hand = attacker.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.MACE) return;

        float claimedFall = attacker.getFallDistance();
        if (claimedFall < MACE_MIN_FALL) return;

        UUID uuid = attacker.getUniqueId();

        // Maximum fall distance the server observed for this player recently.
        double realMaxFall = maxPossibleFall(uuid, attacker.getLocation().getY());

        if (claimedFall > realMaxFall + MACE_FALL_LENIENCY) {
            PlayerData pd = plugin.getPlayerDataManager().getPlayerData(uuid);
            int vl = pd.addViolation(CHECK_ID_MACE, VL_MACE);
            plugin.getViolationManager().flag(attacker, CHECK_ID_MACE,
                String.valueOf(vl),
                "claimedFall=" + fmt(claimedFall)
                + " maxPossible=" + fmt(realMaxFall)
                + " ping=" + pd.getPingMs() + "ms");
            event.setCancelled(true);
            // Clearing the fall distance stops the same fall from being used again on the next
            // hit.
            attacker.setFallDistance(0f);
        }
    }

    // =========================================================================
    // Riptide — grace the next moves so the trident boost is not flagged.
    // =========================================================================
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRiptide(PlayerRiptideEvent event) {
        if (!enabled) return;
        UUID uuid = event.getPlayer().getUniqueId();
        // A new riptide resets the grace to 20 move events instead of adding to what is left.
        riptideTicks.put(uuid, RIPTIDE_GRACE_TICKS);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // This runs even while the check is disabled, so no per-player entry outlives the session.
        lastY.remove(uuid);
        yHistory.remove(uuid);
        fallPeakY.remove(uuid);
        justTeleported.remove(uuid);
        riptideTicks.remove(uuid);
        wasGliding.remove(uuid);
        elytraUnequipTicks.remove(uuid);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Pushes a new Y sample into the rolling deque.
     */
    private void recordY(UUID uuid, double y) {
        // At most Y_HISTORY_DEPTH samples are kept, and the oldest is dropped first.
        Deque<Double> hist = yHistory.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        hist.addLast(y);
        while (hist.size() > Y_HISTORY_DEPTH) hist.pollFirst();
    }

    /**
     * Returns the maximum fall distance the player could have accumulated over
     * their recent Y history or their current fall: highestY - currentY (never
     * below 0) + 2. Without any history, 20 is returned.
     */
    private double maxPossibleFall(UUID uuid, double currentY) {
        Deque<Double> hist = yHistory.get(uuid);
        // With no recorded moves, a fixed 20 blocks is allowed, which comes to 25 once the
        // leniency is added.
        if (hist == null || hist.isEmpty()) return 20.0;
        double peak = hist.stream().mapToDouble(Double::doubleValue).max().orElse(currentY);
        // A fall that outlasts the history still counts from its highest point.
        peak = Math.max(peak, fallPeakY.getOrDefault(uuid, peak));
        // A drop below zero, when the player is above every sample, is clamped before the 2-block
        // margin is added.
        return Math.max(0.0, peak - currentY) + 2.0;
    }

    /** Extra Y allowance for players with Jump Boost potions. */
    private double jumpGrace(Player player) {
        PotionEffect pe = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        // Amplifier 0 is level I, hence the + 1.
        return pe == null ? 0.0 : (pe.getAmplifier() + 1) * JUMP_GRACE_PER_LEVEL;
    }

    /** Extra allowance for Speed potions layered on the horizontal cap. */
    private double speedGrace(Player player) {
        PotionEffect pe = player.getPotionEffect(PotionEffectType.SPEED);
        return pe == null ? 0.0 : (pe.getAmplifier() + 1) * SPEED_GRACE_PER_LEVEL;
    }

    private static double sq(double v) { return v * v; }
    private static String fmt(double v) { return String.format("%.3f", v); }
    private static String fmt(float v)  { return String.format("%.3f", v); }
}
