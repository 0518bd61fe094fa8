// Stand-in for the Bukkit API's Server: the one world, the players, plug-ins, scheduler and commands,
// and the network side: packets to each client go through the PacketEvents stand-in, then into
// that player's client view, and every visible result is printed as one line.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface that the server software implements; here it is a concrete class
 * that also simulates the world, the clients and the packets sent to them.
 */
public class Server {
    private static final Logger LOG = LogManager.getLogger("Minecraft");
    private static final int VIEW_DISTANCE = 3;

    private final Consumer<String> out;
    private final World world = new World(this, "world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Map<UUID, String> bans = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    private final Map<String, Map.Entry<JavaPlugin, Command>> commands = new HashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        // Colour codes are stripped before printing, whereas Bukkit's console keeps them and
        // renders them as terminal colours where the terminal supports it.
        @Override public void sendMessage(String message) { print("console <- " + ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    };

    public Server(Consumer<String> out) { this.out = out; }

    /** Prints one output line. */
    public void print(String line) { out.accept(line); }

    public Logger getLog() { return LOG; }
    public World getWorld() { return world; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * This is fixed at 3 chunks, whereas Bukkit reports the view distance configured for the
     * server.
     */
    public int getViewDistance() { return VIEW_DISTANCE; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * This stub returns a snapshot list, while Bukkit returns a view that follows later joins and
     * quits.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : world.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        if (p != null) return p;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
        };
    }

    /**
     * Bukkit rejects a size that is not a multiple of 9 with IllegalArgumentException; this stub
     * accepts any size.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    // ---- plug-ins, permissions and commands -------------------------------------------------

    /** A player's permissions and op status ("*op"), kept by the server across joins. */
    public Map<String, Boolean> permissionsOf(UUID id) { return permissions.computeIfAbsent(id, k -> new HashMap<>()); }

    public void addPermission(String node, String def) { permissionDefaults.put(node.toLowerCase(), def.toLowerCase()); }
    public String getPermissionDefault(String node) { return permissionDefaults.getOrDefault(node.toLowerCase(), "op"); }
    public void addCommand(JavaPlugin plugin, Command command) { commands.put(command.getName().toLowerCase(), Map.entry(plugin, command)); }

    /** Runs a command line (without the slash): a plug-in's command or the built-in ban. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        Map.Entry<JavaPlugin, Command> cmd = commands.get(label);
        if (cmd != null) {
            // Bukkit tests the command's permission before onCommand and, on false, sends the
            // usage with <command> replaced by the label, line by line; this stub skips the
            // permission test and sends the usage text unchanged.
            if (!cmd.getKey().onCommand(sender, cmd.getValue(), label, args) && cmd.getValue().getUsage() != null) {
                sender.sendMessage(cmd.getValue().getUsage());
            }
            return true;
        }
        if (label.equals("ban") && args.length > 0 && sender.hasPermission("minecraft.command.ban")) {
            Player target = getPlayerExact(args[0]);
            String reason = args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
            if (target != null) target.ban(reason, null, sender.getName(), true);
            else bans.put(UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[0]).getBytes()), reason);
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Unknown command. Type \"/help\" for help.");
        return false;
    }

    // ---- players ----------------------------------------------------------------------------

    public String banReason(UUID id) { return bans.get(id); }
    public void ban(UUID id, String reason) { bans.put(id, reason); }

    public void addPlayer(Player p) {
        online.put(p.getUniqueId(), p);
        knownNames.put(p.getUniqueId(), p.getName());
    }

    /** The player leaves: quit event, then gone from the server. */
    public void disconnect(Player p) {
        if (!p.isOnline()) return;
        p.leaveVehicle();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.setOnline(false);
        LOG.info(p.getName() + " left the game");
    }

    /** Moves a player; chunks that come into view are sent, those that leave it are forgotten. */
    public void movePlayer(Player p, Location to) {
        p.moveTo(to);
        if (!p.isOnline()) return;
        List<long[]> missing = new ArrayList<>();
        int cx = to.getBlockX() >> 4, cz = to.getBlockZ() >> 4;
        // Chunks that leave view are dropped from the client's map with no unload packet going
        // through the listeners, unlike the game, which sends the client one.
        p.clientChunks.keySet().removeIf(k -> !p.canSeeChunk((int) (k >> 32), (int) (long) k));
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++)
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++)
                if (!p.clientChunks.containsKey(chunkKey(x, z))) missing.add(new long[]{x, z});
        if (!missing.isEmpty()) sendChunks(p, missing);
    }

