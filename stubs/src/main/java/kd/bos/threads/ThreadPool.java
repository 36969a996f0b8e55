// Stand-in of the host platform: a pool running background work.
package kd.bos.threads;

import java.util.concurrent.Future;

public interface ThreadPool {

    Future<?> submit(Runnable task);

    /** Lets submitted work finish and takes no more. */
    void close();
}
