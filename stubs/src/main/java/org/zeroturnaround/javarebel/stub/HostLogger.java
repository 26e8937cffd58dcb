// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/** Prints to stderr; trace only when the system property rebel.log.trace is true. */
public class HostLogger implements Logger {
    private final String prefix;

    public HostLogger(String prefix) {
        this.prefix = prefix;
    }

    public void log(String msg) {
        print("INFO", msg, null);
    }

    public void echo(String msg) {
        print("INFO", msg, null);
    }

    public void info(String msg) {
        print("INFO", msg, null);
    }

    public void info(String msg, Object arg) {
        printf("INFO", msg, arg);
    }

    public void info(String msg, Object arg1, Object arg2) {
        printf("INFO", msg, arg1, arg2);
    }

    public void info(String msg, Object arg1, Object arg2, Object arg3) {
        printf("INFO", msg, arg1, arg2, arg3);
    }

    public void info(String msg, Object... args) {
        printf("INFO", msg, args);
    }

    public void infoEcho(String msg, Object... args) {
        printf("INFO", msg, args);
    }

    public void trace(String msg) {
        if (isTraceEnabled()) {
            print("TRACE", msg, null);
        }
    }

    public void trace(String msg, Object arg) {
        if (isTraceEnabled()) {
            printf("TRACE", msg, arg);
        }
    }

    public void trace(String msg, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            printf("TRACE", msg, arg1, arg2);
        }
    }

    public void warn(String msg) {
        print("WARN", msg, null);
    }

    public void warn(String msg, Object arg) {
        printf("WARN", msg, arg);
    }

    public void warn(String msg, Throwable t) {
        printf("WARN", msg, t);
    }

    public void warnEcho(String msg) {
        print("WARN", msg, null);
    }

    public void error(Throwable t) {
        print("ERROR", null, t);
    }

    public void error(String msg) {
        print("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        printf("ERROR", msg, t);
    }

    public void errorEcho(Throwable t) {
        print("ERROR", null, t);
    }

    public boolean isTraceEnabled() {
        return Boolean.getBoolean("rebel.log.trace");
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public StopWatch createStopWatch(final String name) {
        final long start = System.nanoTime();
        return new StopWatch() {
            public void stop() {
                trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
            }
        };
    }

    public Logger productPrefix(String prefix) {
        return new HostLogger(prefix);
    }

    /** Fills the {} placeholders with the arguments in order; a Throwable left over is printed after. */
    private void printf(String level, String msg, Object... args) {
        if (msg == null) {
            print(level, null, args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        Object last = args.length > 0 ? args[args.length - 1] : null;
        print(level, sb.append(msg.substring(from)).toString(), i < args.length && last instanceof Throwable ? (Throwable) last : null);
    }

    private void print(String level, String msg, Throwable t) {
        StringBuilder sb = new StringBuilder("[host]");
        if (prefix != null) {
            sb.append(" [").append(prefix).append(']');
        }
        sb.append(' ').append(level);
        if (msg != null) {
            sb.append(' ').append(msg);
        }
        synchronized (System.err) {
            System.err.println(sb);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
