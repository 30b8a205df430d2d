package rs.zendenix.icmynet.multilog.syslog;

/**
 * A consumer of syslog datagrams registered with the SyslogProcessor; it reports how many datagrams
 * it took and dropped since it was last asked.
 */
public interface SyslogProcessorClient {

    PerformanceData getPerformance();

    /**
     * Datagrams taken and dropped by a client since the previous report.
     */
    class PerformanceData {

        private final long taken;
        private final long dropped;

        public PerformanceData(long taken, long dropped) {
            this.taken = taken;
            this.dropped = dropped;
        }

        public long getTaken() {
            return taken;
        }

        public long getDropped() {
            return dropped;
        }
    }
}
