package rs.zendenix.icmynet.multilog.syslog;

/**
 * A consumer of syslog datagrams registered with the SyslogProcessor; it reports how many datagrams
 * it took and dropped since it was last asked.
 */
public interface SyslogProcessorClient {

    PerformanceData getPerformance();

    /**
     * Datagrams taken and dropped by a client since the previous report (nothing in this program
     * reads the counts).
     */
    class PerformanceData {

        public PerformanceData(long taken, long dropped) {
        }
    }
}
