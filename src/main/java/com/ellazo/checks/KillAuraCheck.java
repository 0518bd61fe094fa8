package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.ellazo.data.PlayerData;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * KillAura Detection — ProtocolLib Edition
 *
 * <p>Перехоплює пакети USE_ENTITY (атаки) та LOOK / POSITION_LOOK (ротації).
 * Кожен детектор додає до скору гравця дробове значення; коли сумарний скор
 * досягає FLAG_THRESHOLD, гравця флагуємо, а скор скидаємо.</p>
 *
 * <ul>
 *   <li>A — GCD ротацій Δyaw та надто рівна зміна yaw (smooth aim).</li>
 *   <li>B — стабільно точне наведення в центр цілі.</li>
 *   <li>C — кут між поглядом і ціллю завеликий.</li>
 *   <li>D — високий CPS та надто регулярні інтервали атак.</li>
 *   <li>E — кілька різних цілей у короткому вікні.</li>
 *   <li>F — жоден кут бокса цілі не в межах допуску від погляду.</li>
 * </ul>
 *
 * <p>Пороги B–F розширюються з пінгом гравця.</p>
 */
public class KillAuraCheck extends PacketAdapter implements Listener {

    private final AntiCheatPlugin plugin;
    /**
     * Read in onPacketReceiving on the packet thread and written through setEnabled. volatile
     * makes the change visible across threads.
     */
    private volatile boolean enabled;

    // ========== Константи детекторів ==========

    /** Сумарний скор, при якому гравця флагуємо. */
    private static final float FLAG_THRESHOLD             = 2.5f;
    /** Наскільки падає скор щосекунди. */
    private static final float SCORE_DECAY_PER_SECOND     = 0.15f;

    // --- A: GCD Rotation ---
    /** Мінімум записів ротації для GCD-аналізу. */
    private static final int    GCD_MIN_SAMPLES           = 10;
    /** Мінімальна частка Δyaw, кратних GCD, що вважається підозрілою. */
    private static final double GCD_CONSISTENCY_RATIO     = 0.82;
    /** Поріг зупинки алгоритму Евкліда для дробових чисел. */
    private static final double GCD_PRECISION             = 1e-6;
    /** Якщо CV Δyaw нижче — зміна yaw підозріло рівна (smooth aim). */
    private static final double SMOOTH_AIM_CV_MAX         = 0.020;
    private static final float  SCORE_GCD                 = 0.45f;

    // --- B: Aim Precision ---
    private static final double BASE_AIM_MAX_MEAN         = 2.5;    // + ping / 100
    private static final double BASE_AIM_MAX_STDDEV       = 1.5;   // + ping / 175
    private static final int    AIM_MIN_SAMPLES           = 18;
    private static final float  SCORE_AIM                 = 0.4f;

    // --- C: Direction Desync ---
    /** Базовий допустимий кут між поглядом і ціллю без пінгу. */
    private static final double BASE_DESYNC_ANGLE         = 90.0;
    private static final float  SCORE_DESYNC              = 0.5f;

    // --- D: Timing ---
    /** Базовий поріг CPS без пінгу. */
    private static final int    HIGH_CPS                  = 16;
    private static final int    TIMER_CPS_MIN             = 12;
    private static final double BASE_TIMER_STDDEV_MAX     = 12.0;  // stddev інтервалів у мс
    private static final float  SCORE_HIGH_CPS            = 0.35f;
    private static final float  SCORE_TIMER               = 0.35f;

    // --- E: Multi-Target ---
    /** Базове вікно для підрахунку різних цілей; розширюється пінгом. */
    private static final long   BASE_MULTI_WINDOW_MS      = 400L;
    private static final int    MULTI_AURA_MIN_TARGETS    = 3;
    private static final float  SCORE_MULTI               = 0.55f;

