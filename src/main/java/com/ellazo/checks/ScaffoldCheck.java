package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * ScaffoldCheck — multi-heuristic Scaffold detection.
 *
 * Sub-check A (AirPlace):        Block is placed with every one of the 6 adjacent
 *                                faces empty.
 * Sub-check B (ImpossiblePlace): Block is placed against a block that lies outside
 *                                the player's ping-adjusted look-angle, or the rotation
 *                                delta since the last place was impossible.
 * Sub-check C (GhostHand):       The player places a block whose material does not
 *                                match what they are holding in either hand.
 */
public class ScaffoldCheck implements Listener {

    // ── Check identifiers ─────────────────────────────────────────────────────
    private static final String CHECK_ID_AIRPLACE  = "Scaffold-A (AirPlace)";
    /**
     * The rotation-jump and angle flags share this id, so both add to one violation count.
     */
    private static final String CHECK_ID_DIRECTION = "Scaffold-B (ImpossiblePlace)";
    private static final String CHECK_ID_GHOSTHAND = "Scaffold-C (GhostHand)";

    // ── Thresholds ────────────────────────────────────────────────────────────

    /** VL added immediately when AirPlace is confirmed. */
    private static final int VL_AIRPLACE = 10;

    /**
     * Maximum tolerated latency for the AirPlace check.
     * Above this value the check is skipped entirely.
     */
    private static final int MAX_AIR_PING_MS = 300; // 300ms

    /**
     * Base maximum allowed angle between the player's look-vector and the
     * vector pointing from their eye to the centre of the block placed against.
     */
    private static final double BASE_ANGLE_LIMIT = 105.0;

    /**
     * How much extra angular tolerance (degrees) is granted per 100ms of ping.
     */
    private static final double ANGLE_PING_FACTOR = 15.0;

    /**
     * Maximum additional angle bonus that ping can grant, regardless of how
     * high the player's ping is.
     */
    private static final double MAX_ANGLE_EXTRA = 60.0;

    // ── Rotation-delta tunables ───────────────────────────────────────────────
    /**
     * Base allowed camera rotation delta (degrees) between two consecutive
     * block-place events.  Additional allowance is granted for elapsed time
     * and per 100ms of ping.
     */
    private static final float BASE_ROTATION_LIMIT = 120.0f;

    /**
     * Allowance increase per second elapsed between placements.
     * The longer the gap between placements, the higher the allowed rotation limit.
     */
    private static final float ROTATION_RATE_DEG_PER_SEC = 360.0f;

    /**
     * How many extra degrees of rotation are granted per 100ms of ping.
     */
    private static final float ROTATION_PING_FACTOR = 20.0f;

    /** Violation weight when an ImpossiblePlace anomaly is detected. */
    private static final int VL_DIRECTION = 5;

    /** Violation weight when the placed block does not match the item in hand. */
    private static final int VL_GHOSTHAND = 8;

    /**
     * Maximum ping allowed for the GhostHand check (ms).
     * Beyond this the check is skipped.
     */
    private static final int MAX_GHOST_PING_MS = 400;

    // ── Per-player mutable state ───────────────────────────────────────────────
    private final Map<UUID, Float> lastYaw        = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastPitch      = new ConcurrentHashMap<>();
    private final Map<UUID, Long>  lastPlaceTime  = new ConcurrentHashMap<>();

    private final AntiCheatPlugin plugin;
    private boolean enabled;

    public ScaffoldCheck(AntiCheatPlugin plugin) {
        this.plugin  = plugin;
        // A missing config key leaves the check enabled.
        this.enabled = plugin.getConfig().getBoolean("checks.scaffold.enabled", true);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    // =========================================================================
    // Primary entry point — runs all 3 sub-checks
    // =========================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        // Exempt placements return before the state update. The next checked place is then
        // compared with the last checked one, and the longer elapsed time raises the limit.
        if (!isCheckable(player)) return;

        UUID uuid       = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        Block placed    = event.getBlockPlaced();

        // ── Sub-check A: AirPlace ───────────────────────────────────────────────
        checkAirPlace(player, data, placed);

        // ── Sub-check B: ImpossiblePlace — angle anomaly + rotation delta ───────
        checkImpossiblePlace(player, data, uuid, event);

        // ── Sub-check C: GhostHand — placed material vs. held item ─────────────
        checkGhostHand(player, data, event);

        // Update per-player timing state for rotation delta tracking.
        lastYaw.put(uuid,   player.getLocation().getYaw());
        lastPitch.put(uuid, player.getLocation().getPitch());
        // The three maps are written only here, after all sub-checks, so checkImpossiblePlace
        // always compares against the previous placement. Moving these writes above it would make
        // every rotation delta and elapsed time zero. They are written even when a sub-check
        // flagged or a ping guard skipped.
        lastPlaceTime.put(uuid, System.currentTimeMillis());
    }

