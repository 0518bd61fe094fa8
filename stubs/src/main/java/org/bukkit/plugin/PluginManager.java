// Stand-in for the Bukkit API's PluginManager: the plug-in list and event dispatch to @EventHandler
// methods by parameter type, in priority order, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, eh, plugin));
        }
    }

    /**
     * As in Bukkit, a handler hears the events of one handler list: an event class has its own list,
     * except EntityDamageByEntityEvent, which declares none and so shares EntityDamageEvent's. A
     * PlayerMoveEvent handler therefore does not hear teleports.
     */
    private static Class<?> listOwner(Class<?> type) {
        return type == EntityDamageByEntityEvent.class ? EntityDamageEvent.class : type;
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            Class<?> type = h.method.getParameterTypes()[0];
            // Bukkit's executors also skip events of the shared list that are not of their type.
            if (listOwner(type) == listOwner(event.getClass()) && type.isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing(h -> h.annotation.priority()));
        for (Handler h : matching) {
            if (h.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