    /**
     * Deals damage through the event: an entity attack also knocks the victim back (0.4 away from the
     * attacker, 0.36 up); at zero health the victim dies.
     */
    public boolean damage(org.bukkit.entity.LivingEntity victim, EntityDamageEvent event) {
        pluginManager.callEvent(event);
        String who = victim instanceof Player p ? p.getName() : victim.getType() + " " + victim.getEntityId();
        if (event.isCancelled()) {
            print(who + " damage cancelled (" + event.getCause() + ")");
            return false;
        }
        victim.setHealth(Math.max(0, victim.getHealth() - event.getFinalDamage()));
        print(who + " took " + event.getFinalDamage() + " " + event.getCause() + " damage (health " + victim.getHealth() + ")");
        if (event instanceof EntityDamageByEntityEvent by && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            org.bukkit.util.Vector away = victim.getLocation().toVector().subtract(by.getDamager().getLocation().toVector()).setY(0);
            if (away.lengthSquared() < 1.0e-6) away = new org.bukkit.util.Vector(0, 0, 1);
            // The victim's old velocity is replaced, not combined with the push as the game's
            // knockback does.
            victim.setVelocity(away.normalize().multiply(0.4).setY(0.36));
        }
        if (victim.getHealth() <= 0) kill(victim);
        return true;
    }

    /** An entity dies: death event, then it is removed from the world and from every client. */
    public void kill(Entity e) {
        if (e instanceof org.bukkit.entity.LivingEntity le) pluginManager.callEvent(new EntityDeathEvent(le));
        if (e instanceof Player p) {
            print(p.getName() + " died");
            return;
        }
        pluginManager.callEvent(new EntityRemoveEvent(e, EntityRemoveEvent.Cause.DEATH));
        e.remove();
        print(e.getType() + " " + e.getEntityId() + " removed");
        for (Player p : world.getPlayers()) {
            if (p.trackedEntities.remove(e.getEntityId())) sendRemoveEntity(p, e);
        }
    }

    /** One tick of movement physics in its plainest form: ground friction slows each player's velocity. */
    public void tickEntities() {
        for (Player p : online.values()) {
            org.bukkit.util.Vector v = p.getVelocity();
            // Unlike the game, no gravity or air drag is applied: vertical speed is zeroed on the
            // ground and otherwise kept, and the same factor also slows horizontal speed in the
            // air.
            p.setVelocity(new org.bukkit.util.Vector(v.getX() * 0.546, p.isOnGround() ? 0 : v.getY(), v.getZ() * 0.546));
        }
    }

    // ---- packets to clients -----------------------------------------------------------------

    public static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    /** Sends one packet through the PacketEvents listeners; prints and applies what arrives. */
    public boolean sendPacket(Player p, PacketWrapper<?> packet, boolean print) {
        PacketSendEvent event = new PacketSendEvent(p, packet.getPacketTypeData(), packet);
        // Listeners run synchronously on the calling thread before delivery, whereas PacketEvents
        // fires send events on the network thread as the packet goes out.
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (event.isCancelled()) {
            print(p.getName() + " -x " + packet.describe());
            return false;
        }
        PacketWrapper<?> delivered = event.getDeliveredPacket();
        if (print) print(p.getName() + " <- " + delivered.describe());
        applyToClient(p, delivered);
        return true;
    }

    private void applyToClient(Player p, PacketWrapper<?> packet) {
        if (packet instanceof com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData c) {
            Column col = c.getColumn();
            p.clientChunks.put(chunkKey(col.getX(), col.getZ()), col);
        } else if (packet instanceof WrapperPlayServerBlockChange b) {
            Vector3i pos = b.getBlockPosition();
            setClientBlock(p, pos.getX(), pos.getY(), pos.getZ(), b.getBlockId());
        } else if (packet instanceof WrapperPlayServerMultiBlockChange m) {
            for (WrapperPlayServerMultiBlockChange.EncodedBlock e : m.getBlocks()) {
                setClientBlock(p, e.getX(), e.getY(), e.getZ(), e.getBlockId());
            }
        } else if (packet instanceof WrapperPlayServerSpawnEntity s) {
            p.clientEntities.add(s.getEntityId());
        } else if (packet instanceof WrapperPlayServerDestroyEntities d) {
            for (int id : d.getEntityIds()) p.clientEntities.remove(id);
        }
    }

    private void setClientBlock(Player p, int x, int y, int z, int id) {
        Column col = p.clientChunks.get(chunkKey(x >> 4, z >> 4));
        if (col != null) col.getChunks()[(y - World.MIN_HEIGHT) >> 4].set(x & 15, (y - World.MIN_HEIGHT) & 15, z & 15, id);
    }

