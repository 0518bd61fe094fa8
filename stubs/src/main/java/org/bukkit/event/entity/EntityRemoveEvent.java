// Stand-in for the Paper API's EntityRemoveEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRemoveEvent extends Event {
    public enum Cause { DEATH, DISCARD, DESPAWN, PLUGIN }

    private final Entity entity;
    private final Cause cause;

    public EntityRemoveEvent(Entity entity, Cause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() { return entity; }
    public Cause getCause() { return cause; }
}
