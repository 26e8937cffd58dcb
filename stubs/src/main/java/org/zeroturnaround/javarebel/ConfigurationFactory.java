// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.stub.HostConfiguration;

public class ConfigurationFactory {
    private static final Configuration INSTANCE = new HostConfiguration();

    public static Configuration getInstance() {
        return INSTANCE;
    }
}
