package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Anti-Knockback
 *
 * APPROACH — ping-calibrated delay window:
 *   Measure velocity_pre at damage time. Wait (ping_ticks + EXTRA_BUFFER_TICKS)
 *   ticks, clamped to [MIN_DELAY_TICKS, MAX_DELAY_TICKS]. Read velocity again
 *   and decide whether the horizontal velocity actually grew away from the
 *   attacker, the way knockback pushes.
 *
 *   If the player's ping is above MAX_PING_MS, the hit is not checked.
 *
 * VIOLATION: CONSECUTIVE_FLAGS_REQUIRED consecutive "didn't respond"
 *   results before flagging. A single miss is normal: some hits apply
 *   knockback weakly or the player happens to be moving in the same
 *   direction already.
 */
public class AntiKnockbackCheck implements Listener {

    private static final String CHECK_ID = "AntiKnockback";

    private static final double MS_PER_TICK = 50.0;

    // Extra ticks beyond ping to give server confidence in reading the final velocity.
    // Covers packet jitter and scheduler timing.
    private static final int EXTRA_BUFFER_TICKS = 2;

    // Clamp for the delay window.
    private static final int MIN_DELAY_TICKS      = 1;
    private static final int MAX_DELAY_TICKS      = 20;
    private static final int MAX_PING_MS          = 600; // above this → skip check

    // Consecutive no-response detections required before a violation is recorded.
    private static final int CONSECUTIVE_FLAGS_REQUIRED = 3;

    // Horizontal velocity gain away from the attacker below which we treat the knockback as "suppressed".
    private static final double MIN_VELOCITY_DELTA = 0.02;

    private final AntiCheatPlugin plugin;
    private boolean enabled;

    public AntiKnockbackCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        // Read once at construction. Later changes go through setEnabled.
        this.enabled = plugin.getConfig().getBoolean("checks.antiknockback.enabled", true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!enabled)                                    return;
        if (!(event.getEntity()  instanceof Player victim)) return;

        // Lethal hits are skipped.
        if (victim.getHealth() - event.getFinalDamage() <= 0) return;

        // ── Legit-KB-free-state gate ────────────────────────────────────────────
        if (victim.isInsideVehicle())                                               return;
        if (victim.isFlying() || victim.isGliding())                                return;
        if (victim.isInWater() || victim.isInLava())                                return;
        if (victim.hasPotionEffect(PotionEffectType.SLOW_FALLING))                  return;
        if (victim.hasPotionEffect(PotionEffectType.LEVITATION))                    return;

        // Environmental / aura damage types
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause == EntityDamageEvent.DamageCause.THORNS)                          return;
        if (cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION)                return;
        if (cause == EntityDamageEvent.DamageCause.SONIC_BOOM)                      return;
        if (cause == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)             return;

        // Ranged attacks have variable/no knockback by design
        if (event.getDamager() instanceof Projectile)                               return;

        // Full KB resistance = KB is intentionally zero, not suppressed
        AttributeInstance kbAttr = victim.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
        // A resistance of 1.0 or more means no knockback is expected.
        if (kbAttr != null && kbAttr.getValue() >= 1.0)                             return;

        // ── Snapshot pre-hit velocity & ping ────────────────────────────────────
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(victim.getUniqueId());
        if (data == null) return;

        int pingMs = data.getPingMs();
        if (pingMs > MAX_PING_MS) return; // too much lag to measure reliably

        // Example: 120 ms gives ceil(2.4)=3, plus 2 makes 5 ticks. 0 ms gives 2 ticks. 600 ms, the
        // largest checked, gives 14, so the 20-tick cap is never reached.
        int rawTicks = (int) Math.ceil(pingMs / MS_PER_TICK);
        int delayTicks = Math.max(MIN_DELAY_TICKS, Math.min(rawTicks + EXTRA_BUFFER_TICKS, MAX_DELAY_TICKS));
        // Read during the damage event and compared with the reading after the delay.
        Vector prevVelocity = victim.getVelocity();
        double prevHoriz = horizontalSpeed(prevVelocity);
        // Knockback pushes the victim horizontally away from the attacker.
        Vector away = victim.getLocation().toVector()
                .subtract(event.getDamager().getLocation().toVector()).setY(0).normalize();

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!victim.isOnline()) return;

            Vector postVelocity = victim.getVelocity();
            double postHoriz = horizontalSpeed(postVelocity);
            // The gain along the push, not the change of speed: knockback against a player running
            // toward the attacker slows or turns them around, which lowers their speed.
            double delta     = postVelocity.clone().subtract(prevVelocity).dot(away);

            // Suppression detected when velocity basically didn't change.
            boolean suppressed = delta < MIN_VELOCITY_DELTA;

            if (suppressed) {
                // The streak lives in PlayerData, so it carries across hits from any attacker.
                int streak = data.incrementAntiKbStreak();
                if (streak >= CONSECUTIVE_FLAGS_REQUIRED) {
                    // The streak is reset on the flag, so each further violation needs three more
                    // misses in a row.
                    data.resetAntiKbStreak();
                    int vl = data.addViolation(CHECK_ID, 1);
                    plugin.getViolationManager().flag(victim, CHECK_ID, String.valueOf(vl),
                            "preHz=" + String.format("%.4f", prevHoriz)
                            + " postHz=" + String.format("%.4f", postHoriz)
                            + " delay=" + delayTicks + "t ping=" + pingMs + "ms");
                }
            } else {
                // Normal response — break the streak.
                data.resetAntiKbStreak();
            }
        }, delayTicks);
    }

    private double horizontalSpeed(Vector v) {
        return Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
    }

    /**
     * Only affects hits from now on. Checks already scheduled still run.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
