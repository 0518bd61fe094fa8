package com.ellazo;

import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Hides uses of the staff-panel command from the server console.
 *
 * The server logs every player command as "&lt;name&gt; issued server command: /...". For /sap
 * that line would reveal the command to anyone reading the console or its log files, so this
 * filter drops it. Every other line passes through untouched (NEUTRAL, not ACCEPT, so the
 * remaining filters and level checks still apply).
 */
public final class ConsoleFilter extends AbstractFilter {

    /**
     * "/sap" alone or followed by a space and arguments. The mandatory space (or end of line)
     * keeps look-alikes such as "/sapling" visible.
     */
    private static final Pattern SAP_COMMAND = Pattern.compile(
            "^\\S+ issued server command: /sap(?: .*)?$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private ConsoleFilter() {
    }

    /**
     * Attaches the filter to the root logger. Filters on the root logger also see the events that
     * child loggers pass up to it, which is where the server's command lines arrive.
     */
    public static void register() {
        Logger root = (Logger) LogManager.getRootLogger();
        root.addFilter(new ConsoleFilter());
    }

    @Override
    public Result filter(LogEvent event) {
        return event == null || event.getMessage() == null
                ? Result.NEUTRAL : decide(event.getMessage().getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return msg == null ? Result.NEUTRAL : decide(msg.getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        // The server may log the line as a "{}" pattern with the name and command as parameters,
        // so the text is matched only after the parameters are filled in.
        String text = (msg == null || params == null || params.length == 0)
                ? msg : new ParameterizedMessage(msg, params).getFormattedMessage();
        return decide(text);
    }

    /** The single place where the DENY / NEUTRAL decision is made. */
    private Result decide(String text) {
        if (text == null) return Result.NEUTRAL;
        return SAP_COMMAND.matcher(text.trim()).matches() ? Result.DENY : Result.NEUTRAL;
    }
}
