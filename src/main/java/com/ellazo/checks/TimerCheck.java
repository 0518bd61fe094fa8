package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * TimerCheck  –  detects game-speed manipulation by counting movement packets.
 *
 * How it works:
 *   POSITION and POSITION_LOOK packets are counted per player in a one-second
 *   sliding window.  Above 24 pps the violation level rises by one; every
 *   packet within the limit lowers it by one.  Once it reaches 6 the player
 *   is flagged and the level is reset.
 *
 *   Grace:  after every teleport / join packets are not counted for 3 s.
 *
 * Config key (all optional):
 *   checks.timer.enabled: true
 */
public class TimerCheck extends PacketAdapter implements Listener {

    // ── tunables ────────────────────────────────────────────────────────────
    private static final long   WINDOW_MS       = 1_000L; // 1-second sliding window
    private static final double MAX_PPS         = 24.0;   // packets/sec ceiling
    private static final int    VL_THRESHOLD    = 6;      // violation level that triggers a flag
    private static final int    VL_STEP         = 1;      // up per packet over MAX_PPS, down per legal one
    private static final long   GRACE_MS        = 3_000L; // ignore after join/teleport

    // ── state ────────────────────────────────────────────────────────────────
    private final AntiCheatPlugin plugin;
    private boolean enabled;

    /** per-player timestamp buffer (only last second kept) */
    private final Map<UUID, Deque<Long>> packetTimestamps = new ConcurrentHashMap<>();
    /** per-player rolling violation counter */
    private final Map<UUID, Integer> violationLevel = new ConcurrentHashMap<>();
    /** grace expiry timestamps (join / teleport) */
    private final Map<UUID, Long> graceUntil = new ConcurrentHashMap<>();

    // ── constructor ──────────────────────────────────────────────────────────

    public TimerCheck(AntiCheatPlugin plugin) {
        // HIGHEST priority runs this after lower-priority listeners, so a packet they already
        // cancelled is skipped by the isCancelled test below.
        super(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK);
        this.plugin  = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.timer.enabled", true);
    }

    // ── packet receiver ──────────────────────────────────────────────────────

    @Override
    public void onPacketReceiving(PacketEvent event) {
        // Cancelled packets are not counted, so they never add to the rate.
        if (!enabled || event.isCancelled()) return;
        Player player = event.getPlayer();
        if (player == null || !player.isOnline()) return;
        if (player.hasPermission("quantumac.bypass")) return;

        UUID uuid = player.getUniqueId();
        long now  = System.currentTimeMillis();

        // skip during grace window
        Long grace = graceUntil.get(uuid);
        // The grace test comes before the packet is recorded, so packets during grace leave no
        // timestamps. Join and teleport both empty the window, so counting restarts from zero once
        // grace ends.
        if (grace != null && now < grace) return;

        // slide the window
        Deque<Long> window = packetTimestamps.computeIfAbsent(uuid, k -> new ArrayDeque<>(32));
        // onTeleport clears this same deque, and ArrayDeque has no locking of its own, so every
        // access holds its monitor.
        synchronized (window) {
            // The current packet is added before eviction, so the count below includes it.
            window.addLast(now);
            // evict entries older than WINDOW_MS
            while (!window.isEmpty() && (now - window.peekFirst()) > WINDOW_MS) {
                // Eviction uses a strict '>', so a timestamp exactly WINDOW_MS old still counts.
                // Example: at now=5000, an entry at 4000 stays and one at 3999 goes.
                window.pollFirst();
            }

            // The count of timestamps in the last second is read directly as packets per second.
            double pps = window.size();

            // Example: the 25th packet inside one second gives pps=25 > 24 and raises the level.
            // Six such packets in a row reach 6 and flag.
            if (pps > MAX_PPS) {
                // The level rises by VL_STEP (1) per packet over the limit. merge creates the
                // entry at 1 if it was absent.
                int vl = violationLevel.merge(uuid, VL_STEP, Integer::sum);
                if (vl >= VL_THRESHOLD) {
                    plugin.getViolationManager().flag(player, "Timer", "A-PacketRate",
                            String.format("pps=%.1f max=%.1f vl=%d", pps, MAX_PPS, vl));
                    // soft reset so we don't spam alerts every packet
                    violationLevel.put(uuid, 0);
                }
            } else {
                // legal packet — decay VL
                violationLevel.computeIfPresent(uuid, (k, v) -> Math.max(0, v - VL_STEP));
            }
        }
    }

    // ── grace resets (join / teleport) ───────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        clearPlayer(uuid);
        graceUntil.put(uuid, System.currentTimeMillis() + GRACE_MS);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        clearPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Deque<Long> window = packetTimestamps.get(uuid);
        if (window != null) {
            synchronized (window) { window.clear(); }
        }
        // Unlike onJoin, the deque is kept and only emptied, so any thread already holding a
        // reference to it still shares the same monitor.
        violationLevel.put(uuid, 0);
        graceUntil.put(uuid, System.currentTimeMillis() + GRACE_MS);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private void clearPlayer(UUID uuid) {
        // Removes all three maps' entries, so a rejoining player starts with no window, level or
        // grace.
        packetTimestamps.remove(uuid);
        violationLevel.remove(uuid);
        graceUntil.remove(uuid);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The toggle is written to the config and saved at once, so it survives a restart.
        plugin.getConfig().set("checks.timer.enabled", enabled);
        plugin.saveConfig();
    }

    public boolean isEnabled() { return enabled; }
}
