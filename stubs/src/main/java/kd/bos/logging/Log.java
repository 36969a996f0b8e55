// Stand-in of the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    /** The message's "{}" placeholders take the args in order. */
    void info(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    boolean isInfoEnabled();
}
