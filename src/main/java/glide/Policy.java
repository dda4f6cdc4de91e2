/*
 * Turns windowed mean tick times into a penalty in chunks, which target subtracts from the
 * eligible radius without going below floor.
 */
package glide;

/** Hysteresis logic for the load reduction. */
final class Policy {
    int hot;
    int cool;
    int penalty;
    int floor = 6;
    int max = 4;

    void sample(double mean) {
        // The ordinary range between 35 ms and 45 ms is deliberately neutral.
        hot = mean >= 45.0 ? hot + 1 : 0;
        cool = mean <= 35.0 ? cool + 1 : 0;
        if (hot >= 2) {
            penalty = Math.min(max, penalty + 1);
            hot = 0;
        }
        if (cool >= 4) {
            penalty = Math.max(0, penalty - 1);
            cool = 0;
        }
    }

    int target(int eligible) {
        // For example, eligible 12, penalty 3 and floor 6 give 9, while eligible 4 stays 4 because
        // floor never raises a radius.
        return Math.min(eligible, Math.max(floor, eligible - penalty));
    }

    static int step(int current, int target) {
        return current + Integer.compare(target, current);
    }
}
