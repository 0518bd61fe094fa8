/*
 * Records check failures against per-player violation counters, alerts staff, teleports offenders
 * back to a stored safe location, and escalates to a kick or ban once a player's total across all
 * checks crosses configured limits. flag adds the points and schedules any kick or ban for a later
 * tick, while lagback is separate; flagAndLagback runs both, deferring the teleport by one tick. A
 * repeating task started in the constructor decays the counters in every stored PlayerData, and
 * the admin methods read or clear that same map held by the plugin's player data manager. All
 * settings except each check's vl-per-flag are read once, at construction.
 */
package com.ellazo.manager;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Handles flag notifications, lagback, and punishment escalation.
 */
public class ViolationManager {

    /**
     * Minimum gap between two lagbacks for one player; a call made within 150 ms of the previous
     * one does nothing.
     */
    private static final long LAGBACK_COOLDOWN_MS = 150L;

    private final AntiCheatPlugin plugin;

    private final String prefix;
    private final boolean logToConsole;
    private final boolean broadcastAlerts;
    private final int     alertVlThreshold;
    private final int     kickVl;
    private final int     banVl;
    private final int     banDurationDays;
    private final String  banCommand;

    public ViolationManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.prefix          = plugin.getConfig().getString("settings.prefix", "&8[&bQuantumAC&8] ");
        this.logToConsole    = plugin.getConfig().getBoolean("settings.log-to-console", true);
        this.broadcastAlerts = plugin.getConfig().getBoolean("settings.broadcast-alerts", true);
        // This threshold is compared with the level of the single check that fired, while the kick
        // and ban limits below are compared with the total across all checks.
        this.alertVlThreshold= plugin.getConfig().getInt("settings.alert-vl-threshold", 5);
        this.kickVl          = plugin.getConfig().getInt("punishment.kick-vl", 20);
        this.banVl           = plugin.getConfig().getInt("punishment.ban-vl", 100);
        this.banDurationDays = plugin.getConfig().getInt("punishment.ban-duration-days", 7);
        this.banCommand      = plugin.getConfig().getString("punishment.ban-command", "");

