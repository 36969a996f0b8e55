// Stand-in of the host platform: the thread pool factory, on java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    private ThreadPools() {
    }

    /**
     * A pool of daemon threads named after the pool: up to max tasks run at once (at least core,
     * at least one), further ones wait in a queue, and idle threads end after a minute.
     */
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        int size = Math.max(1, Math.max(core, max));
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        executor.allowCoreThreadTimeOut(true);
        return new ExecutorPool(executor);
    }

    private static final class ExecutorPool implements ThreadPool {
        private final ExecutorService executor;

        ExecutorPool(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public Future<?> submit(Runnable task) {
            return executor.submit(task);
        }

        @Override
        public void close() {
            executor.shutdown();
        }
    }
}
