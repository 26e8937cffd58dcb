// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class MiscIntegrationFactory {
    private static final String RESOURCE_MONITOR = "host-resource-monitor";

    private static final MiscIntegration INSTANCE = new MiscIntegration() {
        public void enterResourceMonitor() {
            MonitorUtil.enter(RESOURCE_MONITOR);
        }

        public void exitResourceMonitor() {
            MonitorUtil.exit(RESOURCE_MONITOR);
        }
    };

    public static MiscIntegration getInstance() {
        return INSTANCE;
    }
}
