package pt.landavex;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.ConsoleHost;

/** Starts the console host on a fresh world folder; each test drives it with console lines. */
public abstract class HostTest {
    /** Alice takes a desk, places it before her and uses it: the registry screen opens. */
    protected static final String[] DESK = {"Alice /titles desk", "tp Alice 2 64 0 north", "place Alice 2 64 -2", "use Alice 2 64 -2"};
    @TempDir
    protected Path world;
    protected ConsoleHost host;

    protected ConsoleHost start(String... companions) {
        if (host != null) host.run("stop");
        host = ConsoleHost.start(world, companions);
        Console.take();
        return host;
    }

    /** Runs the lines in order and answers all they printed. */
    protected String run(String... lines) {
        if (host == null) start();
        StringBuilder output = new StringBuilder();
        for (String line : lines) output.append(host.run(line));
        return output.toString();
    }

    @AfterEach
    void stop() {
        if (host != null) host.run("stop");
        host = null;
    }
}
