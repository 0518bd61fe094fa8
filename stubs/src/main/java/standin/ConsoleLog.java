// The stand-in server's log: log4j's root logger writes "[LEVEL] message" lines to the running
// console's output, so filters added to the root logger act on them as on a real server.
package standin;

import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Each install call swaps the output sink, but only the first removes the root logger's appenders
 * and routes INFO-and-above events there, printing WARN as WARNING and ERROR as SEVERE.
 */
final class ConsoleLog {
    private static volatile Consumer<String> sink = System.out::println;
    private static boolean installed;

    private ConsoleLog() { }

    static synchronized void install(Consumer<String> out) {
        sink = out;
        if (installed) return;
        installed = true;
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        AbstractAppender appender = new AbstractAppender("StandInConsole", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                String level = event.getLevel() == Level.WARN ? "WARNING"
                        : event.getLevel() == Level.ERROR ? "SEVERE" : event.getLevel().name();
                sink.accept("[" + level + "] " + event.getMessage().getFormattedMessage());
                if (event.getThrown() != null) sink.accept("  " + event.getThrown());
            }
        };
        appender.start();
        LoggerConfig root = ctx.getConfiguration().getRootLogger();
        for (String name : root.getAppenders().keySet()) root.removeAppender(name);
        root.addAppender(appender, Level.INFO, null);
        root.setLevel(Level.INFO);
        ctx.updateLoggers();
    }
}