    // =========================================================================
    // Sub-check A — AirPlace
    // =========================================================================

    /**
     * A block placement is flagged when ALL six adjacent faces of the newly
     * placed block are air.
     *
     * False-positive guards:
     * <ul>
     *   <li>Ping &gt; MAX_AIR_PING_MS → check suppressed.</li>
     *   <li>Checked by caller: player must not be in Creative or Spectator.</li>
     * </ul>
     */
    private void checkAirPlace(Player player, PlayerData data, Block placed) {
        // Ping guard: skip at high latency.
        if (data.getPingMs() > MAX_AIR_PING_MS) return;

        // Evaluate all six adjacent faces.
        boolean allAir = true;
        // The loop stops at the first non-air neighbour. The block placed against is one of these
        // six faces.
        for (BlockFace face : CARDINAL_FACES) {
            if (!placed.getRelative(face).getType().isAir()) {
                allAir = false;
                break;
            }
        }

        // A single all-air placement adds the full VL_AIRPLACE at once. Unlike ReachCheck there is
        // no consecutive-flag buffer.
        if (allAir) {
            int total = data.addViolation(CHECK_ID_AIRPLACE, VL_AIRPLACE);
            plugin.getViolationManager().flag(
                player, CHECK_ID_AIRPLACE, String.valueOf(total),
                "placedAt=" + fmtBlock(placed) + " ping=" + data.getPingMs() + "ms"
            );
        }
    }

