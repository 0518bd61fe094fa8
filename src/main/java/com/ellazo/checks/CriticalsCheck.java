package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Criticals Check
 *
 *  A-PacketCrit   Critical hit within PACKET_CRIT_WINDOW_MS of the player last
 *                 being on ground, with fallDistance below MAX_PACKET_CRIT_FALL.
 *  B-GroundCrit   Critical hit while isOnGround() is true and fallDistance is
 *                 below 0.01.
 *  C-DamageRatio  Non-critical hit dealing more than CRIT_DAMAGE_RATIO times
 *                 the attack damage attribute plus the Sharpness bonus (mace
 *                 hits excluded).
 *
 * Exemptions: bypass permission, Creative / Spectator, non-living targets,
 * players inside a vehicle.
 */
public class CriticalsCheck implements Listener {

    // ── Detection thresholds ──────────────────────────────────────────────────
    private static final long   PACKET_CRIT_WINDOW_MS = 200;
    /**
     * For example, a crit 150 ms after touching ground with a fall distance of 0.10 is flagged as
     * A.
     */
    private static final double MAX_PACKET_CRIT_FALL  = 0.15;

    // Damage ratio above which we flag variant C.
    private static final double CRIT_DAMAGE_RATIO = 1.40;

    private final AntiCheatPlugin plugin;

    public CriticalsCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.criticals.enabled", true);
    }

    /**
     * This is read once from config and changed only through setEnabled.
     */
    private volatile boolean enabled;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    // =========================================================================
    // Track onGround state — update PlayerData on every move tick.
    // =========================================================================
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        // The ground timestamp only advances while the check is enabled and the player reports
        // being on ground.
        if (player.isOnGround()) {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
            data.setLastOnGroundTime(System.currentTimeMillis());
        }
    }

    // =========================================================================
    // Main crit damage handler — fires for every player-vs-entity damage event.
    // =========================================================================
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        // Only inspect player attackers
        if (!(event.getDamager() instanceof Player player)) return;
        if (player.hasPermission("quantumac.bypass")) return;
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;
        // Only check living targets
        if (!(event.getEntity() instanceof LivingEntity)) return;
        if (player.isInsideVehicle()) return;
        // ── Variant A: Packet-crit spoofing ───────────────────────────────────
        boolean isCritical = event.isCritical();
        boolean onGround   = player.isOnGround();
        double fallDistance = player.getFallDistance();

        if (isCritical) {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
            long timeSinceGround = System.currentTimeMillis() - data.getLastOnGroundTime();

            // Crit landed shortly after being on the ground but fall distance
            // is too small for a real fall.
            if (timeSinceGround < PACKET_CRIT_WINDOW_MS && fallDistance < MAX_PACKET_CRIT_FALL) {
                plugin.getViolationManager().flag(player, "Criticals", "A-PacketCrit",
                        "msSinceGround=" + timeSinceGround
                        + " fallDist=" + String.format("%.4f", fallDistance));
                return;
            }

            // Detection B: Crit fires while isOnGround() reports true with no fall.
            if (onGround && fallDistance < 0.01) {
                plugin.getViolationManager().flag(player, "Criticals", "B-GroundCrit",
                        "fallDist=" + String.format("%.4f", fallDistance)
                        + " onGround=true");
                return;
            }

        } else {
            // ── Variant C: Damage-ratio analysis ─────────────────────────────
            // Compare actual damage dealt vs the player's attack damage attribute.
            if (player.getInventory().getItemInMainHand().getType() == Material.MACE) return;  // mace has its own damage system
            AttributeInstance attr =
                    player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (attr != null) {
                // Sharpness adds 0.5 per level plus 0.5 to the dealt damage but not to the
                // attribute, so it is added here. Sharpness V makes a base of 7.0 into 10.0.
                int sharpness = player.getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS);
                double base = attr.getValue() + (sharpness > 0 ? 0.5 * sharpness + 0.5 : 0.0);
                double dealt = event.getDamage();
                // The base > 0.1 guard keeps tiny or zero attribute values from inflating the
                // ratio. With a base of 7.0, any non-crit hit over 9.8 is flagged.
                if (base > 0.1 && dealt > base * CRIT_DAMAGE_RATIO) {
                    plugin.getViolationManager().flag(player, "Criticals", "C-DamageRatio",
                            "base=" + String.format("%.2f", base)
                            + " dealt=" + String.format("%.2f", dealt)
                            + " ratio=" + String.format("%.2f", dealt / base));
                }
            }
        }
    }
}
