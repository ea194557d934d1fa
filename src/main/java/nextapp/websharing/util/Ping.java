/*
 * Checks whether a host answers within three seconds, resolving its name first.
 */
package nextapp.websharing.util;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Reachability test for a host on the local network.
 */
public class Ping {

    private static final int TIMEOUT = 3000;

    /**
     * Returns whether the host answers within three seconds. An IOException means the test could
     * not be made (e.g. an invalid address), not that the host is unreachable.
     */
    public static boolean isReachable(String host) throws IOException {
        // getByName may do a DNS lookup, and that lookup is not bounded by the 3000 ms timeout.
        return InetAddress.getByName(host).isReachable(TIMEOUT);
    }
}
