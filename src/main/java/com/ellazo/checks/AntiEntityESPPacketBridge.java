package com.ellazo.checks;

import com.ellazo.AntiCheatPlugin;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntitySoundEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Listens both to outgoing packets and to Bukkit events. It cancels each spawn packet for a type
 * not in NEVER_HIDE, then on the main thread hides the entity through Bukkit. It then either shows
 * it again at once or records its runtime ID so that entity's sound packets are dropped.
 */
public class AntiEntityESPPacketBridge extends PacketListenerAbstract implements Listener {

    private static final double ALWAYS_SHOW_DIST    = 6.0;
    /**
     * Kept squared so distance checks can skip a square root: 6 blocks gives 36.
     */
    private static final double ALWAYS_SHOW_DIST_SQ = ALWAYS_SHOW_DIST * ALWAYS_SHOW_DIST;

    /**
     * Spawn packets of these types always pass untouched, so they are never hidden and never enter
     * the suppressed sets.
     */
    private static final Set<EntityType> NEVER_HIDE = Set.of(
            EntityTypes.ITEM,
            EntityTypes.EXPERIENCE_ORB,
            EntityTypes.ITEM_FRAME,
            EntityTypes.GLOW_ITEM_FRAME,
            EntityTypes.PAINTING,
            EntityTypes.FALLING_BLOCK,
            EntityTypes.AREA_EFFECT_CLOUD,
            EntityTypes.ARROW,
            EntityTypes.SPECTRAL_ARROW,
            EntityTypes.TRIDENT,
            EntityTypes.FIREBALL,
            EntityTypes.SMALL_FIREBALL,
            EntityTypes.DRAGON_FIREBALL,     // Ender Dragon fireball
            EntityTypes.WITHER_SKULL,        // Wither skull projectile
            EntityTypes.ENDER_PEARL,
            EntityTypes.EXPERIENCE_BOTTLE,
            EntityTypes.SNOWBALL,
            EntityTypes.EGG,
            EntityTypes.FISHING_BOBBER
    );

    private final AntiCheatPlugin plugin;

    /**
     * Maps an observer UUID to the entity runtime IDs whose sound packets are cancelled. A set
     * exists only between join and quit, and nothing adds to a missing one. The sets are read from
     * packet callbacks and written from Bukkit events and scheduled tasks, hence the concurrent
     * types.
     */
    private final Map<UUID, Set<Integer>> suppressedIds = new ConcurrentHashMap<>();

    // ═════════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═════════════════════════════════════════════════════════════════════════