    // --- F: Impossible Attack ---
    /** Базовий допуск кута до найближчого кута бокса цілі. */
    private static final double BASE_IMPOSSIBLE_MARGIN    = 15.0;   // + ping / 30
    private static final float  SCORE_IMPOSSIBLE          = 0.6f;

    // ==================================================================================
    //
    //  КОНСТРУКЦІЯ / РЕЄСТРАЦІЯ
    //
    // ==================================================================================

    public KillAuraCheck(AntiCheatPlugin plugin) {
        super(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Client.USE_ENTITY,
                PacketType.Play.Client.LOOK,
                PacketType.Play.Client.POSITION_LOOK   // also carries rotation
        );
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("checks.killaura.enabled", true);

        // Щосекундне згасання скору для всіх гравців.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Runs off the main thread every 20 ticks, which is about once per second at 20 TPS,
            // with the first run after one second.
            plugin.getPlayerDataManager()
                  .getAllData()
                  .values()
                  .forEach(d -> d.decayKillauraScore(SCORE_DECAY_PER_SECOND));
        }, 20L, 20L);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // ==================================================================================
    //
    //  ТОЧКИ ВХОДУ (Packet Listener)
    //
    // ==================================================================================

    @Override
    public void onPacketReceiving(PacketEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        // Bypassed players and creative or spectator players return before rotation recording, so
        // their rotation history is not updated.
        if (player.hasPermission("quantumac.bypass")) return;

        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;

        // Rotation packets — record them in the rotation history.
        PacketType type = event.getPacketType();
        if (type == PacketType.Play.Client.LOOK ||
            type == PacketType.Play.Client.POSITION_LOOK) {
            recordRotation(event);
            // Rotation packets return here and never reach attack handling.
            return;
        }

        // USE_ENTITY — аналіз атаки.
        if (type == PacketType.Play.Client.USE_ENTITY) {
            handleAttack(event);
        }
    }

    /** Записує yaw/pitch з LOOK/POSITION_LOOK пакета в історію ротацій. */
    private void recordRotation(PacketEvent event) {
        try {
            PacketContainer pkt = event.getPacket();
            // For both LOOK and POSITION_LOOK, float fields 0 and 1 are read as yaw and pitch.
            float yaw   = pkt.getFloat().read(0);
            float pitch = pkt.getFloat().read(1);
            plugin.getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId())
                  .pushRotation(yaw, pitch);
        } catch (Exception ignored) {
            // Ignore rather than crash the listener.
        }
    }

    private void handleAttack(PacketEvent event) {
        Player player = event.getPlayer();

        // --- Only ATTACK actions ---
        try {
            // Any failure while reading the action skips this packet, so only packets confirmed as
            // attacks reach the timestamp history.
            if (!isAttackAction(event.getPacket())) return;
        } catch (Throwable t) {
            // Unmapped / unknown packet shape — safe skip.
            return;
        }

        // --- Extract target entity ID ---
        int entityId;
        try {
            // Integer field 0 is read as the target entity ID. Any read failure drops the attack
            // before anything is recorded.
            entityId = event.getPacket().getIntegers().read(0);
        } catch (Exception e) { return; }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        long now = System.currentTimeMillis();
        // Timestamps are stored on the packet thread, so timing reflects when packets arrived, not
        // when the main-thread task runs.
        data.pushAttackTimestamp(now);
        data.setLastAttackTime(now);
        // Остання ротація на момент атаки.
        PlayerData.RotationSnapshot rot = data.getRotationHistory().peekLast();
        // Пінг обмежено діапазоном 0..350 мс.
        int effectivePing = Math.min(Math.max(player.getPing(), 0), 350);

        // Entity access happens on the main thread.
        // The rotation, timestamp and clamped ping are captured on the packet thread before this
        // task is queued, so the checks see the state at the moment the attack packet arrived. The
        // entity lookup and reads happen inside the task because Bukkit entity access belongs on
        // the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            Entity target = findEntityById(player, entityId);
            // A null or non-living target also fails instanceof, so no detector runs for it.
            if (!(target instanceof LivingEntity)) return;

            BoundingBox box    = target.getBoundingBox().clone();
            Location targetLoc = target.getLocation().clone();

            checkGcd(player, data);
            checkTiming(player, data, now, effectivePing);
            checkMultiAura(player, data, target, now, effectivePing);

            // Detectors B, C and F need a rotation, so they are skipped until at least one
            // rotation has been recorded.
            if (rot != null) {
                checkAimPrecision(player, data, targetLoc, target.getHeight(), rot, effectivePing);
                checkDirectionDesync(player, data, targetLoc, target.getHeight(), rot, effectivePing);
                checkImpossibleAttack(player, data, box, rot, effectivePing);
            }
        });
    }

    // ==================================================================================
    //
    //  ДЕТЕКТОР А — GCD Rotation
    //
    // ==================================================================================

    private void checkGcd(Player player, PlayerData data) {
        // Копія історії ротацій.
        List<PlayerData.RotationSnapshot> hist = new java.util.ArrayList<>(data.getRotationHistory());
        if (hist.size() < GCD_MIN_SAMPLES) return;

        // --- Compute Δyaw (wrapped to 0..180°) ---
        double[] deltas = new double[hist.size() - 1];
        for (int i = 1; i < hist.size(); i++) {
            // n snapshots produce n - 1 deltas, each the wrapped yaw change between neighbours.
            deltas[i - 1] = Math.abs(angleDiff(hist.get(i).yaw(), hist.get(i - 1).yaw()));
        }
        // Filter near-zero deltas.
        double[] nonZero = Arrays.stream(deltas).filter(d -> d > 0.001).toArray();
        // At least 6 non-zero deltas are needed before a GCD is computed.
        if (nonZero.length < 6) return;

        // --- GCD of all Δyaw ---
        double baseGcd = nonZero[0];
        for (int i = 1; i < nonZero.length; i++) {
            baseGcd = gcd(baseGcd, nonZero[i]);
        }
        // Too small GCD carries no signal.
        if (baseGcd < 0.01) return;

        // --- Share of deltas close to a multiple of baseGcd ---
        double finalBaseGcd = baseGcd;
        // The tolerance is 5% of the GCD, for example 0.0075 for a GCD of 0.15.
        double tolerance = finalBaseGcd * 0.05;
        long consistent = Arrays.stream(nonZero).filter(d -> {
            double rem = d % finalBaseGcd;
            // A remainder near 0 and a remainder near the GCD both mean d is close to a multiple.
            // With gcd 0.15 and tolerance 0.0075, d = 0.449 gives rem 0.149, and 0.15 - 0.149 =
            // 0.001 passes.
            return Math.min(rem, finalBaseGcd - rem) < tolerance;
        }).count();
        double ratio = (double)consistent / nonZero.length;

        // The return means the smooth-aim test only runs when the GCD test did not fire, so
        // detector A adds at most one score per attack.
        if (ratio >= GCD_CONSISTENCY_RATIO) {
            addScore(player, data, SCORE_GCD, "A-GCD",
                    "gcd=" + String.format("%.5f", baseGcd) + " cons=" + String.format("%.0f%%", ratio * 100));
            return;
        }

        // --- Smooth Aim (humanizer) check ---
        // Coefficient of variation of non-zero Δyaw is suspiciously low.
        double mean = mean(nonZero);
        double sd   = stddev(nonZero);
        // Requiring mean > 0.5° keeps tiny jitter out, where the CV is unstable. Smooth aim scores
        // 0.45 × 0.8 = 0.36.
        if (mean > 0.5 && (sd / mean) < SMOOTH_AIM_CV_MAX) {
            addScore(player, data, SCORE_GCD * 0.8f, "A-SmoothAim",
                    "cv=" + String.format("%.3f", sd / mean));
        }
    }

    // ==================================================================================
    //
    //  ДЕТЕКТОР B — Aim Precision (angle to target center)
    //
    // ==================================================================================

    private void checkAimPrecision(Player player, PlayerData data, Location targetLoc,
            double targetHeight, PlayerData.RotationSnapshot rot, int ping) {

        // 1) Look vector from the last rotation.
        Vector look = yawPitchToVec(rot.yaw(), rot.pitch());

        // 2) Vector to target center (mid-Y, not feet).
        Vector toTarget = targetLoc.clone().add(0, targetHeight / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector());
        // If the target center is within 0.1 block of the eye, there is no usable direction.
        // Returning here also avoids normalizing a near-zero vector.
        if (toTarget.lengthSquared() < 0.01) return;
        toTarget.normalize();

        // 3) Angle between look and target center, in degrees.
        double dot  = Math.max(-1.0, Math.min(1.0, look.dot(toTarget)));
        double angle = Math.toDegrees(Math.acos(dot));

        // The angle is pushed before the sample-count check, so the history fills up even while
        // too short to judge.
        data.pushAimAngle(angle);
        if (data.getAimAngles().size() < AIM_MIN_SAMPLES) return;

        // 4) Stats over recent aim angles.
        double[] angles = data.getAimAngles().stream().mapToDouble(Double::doubleValue).toArray();
        double meanA  = mean(angles);
        double sdA    = stddev(angles);

        // 5) Thresholds grow with ping.
        double maxMean  = BASE_AIM_MAX_MEAN + (ping / 100.0);
        // For example, ping 100 gives a mean limit of 3.5° and a stddev limit of about 2.07°.
        double maxStdDev = BASE_AIM_MAX_STDDEV + (ping / 175.0);

        if (meanA < maxMean && sdA < maxStdDev) {
            addScore(player, data, SCORE_AIM, "B-AimPrecision",
                    "mean=" + String.format("%.3f°", meanA) + " sd=" + String.format("%.3f°", sdA));
        }
    }

    // ==================================================================================
    //
    //  ДЕТЕКТОР C — Direction Desync
    //
    // ==================================================================================

    private void checkDirectionDesync(Player player, PlayerData data, Location targetLoc,
            double targetHeight, PlayerData.RotationSnapshot rot, int ping) {

        Vector look = yawPitchToVec(rot.yaw(), rot.pitch());
        Vector toTarget = targetLoc.clone().add(0, targetHeight / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector());
        if (toTarget.lengthSquared() < 0.01) return;
        toTarget.normalize();

        double dot   = Math.max(-1.0, Math.min(1.0, look.dot(toTarget)));
        double angle = Math.toDegrees(Math.acos(dot));

        // Allowed angle grows with ping: 90° + ping * 0.15°.
        double allowedDesync = BASE_DESYNC_ANGLE + (ping * 0.15);

        if (angle > allowedDesync) {
            addScore(player, data, SCORE_DESYNC, "C-DirectionDesync",
                    "angle=" + String.format("%.1f°", angle) + " allowed=" + String.format("%.1f°", allowedDesync));
        }
    }

    // ==================================================================================
    //
    //  ДЕТЕКТОР D — Timing / Autoclicker
    //
    // ==================================================================================

    private void checkTiming(Player player, PlayerData data, long now, int ping) {
        // Sorting keeps the intervals below non-negative whatever order the history holds them in.
        List<Long> recent = data.getAttackTimestamps()
                .stream().filter(t -> t > now - 1000)
                .sorted()
                .collect(java.util.stream.Collectors.toList());

        // Integer division: ping 350 gives 16 + 4 = 20 CPS.
        int allowedCps = HIGH_CPS + (ping / 75);                 // threshold grows with ping
        int cps = recent.size();

        if (cps >= allowedCps) {
            addScore(player, data, SCORE_HIGH_CPS, "D-HighCPS", "cps=" + cps);
        }

        // --- Timer: too regular intervals between attacks ---
        if (cps >= TIMER_CPS_MIN && recent.size() >= 5) {
            double[] intervals = new double[recent.size() - 1];
            for (int i = 1; i < recent.size(); i++) {
                intervals[i - 1] = recent.get(i) - recent.get(i - 1);
            }
            double sd    = stddev(intervals);
            double meanMs = mean(intervals);

            // Allowed stddev grows with ping.
            double maxStdDev = BASE_TIMER_STDDEV_MAX + (ping / 25.0);

            // A mean interval under 130 ms means faster than about 7.7 hits per second.
            if (sd < maxStdDev && meanMs < 130) {
                addScore(player, data, SCORE_TIMER, "D-Timer",
                        "sd=" + String.format("%.1fms", sd) + " maxSd=" + String.format("%.1f", maxStdDev));
            }
        }
    }

    // ==================================================================================
    //
    //  ДЕТЕКТОР E — Multi-Target Aura (scaled window for ping)
    //
    // ==================================================================================

    private void checkMultiAura(Player player, PlayerData data, Entity target, long now, int ping) {
        // Integer division: ping 350 gives a 400 + 175 = 575 ms window.
        long multiWindowMs = BASE_MULTI_WINDOW_MS + (ping / 2);
        // The window only restarts when an attack arrives after it has expired, so each window
        // begins at that attack, not on a fixed clock.
        if (now - data.getMultiTargetWindowStart() > multiWindowMs) {
            data.clearRecentlyAttacked();
            data.setMultiTargetWindowStart(now);
        }
        data.getRecentlyAttackedEntities().add(target.getUniqueId());
        // The set is cleared after scoring, so one burst of targets is scored once rather than on
        // every further hit in the same window.
        if (data.getRecentlyAttackedEntities().size() >= MULTI_AURA_MIN_TARGETS) {
            addScore(player, data, SCORE_MULTI, "E-MultiAura",
                    "targets=" + data.getRecentlyAttackedEntities().size() +
                    " window=" + multiWindowMs + "ms");
            data.clearRecentlyAttacked();
        }
    }

    // ==================================================================================
    //
    //  ДЕТЕКТОР F — Impossible Attack (no corner within margin).
    //
    // ==================================================================================

    private void checkImpossibleAttack(Player player, PlayerData data, BoundingBox box,
            PlayerData.RotationSnapshot rot, int ping) {
        Vector eye  = player.getEyeLocation().toVector();
        Vector look = yawPitchToVec(rot.yaw(), rot.pitch());

        // Check all 8 box corners; if any lies within margin, the attack is possible.
        double[] xs = { box.getMinX(), box.getMaxX() };
        double[] ys = { box.getMinY(), box.getMaxY() };
        double[] zs = { box.getMinZ(), box.getMaxZ() };

        // Margin grows with ping.
        double margin = BASE_IMPOSSIBLE_MARGIN + (ping / 30.0);

        // A line of sight that passes through the box is a possible attack, however far off its
        // corners lie; up close, looking at the middle of a body puts every corner outside the margin.
        if (box.rayTrace(eye, look, Double.MAX_VALUE) != null) return;

        for (double x : xs) for (double y : ys) for (double z : zs) {
            Vector corner = new Vector(x, y, z).subtract(eye);
            // An eye within 0.1 block of a corner ends the check with no score.
            if (corner.lengthSquared() < 0.01) return;  // eye at the corner, skip
            corner.normalize();
            double dot = Math.max(-1.0, Math.min(1.0, look.dot(corner)));
            double ang = Math.toDegrees(Math.acos(dot));
            // One corner within the margin ends the check with no score. The score is only added
            // when all 8 corners are outside it.
            if (ang <= margin) return;   // at least one corner is in view
        }
        addScore(player, data, SCORE_IMPOSSIBLE, "F-ImpossibleAttack",
                "ping=" + ping + "ms margin=" + String.format("%.1f°", margin));
    }

    // ==================================================================================
    //
    //  СКОР
    //
    // ==================================================================================

    /**
     * Adds detection score, logs it, and flags the player when the total reaches FLAG_THRESHOLD.
     */
    private void addScore(Player player, PlayerData data, float amount, String sub, String info) {
        float total = data.addKillauraScore(amount);
        plugin.getLogger().fine("[KillAura] " + player.getName() +
                " +" + amount + " via " + sub + " | " + info +
                " | total=" + String.format("%.2f", total));
        // The score is reset before flagging, so each time the threshold is crossed produces one
        // flag. The next flag must rebuild 2.5 from zero.
        if (total >= FLAG_THRESHOLD) {
            data.resetKillauraScore();
            plugin.getViolationManager().flag(player, "KillAura", sub, info);
        }
    }

    // ==================================================================================
    //
    //  ДОПОМІЖНІ
    //
    // ==================================================================================

    private double gcd(double a, double b) {
        a = Math.abs(a); b = Math.abs(b);
        // Floating-point remainders rarely reach exactly zero, so the loop stops once the
        // remainder is GCD_PRECISION (1e-6) or less. For example, gcd(0.45, 0.3) gives 0.45 % 0.3 =
        // 0.15, then 0.3 % 0.15 ≈ 0, which returns 0.15.
        while (b > GCD_PRECISION) { double t = b; b = a % b; a = t; }
        return a;
    }

    private double mean(double[] v) {
        // An empty array divides 0 by 0 and gives NaN. Every caller here passes at least four
        // values.
        double s = 0; for (double d : v) s += d; return s / v.length;
    }

    private double stddev(double[] v) {
        // Fewer than two values return 0.
        if (v.length < 2) return 0;
        double m = mean(v), sq = 0;
        for (double d : v) sq += (d - m) * (d - m);
        // Population standard deviation: divides by n, not n - 1.
        return Math.sqrt(sq / v.length);
    }

    /** Кутова різниця yaw у межах 0..180. */
    private double angleDiff(float a, float b) {
        // Wraps the difference across the 0/360 seam. With a = 350 and b = 10, the difference is
        // 340, which is reported as 20.
        float d = Math.abs(a - b) % 360f;
        return d > 180f ? 360f - d : d;
    }

    /** yaw/pitch → одиничний вектор погляду. */
    private Vector yawPitchToVec(float yaw, float pitch) {
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        // Uses the Minecraft convention: yaw 0 faces +Z, yaw 90 faces -X, and positive pitch looks
        // down.
        return new Vector(-Math.sin(yr) * Math.cos(pr),
                          -Math.sin(pr),
                           Math.cos(yr) * Math.cos(pr)).normalize();
    }

    private boolean isAttackAction(PacketContainer packet) {
        try {
            WrappedEnumEntityUseAction action =
                    packet.getEnumEntityUseActions().read(0);
            return action != null &&
                   action.getAction() == EnumWrappers.EntityUseAction.ATTACK;
        } catch (Throwable e) {
            // Fallback: inspect the raw action field.
            try {
                Object rawAction = packet.getModifier().read(1);
                if (rawAction == null) return false;
                // The simple class name and toString are joined and uppercased with Locale.ROOT,
                // so the default locale cannot change the case mapping. Excluding INTERACT rejects
                // any action whose text also contains INTERACT.
                String repr = (rawAction.getClass().getSimpleName() + rawAction).toUpperCase(Locale.ROOT);
                return repr.contains("ATTACK") && !repr.contains("INTERACT");
            } catch (Throwable fallback) {
                return false;
            }
        }
    }

    private Entity findEntityById(Player player, int id) {
        // Linear scan of the attacker's world only. A target in another world yields null, and the
        // task then returns.
        for (Entity e : player.getWorld().getEntities()) {
            if (e.getEntityId() == id) return e;
        }
        return null;
    }

}
