// Stand-in for a Paper server: loads plug-in jars and drives them from console lines.
package standin;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    record Place(int view, int send) implements World {
        public int getViewDistance() { return view; }

        public int getSendViewDistance() { return send; }
    }

    final class Person implements Player {
        final String name;
        final UUID id = UUID.randomUUID();
        final int client;
        World world;
        int send = -1;
        boolean online = true;

        Person(String name, World world, int client) {
            this.name = name;
            this.world = world;
            this.client = client;
        }

        public World getWorld() { return world; }

        public UUID getUniqueId() { return id; }

        public boolean isOnline() { return online; }

        public int getClientViewDistance() { return client; }

        // -1 while the player has no setting of their own.
        public int getSendViewDistance() { return send; }

        public void setSendViewDistance(int viewDistance) {
            send = viewDistance;
            out.println(name + " send view distance " + viewDistance);
        }
    }

    static final class Task implements BukkitTask {
        final Runnable run;
        final long period;
        long due;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    record Handler(Listener listener, Method method) {}

    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Person> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new LinkedHashMap<>();
    private final Map<String, String> usages = new LinkedHashMap<>();
    private long ticks;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        console = out::println;
        worlds.put("world", new Place(10, -1));
    }

    /** Loads a plug-in's jar or class folder, as named by its plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()},
            getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
            .getConstructor().newInstance();
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }
        };
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        var declared = (Map<String, Map<String, String>>) description.get("commands");
        for (var command : declared.entrySet()) {
            commands.put(command.getKey(), plugin);
            usages.put(command.getKey(), command.getValue().get("usage"));
        }
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Runs one console line; the README lists them. */
    public void run(String line) throws Exception {
        String[] word = line.trim().split("\\s+");
        switch (word[0]) {
        case "world":
            worlds.put(word[1], new Place(Integer.parseInt(word[2]), Integer.parseInt(word[3])));
            break;
        case "join":
            Person joined = new Person(word[1], world(word[2]), Integer.parseInt(word[3]));
            players.put(word[1], joined);
            fire(new PlayerJoinEvent(joined));
            break;
        case "set":
            player(word[1]).setSendViewDistance(Integer.parseInt(word[2]));
            break;
        case "move":
            Person moved = player(word[1]);
            moved.world = world(word[2]);
            fire(new PlayerChangedWorldEvent(moved));
            break;
        case "quit":
            Person left = player(word[1]);
            fire(new PlayerQuitEvent(left));
            players.remove(word[1]);
            left.online = false;
            break;
        case "tick":
            for (int count = word.length > 2 ? Integer.parseInt(word[2]) : 1; count > 0; count--)
                tick(Double.parseDouble(word[1]));
            break;
        case "stop":
            // Unlike Paper, which cancels a disabled plug-in's tasks and unregisters its
            // listeners, stop here only calls onDisable, so timers and handlers stay in place and
            // any later ticks and events still reach them.
            for (JavaPlugin plugin : plugins)
                plugin.onDisable();
            plugins.clear();
            break;
        default:
            JavaPlugin plugin = commands.get(word[0]);
            if (plugin == null)
                out.println("Unknown command: " + word[0]);
            else if (!plugin.onCommand(console, new Command() {}, word[0],
                    Arrays.copyOfRange(word, 1, word.length)))
                out.println(usages.get(word[0]).replace("<command>", word[0]));
        }
    }

    private World world(String name) {
        return Objects.requireNonNull(worlds.get(name), "no world " + name);
    }

    private Person player(String name) {
        return Objects.requireNonNull(players.get(name), "no player " + name);
    }

    // A tick runs the tasks that are due, then tells the listeners how long it took.
    private void tick(double duration) throws Exception {
        ticks++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > ticks)
                continue;
            task.run.run();
            if (task.period > 0)
                task.due += task.period;
            else
                tasks.remove(task);
        }
        fire(new ServerTickEndEvent(duration));
    }

    private void fire(Object event) throws Exception {
        for (EventPriority priority : EventPriority.values())
            for (Handler handler : handlers)
                if (handler.method.getAnnotation(EventHandler.class).priority() == priority &&
                        handler.method.getParameterTypes()[0].isInstance(event))
                    handler.method.invoke(handler.listener, event);
    }

    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    public Player getPlayer(UUID id) {
        for (Person player : players.values())
            if (player.id.equals(id))
                return player;
        return null;
    }

    public PluginManager getPluginManager() { return this; }

    public BukkitScheduler getScheduler() { return this; }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, inherited ones included; Bukkit's registration also takes
        // the non-public handler methods the listener class declares. The plugin argument is
        // ignored here, whereas Bukkit rejects a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class))
                handlers.add(new Handler(listener, method));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task timer = new Task(task, ticks + delay, period);
        tasks.add(timer);
        return timer;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** Loads plugins/*.jar from the working folder, then reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.load(jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line = "";
        while (!line.equals("stop")) {
            line = Objects.requireNonNullElse(in.readLine(), "stop").trim();
            try {
                server.run(line);
            } catch (Exception ex) {
                System.out.println("Error: " + ex);
            }
        }
    }
}
