/*
 * Samples processor and network activity from the Linux /proc files and turns the difference
 * between two samples into a percentage and byte rates. The previous totals live in private static
 * fields and the latest results in public static ones. Both methods are synchronized, so all
 * threads share one set of samples. The rates mean something only when the methods are called
 * repeatedly at intervals.
 */
package nextapp.websharing.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Processor and network usage read from /proc. Each call measures against the values of the
 * previous call, so the first call yields 0. The results are kept in the static fields.
 */
public class Proc {

    /**
     * Processor usage in percent, 0-100.
     */
    public static int cpuUsage;

    /**
     * Bytes per second received and transmitted on all interfaces except loopback.
     */
    public static int netReceiveRate;
    public static int netTransmitRate;

    /**
     * -1 means no sample has been taken yet, so the first call only records totals.
     */
    private static long lastCpuTotal = -1;
    private static long lastCpuIdle;

    private static long lastNetTime = -1;
    private static long lastRxBytes;
    private static long lastTxBytes;

    /**
     * Reads the "cpu" line of /proc/stat: user, nice, system, idle, iowait, irq, softirq, ...
     * jiffies. Idle and iowait count as idle time.
     */
    public static synchronized int getCpuUsage() {
        String line = readFirstLine("/proc/stat");
        if (line == null || !line.startsWith("cpu")) {
            // If the file cannot be read or its first line is unexpected, the previous result is
            // returned unchanged.
            return cpuUsage;
        }
        StringTokenizer st = new StringTokenizer(line);
        st.nextToken();
        long total = 0;
        long idle = 0;
        for (int i = 0; st.hasMoreTokens() && i < 8; ++i) {
            long value = Long.parseLong(st.nextToken());
            total += value;
            if (i == 3 || i == 4) {
                idle += value;
            }
        }
        // The total must grow, which also avoids dividing by zero when two calls fall within the
        // same tick.
        if (lastCpuTotal != -1 && total > lastCpuTotal) {
            long busy = (total - lastCpuTotal) - (idle - lastCpuIdle);
            // For example, a total rising by 400 jiffies while idle rises by 300 gives busy 100
            // and usage 25 percent.
            cpuUsage = (int) (busy * 100 / (total - lastCpuTotal));
        }
        lastCpuTotal = total;
        lastCpuIdle = idle;
        return cpuUsage;
    }

    /**
     * Reads the byte counters of /proc/net/dev ("iface: rxBytes rxPackets ... txBytes ...", the
     * transmitted bytes being the ninth value) and sets the rates.
     */
    public static synchronized void getNetUsage() {
        long rxBytes = 0;
        long txBytes = 0;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/net/dev"));
            String line;
            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon == -1) {
                    continue;
                }
                if (line.substring(0, colon).trim().equals("lo")) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line.substring(colon + 1));
                // A line needs at least nine counters after its colon. The header lines have no
                // colon and were already skipped above.
                if (st.countTokens() < 9) {
                    continue;
                }
                rxBytes += Long.parseLong(st.nextToken());
                // Skips the seven receive counters that follow the byte count, so the next token
                // is transmitted bytes.
                for (int i = 0; i < 7; ++i) {
                    st.nextToken();
                }
                txBytes += Long.parseLong(st.nextToken());
            }
        } catch (IOException ex) {
            Log.d("WebSharing", "Cannot read /proc/net/dev.", ex);
            // On failure the rates and the previous totals are left as they were.
            return;
        } catch (NumberFormatException ex) {
            Log.d("WebSharing", "Cannot parse /proc/net/dev.", ex);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // Do nothing.
                }
            }
        }

        long time = System.currentTimeMillis();
        // Requiring time > lastNetTime keeps elapsed positive, so the division is guarded when the
        // clock has not moved or has gone backwards.
        if (lastNetTime != -1 && time > lastNetTime) {
            long elapsed = time - lastNetTime;
            // For example, 500000 new bytes over 2000 ms gives 250000 bytes per second. A counter
            // that dropped, as after an interface reset, is clamped to 0 instead of going
            // negative.
            netReceiveRate = (int) (Math.max(0, rxBytes - lastRxBytes) * 1000 / elapsed);
            netTransmitRate = (int) (Math.max(0, txBytes - lastTxBytes) * 1000 / elapsed);
        }
        lastNetTime = time;
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
    }

    private static String readFirstLine(String path) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(path));
            return in.readLine();
        } catch (IOException ex) {
            Log.d("WebSharing", "Cannot read " + path + ".", ex);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // Do nothing.
                }
            }
        }
    }
}
