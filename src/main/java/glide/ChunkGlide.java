/*
 * Couples Paper server events to Controller: each tick end feeds its duration into Controller's
 * 100-tick window, and a timer every 20 ticks walks the per-player states in rotation order. For
 * each player it asks that player's State for the next send view distance and writes it to the
 * player. Join, quit and world-change events create and drop those states, and restore clears the
 * applied caps before emptying the map. The paused flag stops registration and adjustment, but
 * tick sampling continues and only the policy update is held back.
 */
package glide;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ChunkGlide's Bukkit adapter. It translates Paper events into calls on the
 * server-independent controller logic.
 */
public final class ChunkGlide extends JavaPlugin implements Listener {
    // Policy and tick history live together because both are reported by
    // status output and reset together on pause, resume, and disable.
    private Controller controller = new Controller();
    /**
     * When true, players are neither registered nor adjusted, and finished tick windows do not
     * change the penalty.
     */
    private boolean paused;

    private static int read(YamlConfiguration config, String path,
            int minimum, int maximum) {
        int value = config.getInt(path);
        // getInt gives a default for a missing or non-integer key, so isInt is checked as well;
        // for example, 40 for minimum-distance fails the range 2 to 32.
        if (!config.isInt(path) || value < minimum || value > maximum)
            throw new IllegalArgumentException(
                path + " must be " + minimum + " to " + maximum);
        return value;
    }

