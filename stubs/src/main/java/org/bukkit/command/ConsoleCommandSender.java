// Stand-in for the Bukkit API's ConsoleCommandSender: the server console, which has every permission.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender { }
