/*
 * Starts stubs/MonitorServer.java as a child JVM with stderr merged into stdout, and copies each
 * line it prints into a queue from a daemon thread. Tests write to its standard input with type
 * and wait for output with printedLine, which drains the queue while pumping the Robolectric main
 * looper. The constructor blocks until the listening line appears, so the app can connect right
 * after it returns.
 */
package oko.tm.oko_s2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** The monitoring server stand-in of stubs/, run as its own process, as a person runs it beside the app. */
class MonitorStub {

    final Process process;
    final PrintWriter input;
    /**
     * Filled only by the reader thread and drained by printedLine, so it needs a thread-safe
     * queue.
     */
    final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    MonitorStub() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MonitorServer.java")
                .redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true);
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // readLine blocks, so reading runs on its own thread. Making it a daemon keeps it from
        // holding the test JVM open, and it ends when the process exits and readLine returns null.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    printed.add(line);
                }
            } catch (IOException e) {
                // the stand-in ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Gives the child JVM up to 30 s to start the source file. On timeout the message shows
        // the lines still left in the queue.
        if (!printedLine("listening on 127.0.0.1:31200", 30)) {
            throw new IOException("the stand-in did not start: " + printed);
        }
    }

    /** Types a line on the stand-in's standard input. */
    void type(String line) {
        input.println(line);
    }

    /** Waits until the stand-in prints the line, letting the app's main thread run meanwhile. */
    boolean printedLine(String expected, int seconds) {
        return waitFor(() -> {
            // Each poll removes its line, so lines before a match are lost. A line printed twice
            // needs two calls, as the repeated query checks rely on.
            for (String line; (line = printed.poll()) != null; ) {
                if (line.equals(expected)) {
                    return true;
                }
            }
            return false;
        }, seconds);
    }

    void stop() throws InterruptedException {
        // Waiting for the exit means the listening socket on port 31200 is closed before a test
        // starts another stub on it.
        process.destroy();
        process.waitFor();
    }

    static boolean waitFor(BooleanSupplier condition, int seconds) {
        // The deadline is in milliseconds, and 1000L keeps the product in long. For example, 10
        // gives 10000 ms, which is at most about 100 rounds of 100 ms sleep.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-thread work, such as local broadcasts, before each check, because
            // the conditions read views that only change on that thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupted wait counts as failure rather than being retried.
                return false;
            }
        }
        return false;
    }
}
