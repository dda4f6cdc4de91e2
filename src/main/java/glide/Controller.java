/*
 * Holds the per-player State map in rotation order, the shared Policy, a counter of timer runs and
 * a 100-sample window of tick durations. Every 100 calls, tick publishes mean, 95th percentile,
 * peak and slow count and may feed the mean to Policy. allowance reads that mean to size each
 * run's budget.
 */
package glide;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Plain state and decisions kept independent of Bukkit. */
final class Controller {
    static final class State {
        /**
         * The radius the player has without this plugin, refreshed by observe only while nothing
         * is applied.
         */
        int base;
        // Radius last sent by this plugin. Zero when none is applied.
        int applied;
        /**
         * Timer run from which this state may expand or be reset again.
         */
        int due;
        // Set once another source changes the radius; never cleared.
        boolean external;

        State(int initial) { base = initial; }

        int observe(int current, int world, int client) {
            if (external)
                return 0;
            if (applied == 0) {
                base = current;
                if (current > 0 && current != world && current != client)
                    external = true;
            } else if (current != applied && current > 0) {
                external = true;
                applied = 0;
            }
            // For example, base 12, world 10 and client 16 give an eligible radius of 10.
            return Math.min(base, Math.min(world, client));
        }

        int next(int eligible, Policy policy, int time, boolean allowed) {
            if (external || eligible < 2 || eligible > 32)
                return 0;
            int current = applied == 0 ? base : applied;
            if (applied == 0 && (policy.penalty == 0 || base <= policy.floor))
                return 0;
            int desired = policy.target(eligible);
            // Reversing an earlier step is still a radius change, so it must
            // pass the same cooldown and shared budget as any other change.
            if (applied != 0 && policy.penalty == 0 && current >= eligible &&
                    allowed && time >= due)
                return -1;
            if (desired == current)
                return 0;
            if (desired > current && (!allowed || time < due))
                return 0;
            int step = Policy.step(current, desired);
            // A step back to base is sent as -1 so the cap is cleared rather than pinned; base 10,
            // applied 9 and desired 10 give -1.
            return step == base ? -1 : step;
        }
    }

    final Map<UUID, State> states = new LinkedHashMap<>();
    final Policy policy = new Policy();
    int time;
    int budget = 2;
    boolean gradual = true;

    void rotate(List<UUID> players) {
        for (UUID player : players) {
            State state = states.remove(player);
            if (state != null)
                states.put(player, state);
        }
    }

    final double[] samples = new double[100];
    int count;
    int slow;
    int lastSlow;
    double mean;
    double p95;
    double peak;
    double total;
    boolean ready;

    void tick(double duration, boolean active) {
        samples[count++] = duration;
        total += duration;
        if (duration > 50.0)
            slow++;
        if (count < 100)
            return;
        Arrays.sort(samples);
        mean = total / 100.0;
        // In the sorted window, index 94 is the 95th smallest sample and index 99 is the largest.
        p95 = samples[94];
        peak = samples[99];
        lastSlow = slow;
        ready = true;
        slow = count = 0;
        total = 0;
        if (active)
            policy.sample(mean);
    }

    int allowance() {
        return mean >= 45.0 ? 1 : budget;
    }
}
