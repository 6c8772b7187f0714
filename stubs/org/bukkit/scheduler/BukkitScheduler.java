// Stand-in for Bukkit's BukkitScheduler: runs a plug-in's task off the server thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
