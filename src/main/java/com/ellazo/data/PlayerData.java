/*
 * Holds the mutable per-player state that the checks read and update between packets and ticks. It
 * keeps bounded histories of positions, rotations, attack times and aim angles, plus counters,
 * scores with caps and grace-tick timers that never drop below zero through their decrement
 * methods. Fall tracking uses sentinel values, -1.0 for the landing multiplier and -1 for the
 * break start, that the matching reset or consume methods restore. The two knockback collections
 * are concurrent. All other fields are plain and are read and written through simple getters and
 * setters.
 */
package com.ellazo.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class PlayerData {

    // ── Position / rotation snapshots ───────────────────────────────────────
    public record PositionSnapshot(double x, double y, double z, boolean onGround, long timestampMs) {}
    /**
     * Like PositionSnapshot, each rotation is stamped with System.currentTimeMillis() when pushed;
     * unlike positions, rotations have no lookup by time here, so callers walk the deque
     * themselves.
     */
    public record RotationSnapshot(float yaw, float pitch, long timestampMs) {}

    // ── KnockbackRecord (anti-knockback pending/active hit tickets) ─────────
    public static class KnockbackRecord {
        /**
         * Every field is fixed at construction except pingId and clientAcknowledged, which callers
         * change afterwards as the hit moves from pending to acknowledged.
         */
        public final Vector preHitVelocity;
        public final Vector expectedDir;
        public final double resist;
        public final double kbBase;
        /**
         * The constructor does not set this, so it stays 0 until a caller assigns it.
         */
        public int pingId;
        public boolean clientAcknowledged = false;

        public KnockbackRecord(Vector preHitVelocity,
                               Vector expectedDir,
                               double resist, double kbBase) {
            this.preHitVelocity = preHitVelocity;
            this.expectedDir    = expectedDir;
            this.resist         = resist;
            this.kbBase         = kbBase;
        }
    }
    /**
     * Both hit collections are concurrent, unlike the other fields, so they can be read and
     * changed from more than one thread without external locking; pendingHits is first-in
     * first-out.
     */
    public final java.util.Queue<KnockbackRecord> pendingHits = new java.util.concurrent.ConcurrentLinkedQueue<>();
    public final Map<Integer, KnockbackRecord> activeHits = new java.util.concurrent.ConcurrentHashMap<>();

    private int sprintTicks = 0;

    // ── Lag-compensation position / rotation history ────────────────────────
    private static final int MAX_HISTORY = 20;
    /**
     * Capacity is MAX_HISTORY + 1 so the add after an eviction never forces the deque to grow;
     * push methods keep the size at or below MAX_HISTORY (20).
     */
    private final java.util.Deque<PositionSnapshot> positionHistory = new java.util.ArrayDeque<>(MAX_HISTORY + 1);
    private final java.util.Deque<RotationSnapshot> rotationHistory = new java.util.ArrayDeque<>(MAX_HISTORY + 1);

    // Predicted Y-velocity
    private double predictedYVel = 0.0;

    public int getSprintTicks() { return sprintTicks; }
    public void incrementSprintTicks() { sprintTicks++; }
    public void resetSprintTicks() { sprintTicks = 0; }

    public void pushPosition(double x, double y, double z, boolean onGround) {
        // Evicting before adding keeps at most 20 snapshots: the 21st push drops the oldest, so
        // the history spans only the last 20 position packets, whatever their spacing in time.
        if (positionHistory.size() >= MAX_HISTORY) positionHistory.pollFirst();
        positionHistory.addLast(new PositionSnapshot(x, y, z, onGround, System.currentTimeMillis()));
        // Pushing a position also overwrites packetOnGround, so the latest pushed snapshot and
        // isPacketOnGround always agree until a setter changes the flag.
        packetOnGround = onGround; // keep packetOnGround in sync
    }

    public void pushRotation(float yaw, float pitch) {
        if (rotationHistory.size() >= MAX_HISTORY) rotationHistory.pollFirst();
        rotationHistory.addLast(new RotationSnapshot(yaw, pitch, System.currentTimeMillis()));
    }

    /**
     * Both getters return the live deques, so anything a caller removes or adds changes the stored
     * history directly.
     */
    public java.util.Deque<PositionSnapshot> getPositionHistory() { return positionHistory; }
    public java.util.Deque<RotationSnapshot> getRotationHistory() { return rotationHistory; }

    /**
     * Returns the position snapshot closest to {@code msAgo} milliseconds in the past.
     */
    public PositionSnapshot getPositionAtLag(int msAgo) {
        // An empty history yields null, so callers must handle a player with no pushed positions
        // yet.
        if (positionHistory.isEmpty()) return null;
        long target = System.currentTimeMillis() - msAgo;
        PositionSnapshot best = null;
        long bestDiff = Long.MAX_VALUE;
        for (PositionSnapshot s : positionHistory) {
            long d = Math.abs(s.timestampMs() - target);
            // The strict < keeps the earlier snapshot on a tie. With stamps 1000, 1050 and 1100, a
            // now of 1120 and msAgo 60, the target is 1060 and the diffs are 60, 10 and 40, so the
            // 1050 snapshot wins.
            if (d < bestDiff) { bestDiff = d; best = s; }
        }
        return best;
    }

    public double getPredictedYVel() { return predictedYVel; }
    public void setPredictedYVel(double v) { predictedYVel = v; }

    // ── Client/packet on-ground state ────────────────────────────────────────

    /**
     * Last on-ground state reported by the client.
     */
    private boolean packetOnGround = true;

    /**
     * The flag starts true, so a player counts as on the ground until a packet or setter says
     * otherwise.
     */
    public boolean isPacketOnGround() { return packetOnGround; }
    public void setPacketOnGround(boolean v) { this.packetOnGround = v; }

    // Alias of setPacketOnGround
    public void setClientOnGround(boolean v) { this.packetOnGround = v; }

    // ── Velocity grace ───────────────────────────────────────────────────────

    /** Ticks remaining in velocity enforcement grace period. */
    private int velocityGraceTicks = 0;

    public int getVelocityGraceTicks() { return velocityGraceTicks; }
    public void setVelocityGraceTicks(int t) { this.velocityGraceTicks = t; }
    /**
     * Each decrement stops at zero, so extra calls after the grace runs out leave it at 0.
     */
    public void decrementVelocityGraceTicks() { if (velocityGraceTicks > 0) velocityGraceTicks--; }

    // ── Flight state ───────────────────────────────────────────────────────

    /** Consecutive flight-violation ticks. */
    private int flightViolationBuffer = 0;

    /** Was the player in a fluid on the previous tick? */
    private boolean wasInFluid = false;

    public int getFlightViolationBuffer() { return flightViolationBuffer; }
    public void incrementFlightViolationBuffer() { flightViolationBuffer++; }
    public void resetFlightViolationBuffer() { flightViolationBuffer = 0; }

    public boolean isWasInFluid() { return wasInFluid; }
    public void setWasInFluid(boolean v) { this.wasInFluid = v; }

    // ── Ping ─────────────────────────────────────────────────────────────────

    /** Ping in ms, never negative. */
    private int pingMs = 0;

    public int getPingMs() { return pingMs; }
    /**
     * Negative inputs are clamped, so setPingMs(-5) stores 0.
     */
    public void setPingMs(int ms) { this.pingMs = Math.max(0, ms); }

    // ── Per-check violation levels ─────────────────────────────────────────
    private final Map<String, Integer> violationLevels = new HashMap<>();

    /**
     * A check name never seen reads as 0 and is not added to the map.
     */
    public int getViolationLevel(String c) { return violationLevels.getOrDefault(c, 0); }
    /**
     * Adds with no upper bound and returns the new total. Example: an entry of 3 plus amt 2 stores
     * and returns 5.
     */
    public int addViolation(String c, int amt) {
        int n = violationLevels.getOrDefault(c, 0) + amt;
        violationLevels.put(c, n);
        return n;
    }
    public void decayAllViolations() {
        // Each level drops by 1 and stops at 0. Entries stay in the map at 0 instead of being
        // removed.
        violationLevels.replaceAll((k, v) -> Math.max(0, v - 1));
    }
    public void clearAllViolations() { violationLevels.clear(); }
    /**
     * Sums every check's current level. It is 0 when the map is empty.
     */
    public int getTotalViolations() { return violationLevels.values().stream().mapToInt(Integer::intValue).sum(); }
    /**
     * The returned map is a read-only view of the live map, so it reflects later changes but
     * cannot be written through.
     */
    public Map<String, Integer> getAllViolationLevels() { return Collections.unmodifiableMap(violationLevels); }

    // ── Location tracking ──────────────────────────────────────────────────
    private Location lastSafeLocation = null;
    private long lastLagbackTime = 0;
    private Location lastLocation = null;

    public Location getLastSafeLocation() { return lastSafeLocation; }
    /**
     * The safe location is stored as a clone, so later changes to the caller's Location do not
     * move it. setLastLocation stores the reference as passed.
     */
    public void setLastSafeLocation(Location loc) { this.lastSafeLocation = loc != null ? loc.clone() : null; }
    public long getLastLagbackTime() { return lastLagbackTime; }
    public void setLastLagbackTime(long t) { this.lastLagbackTime = t; }
    public Location getLastLocation() { return lastLocation; }
    public void setLastLocation(Location loc) { this.lastLocation = loc; }

    // ── Last packet position ───────────────────────────────────────────────
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean packetPositionInitialized = false;

    public double getLastX() { return lastX; }
    public void setLastX(double lastX) { this.lastX = lastX; }
    public double getLastY() { return lastY; }
    public void setLastY(double lastY) { this.lastY = lastY; }
    public double getLastZ() { return lastZ; }
    public void setLastZ(double lastZ) { this.lastZ = lastZ; }
    public boolean isPacketPositionInitialized() { return packetPositionInitialized; }
    public void setPacketPositionInitialized(boolean v) { this.packetPositionInitialized = v; }

    // ── Air ticks ──────────────────────────────────────────────────────────
    private int airTicks = 0;

    public int getAirTicks() { return airTicks; }
    public void incrementAirTicks() { airTicks++; }
    public void resetAirTicks() { airTicks = 0; }

    // ── BlockPlaceGrace ────────────────────────────────────────────────────
    private int blockPlaceGraceTicks = 0;

    public int getBlockPlaceGraceTicks() { return blockPlaceGraceTicks; }
    public void setBlockPlaceGraceTicks(int t) { blockPlaceGraceTicks = t; }
    public void decrementBlockPlaceGraceTicks() { if (blockPlaceGraceTicks > 0) blockPlaceGraceTicks--; }

    // ── Elytra state ───────────────────────────────────────────────────────
    private long elytraLastGlidingMs = 0;
    private int elytraGraceTicks = 0;

    public long getElytraLastGlidingMs() { return elytraLastGlidingMs; }
    public void setElytraLastGlidingMs(long ms) { this.elytraLastGlidingMs = ms; }
    public int getElytraGraceTicks() { return elytraGraceTicks; }
    public void setElytraGraceTicks(int t) { this.elytraGraceTicks = t; }
    public void decrementElytraGraceTicks() { if (elytraGraceTicks > 0) elytraGraceTicks--; }
    public boolean isElytraGraceActive() { return elytraGraceTicks > 0; }

    // ── Speed state ────────────────────────────────────────────────────────
    private int speedBuffer = 0;
    private double lastHorizontalSpeed = 0.0;

    public int getSpeedBuffer() { return speedBuffer; }
    public void incrementSpeedBuffer() { speedBuffer++; }
    public void resetSpeedBuffer() { speedBuffer = 0; }
    public double getLastHorizontalSpeed() { return lastHorizontalSpeed; }
    public void setLastHorizontalSpeed(double s) { this.lastHorizontalSpeed = s; }

    // ── Head-hitter grace ──────────────────────────────────────────────────
    private int headHitterGraceTicks = 0;

    public int getHeadHitterGraceTicks() { return headHitterGraceTicks; }
    public void setHeadHitterGraceTicks(int t) { this.headHitterGraceTicks = t; }
    public void decrementHeadHitterGraceTicks() { if (headHitterGraceTicks > 0) headHitterGraceTicks--; }

    // ── Knockback / wall-collision grace ───────────────────────────────────
    private int knockbackGraceTicks = 0;
    private int wallCollisionGraceTicks = 0;

    public int getKnockbackGraceTicks() { return knockbackGraceTicks; }
    public void setKnockbackGraceTicks(int t) { this.knockbackGraceTicks = t; }
    public void decrementKnockbackGraceTicks() { if (knockbackGraceTicks > 0) knockbackGraceTicks--; }

    public int getWallCollisionGraceTicks() { return wallCollisionGraceTicks; }
    public void setWallCollisionGraceTicks(int t) { this.wallCollisionGraceTicks = t; }
    public void decrementWallCollisionGraceTicks() { if (wallCollisionGraceTicks > 0) wallCollisionGraceTicks--; }

    // ── Expected velocity / speed violations ───────────────────────────────
    private Vector expectedVelocity = new Vector(0, 0, 0);
    private double speedViolations = 0.0;

    /**
     * Both directions clone, and a null input becomes a zero vector, so the getter never returns
     * null.
     */
    public Vector getExpectedVelocity() { return expectedVelocity.clone(); }
    public void setExpectedVelocity(Vector v) { this.expectedVelocity = v != null ? v.clone() : new Vector(0, 0, 0); }
    public double getSpeedViolations() { return speedViolations; }
    /**
     * The total is capped at 100. Example: 98 plus 5 stores 100.
     */
    public void addSpeedViolation(double amt) { speedViolations = Math.min(speedViolations + amt, 100.0); }
    public void decaySpeedViolations(double amt) { speedViolations = Math.max(0.0, speedViolations - amt); }
    public void resetSpeedViolations() { speedViolations = 0.0; }

    // ── Attack tracking ────────────────────────────────────────────────────
    private long lastAttackTime = 0;
    // Entities attacked in current window
    private final java.util.Set<UUID> recentlyAttackedEntities = new java.util.HashSet<>();
    /**
     * The window starts at construction time; clearRecentlyAttacked restarts it together with
     * emptying the entity set.
     */
    private long multiTargetWindowStart = System.currentTimeMillis();
    private final java.util.Deque<Long> attackTimestamps = new java.util.ArrayDeque<>(MAX_HISTORY + 1);
    private final java.util.Deque<Double> aimAngles = new java.util.ArrayDeque<>(11);
    // Killaura evidence score, capped at KILLAURA_SCORE_MAX
    private float killauraScore = 0f;
    private static final float KILLAURA_SCORE_MAX = 12.0f;

    public long getLastAttackTime() { return lastAttackTime; }
    public void setLastAttackTime(long t) { this.lastAttackTime = t; }
    public java.util.Set<UUID> getRecentlyAttackedEntities() { return recentlyAttackedEntities; }
    public long getMultiTargetWindowStart() { return multiTargetWindowStart; }
    public void setMultiTargetWindowStart(long t) { this.multiTargetWindowStart = t; }
    /**
     * Clearing and restarting the window happen together, so a new multi-target window always
     * begins empty.
     */
    public void clearRecentlyAttacked() { recentlyAttackedEntities.clear(); multiTargetWindowStart = System.currentTimeMillis(); }

    public void pushAttackTimestamp(long ts) {
        // Kept to the newest 20 timestamps, evicting the oldest first.
        if (attackTimestamps.size() >= MAX_HISTORY) attackTimestamps.pollFirst();
        attackTimestamps.addLast(ts);
    }
    public java.util.Deque<Long> getAttackTimestamps() { return attackTimestamps; }

    public void pushAimAngle(double a) {
        // Aim angles keep only the newest 10 entries, fewer than the other histories.
        if (aimAngles.size() >= 10) aimAngles.pollFirst();
        aimAngles.addLast(a);
    }
    public java.util.Deque<Double> getAimAngles() { return aimAngles; }

    /** Accumulate a killaura evidence score; returns the new total. */
    public float addKillauraScore(float amt) {
        // The score saturates at KILLAURA_SCORE_MAX. Example: 11 plus 2 returns 12, not 13.
        killauraScore = Math.min(killauraScore + amt, KILLAURA_SCORE_MAX);
        return killauraScore;
    }
    public float getKillauraScore() { return killauraScore; }
    public void resetKillauraScore() { killauraScore = 0f; }
    /** Lowers the killaura score by the given amount, not below zero. */
    public void decayKillauraScore(float amount) {
        killauraScore = Math.max(0f, killauraScore - amount);
    }

    // ── OmniSprint state ───────────────────────────────────────────────────
    private int omniSprintBuffer = 0;

    public int getOmniSprintBuffer() { return omniSprintBuffer; }
    public void incrementOmniSprintBuffer() { omniSprintBuffer++; }
    public void resetOmniSprintBuffer() { omniSprintBuffer = 0; }

    // ── Block break state ──────────────────────────────────────────────────
    private long blockBreakStartTime = -1;

    public long getBlockBreakStartTime() { return blockBreakStartTime; }
    public void setBlockBreakStartTime(long t) { this.blockBreakStartTime = t; }
    /**
     * -1 marks that no break start is recorded, and this reset restores it.
     */
    public void resetBlockBreakTime() { this.blockBreakStartTime = -1; }

    // ── Last boat Y ──────────────────────────────────────────────────────
    private double lastBoatY = Double.MIN_VALUE;
    public double getLastBoatY() { return lastBoatY; }
    public void setLastBoatY(double y) { this.lastBoatY = y; }

    // ── Fall tracking ────────────────────────────────────────────────────

    /** Peak Y coordinate of the current fall. */
    private double fallPeakY = Double.MIN_VALUE;
    /** True while the player is falling. */
    private boolean falling = false;

    /** Pending landing multiplier. */
    private double pendingLandingMultiplier = -1.0; // -1 = not set

    /** True if the player was in water during the current fall. */
    private boolean noFallWasInWater = false;

    /** Fall-damage exemption flag. */
    private boolean fallDamageExempt = false;

    /** Last recorded damage cause. */
    private org.bukkit.event.entity.EntityDamageEvent.DamageCause lastDamageCause = null;

    /** Whether the current fall was handled by vanilla fall damage. */
    private boolean vanillaFallHandled = false;

    /** Anti-knockback streak counter. */
    private int antiKbStreak = 0;

    /** Timestamp (ms) of the last on-ground state. */
    private long lastOnGroundTime = 0;

    public double getFallPeakY() { return fallPeakY; }
    public void setFallPeakY(double y) { this.fallPeakY = y; }
    public boolean isFalling() { return falling; }
    public void setFalling(boolean f) { this.falling = f; }
    /**
     * Resets the peak, falling flag, water flag and pending multiplier. fallDamageExempt,
     * vanillaFallHandled, lastDamageCause and the last on-ground time are left as they are.
     */
    public void resetFallTracking() { fallPeakY = Double.MIN_VALUE; falling = false; noFallWasInWater = false; clearPendingLandingMultiplier(); }

    public void setPendingLandingMultiplier(double m) { this.pendingLandingMultiplier = m; }
    public void clearPendingLandingMultiplier() { this.pendingLandingMultiplier = -1.0; }
    /** Returns the pending multiplier and clears it. */
    public double consumePendingLandingMultiplier() {
        // A read-and-clear: a stored 0.5 is returned once, and a second call returns -1.0, the
        // not-set marker.
        double v = pendingLandingMultiplier;
        pendingLandingMultiplier = -1.0;
        return v;
    }

    public boolean isNoFallWasInWater() { return noFallWasInWater; }
    public void setNoFallWasInWater(boolean v) { this.noFallWasInWater = v; }

    public boolean isFallDamageExempt() { return fallDamageExempt; }
    public void setFallDamageExempt(boolean v) { this.fallDamageExempt = v; }

    public boolean isVanillaFallHandled() { return vanillaFallHandled; }
    public void setVanillaFallHandled(boolean v) { this.vanillaFallHandled = v; }

    public org.bukkit.event.entity.EntityDamageEvent.DamageCause getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(org.bukkit.event.entity.EntityDamageEvent.DamageCause cause) { this.lastDamageCause = cause; }
    public void clearLastDamageCause() { this.lastDamageCause = null; }

    /**
     * The pre-increment returns the updated streak, so the first call after a reset returns 1.
     */
    public int incrementAntiKbStreak() { return ++antiKbStreak; }
    public void resetAntiKbStreak() { antiKbStreak = 0; }
    public int getAntiKbStreak() { return antiKbStreak; }

    public long getLastOnGroundTime() { return lastOnGroundTime; }
    public void setLastOnGroundTime(long t) { this.lastOnGroundTime = t; }
}