    /** All six cardinal + vertical faces for adjacency checks. */
    private static final BlockFace[] CARDINAL_FACES = {
        BlockFace.UP, BlockFace.DOWN,
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    // =========================================================================
    // Sub-check B — ImpossiblePlace (angle heuristic + rotation delta)
    // =========================================================================

    /**
     * Two heuristics are evaluated in one pass:
     *
     * <ol>
     *   <li><b>Rotation delta</b>: If the player's yaw or pitch changed by more
     *       than the limit since the last block placement, the place is flagged
     *       and the angle heuristic is skipped.</li>
     *   <li><b>Angle heuristic</b>: Compute the angle between the player's look
     *       vector and the vector from their eye to the centre of the block placed
     *       against.  If it exceeds the ping-adjusted limit, the place is flagged.</li>
     * </ol>
     */
    private void checkImpossiblePlace(Player player, PlayerData data,
                                       UUID uuid, BlockPlaceEvent event) {
        int ping        = data.getPingMs();
        Block placed    = event.getBlockPlaced();
        Block blockAgainst = event.getBlockAgainst();

        // ── Rotation Delta ────────────────────────────────────────────────────
        Float prevYaw   = lastYaw.get(uuid);
        Float prevPitch = lastPitch.get(uuid);

        if (prevYaw != null && prevPitch != null) {
            float curYaw   = player.getLocation().getYaw();
            float curPitch = player.getLocation().getPitch();

            float yawDelta   = Math.abs(angleDiff(curYaw, prevYaw));
            // Pitch spans −90 to 90, so a plain difference is already at most 180 and needs no
            // wrapping.
            float pitchDelta = Math.abs(curPitch - prevPitch);

            // Elapsed time since the last placement; unlimited if none is recorded.
            long   now      = System.currentTimeMillis();
            Long   prevTime = lastPlaceTime.get(uuid);
            // With no recorded time, Float.MAX_VALUE times 360 overflows to infinity, so the limit
            // becomes infinite and the rotation test cannot flag.
            float  elapsedSec = prevTime != null ? (now - prevTime) / 1000.0f : Float.MAX_VALUE;

            // Ping-adjusted rotation allowance:
            // base + (time × rate) + (ping factor × ping/100ms)
            float timeAllowed = BASE_ROTATION_LIMIT + elapsedSec * ROTATION_RATE_DEG_PER_SEC;
            // Wrapped yaw and pitch deltas never exceed 180, so this can only flag while rotLimit
            // is under 180. At 0 ms ping that means within 1/6 s of the last place. For example,
            // 0.1 s at 50 ms gives 120 + 36 + 10 = 166.
            float rotLimit    = timeAllowed + (ping / 100.0f) * ROTATION_PING_FACTOR;

            if (yawDelta > rotLimit || pitchDelta > rotLimit) {
                int total = data.addViolation(CHECK_ID_DIRECTION, VL_DIRECTION);
                plugin.getViolationManager().flag(
                    player, CHECK_ID_DIRECTION, String.valueOf(total),
                    "rotationJump yawDelta=" + fmt(yawDelta)
                    + " pitchDelta=" + fmt(pitchDelta)
                    + " limit=" + fmt(rotLimit)
                    + " elapsed=" + (prevTime != null ? (now - prevTime) : -1) + "ms"
                    + " ping=" + ping + "ms"
                );
                // Returning here skips the angle heuristic, so one placement adds VL_DIRECTION at
                // most once.
                return;
            }
        }

        // ── Angle Heuristic ───────────────────────────────────────────────────
        // Vector from the player's eye to the centre of the block placed against.
        Vector eyeToTarget = blockAgainst.getLocation()
                .toCenterLocation()
                .toVector()
                .subtract(player.getEyeLocation().toVector());

        // Guard against zero-length vector (eye at the block centre).
        if (eyeToTarget.lengthSquared() < 1.0e-6) return;

        // Look vector: where the player's camera is actually pointing.
        Vector lookVec = player.getLocation().getDirection();

        // Angle in degrees between the look-vector and the target-vector.
        double angle = Math.toDegrees(eyeToTarget.angle(lookVec));

        // Ping-adjusted angle limit: grows with ping, hard-capped for safety.
        double pingExtra   = Math.min((ping / 100.0) * ANGLE_PING_FACTOR, MAX_ANGLE_EXTRA);
        // Ping 200 ms gives 105 + 30 = 135°. Ping 400 ms or more hits the 60° cap, giving 165°.
        // With these constants 105 + 60 already equals 165, so the outer cap only matters if they
        // change.
        double angleLimit  = Math.min(BASE_ANGLE_LIMIT + pingExtra, 165.0); // never >165°

        // Strictly greater, so an angle exactly at the limit passes.
        if (angle > angleLimit) {
            int total = data.addViolation(CHECK_ID_DIRECTION, VL_DIRECTION);
            plugin.getViolationManager().flag(
                player, CHECK_ID_DIRECTION, String.valueOf(total),
                "angle=" + fmt(angle) + " limit=" + fmt(angleLimit)
                + " against=" + fmtBlock(blockAgainst)
                + " placed="  + fmtBlock(placed)
                + " ping=" + ping + "ms"
            );
        }
    }

    // =========================================================================
    // Sub-check C — GhostHand (placed material vs. held item)
    // =========================================================================

    /**
     * Flags a placement when neither hand holds the item that produces the
     * placed block.
     *
     * Special cases handled:
     * <ul>
     *   <li>Items whose block form has a different Material name (e.g. SEEDS → CROPS).
     *       A mapping table translates block types to their source items.</li>
     *   <li>If the player's ping exceeds MAX_GHOST_PING_MS, the check is skipped.</li>
     * </ul>
     */
    private void checkGhostHand(Player player, PlayerData data, BlockPlaceEvent event) {
        // Ping guard: skip at high latency.
        if (data.getPingMs() > MAX_GHOST_PING_MS) return;

        // The placed block's type is resolved to its source item before the hands are compared.
        Material placedMat = event.getBlockPlaced().getType();

        // Resolve the item that this block type comes from.
        Material expectedItem = blockToItem(placedMat);

        // Check both hands.
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off  = player.getInventory().getItemInOffHand();

        // The air test means an empty hand never counts as holding the expected item.
        boolean inMain = !main.getType().isAir() && main.getType() == expectedItem;
        boolean inOff  = !off.getType().isAir()  && off.getType() == expectedItem;

        // This also flags on a single event, with no streak requirement.
        if (!inMain && !inOff) {
            int total = data.addViolation(CHECK_ID_GHOSTHAND, VL_GHOSTHAND);
            plugin.getViolationManager().flag(
                player, CHECK_ID_GHOSTHAND, String.valueOf(total),
                "placed=" + placedMat
                + " expected=" + expectedItem
                + " mainHand=" + main.getType()
                + " offHand="  + off.getType()
                + " ping=" + data.getPingMs() + "ms"
            );
        }
    }

    // =========================================================================
    // Quit cleanup
    // =========================================================================

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // After removal the first placement has no baseline, so only the angle heuristic runs for
        // it.
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
        lastPlaceTime.remove(uuid);
    }

