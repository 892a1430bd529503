package executor;

/**
 * Options a caller passes along with its thread factory. The default factory needs none: it always
 * makes one thread that times out when idle.
 */
public final class ExecutorOptions {
}
