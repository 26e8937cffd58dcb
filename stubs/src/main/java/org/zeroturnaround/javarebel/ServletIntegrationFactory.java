// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.io.File;

public class ServletIntegrationFactory {
    private static final ServletIntegration INSTANCE = new ServletIntegration() {
        public RebelSource[] getRebelSources(RebelServletContext context) {
            String root = context == null ? null : context.getRealPath("/");
            return root == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(root));
        }
    };

    public static ServletIntegration getInstance() {
        return INSTANCE;
    }
}
