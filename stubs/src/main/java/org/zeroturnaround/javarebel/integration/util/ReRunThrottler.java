// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/** Lets a run through at most once per check interval (rebel.check_interval, milliseconds). */
public class ReRunThrottler {
    private long lastRun = Long.MIN_VALUE;

    public synchronized boolean shouldThrottle() {
        long now = System.currentTimeMillis();
        if (lastRun != Long.MIN_VALUE && now - lastRun < ConfigurationFactory.getInstance().getCheckInterval()) {
            return true;
        }
        lastRun = now;
        return false;
    }
}