    private boolean settings() {
        try {
            YamlConfiguration source = new YamlConfiguration();
            source.load(new File(getDataFolder(), "config.yml"));
            int floor = read(source, "minimum-distance", 2, 32);
            int max = read(source, "max-reduction", 0, 30);
            int budget = read(source, "expansions-per-second", 1, 32);
            if (!source.isBoolean("gradual-joins"))
                throw new IllegalArgumentException(
                    "gradual-joins must be true or false");
            // Commit only after every value validates so a rejected reload
            // cannot partially change active policy.
            controller.policy.floor = floor;
            controller.policy.max = max;
            controller.budget = budget;
            // Lowering max-reduction clamps the live penalty at once, so a penalty of 4 with a new
            // max of 2 becomes 2 rather than waiting for cool windows.
            controller.policy.penalty = Math.min(max, controller.policy.penalty);
            controller.gradual = source.getBoolean("gradual-joins");
            return true;
        } catch (Exception ex) {
            getLogger().warning(
                "Keeping previous settings: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // A config that fails validation at startup leaves the plugin paused, so no caps are
        // applied until resume is issued.
        if (!settings())
            paused = true;
        getServer().getPluginManager().registerEvents(this, this);
        // Players already online are registered without the gradual floor start.
        for (Player player : getServer().getOnlinePlayers())
            register(player, false);
        // Adjust view distances once per second.
        getServer().getScheduler().runTaskTimer(this, this::adjust, 20, 20);
    }

    @Override
    public void onDisable() {
        restore();
    }

    @EventHandler
    public void tick(ServerTickEndEvent event) {
        controller.tick(event.getTickDuration(), !paused);
    }

    private int world(Player player) {
        // Values below 2 mean the send distance is unset; fall back to the
        // world's view distance.
        int world = player.getWorld().getSendViewDistance();
        return world < 2 ? player.getWorld().getViewDistance() : world;
    }

    private int client(Player player) {
        int requested = player.getClientViewDistance();
        // An unset client distance counts as the maximum, so 0 becomes 32, and 48 is capped to 32.
        return requested < 2 ? 32 : Math.min(32, requested);
    }

    private void apply(Player player, Controller.State state, int radius) {
        player.setSendViewDistance(radius);
        // Passing -1 clears the cap, and max stores it as 0, the nothing-applied marker. Every
        // write restarts a two-run cooldown.
        state.applied = Math.max(0, radius);
        state.due = controller.time + 2;
    }

    private void register(Player player, boolean join) {
        if (paused)
            return;
        int world = world(player);
        int personal = player.getSendViewDistance();
        // An unset personal distance is replaced by the world value, so observe sees it equal to
        // world and does not mark the player external.
        if (personal < 2)
            personal = world;
        Controller.State state = new Controller.State(personal);
        controller.states.put(player.getUniqueId(), state);
        int eligible = state.observe(
            personal, world, client(player));
        if (join && controller.gradual && !state.external &&
                eligible > controller.policy.floor) {
            // Start joining players at the floor; later timer runs expand
            // them within the shared budget.
            apply(player, state, controller.policy.floor);
            // The extra run makes the first expansion from the floor wait three timer runs instead
            // of two.
            state.due++;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        register(event.getPlayer(), true);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        controller.states.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void change(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        Controller.State old = controller.states.remove(player.getUniqueId());
        // The cap is cleared before the old state is dropped; a player with nothing applied keeps
        // their own setting.
        if (old != null && old.applied != 0)
            player.setSendViewDistance(-1);
        // The destination world's limits and client view can differ; inspect it
        // two ticks later instead of inheriting the old decision.
        getServer().getScheduler().runTaskLater(this, () -> {
            // The containsKey check keeps a state that was registered in the meantime, for example
            // by resume, from being replaced.
            if (player.isOnline() && !controller.states.containsKey(player.getUniqueId()))
                register(player, false);
        }, 2);
    }

    private void adjust() {
        if (paused)
            return;
        controller.time++;
        // Players that expanded or were reset move to the back of the rotation
        // after the loop.
        List<UUID> moved = new ArrayList<>();
        // At most this many players may expand or be reset in one pass: budget normally, or one
        // when the last window averaged 45 ms or more. moved.size() counts the ones already used.
        int allowed = controller.allowance();
        for (var entry : controller.states.entrySet()) {
            Controller.State state = entry.getValue();
            if (state.external)
                continue;
            Player player = getServer().getPlayer(entry.getKey());
            if (player == null)
                continue;
            int current = player.getSendViewDistance();
            // An unset send distance reads as the world value, as in register.
            if (current < 2)
                current = world(player);
            // A mismatch inside the cooldown is skipped without calling observe, so it is not yet
            // marked external. Once time reaches due, observe treats the same mismatch as an
            // outside change.
            if (state.applied != 0 && current != state.applied &&
                    controller.time < state.due)
                continue;
            int next = state.next(
                state.observe(current, world(player), client(player)),
                controller.policy, controller.time, moved.size() < allowed);
            if (next == 0)
                continue;
            // Only resets (-1) and expansions use budget and rotate; reductions are never gated by
            // it and keep their position.
            if (next == -1 || next > current)
                moved.add(entry.getKey());
            apply(player, state, next);
        }
        // Rotation moves those players to the end of the LinkedHashMap, so players passed over in
        // this run get earlier turns at the budget next run.
        controller.rotate(moved);
    }

    private void restore() {
        for (Player player : getServer().getOnlinePlayers()) {
            Controller.State state = controller.states.get(player.getUniqueId());
            // Clear a cap while its cooldown is pending or while the player
            // still has exactly the value this plugin applied.
            if (state == null || state.applied == 0 ||
                    (controller.time >= state.due &&
                    player.getSendViewDistance() != state.applied))
                continue;
            player.setSendViewDistance(-1);
        }
        controller.states.clear();
        // Tick samples are reset together with the policy counters.
        controller.policy.penalty = controller.policy.cool = controller.policy.hot = 0;
        controller.count = controller.slow = 0;
        controller.total = 0;
        // With ready false, status hides the old statistics until a fresh 100-tick window
        // completes.
        controller.ready = false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
            String label, String[] args) {
        // Returning false makes Bukkit show the command's usage message.
        if (args.length > 1)
            return false;
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
        case "pause":
            if (!paused) {
                paused = true;
                restore();
            }
            break;
        case "resume":
            if (paused) {
                paused = false;
                // Restoring before registering drops tick samples taken while paused, and the new
                // states start from the players' current distances.
                restore();
                for (Player player : getServer().getOnlinePlayers())
                    register(player, false);
            }
            break;
        case "reload":
            sender.sendMessage(settings()
                ? "Settings reloaded."
                : "Settings unchanged. Check config.yml and the console.");
            break;
        case "status":
            break;
        default:
            return false;
        }
        sender.sendMessage(
            "ChunkGlide 0.2.0 | " +
            (paused ? "Paused" : "Active") +
            " | Managed caps: " + controller.states.values().stream()
                .filter(state -> state.applied != 0).count() +
            " | Load reduction: " + controller.policy.penalty + " chunks");
        sender.sendMessage(
            controller.ready
            ? String.format(Locale.ROOT,
                "Last 100 ticks | Avg %.1f ms | P95 %.1f ms | Peak %.1f ms | Over 50 ms: %d",
                controller.mean, controller.p95, controller.peak, controller.lastSlow)
            : "Collecting tick data (" + controller.count + "/100)");
        return true;
    }
}
