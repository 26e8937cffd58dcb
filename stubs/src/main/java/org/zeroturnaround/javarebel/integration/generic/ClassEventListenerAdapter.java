// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/** A class event listener that ignores events; {@code weak} holds it weakly, for registering. */
public class ClassEventListenerAdapter implements ClassEventListener {
    protected final ClassEventListener weak = WeakUtil.weakCEL(this);

    public void onClassEvent(int eventType, Class<?> klass) {
    }

    public int priority() {
        return PRIORITY_DEFAULT;
    }
}
