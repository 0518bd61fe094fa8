package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * FastBreak Check
 *
 * Sub-checks:
 *   A — break time: the time from the left click that started digging to the
 *       break is compared with the vanilla dig time, ceil(1 / progressPerTick)
 *       ticks of 50 ms, as computed by the server for this player, tool and
 *       block (efficiency, haste, mining fatigue, water and air all included).
 *       Breaking faster than TIME_TOLERANCE of that, less a ping allowance,
 *       flags and cancels the break. Instant-break blocks are not checked.
 */
public class FastBreakCheck implements Listener {

    private static final long   MS_PER_TICK    = 50L;
    /** Share of the vanilla dig time a break must take; absorbs tick and timing jitter. */
    private static final double TIME_TOLERANCE = 0.7;
    /** The click and break packets may be delayed differently, up to about one ping. */
    private static final int    MAX_PING_ALLOWANCE_MS = 500;
    /** Guards ceil() against float noise, e.g. 1 / (1/45f) landing just above 45. */
    private static final double TICK_EPSILON   = 1.0e-4;

    private final AntiCheatPlugin plugin;
    private volatile boolean enabled;

    public FastBreakCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.fastbreak.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Cancelled clicks are recorded too: the client has started digging either way. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        if (!enabled) return;
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId());
        data.setBlockBreakStartTime(System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        if (isExempt(player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());

        long start = data.getBlockBreakStartTime();
        if (start < 0) return;
        // One click times one break; the next block needs a fresh click.
        data.resetBlockBreakTime();

        Block block = event.getBlock();
        float speed = block.getBreakSpeed(player);
        // Instant breaks need no digging time; zero speed means unbreakable, left to the server.
        if (speed >= 1.0f || speed <= 0.0f) return;

        long expectedMs = (long) Math.ceil(1.0 / speed - TICK_EPSILON) * MS_PER_TICK;
        int pingAllowance = Math.min(data.getPingMs(), MAX_PING_ALLOWANCE_MS);
        double allowedMs = expectedMs * TIME_TOLERANCE - pingAllowance;
        long elapsed = System.currentTimeMillis() - start;

        if (elapsed < allowedMs) {
            event.setCancelled(true);
            plugin.getViolationManager().flag(player, "FastBreak", "A",
                    String.format("block=%s elapsed=%dms expected=%dms allowed=%.0fms ping=%dms",
                            block.getType(), elapsed, expectedMs, allowedMs, data.getPingMs()));
        }
    }

    private boolean isExempt(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) return true;
        return player.hasPermission("quantumac.bypass");
    }
}