    /** What the player's client shows at a block, or null when it has not got that chunk. */
    public Material clientBlock(Player p, int x, int y, int z) {
        Column col = p.clientChunks.get(chunkKey(x >> 4, z >> 4));
        if (col == null || y < World.MIN_HEIGHT || y >= World.MAX_HEIGHT) return null;
        return Material.values()[col.getChunks()[(y - World.MIN_HEIGHT) >> 4].get(x & 15, (y - World.MIN_HEIGHT) & 15, z & 15)];
    }

    /** Sends CHUNK_DATA for each chunk (one count line), then fires PlayerChunkLoadEvent for each delivered one. */
    public void sendChunks(Player p, List<long[]> chunks) {
        int sent = 0, cancelled = 0;
        List<Chunk> loaded = new ArrayList<>();
        for (long[] c : chunks) {
            int cx = (int) c[0], cz = (int) c[1];
            BaseChunk[] sections = new BaseChunk[(World.MAX_HEIGHT - World.MIN_HEIGHT) / 16];
            for (int s = 0; s < sections.length; s++) {
                sections[s] = new BaseChunk();
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++)
                            sections[s].set(x, y, z, world.getType((cx << 4) + x, World.MIN_HEIGHT + s * 16 + y, (cz << 4) + z).ordinal());
            }
            var packet = new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData(new Column(cx, cz, true, sections));
            if (sendPacket(p, packet, false)) {
                sent++;
                loaded.add(world.getChunkAt(cx, cz));
            } else {
                cancelled++;
            }
        }
        print(p.getName() + " <- CHUNK_DATA " + sent + " chunks" + (cancelled > 0 ? " (" + cancelled + " cancelled)" : ""));
        // Paper fires this event as each chunk is sent; here every event follows the whole batch
        // and its count line.
        for (Chunk c : loaded) pluginManager.callEvent(new PlayerChunkLoadEvent(c, p));
    }

    public void sendBlockChange(Player p, int x, int y, int z, Material type) {
        sendPacket(p, new WrapperPlayServerBlockChange(new Vector3i(x, y, z), type.ordinal()), true);
    }

    /** Sends a real block change to every player who has the chunk. */
    public void broadcastBlockChange(int x, int y, int z) {
        for (Player p : world.getPlayers()) {
            if (p.clientChunks.containsKey(chunkKey(x >> 4, z >> 4))) sendBlockChange(p, x, y, z, world.getType(x, y, z));
        }
    }

    /** Sends one MULTI_BLOCK_CHANGE per chunk section to every player who has that chunk. */
    public void broadcastMultiBlockChange(List<int[]> positions) {
        Map<String, List<WrapperPlayServerMultiBlockChange.EncodedBlock>> bySection = new LinkedHashMap<>();
        for (int[] b : positions) {
            bySection.computeIfAbsent((b[0] >> 4) + "," + (b[1] >> 4) + "," + (b[2] >> 4), k -> new ArrayList<>())
                    .add(new WrapperPlayServerMultiBlockChange.EncodedBlock(world.getType(b[0], b[1], b[2]).ordinal(), b[0], b[1], b[2]));
        }
        for (Player p : world.getPlayers()) {
            for (List<WrapperPlayServerMultiBlockChange.EncodedBlock> blocks : bySection.values()) {
                WrapperPlayServerMultiBlockChange.EncodedBlock first = blocks.get(0);
                if (!p.clientChunks.containsKey(chunkKey(first.getX() >> 4, first.getZ() >> 4))) continue;
                List<WrapperPlayServerMultiBlockChange.EncodedBlock> copy = new ArrayList<>();
                for (var e : blocks) copy.add(new WrapperPlayServerMultiBlockChange.EncodedBlock(e.getBlockId(), e.getX(), e.getY(), e.getZ()));
                sendPacket(p, new WrapperPlayServerMultiBlockChange(copy.toArray(new WrapperPlayServerMultiBlockChange.EncodedBlock[0])), true);
            }
        }
    }

    /** Starts tracking an entity for a player (SPAWN_ENTITY) when it is in range and not hidden. */
    public void trackEntity(Player p, Entity e) {
        if (e == p || !p.canSee(e) || p.trackedEntities.contains(e.getEntityId())) return;
        if (!p.canSeeChunk(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4)) return;
        p.trackedEntities.add(e.getEntityId());
        sendPacket(p, new WrapperPlayServerSpawnEntity(e.getEntityId(), Optional.of(e.getUniqueId()),
                EntityTypes.getByName("minecraft:" + e.getType().name().toLowerCase()), e.getLocation().toVector()), true);
    }

    public void sendRemoveEntity(Player p, Entity e) {
        sendPacket(p, new WrapperPlayServerDestroyEntities(e.getEntityId()), true);
    }

}