    // =========================================================================
    // Utility — block-to-item mapping for GhostHand
    // =========================================================================

    /**
     * Maps a block Material to the item that is required to produce it.
     * Covers blocks whose Material differs from the Material of the item
     * that places them.
     */
    private static Material blockToItem(Material block) {
        // The default maps a block to its own Material, so only blocks placed by an item of a
        // different Material need an entry. For example, WHEAT expects WHEAT_SEEDS.
        return switch (block) {
            case REDSTONE_WIRE       -> Material.REDSTONE;
            case WHEAT               -> Material.WHEAT_SEEDS;
            case CARROTS             -> Material.CARROT;
            case POTATOES            -> Material.POTATO;
            case BEETROOTS           -> Material.BEETROOT_SEEDS;
            case MELON_STEM          -> Material.MELON_SEEDS;
            case PUMPKIN_STEM        -> Material.PUMPKIN_SEEDS;
            case TORCHFLOWER_CROP    -> Material.TORCHFLOWER_SEEDS;
            case PITCHER_CROP        -> Material.PITCHER_POD;
            case SWEET_BERRY_BUSH    -> Material.SWEET_BERRIES;
            case CAVE_VINES,
                 CAVE_VINES_PLANT    -> Material.GLOW_BERRIES;
            case COCOA               -> Material.COCOA_BEANS;
            case REDSTONE_WALL_TORCH -> Material.REDSTONE_TORCH;
            case TRIPWIRE            -> Material.STRING;
            case TALL_SEAGRASS       -> Material.SEAGRASS;
            case WALL_TORCH          -> Material.TORCH;
            case SOUL_WALL_TORCH     -> Material.SOUL_TORCH;
            case FIRE, SOUL_FIRE     -> Material.FLINT_AND_STEEL;
            case FROSTED_ICE         -> Material.ICE;
            case BAMBOO_SAPLING      -> Material.BAMBOO;
            // Wall-mounted forms (signs, hanging signs, banners, heads, skulls, coral fans) come
            // from the item of the same name without "_WALL", e.g. OAK_WALL_SIGN from OAK_SIGN.
            // Default: block type == item type.
            default -> block.name().contains("_WALL_")
                    ? Material.valueOf(block.name().replace("_WALL_", "_")) : block;
        };
    }

    // =========================================================================
    // Math helpers
    // =========================================================================

    /**
     * Returns the smallest signed difference between two yaw angles in the
     * range [−180, +180], correctly wrapping around the 360° boundary.
     *
     * <pre>
     *   a=170, b=-170  →  diff = 340 → wrapped to −20
     *   a=-170, b=170  →  diff = −340 → wrapped to +20
     * </pre>
     */
    private static float angleDiff(float a, float b) {
        // Java's % keeps the sign of the dividend, so 360 is added and the modulo is applied again
        // to land in [0, 360). For example, a=10, b=350 gives −340 → 20 → 20.
        float diff = ((a - b) % 360f + 360f) % 360f;
        // The result lies in (−180, 180], so its absolute value is at most 180.
        return diff > 180f ? diff - 360f : diff;
    }

    // =========================================================================
    // Guard helpers
    // =========================================================================

    /**
     * Returns true if this player should have block-place checks applied.
     * Bypasses Creative, Spectator, and players carrying "NPC" metadata.
     */
    private static boolean isCheckable(Player player) {
        GameMode gm = player.getGameMode();
        return gm != GameMode.CREATIVE
            && gm != GameMode.SPECTATOR
            && !player.hasMetadata("NPC");
    }

    // ── Formatting ────────────────────────────────────────────────────────────

    private static String fmtBlock(Block b) {
        return b.getX() + "," + b.getY() + "," + b.getZ();
    }

    /**
     * Scaffold values are logged to two decimals, while ReachCheck uses four.
     */
    private static String fmt(double v) { return String.format("%.2f", v); }
    private static String fmt(float v)  { return String.format("%.2f", v); }
}
