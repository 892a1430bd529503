/*
 * Supplies ExecutorService instances through a static factory that can be swapped, defaulting to a
 * fixed-size pool whose idle threads exit.
 */
package executor;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {

    public static final ExecutorFactory DEFAULT_FACTORY = new DefaultFactory();

    /**
     * volatile so a replacement factory becomes visible to every thread calling getFactory.
     */
    public static volatile ExecutorFactory factory = DEFAULT_FACTORY;

    public static ExecutorFactory getFactory() {
        return factory;
    }

    public static class DefaultFactory implements ExecutorFactory {

        public DefaultFactory() {}

        @Override
        public ExecutorService newExecutor(ThreadFactory threadFactory, final ExecutorOptions options) {
            // コアプールサイズとしてスレッドを一つ立てる
            return newThreadPool(1, threadFactory, options);
        }

        @SuppressLint("ThreadPoolCreation")
        public ExecutorService newThreadPool(int threadCoreSize, ThreadFactory threadFactory, final ExecutorOptions options) {

            // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
            // past threadCoreSize and extra tasks wait in the queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    threadCoreSize, threadCoreSize,
                    60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory
            );

            // Core threads also end after 60 idle seconds, so an unused executor holds no threads.
            executor.allowCoreThreadTimeOut(true);
            // Wrapped so callers cannot cast it back and change the pool settings.
            return Executors.unconfigurableExecutorService(executor);
        }
    }

}
