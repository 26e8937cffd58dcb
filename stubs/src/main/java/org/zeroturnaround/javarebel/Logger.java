// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

/**
 * Logging calls by level with argument and throwable overloads, echo variants, stop watches and
 * prefixes.
 */
public interface Logger {
    void log(String msg);

    void echo(String msg);

    void info(String msg);

    void info(String msg, Object arg);

    void info(String msg, Object arg1, Object arg2);

    void info(String msg, Object arg1, Object arg2, Object arg3);

    void info(String msg, Object... args);

    void infoEcho(String msg, Object... args);

    void trace(String msg);

    void trace(String msg, Object arg);

    void trace(String msg, Object arg1, Object arg2);

    void warn(String msg);

    void warn(String msg, Object arg);

    void warn(String msg, Throwable t);

    void warnEcho(String msg);

    void error(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void errorEcho(Throwable t);

    boolean isTraceEnabled();

    boolean isInfoEnabled();

    StopWatch createStopWatch(String name);

    Logger productPrefix(String prefix);
}
