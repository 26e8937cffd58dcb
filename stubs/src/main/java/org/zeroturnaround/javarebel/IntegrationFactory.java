// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.stub.HostIntegration;

public class IntegrationFactory {
    public static Integration getInstance() {
        return HostIntegration.INSTANCE;
    }
}
