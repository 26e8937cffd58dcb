// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Named per-thread monitors: active between enter and the matching exit. */
public class MonitorUtil {
    private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
        protected Map<String, Integer> initialValue() {
            return new HashMap<String, Integer>();
        }
    };

    public static void enter(String id) {
        Map<String, Integer> depths = DEPTHS.get();
        Integer d = depths.get(id);
        depths.put(id, d == null ? 1 : d + 1);
    }

    public static void exit(String id) {
        Map<String, Integer> depths = DEPTHS.get();
        Integer d = depths.get(id);
        if (d == null || d <= 1) {
            depths.remove(id);
        } else {
            depths.put(id, d - 1);
        }
    }

    public static boolean isActive(String id) {
        return DEPTHS.get().containsKey(id);
    }
}
