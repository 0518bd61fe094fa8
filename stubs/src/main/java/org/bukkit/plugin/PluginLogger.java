// Stand-in for the Bukkit API's PluginLogger: prefixes the plug-in's name, fills in {0} parameters
// and hands each record to the server's log4j log.
package org.bukkit.plugin;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;

public class PluginLogger extends Logger {
    private static final org.apache.logging.log4j.Logger SERVER_LOG = LogManager.getLogger("Minecraft");
    private final String prefix;

    /**
     * Takes the plug-in's name, while Bukkit's PluginLogger constructor takes the Plugin itself.
     */
    public PluginLogger(String pluginName) {
        super(pluginName, null);
        this.prefix = "[" + pluginName + "] ";
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        String msg = record.getMessage();
        if (record.getParameters() != null && record.getParameters().length > 0) {
            msg = MessageFormat.format(msg, record.getParameters());
        }
        int v = record.getLevel().intValue();
        org.apache.logging.log4j.Level level = v >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                : v >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                : org.apache.logging.log4j.Level.INFO;
        SERVER_LOG.log(level, prefix + msg, record.getThrown());
    }
}