        // Seconds are converted to ticks at 20 per second, so the default 30 gives 600 ticks for
        // both the first delay and the period.
        int decayInterval = plugin.getConfig().getInt("punishment.vl-decay-interval-seconds", 30);
        Bukkit.getScheduler().runTaskTimer(plugin, this::decayAllViolations,
                decayInterval * 20L, decayInterval * 20L);
    }

    /**
     * Flag a player with a violation. Does NOT lagback — call {@link #lagback} explicitly.
     *
     * @param player    the offending player
     * @param checkName the detection module name
     * @param type      sub-type / description
     * @param info      debug info (not shown to player)
     * @return the player's new violation level for this check
     */
    public int flag(Player player, String checkName, String type, String info) {
        // Bypassing players are never counted; the caller just sees level 0.
        if (player.hasPermission("quantumac.bypass")) return 0;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // The key uses the lower-cased check name, so a check named "Fly" reads
        // checks.fly.vl-per-flag, defaulting to 1 point. It is read on every flag.
        int vlPerFlag   = plugin.getConfig().getInt("checks." + checkName.toLowerCase() + ".vl-per-flag", 1);
        int newVl       = data.addViolation(checkName, vlPerFlag);
        // Read after adding, so the total already includes this flag.
        int totalVl     = data.getTotalViolations();

        if (logToConsole) {
            plugin.getLogger().log(Level.WARNING,
                    "[QuantumAC] {0} failed {1}/{2} (vl:{3}) | {4}",
                    new Object[]{player.getName(), checkName, type, newVl, info});
        }

        // With the default threshold of 5, alerts start at the fifth point in one check and repeat
        // on every flag after it.
        if (broadcastAlerts && newVl >= alertVlThreshold) {
            Component msg = Component.text("[QuantumAC] ", NamedTextColor.DARK_GRAY)
                    .append(Component.text(player.getName(), NamedTextColor.YELLOW))
                    .append(Component.text(" failed ", NamedTextColor.GRAY))
                    .append(Component.text(checkName + "/" + type, NamedTextColor.AQUA))
                    .append(Component.text(" (VL:" + newVl + ")", NamedTextColor.RED));

            Bukkit.getOnlinePlayers().stream()
                  .filter(p -> p.hasPermission("quantumac.alerts"))
                  .forEach(p -> p.sendMessage(msg));
        }

        // Ban is tested first, so with defaults a total of 100 or more only bans and 20 to 99 only
        // kicks. Every flag above a limit schedules another task, which is why the helpers return
        // early for players who are already offline.
        if (totalVl >= banVl) {
            Bukkit.getScheduler().runTask(plugin, () -> banPlayer(player));
        } else if (totalVl >= kickVl) {
            Bukkit.getScheduler().runTask(plugin, () -> kickPlayer(player, checkName));
        }

        return newVl;
    }

    /**
     * Lag the player back to their last verified safe location.
     * Enforces a 150ms cooldown so it doesn't spam-teleport.
     */
    public void lagback(Player player) {
        if (player.hasPermission("quantumac.bypass")) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        Location safe = data.getLastSafeLocation();
        // With no safe location recorded yet, there is nowhere to send the player, so nothing
        // happens.
        if (safe == null) return;

        long now = System.currentTimeMillis();
        if (now - data.getLastLagbackTime() < LAGBACK_COOLDOWN_MS) return;

        data.setLastLagbackTime(now);

        // The stored location is cloned so that copying the player's current yaw and pitch onto it
        // does not alter the saved one.
        Location dest = safe.clone();
        dest.setYaw(player.getLocation().getYaw());
        dest.setPitch(player.getLocation().getPitch());
        player.teleport(dest);

        // Movement-tracking state is reset after the teleport so that history from before the jump
        // is not compared with positions after it; the 8 grace ticks are handed to the player's
        // data as well.
        data.getPositionHistory().clear();
        data.setPredictedYVel(0);
        data.resetAirTicks();
        data.resetFlightViolationBuffer();
        data.setVelocityGraceTicks(8);

        if (logToConsole) {
            plugin.getLogger().info("[QuantumAC] Lagged back " + player.getName()
                    + " to " + formatLoc(dest));
        }
    }

    /**
     * Flags the player, then schedules a lagback on the next tick.
     */
    public void flagAndLagback(Player player, String checkName, String type, String info) {
        flag(player, checkName, type, info);
        // The teleport runs on the next tick rather than inside flag.
        Bukkit.getScheduler().runTask(plugin, () -> lagback(player));
    }

    // ─── Admin Commands ───────────────────────────────────────────────────
    public void clearAll() {
        plugin.getPlayerDataManager().getAllData().values()
              .forEach(PlayerData::clearAllViolations);
    }

    public void clearPlayer(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        data.clearAllViolations();
    }

    public int getViolationLevel(Player player) {
        return plugin.getPlayerDataManager().getPlayerData(player.getUniqueId())
                     .getTotalViolations();
    }

    /**
     * Sorting on the negated total gives descending order, and the LinkedHashMap keeps it. If two
     * entries resolve to the same name, the first (higher) one is kept; a negative limit makes
     * Stream.limit throw.
     */
    public Map<String, Integer> getTopViolators(int limit) {
        return plugin.getPlayerDataManager().getAllData().entrySet().stream()
                .filter(e -> e.getValue().getTotalViolations() > 0)
                .sorted(Comparator.comparingInt(e -> -e.getValue().getTotalViolations()))
                .limit(limit)
                .collect(Collectors.toMap(
                        e -> {
                            OfflinePlayer op = Bukkit.getOfflinePlayer(e.getKey());
                            // Players the server has no name for are listed under their UUID
                            // string.
                            return op.getName() != null ? op.getName() : e.getKey().toString();
                        },
                        e -> e.getValue().getTotalViolations(),
                        (a, b) -> a,
                        LinkedHashMap::new
                ));
    }

    // ─── Private Helpers ──────────────────────────────────────────────────
    private void kickPlayer(Player player, String reason) {
        if (!player.isOnline()) return;
        // The name is captured before the kick so the log and broadcast can still use it.
        String name = player.getName();
        player.kick(Component.text("Kicked by QuantumAC | Suspicious activity: " + reason,
                NamedTextColor.RED));
        plugin.getLogger().warning("[QuantumAC] Kicked " + name + " for: " + reason);

        Component broadcast = Component.text("[QuantumAC] ", NamedTextColor.DARK_GRAY)
                .append(Component.text(name, NamedTextColor.YELLOW))
                .append(Component.text(" has been kicked because ", NamedTextColor.GRAY))
                .append(Component.text(reason, NamedTextColor.AQUA));
        // This announcement goes to every online player, not only those holding the alerts
        // permission.
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(broadcast));
    }

    private void banPlayer(Player player) {
        if (!player.isOnline()) return;
        String name = player.getName();
        // A configured command runs as the console with each %player% replaced by the name, and
        // the ban-duration setting is then ignored.
        if (!banCommand.isEmpty()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    banCommand.replace("%player%", name));
        } else {
            // A negative duration means a permanent ban
            Duration dur = (banDurationDays < 0) ? null : Duration.ofDays(banDurationDays);
            player.ban("Banned by QuantumAC | Excessive violations", dur, "QuantumAC", true);
        }
        plugin.getLogger().warning("[QuantumAC] Banned " + name + " for excessive violations.");
    }

    private void decayAllViolations() {
        // Runs on each timer period; how much each counter drops is decided by PlayerData.
        plugin.getPlayerDataManager().getAllData().values()
              .forEach(PlayerData::decayAllViolations);
    }

    private String formatLoc(Location l) {
        // Each axis gets one decimal, e.g. 12.345, 64, -3.06 becomes "12.3, 64.0, -3.1"; the
        // default locale sets the decimal separator.
        return String.format("%.1f, %.1f, %.1f", l.getX(), l.getY(), l.getZ());
    }
}
