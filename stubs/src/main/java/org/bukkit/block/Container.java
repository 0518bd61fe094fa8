// Stand-in for the Bukkit API's Container: the state of a block that holds items.
package org.bukkit.block;

public class Container extends BlockState {
    public Container(Block block) { super(block); }
}
