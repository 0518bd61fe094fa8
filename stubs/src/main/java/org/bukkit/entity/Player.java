// Stand-in for the Bukkit API's Player: a connected player with permissions, movement state, ping,
// hidden entities and what its client has been sent (chunks, block changes, spawned entities).
package org.bukkit.entity;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.github.retrooper.packetevents.protocol.world.chunk.Column;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, Audience {
    private final String name;
    private final Server server;
    private final Map<String, Boolean> permissions;
    private boolean online = true;
    private int ping;
    private boolean sprinting, sneaking, flying, allowFlight;
    private final Set<Integer> hiddenEntities = new HashSet<>();

    /** Entity ids the server tracks for this player, and what the client actually received. */
    public final Set<Integer> trackedEntities = new HashSet<>();
    public final Set<Integer> clientEntities = new HashSet<>();
    public final Map<Long, Column> clientChunks = new HashMap<>();

    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        this.server = server;
        this.name = name;
        this.permissions = server.permissionsOf(getUniqueId());
    }

    @Override
    public String getName() { return name; }
    @Override
    public double getEyeHeight() { return 1.62; }
    @Override
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }
    /**
     * Returns the server's view distance, unlike Bukkit, which gives the distance the client
     * itself reports.
     */
    public int getClientViewDistance() { return server.getViewDistance(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean v) { sneaking = v; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean v) { flying = v; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean v) { allowFlight = v; }
    public void setOnGround(boolean v) { onGround = v; }
    public boolean isOp() { return Boolean.TRUE.equals(permissions.get("*op")); }
    public void setOp(boolean op) { permissions.put("*op", op); }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }

    /** An explicit permission wins; otherwise the default plugin.yml gives the node (op when unknown). */
    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node.toLowerCase());
        if (explicit != null) return explicit;
        boolean op = isOp();
        String def = server.getPermissionDefault(node);
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) { server.print(name + " <- " + ChatColor.stripColor(message)); }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Whether the chunk lies within this player's view distance. */
    public boolean canSeeChunk(int cx, int cz) {
        Location l = getLocation();
        int vd = getClientViewDistance();
        return Math.abs((l.getBlockX() >> 4) - cx) <= vd && Math.abs((l.getBlockZ() >> 4) - cz) <= vd;
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        leaveVehicle();
        server.movePlayer(this, event.getTo());
        setFallDistance(0);
        server.print(name + " teleported to " + event.getTo() + " (" + cause + ")");
        return true;
    }

    /**
     * The plugin argument is ignored, so one showEntity call undoes hides from every plugin,
     * unlike Bukkit, which keeps an entity hidden until each plugin that hid it shows it again.
     */
    public void hideEntity(Plugin plugin, Entity entity) {
        if (!hiddenEntities.add(entity.getEntityId())) return;
        if (trackedEntities.remove(entity.getEntityId())) server.sendRemoveEntity(this, entity);
    }

    public void showEntity(Plugin plugin, Entity entity) {
        if (!hiddenEntities.remove(entity.getEntityId())) return;
        server.trackEntity(this, entity);
    }

    public boolean canSee(Entity entity) { return !hiddenEntities.contains(entity.getEntityId()); }

    public void sendBlockChange(Location loc, BlockData data) {
        server.sendBlockChange(this, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), data.getMaterial());
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        String title = inv.title();
        openView = new InventoryView(inv, this, title);
        server.print(name + " opened \"" + ChatColor.stripColor(title) + "\" (" + inv.getSize() + " slots)");
        return openView;
    }

    public void kick(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        server.print(name + " kicked: " + text);
        server.disconnect(this);
    }

    public void ban(String reason, Duration duration, String source, boolean kickPlayer) {
        server.ban(getUniqueId(), reason);
        server.print(name + " banned: " + reason + (duration == null ? " (permanent)" : " (" + duration.toDays() + " days)"));
        if (kickPlayer && online) server.disconnect(this);
    }

    public List<Entity> nearbyTracked() {
        return getNearbyEntities(server.getViewDistance() * 16.0, 384, server.getViewDistance() * 16.0);
    }

    @Override
    public String toString() { return name; }
}
