/*
 * Holds one process-wide set of sFlow processing counters that any thread can increment and a
 * reporting side can read. Each counter is an AtomicLong, so concurrent increments are counted
 * without locking. Readers use the getAndReset methods, which return the count since the previous
 * read and restart it at zero, so each read covers one interval.
 */
package rs.zendenix.icmynet.flow.performance;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton
 * Keep track of performance counters.
 */
public class SFlowStatistics {

    /**
     * Holder idiom: the JVM initialises this class only when get() first reads INSTANCE, so the
     * single instance is created lazily and thread-safely without locks.
     */
    private static class Loader {
        static SFlowStatistics INSTANCE = new SFlowStatistics();
    }


    public static SFlowStatistics get() {
        return Loader.INSTANCE;
    }


    /**
     * Every counter starts at zero and grows until its getAndReset method returns it to zero.
     */
    private AtomicLong notV5Version = new AtomicLong();

    private AtomicLong agentIpv6 = new AtomicLong();

    private AtomicLong compactFlowSample = new AtomicLong();

    private AtomicLong unsupportedInterfaceFormat = new AtomicLong();

    private AtomicLong originatesOrTerminatesInTheDevice = new AtomicLong();

    private AtomicLong ipV6Traffic = new AtomicLong();

    private AtomicLong parsingError = new AtomicLong();

    private AtomicLong sampleDataHeaderReceived = new AtomicLong();

    private AtomicLong cFlowCreated = new AtomicLong();

    private SFlowStatistics() {

    }


    public void incrementNotV5Version() {
        notV5Version.incrementAndGet();
    }

    public void incrementAgentIpV6() {
        agentIpv6.incrementAndGet();
    }

    public void incrementCompactFlowSample() {
        compactFlowSample.incrementAndGet();
    }

    public void incrementUnsupportedInterfaceFormat() {
        unsupportedInterfaceFormat.incrementAndGet();
    }

    public void incrementOriginatesOrTerminatesInTheDevice() {
        originatesOrTerminatesInTheDevice.incrementAndGet();
    }

    public void incrementIpV6Traffic() {
        ipV6Traffic.incrementAndGet();
    }

    public void incrementParsingError() {
        parsingError.incrementAndGet();
    }

    public void incrementSampleDataHeaderReceived() {
        sampleDataHeaderReceived.incrementAndGet();
    }

    public void incrementCFlowCreated() {
        cFlowCreated.incrementAndGet();
    }

    /**
     * getAndSet(0) reads and clears in one atomic step, so increments from other threads are not
     * lost between the read and the reset: if the count is 7, 7 is returned and the next call sees
     * only later increments.
     */
    public long getAndResetNotV5Version() {
        return notV5Version.getAndSet(0);
    }

    public long getAndResetAgentIpV6() {
        return agentIpv6.getAndSet(0);
    }

    public long getAndResetCompactFlowSample() {
        return compactFlowSample.getAndSet(0);
    }

    public long getAndResetUnsupportedInterfaceFormat() {
        return unsupportedInterfaceFormat.getAndSet(0);
    }

    public long getAndResetOriginatesOrTerminatesInTheDevice() {
        return originatesOrTerminatesInTheDevice.getAndSet(0);
    }

    public long getAndResetIpV6Traffic() {
        return ipV6Traffic.getAndSet(0);
    }

    public long getAndResetParsingError() {
        return parsingError.getAndSet(0);
    }

    public long getAndResetSampleDataHeaderReceived() {
        return sampleDataHeaderReceived.getAndSet(0);
    }

    public long getAndResetCFlowCreated() {
        return cFlowCreated.getAndSet(0);
    }


    /**
     * Builds a new formatter on every call and returns its text; no counter values are handed to
     * it.
     */
    public String getDisplayText() {
        SFlowPerformanceFormatter formatter = new SFlowPerformanceFormatter();
        return formatter.getDisplayText();
    }
}
