package raldavik.de.cotrislauncher.license;

import static org.junit.Assert.fail;

import org.robolectric.util.ReflectionHelpers;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

/**
 * Time as the app's network queue sees it, for the licence, messenger and break-monitoring tests: the queue runs
 * every part's timed operations once half a minute has passed on its clock, and waits 5 s after each request the
 * backend does not answer. Tests hold that clock while they run (afterwards a fresh half minute starts), let the
 * login's own requests pass before they start a job, and let one timed operation fall due.
 */
public final class NetworkQueueClock {
    private NetworkQueueClock() {
    }

    private static NetworkApi network() {
        return Configuration.getInstance().networkApi;
    }

    /** Holds the clock (no-op before the app's first start has made the queue). */
    public static void hold() {
        if (network() != null) ReflectionHelpers.setField(network(), "timedOperationsSleepTime", -3600000);
    }

    public static void release() {
        if (network() != null) ReflectionHelpers.setField(network(), "timedOperationsSleepTime", 0);
    }

    /** Waits (up to a minute, the device's own clock standing still) until the queue has sent everything it holds. */
    public static void settle() {
        long end = System.currentTimeMillis() + 60000;
        while (network().operations.count() > 0) {
            if (System.currentTimeMillis() > end) fail("network queue did not empty");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** The timed operation with this alias last ran an hour ago, every other one just now; the half minute is up. */
    public static void due(String alias) {
        long now = System.currentTimeMillis() / 1000;
        for (TimedNetworkOperation timed : network().timedOperations) {
            ReflectionHelpers.setField(timed, "lastExecutionTime", timed.alias.equals(alias) ? now - 3601 : now);
        }
        ReflectionHelpers.setField(network(), "timedOperationsSleepTime", 31000);
    }
}
