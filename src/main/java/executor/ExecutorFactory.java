package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executors handed out by ExecutorProvider; a replacement can be set in
 * ExecutorProvider.factory.
 */
public interface ExecutorFactory {
    ExecutorService newExecutor(ThreadFactory threadFactory, ExecutorOptions options);
}
