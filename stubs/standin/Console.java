// Stand-in for the game's main thread and its output (Minecraft and NeoForge): work queued by
// payload handlers and the client runs after the current step, and everything the game shows a
// person (chat, drops, notifications, logs) is printed through here by the console host.
package standin;

import java.util.ArrayDeque;
import java.util.Queue;

public final class Console {
    private static final Queue<Runnable> WORK = new ArrayDeque<>();
    private static final StringBuilder OUTPUT = new StringBuilder();

    private Console() {
    }

    public static void say(String line) {
        OUTPUT.append(line).append('\n');
    }

    /** What was printed since the last call. */
    public static String take() {
        String result = OUTPUT.toString();
        OUTPUT.setLength(0);
        return result;
    }

    public static void execute(Runnable work) {
        WORK.add(work);
    }

    /** Runs the queued work, including work queued while it runs. */
    public static void runQueued() {
        for (Runnable work; (work = WORK.poll()) != null; ) work.run();
    }
}