    public AntiEntityESPPacketBridge(AntiCheatPlugin plugin) {
        super(PacketListenerPriority.HIGHEST);
        this.plugin = plugin;
        // Registration happens in the constructor, so each instance built adds one more packet
        // listener.
        PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // SUPPRESSION CALLBACKS
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Marks an entity as hidden for the observer.
     * Stores the entity ID so future sound effect packets are blocked.
     */
    public void notifyHidden(Player observer, int entityRuntimeId) {
        // With no set the observer has not joined or has already quit, and the ID is dropped
        // rather than starting a new set.
        Set<Integer> set = suppressedIds.get(observer.getUniqueId());
        if (set != null) set.add(entityRuntimeId);
    }

    /**
     * Marks an entity as revealed for the observer.
     * Removes the ID so its sound effect packets pass through again.
     */
    public void notifyRevealed(Player observer, int entityRuntimeId) {
        Set<Integer> set = suppressedIds.get(observer.getUniqueId());
        if (set != null) set.remove(entityRuntimeId);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═════════════════════════════════════════════════════════════════════════

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // A fresh empty set on every join replaces anything left under the same UUID.
        suppressedIds.put(event.getPlayer().getUniqueId(), ConcurrentHashMap.newKeySet());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        suppressedIds.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Entering spectator empties the set so every entity sound reaches the player again. Bukkit
     * hide and show state is left as it is, and a cancelled mode change leaves the set unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        if (event.getNewGameMode() == GameMode.SPECTATOR) {
            Set<Integer> ids = suppressedIds.get(event.getPlayer().getUniqueId());
            if (ids != null) ids.clear();
        }
    }

    /** Remove a permanently despawned entity from all observers' suppressed sets. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityRemove(EntityRemoveEvent event) {
        // Clearing the ID from every observer keeps the sets from holding IDs of entities that no
        // longer exist.
        int id = event.getEntity().getEntityId();
        for (Set<Integer> set : suppressedIds.values()) {
            set.remove(id);   // no-op for IDs the observer never saw
        }
    }

    /** Remove a dead entity from all observers' suppressed sets. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        int id = event.getEntity().getEntityId();
        for (Set<Integer> set : suppressedIds.values()) {
            set.remove(id);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // OUTBOUND PACKET HANDLERS
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Packets for connections with no Bukkit Player are ignored.
        if (!(event.getPlayer() instanceof Player player)) return;
        if (player.hasPermission("quantumac.bypass")) return;

        PacketType.Play.Server type = (PacketType.Play.Server) event.getPacketType();

        if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            handleSpawnEntity(event, player);
        } else if (type == PacketType.Play.Server.ENTITY_SOUND_EFFECT) {
            handleEntitySound(event, player);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SPAWN ENTITY — cancel + bukkit hide + reveal or suppress
    // ─────────────────────────────────────────────────────────────────────────

    private void handleSpawnEntity(PacketSendEvent event, Player player) {
        // The only path that adds to a suppressed set. Every spawn that passes the three early
        // returns is cancelled, whether or not the task below later finds the entity.
        WrapperPlayServerSpawnEntity wrapper = new WrapperPlayServerSpawnEntity(event);

        if (NEVER_HIDE.contains(wrapper.getEntityType())) return;

        // Never touch self.
        Optional<UUID> selfCheck = wrapper.getUUID();
        // A spawn packet without a UUID is still cancelled below. The task then finds no entity
        // and returns.
        if (selfCheck.isPresent() && selfCheck.get().equals(player.getUniqueId())) return;

        // LOS grace: player recently clearly saw this entity — let them keep it.
        if (wrapper.getUUID().isPresent()
                && AntiESPCheck.hasLOSGrace(player.getUniqueId(), wrapper.getUUID().get())) {
            return;
        }

        // ── CANCEL THE PACKET FIRST ───────────────────────────────────────────
        // Client cannot render an entity it has never been sent data for.
        event.setCancelled(true);

        // Copied out of the wrapper now, because the task runs on a later tick.
        final int runtimeId = wrapper.getEntityId();
        final UUID entityUUID = wrapper.getUUID().orElse(null);

        // Entity lookup, hideEntity, showEntity and the ray traces run on the main thread, one
        // tick later at the earliest.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;

            Entity entity = entityUUID != null
                    ? plugin.getServer().getEntity(entityUUID)
                    : null;
            // If the entity can no longer be resolved, the spawn stays cancelled and nothing is
            // recorded.
            if (entity == null) return;

            // Mark the entity as hidden for this player on the Bukkit side.
            player.hideEntity(plugin, entity);

            // Now determine if this entity should be SUPPRESSED at the sound level.
            // This is only correct for blocked entities — clear entities pass through freely.
            Location loc = entity.getLocation();
            if (isOccluded(player, loc.getX(), loc.getY(), loc.getZ())) {
                Set<Integer> set = suppressedIds.get(player.getUniqueId());
                // The ID stays here until notifyRevealed, spectator mode, quit, removal or death
                // takes it out.
                if (set != null) set.add(runtimeId);
                // Visual packet already handled by bukkit hideEntity above.
            } else {
                // Clear entity — reveal immediately so it renders while safe AND
                // so ENTITY_SOUND_EFFECT packets pass through unblocked. The clear sight is
                // recorded as line-of-sight first, so the spawn packet the reveal re-sends passes
                // the grace check above instead of being cancelled again.
                AntiESPCheck.recordLineOfSight(player.getUniqueId(), entityUUID);
                player.showEntity(plugin, entity);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ENTITY SOUND EFFECT — cancel ONLY for suppressed entity IDs
    // ─────────────────────────────────────────────────────────────────────────

    private void handleEntitySound(PacketSendEvent event, Player player) {
        // Zero overhead if nothing is currently suppressed for this player.
        Set<Integer> set = suppressedIds.get(player.getUniqueId());
        if (set == null || set.isEmpty()) return;

        WrapperPlayServerEntitySoundEffect wrapper =
                new WrapperPlayServerEntitySoundEffect(event);

        // Compared by runtime entity ID, the same key stored from the spawn packet.
        if (!set.contains(wrapper.getEntityId())) return;

        // Entity is currently suppressed — block its position-leaking sound.
        // Sounds of entities not in the set pass through unaffected.
        event.setCancelled(true);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // LOS OCCLUSION HELPERS
    // ═════════════════════════════════════════════════════════════════════════

    private boolean isOccluded(Player player, double ex, double ey, double ez) {
        // True only when the rays to both the head-height and mid-height sample points are blocked
        // and both points are more than 6 blocks away. Either point being close or having a clear
        // ray counts the entity as visible. Both rays share the same horizontal offset.
        Location eye = player.getEyeLocation();
        double entEyeY   = ey + 1.62;
        double entMidY   = ey + 0.90;

        // Entity locations are already the centre of the entity's footprint.
        double dxHead = ex - eye.getX();
        double dzHead = ez - eye.getZ();
        double dyHead = entEyeY - eye.getY();
        // Example: dx=3, dy=0, dz=5 gives 34, which is at most 36, so the entity is shown without
        // any ray trace.
        if (distSq(dxHead, dyHead, dzHead) <= ALWAYS_SHOW_DIST_SQ) return false;
        if (!rayBlocked(eye, dxHead, dyHead, dzHead))              return false;

        double dyMid = entMidY - eye.getY();
        if (distSq(dxHead, dyMid, dzHead) <= ALWAYS_SHOW_DIST_SQ) return false;
        return rayBlocked(eye, dxHead, dyMid, dzHead);
    }

    /**
     * Walks the ray one hit at a time, passing through blocks whose material is not occluding, and
     * stops at the first occluding block. False for targets under 0.1 blocks away, when nothing is
     * hit, or when the walk reaches the target.
     */
    private boolean rayBlocked(Location eye, double dx, double dy, double dz) {
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Also keeps the direction normalisation from dividing by a near-zero length.
        if (dist < 0.1) return false;

        Vector dir = new Vector(dx / dist, dy / dist, dz / dist);
        World world = eye.getWorld();
        Location start = eye.clone();
        double remaining = dist;

        while (remaining > 0.0) {
            RayTraceResult result = world.rayTraceBlocks(
                    start, dir, remaining,
                    FluidCollisionMode.NEVER, true);
            if (result == null || result.getHitBlock() == null) return false;

            Block block = result.getHitBlock();
            if (block.getType().isOccluding()) return true;

            // Each pass uses up the distance travelled plus 0.02, so remaining strictly falls and
            // the loop ends. Example: a hit 3.0 away with 10 remaining leaves 6.98.
            double advance = start.toVector().distance(result.getHitPosition()) + 0.02;
            if (advance >= remaining) return false;

            remaining -= advance;
            start = result.getHitPosition().toLocation(world).add(dir.clone().multiply(0.02));
        }
        return false;
    }

    /**
     * Packs x into 26 bits at bit 38, z into 26 bits at bit 12 and y into the low 12 bits.
     * Negative values keep only their low bits. Example: (1, 2, 3) gives (1 << 38) | (3 << 12) |
     * 2.
     */
    static long encodePos(int x, int y, int z) {
        return ((long)(x & 0x3FFFFFF) << 38)
                | ((long)(z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }

    private static double distSq(double dx, double dy, double dz) {
        return dx * dx + dy * dy + dz * dz;
    }
}
