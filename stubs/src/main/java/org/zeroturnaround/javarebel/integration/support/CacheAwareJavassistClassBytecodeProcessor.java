// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;

import javassist.ClassPool;

/** A javassist processor whose output may be cached under a policy; this stand-in does not cache and always runs process. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.NEVER;
    }

    public static class CachingPolicy {
        public static final CachingPolicy NEVER = new CachingPolicy("never");

        private final String key;

        private CachingPolicy(String key) {
            this.key = key;
        }

        public static CachingPolicy keyOnFlags(boolean... flags) {
            return new CachingPolicy("flags" + Arrays.toString(flags));
        }

        /** Keyed on which of the named classes the pool can find. */
        public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
            StringBuilder sb = new StringBuilder("classes");
            for (String name : classNames) {
                sb.append(' ').append(name).append('=').append(cp.getOrNull(name) != null);
            }
            return new CachingPolicy(sb.toString());
        }

        public String toString() {
            return key;
        }
    }
}
