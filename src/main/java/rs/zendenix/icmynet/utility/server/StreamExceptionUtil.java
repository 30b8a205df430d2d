package rs.zendenix.icmynet.utility.server;

import java.util.Optional;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lets a stream step that may throw run without ending the stream: a failing element is logged
 * and becomes an empty Optional, which {@link #success(Optional)} filters out.
 */
public final class StreamExceptionUtil {

    private static final Logger logger = LogManager.getLogger(StreamExceptionUtil.class);

    /** A function that may throw. */
    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
        R apply(T t) throws Exception;
    }

    /** A two-argument function that may throw. */
    @FunctionalInterface
    public interface ThrowingBiFunction<T, U, R> {
        R apply(T t, U u) throws Exception;
    }

    private StreamExceptionUtil() {
    }

    public static <T, R> Function<T, Optional<R>> exceptionSafe(ThrowingFunction<T, R> function) {
        return t -> {
            try {
                return Optional.ofNullable(function.apply(t));
            } catch (Exception e) {
                logger.error("Stream element skipped", e);
                return Optional.empty();
            }
        };
    }

    public static <T, U, R> Optional<R> exceptionSafe(T t, U u, ThrowingBiFunction<T, U, R> function) {
        try {
            return Optional.ofNullable(function.apply(t, u));
        } catch (Exception e) {
            logger.error("Stream element skipped", e);
            return Optional.empty();
        }
    }

    public static <R> boolean success(Optional<R> result) {
        return result.isPresent();
    }

    public static <R> R unwrapOptional(Optional<R> result) {
        return result.get();
    }
}
