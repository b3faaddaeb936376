package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * What the cache and ringtone tests share: a recorder of local broadcasts and a small HTTP server
 * of the test's own on a free port.
 */
final class CacheTestSupport
{
    /** Records the local broadcasts of the given actions, as the services' clients receive them. */
    static final class Recorder extends BroadcastReceiver
    {
        /**
         * await removes the intents it returns, so count only sees what has not been awaited.
         */
        final List<Intent> received = new ArrayList<Intent>();

        Recorder(Context context, String... actions)
        {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // DEFAULT is added so that broadcasts carrying that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }

        /** Runs the main looper until a broadcast of this action arrives, and returns it. */
        Intent await(String action) throws InterruptedException
        {
            // The deadline is 15 seconds of wall-clock time, checked once per 10 ms round.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                // idle runs pending main-looper work, which includes delivering queued local
                // broadcasts to onReceive.
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent : received) {
                    if (action.equals(intent.getAction())) {
                        // The method returns right after the remove, so the for-each loop does not
                        // continue over the changed list. Continuing would throw
                        // ConcurrentModificationException.
                        received.remove(intent);
                        return intent;
                    }
                }
                Thread.sleep(10);
            }
            // fail throws an AssertionError that lists what did arrive. The return after it is
            // never reached.
            fail("no broadcast " + action + "; received " + received);
            return null;
        }

        int count(String action)
        {
            // Counts matches without removing them.
            int count = 0;
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Serves /track.wav (audio), /missing.wav (404), /page.html (an HTML page) and /slow.wav, whose
     * body stops after its first part until release is counted down.
     */
    static final class TestServer
    {
        /**
         * 3000 bytes. The constructor sets byte i to (byte) i, so values run 0 to 255 and repeat.
         */
        static final byte[] AUDIO = new byte[3000];

        final HttpServer server;
        final CountDownLatch bodyStarted = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * volatile because a pool thread of the server writes it and the test thread reads it.
         */
        volatile String acceptHeader;

        TestServer() throws IOException
        {
            for (int i = 0; i < AUDIO.length; i++) {
                AUDIO[i] = (byte) i;
            }
            // Port 0 lets the system choose a free port. Backlog 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            // A single context at "/" handles every path and dispatches on it.
            server.createContext("/", exchange -> {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/track.wav")) {
                    send(exchange, 200, "audio/wav", AUDIO);
                } else if (path.equals("/page.html")) {
                    send(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
                } else if (path.equals("/slow.wav")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    // Declares the full 3000-byte length, although only the first 1000 bytes are
                    // sent before the hold.
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(AUDIO, 0, 1000);
                    // Flushed so that the first part reaches the client before bodyStarted is
                    // counted down.
                    out.flush();
                    bodyStarted.countDown();
                    try {
                        // Holds for at most 15 seconds, then sends the rest whether or not release
                        // came.
                        release.await(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Sets the interrupt flag again, since the exception cleared it.
                        Thread.currentThread().interrupt();
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                    out.close();
                } else {
                    // Any other path gets 404 "not found".
                    send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                }
            });
            server.start();
        }

        String url(String path)
        {
            // Uses the port the server actually bound, since it was chosen at start.
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void stop()
        {
            // The held handler is released first. stop(0) does not wait for exchanges to finish.
            release.countDown();
            server.stop(0);
        }

        private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The content length is fixed to the body's length.
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private CacheTestSupport()
    {
    }
}
