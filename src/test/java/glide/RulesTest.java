/*
 * Checks Policy and Controller directly through fields and methods the package can reach, for the
 * cases the console-driven tests do not reach.
 */
package glide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, where no job test takes their path. */
class RulesTest {
    static void sample(Policy policy, double... means) {
        for (double mean : means)
            policy.sample(mean);
    }

    @Test
    void policyIsNeutralBetween35And45AndBoundedBy0AndMax() {
        Policy policy = new Policy();
        policy.max = 1;
        // Means of 40 to 45 leave the penalty alone, a mean of 50 raises it only up to max, and a
        // single 36 in a run of 35s keeps the penalty from dropping until a longer run of 35s
        // follows.
        sample(policy, 45, 40, 45);
        assertEquals(0, policy.penalty);
        sample(policy, 45, 50, 50);
        assertEquals(1, policy.penalty);
        sample(policy, 35, 35, 35, 36, 35, 35, 35);
        assertEquals(1, policy.penalty);
        sample(policy, 35, 35, 35, 35, 35);
        assertEquals(0, policy.penalty);
    }

    @Test
    void targetNeverGoesBelowTheFloorNorRaisesARadius() {
        Policy policy = new Policy();
        policy.penalty = 10;
        // A penalty of 10 would take 12 far below 6, so 6 is given; a radius of 4 is already under
        // the floor and is left as it is.
        assertEquals(6, policy.target(12));
        assertEquals(4, policy.target(4));
    }

    @Test
    void aCapAtOrAboveTheEligibleRadiusIsResetWhenTheReductionIsGone() {
        Controller.State state = new Controller.State(10);
        state.applied = 8;
        state.due = 2;
        Policy policy = new Policy();
        // The cap of 8 is not below the eligible 8, yet -1 comes only on the call whose third
        // argument reaches due (2) and whose flag is true.
        assertEquals(0, state.next(8, policy, 1, true));
        assertEquals(0, state.next(8, policy, 2, false));
        assertEquals(-1, state.next(8, policy, 2, true));
    }

    @Test
    void aDistanceOfNeitherTheWorldNorTheClientIsExternal() {
        Controller.State state = new Controller.State(9);
        // 9 matches neither 10 nor 12, so the distance is taken as set by another source.
        state.observe(9, 10, 12);
        assertTrue(state.external);
    }

    @Test
    void aSlowWindowAllowsOneExpansion() {
        Controller controller = new Controller();
        controller.mean = 45;
        assertEquals(1, controller.allowance());
    }
}
