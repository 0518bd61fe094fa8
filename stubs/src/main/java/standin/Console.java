// The stand-in game server's console: loads plug-ins and turns each typed line into what a real
// server would do (client packets through ProtocolLib first, then the Bukkit event, then the effect),
// printing every visible result as one line. See README for the lines.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntitySoundEffect;

import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.EnderChest;
import org.bukkit.command.Command;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.attribute.Attribute;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private final Server server;
    private final World world;
    private final PluginManager pm;
    private final Logger log;
    private final File root;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    private Console(File root, boolean packetEvents, Consumer<String> out) {
        ConsoleLog.install(out);
        this.root = root;
        this.server = new Server(out);
        Bukkit.setServer(server);
        ProtocolLibrary.reset();
        PacketEvents.reset();
        this.world = server.getWorld();
        this.pm = server.getPluginManager();
        this.log = server.getLog();
        pm.addPlugin(new LibraryPlugin("ProtocolLib", server));
        if (packetEvents) pm.addPlugin(new LibraryPlugin("packetevents", server));
    }

    /**
     * Starts a server in the folder root (plug-in data under plugins/NAME/) and enables each plug-in
     * whose plugin.yml the class loaders hold.
     */
    public static Console start(File root, boolean packetEvents, Consumer<String> out, List<ClassLoader> loaders) {
        Console c = new Console(root, packetEvents, out);
        for (ClassLoader l : loaders) c.load(l);
        c.log.info("Done: the stand-in server is running.");
        return c;
    }

    public Server getServer() { return server; }

    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("no plugin.yml");
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            String name = (String) desc.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, name, new File(root, "plugins/" + name), loader);
            Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of());
            for (var e : cmds.entrySet()) {
                Object usage = e.getValue() == null ? null : e.getValue().get("usage");
                server.addCommand(plugin, new Command(e.getKey(), usage == null ? null : usage.toString()));
            }
            Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of());
            for (var e : perms.entrySet()) {
                Object def = e.getValue() == null ? null : e.getValue().get("default");
                server.addPermission(e.getKey(), def == null ? "op" : def.toString());
            }
            pm.addPlugin(plugin);
            log.info("Enabling " + name + " v" + desc.get("version"));
            plugins.add(plugin);
            plugin.setEnabled(true);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("could not load plug-in", e);
        }
    }

    /** Disables the plug-ins, as the server does on stop. */
    public void stop() {
        for (JavaPlugin p : plugins) {
            log.info("Disabling " + p.getName());
            p.setEnabled(false);
            server.getScheduler().cancelTasks(p);
        }
        plugins.clear();
    }

    /** Runs one console line; a malformed one prints "? line". */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        try {
            if (!dispatch(a, line.trim())) server.print("? " + line);
        } catch (RuntimeException e) {
            server.print("? " + line);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Entity target(String s) {
        Player p = server.getPlayerExact(s);
        if (p != null) return p;
        int id = Integer.parseInt(s);
        for (Entity e : world.getEntities()) if (e.getEntityId() == id) return e;
        throw new IllegalArgumentException("no entity " + s);
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }
    private Location loc(String[] a, int from) { return new Location(world, d(a[from]), d(a[from + 1]), d(a[from + 2])); }
    private Block block(String[] a, int from) { return world.getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2])); }
    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null) throw new IllegalArgumentException(s);
        return m;
    }

    private boolean dispatch(String[] a, String line) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(a[1], a.length >= 5 ? loc(a, 2) : world.getSpawnLocation());
            case "quit" -> server.disconnect(player(a[1]));
            case "op" -> player(a[1]).setOp(true);
            case "perm" -> player(a[1]).setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "gamemode" -> {
                Player p = player(a[1]);
                GameMode mode = GameMode.valueOf(a[2].toUpperCase(Locale.ROOT));
                PlayerGameModeChangeEvent e = new PlayerGameModeChangeEvent(p, mode);
                pm.callEvent(e);
                if (!e.isCancelled()) p.setGameMode(mode);
            }
            case "ping" -> player(a[1]).setPing(i(a[2]));
            case "effect" -> player(a[1]).addPotionEffect(new PotionEffect(PotionEffectType.getByName(a[2]), 600, i(a[3])));
            case "hold" -> {
                ItemStack item = new ItemStack(material(a[2]));
                boolean offhand = a.length > 3 && a[3].equalsIgnoreCase("offhand");
                int at = offhand ? 4 : 3;
                if (a.length > at + 1) {
                    Enchantment enchantment = Enchantment.getByName(a[at].toUpperCase(Locale.ROOT));
                    if (enchantment == null) throw new IllegalArgumentException(a[at]);
                    item.addUnsafeEnchantment(enchantment, i(a[at + 1]));
                }
                if (offhand) player(a[1]).getInventory().setItemInOffHand(item);
                else player(a[1]).getInventory().setItemInMainHand(item);
            }
            case "velocity" -> player(a[1]).setVelocity(new Vector(d(a[2]), d(a[3]), d(a[4])));
            case "falldistance" -> player(a[1]).setFallDistance((float) d(a[2]));
            case "where" -> {
                Player p = player(a[1]);
                server.print(p.getName() + " is at " + p.getLocation());
            }
            case "move" -> move(a);
            case "look" -> look(a);
            case "attack" -> attack(player(a[1]), target(a[2]), a);
            case "hurt" -> {
                Entity mob = target(a[1]);
                Player p = player(a[2]);
                double dmg = a.length > 3 ? d(a[3]) : 2.0;
                server.damage(p, new EntityDamageByEntityEvent(mob, p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, dmg, false));
            }
            case "interact" -> interact(player(a[1]), a);
            case "dig" -> {
                Player p = player(a[1]);
                // Fires only the left-click interact; no digging progress or BlockDamageEvent
                // follows, as it would on a real server.
                pm.callEvent(new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, p.getInventory().getItemInMainHand(), block(a, 2), BlockFace.UP,
                        EquipmentSlot.HAND));
            }
            case "break" -> breakBlock(player(a[1]), block(a, 2));
            case "place" -> place(player(a[1]), block(a, 2), block(a, 5), a.length > 8 ? material(a[8]) : null);
            case "setblock" -> setBlock(block(a, 1), material(a[4]));
            case "fill" -> fill(a);
            case "explode" -> explode(block(a, 1), d(a[4]));
            case "piston" -> piston(block(a, 1), BlockFace.valueOf(a[4].toUpperCase(Locale.ROOT)));
            case "spawn" -> spawn(EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)), loc(a, 2));
            case "kill" -> server.kill(target(a[1]));
            case "sound" -> {
                Entity e = target(a[1]);
                for (Player p : world.getPlayers()) {
                    if (p.canSeeChunk(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4)) {
                        server.sendPacket(p, new WrapperPlayServerEntitySoundEffect(e.getEntityId()), true);
                    }
                }
            }
            case "boat" -> {
                Player p = player(a[1]);
                Boat boat = new Boat(p.getLocation());
                world.addEntity(boat);
                for (Player o : world.getPlayers()) server.trackEntity(o, boat);
                boat.addPassenger(p);
                server.print(p.getName() + " entered boat " + boat.getEntityId());
            }
            case "vmove" -> {
                Player p = player(a[1]);
                Entity vehicle = p.getVehicle();
                if (vehicle == null) return false;
                Location from = vehicle.getLocation();
                Location to = loc(a, 2);
                vehicle.moveTo(to);
                pm.callEvent(new VehicleMoveEvent(vehicle, from, to));
            }
            case "exitvehicle" -> {
                Player p = player(a[1]);
                if (p.getVehicle() == null) return false;
                VehicleExitEvent e = new VehicleExitEvent(p.getVehicle(), p);
                pm.callEvent(e);
                if (!e.isCancelled()) {
                    p.leaveVehicle();
                    server.print(p.getName() + " left the vehicle");
                }
            }
            case "teleport" -> player(a[1]).teleport(loc(a, 2), a.length > 5
                    ? PlayerTeleportEvent.TeleportCause.valueOf(a[5].toUpperCase(Locale.ROOT)) : PlayerTeleportEvent.TeleportCause.PLUGIN);
            case "respawn" -> {
                Player p = player(a[1]);
                PlayerRespawnEvent e = new PlayerRespawnEvent(p, world.getSpawnLocation());
                pm.callEvent(e);
                p.setHealth(20);
                server.movePlayer(p, e.getRespawnLocation());
                server.print(p.getName() + " respawned at " + e.getRespawnLocation());
            }
            case "riptide" -> pm.callEvent(new PlayerRiptideEvent(player(a[1]), new ItemStack(Material.TRIDENT)));
            case "cmd" -> {
                String cmdLine = line.substring(line.indexOf('/') + 1);
                if (a[1].equalsIgnoreCase("console")) {
                    server.dispatchCommand(server.getConsoleSender(), cmdLine);
                } else {
                    Player p = player(a[1]);
                    log.info(p.getName() + " issued server command: /" + cmdLine);
                    server.dispatchCommand(p, cmdLine);
                }
            }
            case "click" -> click(player(a[1]), i(a[2]));
            case "inv" -> inv(player(a[1]));
            case "client" -> {
                Player p = player(a[1]);
                if (a[2].equals("entities")) {
                    server.print(p.getName() + " sees entities " + new java.util.TreeSet<>(p.clientEntities));
                } else {
                    Material m = server.clientBlock(p, i(a[3]), i(a[4]), i(a[5]));
                    server.print(p.getName() + " sees " + a[3] + " " + a[4] + " " + a[5] + " " + (m == null ? "nothing (not loaded)" : m));
                }
            }
            case "wait" -> waitTicks(i(a[1]));
            default -> { return false; }
        }
        return true;
    }

    private void join(String name, Location at) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException("online");
        Player p = new Player(server, name, at);
        String ban = server.banReason(p.getUniqueId());
        if (ban != null) {
            server.print(name + " is banned: " + ban);
            return;
        }
        server.addPlayer(p);
        log.info(name + " joined the game");
        pm.callEvent(new PlayerJoinEvent(p));
        server.movePlayer(p, at);
        for (Entity e : world.getEntities()) {
            server.trackEntity(p, e);
            if (e instanceof Player other) server.trackEntity(other, p);
        }
    }

    /** A POSITION(_LOOK) packet: ProtocolLib listeners first, then the server applies it. */
    private void move(String[] a) {
        Player p = player(a[1]);
        List<String> rest = new ArrayList<>(List.of(a).subList(2, a.length));
        Boolean ground = null;
        if (rest.get(rest.size() - 1).matches("(?i)ground|air")) ground = rest.remove(rest.size() - 1).equalsIgnoreCase("ground");
        Location from = p.getLocation();
        boolean look = rest.size() == 5;
        if (rest.size() != 3 && !look) throw new IllegalArgumentException("move");
        Location to = new Location(world, d(rest.get(0)), d(rest.get(1)), d(rest.get(2)),
                look ? (float) d(rest.get(3)) : from.getYaw(), look ? (float) d(rest.get(4)) : from.getPitch());
        boolean onGround = ground == null || ground;
        PacketContainer packet = new PacketContainer(look ? PacketType.Play.Client.POSITION_LOOK : PacketType.Play.Client.POSITION)
                .add(to.getX()).add(to.getY()).add(to.getZ());
        if (look) packet.add(to.getYaw()).add(to.getPitch());
        packet.add(onGround);
        if (received(p, packet)) applyMove(p, from, to, onGround);
    }

    private void look(String[] a) {
        Player p = player(a[1]);
        boolean onGround = a.length < 5 || a[4].equalsIgnoreCase("ground");
        Location from = p.getLocation();
        Location to = from.clone();
        to.setYaw((float) d(a[2]));
        to.setPitch((float) d(a[3]));
        if (received(p, new PacketContainer(PacketType.Play.Client.LOOK).add(to.getYaw()).add(to.getPitch()).add(onGround))) {
            applyMove(p, from, to, onGround);
        }
    }

    private boolean received(Player p, PacketContainer packet) {
        PacketEvent e = ProtocolLibrary.getProtocolManager().receiveClientPacket(p, packet);
        if (e.isCancelled()) server.print(p.getName() + " x- " + packet.getType() + " (cancelled)");
        return !e.isCancelled();
    }

    /** Vanilla's plainest move rules: fall distance grows while falling in the air, landing deals it. */
    private void applyMove(Player p, Location from, Location to, boolean onGround) {
        p.setOnGround(onGround);
        server.movePlayer(p, to);
        double dy = to.getY() - from.getY();
        if (p.isInWater()) {
            p.setFallDistance(0);
        } else if (!onGround) {
            if (dy < 0) p.setFallDistance(p.getFallDistance() - (float) dy);
        } else {
            float fall = p.getFallDistance();
            p.setFallDistance(0);
            if (fall > 3) server.damage(p, new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, fall - 3));
        }
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to.clone());
        pm.callEvent(e);
        if (e.isCancelled()) {
            server.movePlayer(p, from);
            server.print(p.getName() + " move cancelled, back at " + from);
        } else if (e.getTo().distanceSquared(to) > 1.0e-9) {
            server.movePlayer(p, e.getTo());
            server.print(p.getName() + " move corrected to " + e.getTo());
        }
    }

    private void attack(Player p, Entity target, String[] a) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.USE_ENTITY)
                .add(target.getEntityId()).add(WrappedEnumEntityUseAction.attack());
        if (!received(p, packet) || !(target instanceof LivingEntity victim)) return;
        double dmg = a.length > 3 ? d(a[3]) : p.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue();
        boolean crit = a.length > 4 && a[4].equalsIgnoreCase("crit");
        server.damage(victim, new EntityDamageByEntityEvent(p, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, dmg, crit));
    }

    /** A right click: the server hears it once for each hand, the main hand first. */
    private void interact(Player p, String[] a) {
        if (!a[2].equals("block") && !a[2].equals("entity")) throw new IllegalArgumentException("interact");
        for (EquipmentSlot hand : EquipmentSlot.values()) {
            if (a[2].equals("block")) {
                ItemStack item = hand == EquipmentSlot.HAND ? p.getInventory().getItemInMainHand() : p.getInventory().getItemInOffHand();
                pm.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, block(a, 3), BlockFace.UP, hand));
            } else {
                pm.callEvent(new PlayerInteractAtEntityEvent(p, target(a[3]), new Vector(0, 0, 0), hand));
            }
        }
    }

    private void breakBlock(Player p, Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        pm.callEvent(e);
        if (e.isCancelled()) {
            server.print(p.getName() + " break cancelled at " + b.getX() + " " + b.getY() + " " + b.getZ());
            server.sendBlockChange(p, b.getX(), b.getY(), b.getZ(), b.getType());
            return;
        }
        // The block becomes air and drops no items, unlike a survival-mode break on a vanilla
        // server.
        b.setType(Material.AIR);
        server.broadcastBlockChange(b.getX(), b.getY(), b.getZ());
    }

    private void place(Player p, Block b, Block against, Material type) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (type == null) type = hand.getType().isBlock() && !hand.getType().isAir() ? hand.getType() : null;
        if (type == null) throw new IllegalArgumentException("nothing to place");
        BlockState replaced = b.getState();
        b.setType(type);
        BlockPlaceEvent e = new BlockPlaceEvent(b, replaced, against, hand, p, true);
        pm.callEvent(e);
        if (e.isCancelled()) {
            b.setType(replaced.getType());
            server.print(p.getName() + " place cancelled at " + b.getX() + " " + b.getY() + " " + b.getZ());
            server.sendBlockChange(p, b.getX(), b.getY(), b.getZ(), b.getType());
            return;
        }
        blockChanged(b);
    }

    private void setBlock(Block b, Material type) {
        b.setType(type);
        blockChanged(b);
    }

    /** Tells every client that has the chunk; a block entity also sends its BLOCK_ENTITY_DATA. */
    private void blockChanged(Block b) {
        server.broadcastBlockChange(b.getX(), b.getY(), b.getZ());
        BlockState s = b.getState(false);
        if (!(s instanceof Container) && !(s instanceof EnderChest)) return;
        for (Player p : world.getPlayers()) {
            if (p.clientChunks.containsKey(Server.chunkKey(b.getX() >> 4, b.getZ() >> 4))) {
                server.sendPacket(p, new WrapperPlayServerBlockEntityData(new Vector3i(b.getX(), b.getY(), b.getZ())), true);
            }
        }
    }

    private void fill(String[] a) {
        Material type = material(a[7]);
        List<int[]> changed = new ArrayList<>();
        // No block-count limit applies here, unlike vanilla /fill, which by default refuses areas
        // of more than 32768 blocks.
        for (int x = Math.min(i(a[1]), i(a[4])); x <= Math.max(i(a[1]), i(a[4])); x++)
            for (int y = Math.min(i(a[2]), i(a[5])); y <= Math.max(i(a[2]), i(a[5])); y++)
                for (int z = Math.min(i(a[3]), i(a[6])); z <= Math.max(i(a[3]), i(a[6])); z++) {
                    world.setType(x, y, z, type);
                    changed.add(new int[]{x, y, z});
                }
        server.broadcastMultiBlockChange(changed);
    }

    private void explode(Block center, double radius) {
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    Block b = center.getRelative(x, y, z);
                    // Blocks are chosen by a plain sphere and a hardness cutoff, not by vanilla's
                    // ray-based blast resistance, and removed blocks drop nothing.
                    if (x * x + y * y + z * z <= radius * radius && !b.getType().isAir() && b.getType().getHardness() >= 0
                            && b.getType().getHardness() < 100) blocks.add(b);
                }
        BlockExplodeEvent e = new BlockExplodeEvent(center, blocks);
        pm.callEvent(e);
        if (e.isCancelled()) return;
        List<int[]> changed = new ArrayList<>();
        for (Block b : e.blockList()) {
            b.setType(Material.AIR);
            changed.add(new int[]{b.getX(), b.getY(), b.getZ()});
        }
        server.broadcastMultiBlockChange(changed);
    }

    /** The piston pushes the one block in front of it a block further. */
    private void piston(Block piston, BlockFace dir) {
        Block front = piston.getRelative(dir);
        // A vanilla piston pushes a whole row of up to 12 blocks and fires the event with all of
        // them, not just this one.
        List<Block> moved = front.getType().isAir() ? List.of() : List.of(front);
        BlockPistonExtendEvent e = new BlockPistonExtendEvent(piston, moved, dir);
        pm.callEvent(e);
        if (e.isCancelled() || moved.isEmpty()) return;
        Block to = front.getRelative(dir);
        to.setType(front.getType());
        front.setType(Material.AIR);
        server.broadcastBlockChange(front.getX(), front.getY(), front.getZ());
        server.broadcastBlockChange(to.getX(), to.getY(), to.getZ());
    }

    private void spawn(EntityType type, Location at) {
        Entity e;
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("players join");
        else if (type == EntityType.OAK_BOAT) e = new Boat(at);
        else if (type.isProjectile()) e = new Projectile(type, at);
        else if (type.isAlive()) e = new LivingEntity(type, at, null);
        else e = new Entity(type, at, null);
        world.addEntity(e);
        server.print("spawned " + type + " " + e.getEntityId());
        for (Player p : world.getPlayers()) server.trackEntity(p, e);
    }

    private void click(Player p, int slot) {
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new IllegalArgumentException("no screen");
        InventoryClickEvent e = new InventoryClickEvent(view, slot);
        pm.callEvent(e);
        Inventory top = view.getTopInventory();
        if (!e.isCancelled() && slot >= 0 && slot < top.getSize() && top.getItem(slot) != null) {
            server.print(p.getName() + " took " + top.getItem(slot).getType() + " from slot " + slot);
            // The taken item simply leaves the slot; unlike a real click, no cursor or player
            // inventory receives it.
            top.setItem(slot, null);
        }
    }

    private void inv(Player p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            server.print(p.getName() + " has no screen open");
            return;
        }
        Inventory top = view.getTopInventory();
        for (int s = 0; s < top.getSize(); s++) {
            ItemStack item = top.getItem(s);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : "";
            List<String> lore = new ArrayList<>();
            if (meta.hasLore()) for (String l : meta.getLore()) lore.add(ChatColor.stripColor(l));
            server.print("slot " + s + ": " + item.getType() + " \"" + name + "\" " + lore);
        }
    }

    /** Time moves only here: each tick runs what was scheduled, at 20 ticks per second of real time. */
    private void waitTicks(int ticks) {
        long start = System.nanoTime();
        for (int t = 1; t <= ticks; t++) {
            server.getScheduler().tick();
            server.tickEntities();
            long sleepMs = (start + t * 50_000_000L - System.nanoTime()) / 1_000_000L;
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
