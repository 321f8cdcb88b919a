package pt.landavex;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.ConsoleHost;

/** Starts the console host on a fresh world folder; each test drives it with console lines. */
abstract class HostTest {
    @TempDir
    Path world;
    ConsoleHost host;

    ConsoleHost start(String... companions) {
        if (host != null) host.run("stop");
        host = ConsoleHost.start(world, companions);
        Console.take();
        return host;
    }

    /** Runs the lines in order and answers all they printed. */
    String run(String... lines) {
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
