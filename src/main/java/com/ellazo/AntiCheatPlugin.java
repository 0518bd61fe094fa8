/*
 * Boots the anti-cheat plugin and routes its commands. onEnable registers the console filter,
 * stores the static instance, saves the default config, builds the player-data and violation
 * managers, wires every check as a Bukkit listener or ProtocolLib packet listener, and then
 * registers the staff panel. Three tasks are deferred to the first server tick: the PacketEvents
 * ESP bridges with AntiESPCheck, the anti-freecam bridge, and the toggle GUI, whose callbacks
 * reach the checks through the fields set earlier. Because of that deferral, checkToggleGUI and
 * antiESPCheck stay null until the tasks run, and onCommand and the accessors must cope with that.
 */
package com.ellazo;

import com.ellazo.checks.AntiBlockEntityESPPacketBridge;
import com.ellazo.checks.AntiESPCheck;
import com.ellazo.checks.AntiEntityESPPacketBridge;
import com.ellazo.checks.AntiFreecamPacketBridge;
import com.ellazo.checks.AntiKnockbackCheck;
import com.ellazo.checks.AntiXRayCheck;
import com.ellazo.checks.BadPacketCheck;
import com.ellazo.checks.BoatFlyCheck;
import com.ellazo.checks.CriticalsCheck;
import com.ellazo.checks.FastBreakCheck;
import com.ellazo.checks.FlightCheck;
import com.ellazo.checks.JesusCheck;
import com.ellazo.checks.KillAuraCheck;
import com.ellazo.checks.NoFallCheck;
import com.ellazo.checks.ReachCheck;
import com.ellazo.checks.ScaffoldCheck;
import com.ellazo.checks.SpeedCheck;
import com.ellazo.checks.TimerCheck;
import com.ellazo.data.PlayerDataManager;
import com.ellazo.manager.ViolationManager;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * QuantumAC — Main plugin entry point.
 *
 * Lifecycle:
 *   onEnable()  → save config, init managers, register ProtocolLib packet
 *                 listeners, Bukkit events and the staff panel.
 *   onDisable() → logs shutdown.
 *
 * Checks live in com.ellazo.checks.*; packet-based ones are registered
 * via ProtocolManager.addPacketListener().
 */
public class AntiCheatPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static AntiCheatPlugin instance;

    /**
     * Each check is kept in a field so the toggle GUI callbacks, built a tick later, can call
     * setEnabled on the same instance that is registered.
     */
    private PlayerDataManager      playerDataManager;
    private ViolationManager       violationManager;
    /**
     * Null until the deferred registerGui task has run.
     */
    private CheckToggleGUI         checkToggleGUI;
    private FlightCheck            flightCheck;
    private SpeedCheck             speedCheck;
    private KillAuraCheck          killAuraCheck;
    private NoFallCheck            noFallCheck;
    private BoatFlyCheck           boatFlyCheck;
    private CriticalsCheck         criticalsCheck;
    private FastBreakCheck         fastBreakCheck;
    /**
     * Assigned in the deferred tryRegisterESP task, not in registerChecks, so it is null during
     * onEnable.
     */
    private AntiESPCheck           antiESPCheck;
    private AntiKnockbackCheck     antiKnockbackCheck;
    private JesusCheck             jesusCheck;
    private ReachCheck             reachCheck;
    private ScaffoldCheck          scaffoldCheck;
    private BadPacketCheck         badPacketCheck;
    private TimerCheck             timerCheck;

    private SAPanel saPanel;

    @Override
    public void onEnable() {
        ConsoleFilter.register();
        // Stored before any manager or check is constructed, so code run during the remaining
        // enable steps can already use getInstance.
        instance = this;

        // Writes the bundled config only when none exists on disk; the checks and GUI entries read
        // their enabled keys from it.
        saveDefaultConfig();

        playerDataManager = new PlayerDataManager();
        // Both managers are created before registerChecks, so they are already set when the check
        // constructors receive this plugin.
        violationManager  = new ViolationManager(this);

        registerChecks();

        saPanel = new SAPanel(this);
        // The staff panel is a Bukkit listener, and onCommand delegates /sap to it.
        getServer().getPluginManager().registerEvents(saPanel, this);

        getLogger().info("QuantumAC enabled — protecting your server.");
    }

    @Override
    public void onDisable() {
        getLogger().info("QuantumAC disabled.");
    }

    // -------------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------------

    private void registerChecks() {
        PluginManager       pm              = getServer().getPluginManager();
        // Packet-based checks go through ProtocolLib here, while the ESP and freecam bridges use
        // PacketEvents and are only built when that plugin is present.
        ProtocolManager     protocolManager = ProtocolLibrary.getProtocolManager();

        // Bukkit event-based checks
        flightCheck = new FlightCheck(this);
        pm.registerEvents(flightCheck, this);

        // ProtocolLib packet-based: KillAura
        killAuraCheck = new KillAuraCheck(this);
        protocolManager.addPacketListener(killAuraCheck);

        speedCheck = new SpeedCheck(this);
        pm.registerEvents(speedCheck, this);

        // PlayerListener receives the speedCheck instance, so it has to be constructed after the
        // line above.
        pm.registerEvents(new PlayerListener(this, speedCheck), this);

        noFallCheck = new NoFallCheck(this);
        pm.registerEvents(noFallCheck, this);

        boatFlyCheck = new BoatFlyCheck(this);
        pm.registerEvents(boatFlyCheck, this);

        criticalsCheck = new CriticalsCheck(this);
        pm.registerEvents(criticalsCheck, this);

        fastBreakCheck = new FastBreakCheck(this);
        pm.registerEvents(fastBreakCheck, this);

        antiKnockbackCheck = new AntiKnockbackCheck(this);
        pm.registerEvents(antiKnockbackCheck, this);

        jesusCheck = new JesusCheck(this);
        pm.registerEvents(jesusCheck, this);

        reachCheck = new ReachCheck(this);
        pm.registerEvents(reachCheck, this);

        scaffoldCheck = new ScaffoldCheck(this);
        pm.registerEvents(scaffoldCheck, this);

        badPacketCheck = new BadPacketCheck(this);
        pm.registerEvents(badPacketCheck, this);

        // Reads its own antixray.enabled; it has no toggle entry.
        pm.registerEvents(new AntiXRayCheck(this), this);

        timerCheck = new TimerCheck(this);
        // TimerCheck is registered twice, as a packet listener here and as a Bukkit event listener
        // on the next line.
        protocolManager.addPacketListener(timerCheck);
        pm.registerEvents(timerCheck, this);

        // PacketEvents ESP bridges — deferred to the first server tick
        Bukkit.getScheduler().runTask(this, () -> tryRegisterESP(pm));

        // Freecam bridge — same timing as ESP bridges
        Bukkit.getScheduler().runTask(this, () -> tryRegisterFreecamBridge(pm));

        // GUI after the ESP task so the AntiESP toggle binds to the created instance
        Bukkit.getScheduler().runTask(this, () -> registerGui(pm));

        // This is logged before the three deferred tasks run, so the bridges and GUI are not
        // registered yet at this point.
        getLogger().info("QuantumAC: All checks registered.");
    }

    private void registerGui(PluginManager pm) {
        // Each entry takes an id, a display name, an icon, the config path of its enabled flag and
        // a callback that pushes the new state into the live check. The AntiESP entry uses the
        // top-level antiesp.enabled path instead of a checks.* key.
        checkToggleGUI = new CheckToggleGUI(this, List.of(
                new CheckToggleGUI.CheckEntry("flight",      "Flight Check",      Material.FEATHER,
                        "checks.flight.enabled",      enabled -> flightCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("speed",       "Speed Check",       Material.RABBIT_FOOT,
                        "checks.speed.enabled",       enabled -> speedCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("killaura",    "KillAura Check",    Material.DIAMOND_SWORD,
                        "checks.killaura.enabled",    enabled -> killAuraCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("nofall",      "NoFall Check",      Material.LEATHER_BOOTS,
                        "checks.nofall.enabled",      enabled -> noFallCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("boatfly",     "BoatFly Check",     Material.OAK_BOAT,
                        "checks.boatfly.enabled",     enabled -> boatFlyCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("criticals",   "Criticals Check",   Material.BLAZE_ROD,
                        "checks.criticals.enabled",   enabled -> criticalsCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("fastbreak",   "FastBreak Check",   Material.DIAMOND_PICKAXE,
                        "checks.fastbreak.enabled",   enabled -> fastBreakCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("antiesp",     "AntiESP",            Material.ENDER_EYE,
                        "antiesp.enabled",            enabled -> {
                            // The field is read when the toggle fires rather than when the entry
                            // is built; the null check covers a toggle made while antiESPCheck has
                            // not been assigned.
                            if (antiESPCheck != null) antiESPCheck.setEnabled(enabled);
                        }),
                new CheckToggleGUI.CheckEntry("antiknockback","AntiKnockback Check", Material.SHIELD,
                        "checks.antiknockback.enabled", enabled -> antiKnockbackCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("jesus",        "Jesus Check",        Material.WATER_BUCKET,
                        "checks.jesus.enabled",          enabled -> jesusCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("reach",        "Reach Check",        Material.FISHING_ROD,
                        "checks.reach.enabled",          enabled -> reachCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("scaffold",     "Scaffold Check",     Material.SCAFFOLDING,
                        "checks.scaffold.enabled",       enabled -> scaffoldCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("badpacket",    "BadPacket Check",    Material.COMMAND_BLOCK,
                        "checks.badpacket.enabled",      enabled -> badPacketCheck.setEnabled(enabled)),
                new CheckToggleGUI.CheckEntry("timer",        "Timer Check",        Material.CLOCK,
                        "checks.timer.enabled",           enabled -> timerCheck.setEnabled(enabled))
        ));
        pm.registerEvents(checkToggleGUI, this);
        getLogger().info("QuantumAC: Check toggle GUI registered.");
    }

    /**
     * AntiESPCheck is always created, with null bridges when PacketEvents is missing or bridge
     * setup fails.
     */
    private void tryRegisterESP(PluginManager pm) {
        // Two separate bridges, only created when PacketEvents is present:
        //  - AntiEntityESPPacketBridge for entities.
        //  - AntiBlockEntityESPPacketBridge for block entities (containers, ender chests).
        AntiEntityESPPacketBridge       entityBridge      = null;
        AntiBlockEntityESPPacketBridge  blockEntityBridge = null;
        if (pm.getPlugin("packetevents") != null) {
            try {
                entityBridge      = new AntiEntityESPPacketBridge(this);
                blockEntityBridge = new AntiBlockEntityESPPacketBridge(this);
                // Only the entity bridge is registered here, because the block-entity bridge
                // constructor registers itself with PacketEvents and Bukkit and registers every
                // online player on its own.
                pm.registerEvents(entityBridge, this);
                getLogger().info("[QuantumAC] Entity & BlockEntity ESP packet bridges active.");
            } catch (Exception e) {
                getLogger().warning("[QuantumAC] ESP PacketBridges failed: " + e.getMessage());
                // If either constructor throws, both bridges are dropped, so AntiESPCheck never
                // runs with only one of them.
                entityBridge      = null;
                blockEntityBridge = null;
            }
        } else {
            getLogger().info("[QuantumAC] PacketEvents not found — ESP packet bridges disabled.");
        }

        // AntiESPCheck is wired with whichever bridges were successfully created.
        antiESPCheck = new AntiESPCheck(this, entityBridge, blockEntityBridge);
        pm.registerEvents(antiESPCheck, this);

        // Cross-wire: lets the block-entity bridge delegate chunk hiding to AntiESPCheck.
        if (blockEntityBridge != null) {
            // With this link set, the block-entity bridge hands each player chunk load to
            // AntiESPCheck.hideBlockEntitiesInChunk; without it, the bridge replaces every
            // container and ender chest in the chunk with ghost stone.
            blockEntityBridge.setAntiESPCheck(antiESPCheck);
        }
    }

    private void tryRegisterFreecamBridge(PluginManager pm) {
        // The same presence check as tryRegisterESP; without PacketEvents, no anti-freecam
        // listener is registered at all.
        if (pm.getPlugin("packetevents") == null) {
            getLogger().info("[QuantumAC] PacketEvents not found — Anti-Freecam disabled.");
            return;
        }
        try {
            // The bridge is not kept in a field; it is reachable only through its listener
            // registration.
            AntiFreecamPacketBridge bridge = new AntiFreecamPacketBridge(this);
            pm.registerEvents(bridge, this);
            getLogger().info("[QuantumAC] PacketEvents Anti-Freecam active.");
        } catch (Exception e) {
            getLogger().warning("[QuantumAC] Failed to register Anti-Freecam: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Command: /quantumac checks  |  /sap (staff panel)
    // -------------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName is the registered command name rather than the typed alias, so aliases reach the
        // same branches.
        String cmdName = command.getName().toLowerCase();

        if (sender instanceof Player player) {
            if (cmdName.equals("sap")) {
                // Players without panel access get an unknown-command reply instead of a
                // permission message.
                if (!saPanel.hasAccess(player)) {
                    player.sendMessage(ChatColor.RED + "Unknown command. Type \"/help\" for help.");
                    return true;
                }
                saPanel.open(player);
                return true;
            }
            // Returning false lets Bukkit print the usage text for any other command routed to
            // this plugin.
            if (!cmdName.equals("quantumac")) return false;

            if (args.length == 0) {
                player.sendMessage(ChatColor.GOLD + "QuantumAC commands: /quantumac checks");
                return true;
            }
            // Subcommands are matched case-insensitively, so "/quantumac CHECKS" also opens the
            // GUI.
            switch (args[0].toLowerCase()) {
                case "checks" -> {
                    if (!player.hasPermission("quantumac.admin")) {
                        player.sendMessage(ChatColor.RED + "No permission.");
                        return true;
                    }
                    CheckToggleGUI gui = getCheckToggleGUI();
                    // The GUI is null until the first server tick has run registerGui; before
                    // that, the command silently does nothing.
                    if (gui != null) gui.open(player);
                }
                default -> player.sendMessage(ChatColor.RED + "Unknown subcommand. Type /quantumac for help.");
            }
        } else {
            sender.sendMessage(ChatColor.RED + "This command must be run as a player.");
        }
        // Every path except the one for a foreign command name returns true, including the reply
        // to non-player senders.
        return true;
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public static AntiCheatPlugin getInstance()             { return instance; }
    public PlayerDataManager      getPlayerDataManager()     { return playerDataManager; }
    public ViolationManager       getViolationManager()      { return violationManager; }
    /**
     * Returns null until the deferred GUI task has run.
     */
    public CheckToggleGUI         getCheckToggleGUI()        { return checkToggleGUI; }
    /**
     * Returns null until the deferred ESP task has run.
     */
    public AntiESPCheck           getAntiESPCheck()          { return antiESPCheck; }
    public TimerCheck             getTimerCheck()            { return timerCheck; }
    public SAPanel                getSaPanel()               { return saPanel; }
}
