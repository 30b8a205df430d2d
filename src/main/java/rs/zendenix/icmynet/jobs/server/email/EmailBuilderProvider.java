/*
 * Caches builders per module tag: the first request for a tag constructs its EmailBuilder, and
 * later requests for that tag return the same instance.
 */
package rs.zendenix.icmynet.jobs.server.email;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one {@link EmailBuilder} per module tag ("netflow", ...).
 */
public final class EmailBuilderProvider {

    private static final Map<String, EmailBuilder> builders = new ConcurrentHashMap<>();

    private EmailBuilderProvider() {
    }

    public static EmailBuilder getInstance(String moduleTag) {
        return builders.computeIfAbsent(moduleTag, EmailBuilder::new);
    }
}
