/*
 * A JUnit class rule that makes sure an HTTP server answers on local port 8765 while a test class
 * runs. before first probes the port and reuses anything already listening there. Otherwise it
 * starts the Python script from the base directory, blocks until the script prints its start line,
 * and then drains the rest of the output on a daemon thread. after stops only a process that this
 * rule started itself.
 */
package com.welneto.bhagavatam.hindi;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the media stand-in (python3 stubs/media_server.py) on port 8765 for a test class, unless
 * something listens there already, and stops it afterwards. Use it as a @ClassRule.
 */
public class MediaServerRule extends ExternalResource
{
    public static final int PORT = 8765;

    private Process process;

    @Override
    protected void before() throws Throwable
    {
        // Nothing is started, and process stays null, so after leaves the existing server alone.
        if (isListening()) {
            return;
        }
        // Runs in the basedir system property's directory, or the current one if it is unset.
        // stderr is merged into stdout so that one reader sees both.
        process = new ProcessBuilder("python3", "stubs/media_server.py", "--port", String.valueOf(PORT))
                .directory(new File(System.getProperty("basedir", ".")))
                .redirectErrorStream(true)
                .start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Reads lines until one contains "media server on". Reaching the end of the stream first
        // means the process exited without starting.
        while ((line = output.readLine()) != null && !line.contains("media server on")) {
        }
        if (line == null) {
            throw new IllegalStateException("media server did not start");
        }
        // Keep reading the server's log so that it never blocks on a full pipe
        Thread drain = new Thread() {
            @Override
            public void run()
            {
                try {
                    while (output.readLine() != null) {
                    }
                } catch (IOException e) {
                }
            }
        };
        // A daemon thread, so the drain does not keep the JVM alive after the tests.
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    protected void after()
    {
        if (process != null) {
            // destroy, then waitFor, so the process has exited before after returns.
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    private static boolean isListening()
    {
        try (Socket socket = new Socket()) {
            // Waits at most 500 ms. A refusal or a timeout counts as nothing listening.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
