/*
 * Runs a daemon thread that sleeps, pings the gateway and counts consecutive unanswered pings,
 * calling the listener once the count reaches the limit. Whoever creates the monitor starts it,
 * and complete() stops it.
 */
package nextapp.websharing;

import android.util.Log;

import java.io.IOException;

import nextapp.websharing.util.Ping;

/**
 * Pings the Wi-Fi gateway at a fixed interval and tells its listener when the gateway stops
 * answering. A ping that fails with an IOException says nothing about the network and is not
 * counted. complete() only sets a flag and wakes the thread, so it never blocks its caller.
 */
public class ConnectivityMonitor extends Thread {

    public interface Listener {

        public void connectivityInterrupted();
    }

    private static final long INTERVAL = 10000L;

    /**
     * Consecutive unanswered pings that count as an interruption.
     */
    private static final int FAILURE_LIMIT = 2;

    private volatile boolean completed = false;
    private String gateway;
    private Listener listener;

    public ConnectivityMonitor(String gateway, Listener listener) {
        super("ConnectivityMonitor");
        // As a daemon, a monitor that is still running does not keep the process alive.
        setDaemon(true);
        this.gateway = gateway;
        this.listener = listener;
    }

    public void complete() {
        completed = true;
        interrupt();
    }

    @Override
    public void run() {
        int failures = 0;
        // Each pass sleeps 10 s. With a limit of 2, the listener is first called about 20 s after
        // the gateway stops answering, and again after each later unanswered ping, because the
        // count keeps growing until a ping succeeds.
        while (!completed) {
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt, normally from complete(), skips the ping and goes back to check
                // completed.
                continue;
            }
            try {
                failures = Ping.isReachable(gateway) ? 0 : failures + 1;
            } catch (IOException e) {
                Log.d("WebSharing", "Gateway ping failed.", e);
                continue;
            }
            // Checking completed again keeps the listener silent if complete() was called while
            // the ping was running.
            if (failures >= FAILURE_LIMIT && !completed) {
                listener.connectivityInterrupted();
            }
        }
    }
}
