// Stand-in for the Bukkit API's Event: the base of every event the server dispatches.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
