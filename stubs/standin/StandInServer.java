// Stand-in for a Bukkit server: loads the plug-in that plugin.yml names, enables it, then runs console
// lines ("join NAME", "op NAME", "NAME /COMMAND ARG...", "console /COMMAND ARG..."). What a sender is
// told is printed as "[NAME] text". At the input's end it waits for the plug-in's async tasks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<String, Sender> online = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Sender console = new Sender("console");
    // Runs async tasks one at a time, in the order they came
    private final ExecutorService async = Executors.newSingleThreadExecutor();

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.console(line);
        }
        server.stop();
    }

    public void start() throws Exception {
        pluginsFolder.mkdirs();
        Map<String, Object> description;
        try (InputStream in = getClass().getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put((String) command, new PluginCommand((String) command));
        }
        // Log lines go to the same output as the replies, as on a server's console
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + ": [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), logger, commands);
        plugin.onEnable();
    }

    public void console(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words[0].equals("join")) {
            Sender player = online.computeIfAbsent(words[1], OnlinePlayer::new);
            for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
                handler.getKey().invoke(handler.getValue(), new PlayerJoinEvent((Player) player));
            }
        } else if (words[0].equals("op")) {
            operators.add(words[1]);
        } else {
            Sender sender = words[0].equals("console") ? console : online.get(words[0]);
            String label = words.length > 1 ? words[1].substring(1) : "";
            PluginCommand command = commands.get(label);
            if (sender == null) {
                out.println(words[0] + " is not online.");
            } else if (command == null) {
                sender.sendMessage("Unknown command: " + label);
            } else {
                command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 2, words.length));
            }
        }
    }

    // Lets the async tasks that are queued or running end before the server does
    public void stop() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // Tasks here run one after another on a single thread, where Bukkit may run async tasks
        // side by side, so this server never shows two at once.
        async.execute(task);
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    private class Sender implements CommandSender {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        // The console and operators have every permission, other players none
        @Override
        public boolean hasPermission(String permission) {
            // Bukkit instead grants a permission by its plugin.yml default, which can give it to
            // players who are not operators.
            return this == console || operators.contains(name);
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class OnlinePlayer extends Sender implements Player {
        OnlinePlayer(String name) {
            super(name);
        }
    }
}
