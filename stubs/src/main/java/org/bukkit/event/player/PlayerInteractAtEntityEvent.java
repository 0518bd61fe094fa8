// Stand-in for the Bukkit API's PlayerInteractAtEntityEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private final Vector position;

    public PlayerInteractAtEntityEvent(Player player, Entity clicked, Vector position) {
        super(player, clicked);
        this.position = position;
    }

    public Vector getClickedPosition() { return position.clone(); }
}
