/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
