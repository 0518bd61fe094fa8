// Stand-in for the plug-in entries of the libraries the server carries itself (ProtocolLib,
// packetevents), so that getPlugin(name) finds them.
package standin;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;

final class LibraryPlugin implements Plugin {
    private final String name;
    private final Server server;
    private final Logger logger;

    LibraryPlugin(String name, Server server) {
        this.name = name;
        this.server = server;
        this.logger = new PluginLogger(name);
    }

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return true; }
}
