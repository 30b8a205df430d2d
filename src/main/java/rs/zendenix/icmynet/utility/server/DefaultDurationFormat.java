package rs.zendenix.icmynet.utility.server;

/**
 * Readable form of a duration in milliseconds, e.g. "1h 2m 3.045s" or "250ms".
 */
public final class DefaultDurationFormat {

    private DefaultDurationFormat() {
    }

    public static String toString(long ms) {
        if (ms < 1000) {
            return ms + "ms";
        }
        long hours = ms / 3_600_000;
        long minutes = ms / 60_000 % 60;
        String seconds = String.format(java.util.Locale.ROOT, "%d.%03ds", ms / 1000 % 60, ms % 1000);
        return (hours > 0 ? hours + "h " : "") + (hours > 0 || minutes > 0 ? minutes + "m " : "") + seconds;
    }
}
