// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassEventListener {
    int EVENT_LOADED = 0;
    int EVENT_RELOADED = 1;
    int PRIORITY_DEFAULT = 0;

    enum ChangeType {
        ONLY_BODY, ANNOTATION
    }

    void onClassEvent(int eventType, Class<?> klass);

    default void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) {
        onClassEvent(eventType, klass);
    }

    int priority();
}
