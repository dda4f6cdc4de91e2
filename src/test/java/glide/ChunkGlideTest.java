/*
 * Each test starts a StandInServer in a temporary folder, types console lines at it and checks
 * what those lines printed. The plug-in is loaded from target/classes after any lines passed to
 * start. The server's output goes into one buffer for the whole test, so run slices it by offset
 * and sent scans all of it. config writes an edited copy of the default config into the plug-in's
 * data folder before start, and saveDefaultConfig then leaves that copy in place.
 */
package glide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** One test a job of shared/jobs.md, typed at the stand-in server as a server owner would. */
class ChunkGlideTest {
    @TempDir
    File folder;
    /**
     * Shared by every server a test starts, so sent also sees distances printed by a server that
     * has since been stopped.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    StandInServer server;

    // Starts a server, types the lines, then loads the plug-in from target/classes.
    void start(String... online) throws Exception {
        server = new StandInServer(folder, new PrintStream(console, true));
        run(online);
        server.load(new File("target/classes"));
    }

    // Types the lines and gives what they printed.
    String run(String... lines) throws Exception {
        // Output printed before this call is cut off by starting at the buffer's current size.
        int from = console.size();
        for (String line : lines)
            server.run(line);
        return console.toString().substring(from);
    }

    // The send view distances set for the player so far.
    List<String> sent(String player) {
        // A line such as "a send view distance 6" gives "6", the text after the last space; the
        // trailing space in the prefix keeps player "a" from matching a player named "ab".
        return console.toString().lines().filter(line -> line.startsWith(player + " send "))
            .map(line -> line.substring(line.lastIndexOf(' ') + 1)).toList();
    }

    // Writes the default config.yml with one line changed.
    void config(String from, String to) throws Exception {
        Path config = folder.toPath().resolve("plugins/ChunkGlide/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            Files.readString(Path.of("src/main/resources/config.yml")).replace(from, to));
    }

    @Test
    void startWritesTheConfigAndAdjustsEverySecondUnlessTheConfigIsBad() throws Exception {
        start();
        assertTrue(new File(folder, "plugins/ChunkGlide/config.yml").isFile());
        // After 59 ticks only the join's floor of 6 has been sent, and the 60th tick brings the
        // step to 7.
        run("join a world 12", "tick 20 59");
        assertEquals(List.of("6"), sent("a"));
        run("tick 20");
        assertEquals(List.of("6", "7"), sent("a"));
        run("stop");
        // 40 is outside the allowed 2 to 32, so the restarted plug-in stays paused and player b
        // gets no distance.
        config("minimum-distance: 6", "minimum-distance: 40");
        start();
        assertTrue(run("join b world 12", "chunkglide").contains("ChunkGlide 0.2.0 | Paused"));
        assertTrue(console.toString().contains(
            "WARNING: Keeping previous settings: minimum-distance must be 2 to 32"));
        assertEquals(List.of(), sent("b"));
    }

    @Test
    void statusShowsTheLastFullWindow() throws Exception {
        start();
        assertTrue(run("tick 10 94", "chunkglide").endsWith("Collecting tick data (94/100)\n"));
        // The window holds 94 ticks of 10, one of 40 and five of 70: (940 + 40 + 350) / 100 =
        // 13.3. Sorted, the 95th value is the 40, the peak is 70, and only the five 70s are over
        // 50.
        assertEquals("ChunkGlide 0.2.0 | Active | Managed caps: 0 | Load reduction: 0 chunks\n" +
            "Last 100 ticks | Avg 13.3 ms | P95 40.0 ms | Peak 70.0 ms | Over 50 ms: 5\n",
            run("tick 40", "tick 70 5", "chunkglide status"));
    }

    @Test
    void slowTicksLowerOnlinePlayersToTheFloorAndFastOnesClearTheCap() throws Exception {
        // Player a joins before the plug-in is loaded, so no join event reaches it and nothing is
        // sent until the slow ticks.
        start("join a world 12");
        run("tick 50 1000");
        assertEquals(List.of("9", "8", "7", "6"), sent("a"));
        run("tick 20 2000");
        // Fast ticks raise the cap one step at a time back to 9, and then -1 hands the player back
        // to the default.
        assertEquals(List.of("9", "8", "7", "6", "7", "8", "9", "-1"), sent("a"));
    }

    @Test
    void joinsStartAtTheFloorAndPlayersPassedOverExpandFirst() throws Exception {
        // With one expansion per second, each of the three players gets exactly one step from 6 to
        // 7 in 100 fast ticks, so no player is given a second step ahead of the others.
        config("expansions-per-second: 2", "expansions-per-second: 1");
        start();
        run("join a world 12", "join b world 12", "join c world 12", "tick 20 100");
        assertEquals(List.of("6", "7"), sent("a"));
        assertEquals(List.of("6", "7"), sent("b"));
        assertEquals(List.of("6", "7"), sent("c"));
    }

    @Test
    void anotherSourcesChangeIsLeftAlone() throws Exception {
        start();
        // The 9 set by another source stays: neither the slow ticks nor the stop send anything
        // after it.
        run("join a world 12", "set a 9", "tick 50 1000", "stop");
        assertEquals(List.of("6", "9"), sent("a"));
    }

    @Test
    void worldChangeClearsTheCapAndQuitForgetsThePlayer() throws Exception {
        start();
        run("world nether 8 -1", "join a world 12", "tick 50 300", "move a nether", "tick 50 20");
        assertEquals(List.of("6", "7", "8", "9", "-1", "9", "-1", "7"), sent("a"));
        assertTrue(run("quit a", "chunkglide").contains("Managed caps: 0"));
    }

    @Test
    void pauseClearsTheCapsAndResumeStartsFromCurrentDistances() throws Exception {
        start();
        run("join a world 12", "chunkglide pause", "join b world 12", "tick 50 50");
        // Player b, who joined during the pause, got no cap, and the 50 ticks of the pause still
        // count toward the window.
        assertTrue(run("chunkglide").endsWith("Paused | Managed caps: 0 | Load reduction: 0 chunks\n" +
            "Collecting tick data (50/100)\n"));
        run("chunkglide resume", "tick 50 220");
        assertEquals(List.of("6", "-1", "9"), sent("a"));
        assertEquals(List.of("9"), sent("b"));
    }

    @Test
    void reloadAppliesAGoodConfigAndKeepsTheSettingsOnABadOne() throws Exception {
        start();
        assertTrue(run("tick 50 200", "chunkglide").contains("Load reduction: 1 chunks"));
        // A maximum reduction of 0 takes effect at once, dropping the reduction to 0.
        config("max-reduction: 4", "max-reduction: 0");
        assertTrue(run("chunkglide reload").startsWith("Settings reloaded.\n" +
            "ChunkGlide 0.2.0 | Active | Managed caps: 0 | Load reduction: 0 chunks"));
        // This copy also puts max-reduction back to 4, so a reduction of 0 after 200 more slow
        // ticks shows the previous settings were kept rather than the file's.
        config("gradual-joins: true", "gradual-joins: maybe");
        String out = run("chunkglide reload", "tick 50 200", "chunkglide");
        assertTrue(out.startsWith("[ChunkGlide] WARNING: Keeping previous settings: " +
            "gradual-joins must be true or false\nSettings unchanged. Check config.yml and the console."));
        assertTrue(out.endsWith("Load reduction: 0 chunks\nLast 100 ticks | Avg 50.0 ms | P95 50.0 ms | " +
            "Peak 50.0 ms | Over 50 ms: 0\n"));
    }

    @Test
    void wrongUseShowsTheUsage() throws Exception {
        start();
        // An extra argument and an unknown subcommand both make onCommand return false, and the
        // server then prints the declared usage with the command name filled in.
        assertEquals("/chunkglide [status|pause|resume|reload]\n".repeat(2),
            run("chunkglide pause now", "chunkglide stats"));
    }

    @Test
    void stopClearsTheCaps() throws Exception {
        start();
        run("join a world 12", "stop");
        assertEquals(List.of("6", "-1"), sent("a"));
    }
}
