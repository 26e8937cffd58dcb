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
        print("INFO", format(msg, arg), null);
    }

    public void info(String msg, Object arg1, Object arg2) {
        print("INFO", format(msg, arg1, arg2), null);
    }

    public void info(String msg, Object arg1, Object arg2, Object arg3) {
        print("INFO", format(msg, arg1, arg2, arg3), null);
    }

    public void info(String msg, Object... args) {
        print("INFO", format(msg, args), null);
    }

    public void infoEcho(String msg, Object... args) {
        print("INFO", format(msg, args), null);
    }

    public void trace(String msg) {
        if (isTraceEnabled()) {
            print("TRACE", msg, null);
        }
    }

    public void trace(String msg, Object arg) {
        if (isTraceEnabled()) {
            print("TRACE", format(msg, arg), null);
        }
    }

    public void trace(String msg, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            print("TRACE", format(msg, arg1, arg2), null);
        }
    }

    public void warn(String msg) {
        print("WARN", msg, null);
    }

    public void warn(String msg, Object arg) {
        print("WARN", format(msg, arg), null);
    }

    public void warn(String msg, Throwable t) {
        print("WARN", msg, t);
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
        print("ERROR", msg, t);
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

    /** Fills the {} placeholders with the arguments in order. */
    static String format(String msg, Object... args) {
        if (msg == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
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
