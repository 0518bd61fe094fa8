// Stand-in for the Bukkit API's EnderChest block state.
package org.bukkit.block;

public class EnderChest extends BlockState {
    public EnderChest(Block block) { super(block); }
}
