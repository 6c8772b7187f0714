// Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, run by the executor set on it.
package org.bukkit.command;

public class PluginCommand extends Command {
    private TabExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    /**
     * Null until set, unlike Bukkit, where the executor defaults to the owning plug-in.
     */
    public TabExecutor getExecutor() {
        return executor;
    }
}
