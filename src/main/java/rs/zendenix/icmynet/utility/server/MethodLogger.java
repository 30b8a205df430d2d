package rs.zendenix.icmynet.utility.server;

import org.apache.logging.log4j.LogManager;

/**
 * Runs one step of a job and logs how long it took, under the logger of the calling class.
 */
public final class MethodLogger {

    /** A step that may throw. */
    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private MethodLogger() {
    }

    public static void logAndExecute(ThrowingRunnable step, Class<?> caller, String methodName) throws Exception {
        long start = System.currentTimeMillis();
        try {
            step.run();
        } finally {
            LogManager.getLogger(caller).debug(methodName + " took "
                + DefaultDurationFormat.toString(System.currentTimeMillis() - start));
        }
    }
}
