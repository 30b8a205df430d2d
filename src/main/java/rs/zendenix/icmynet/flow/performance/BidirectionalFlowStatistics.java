/*
 * Keeps process-wide counters for several structures that hold flows: a multi-key map, a raw data
 * queue, one ring buffer slot, the rawDataES counter and an array of per-aggregator counters.
 * Producers call the add, remove and discard methods, and reporting code reads the totals back as
 * strings. Each structure uses a GajiniBrojaci, which tracks three event counts and the highest
 * occupancy it has been given; the aggregator counters also hold two totals that are set from
 * outside. The shared instance is reached through get(), which requires that getAndInit has
 * already built the aggregator array.
 */
package rs.zendenix.icmynet.flow.performance;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class BidirectionalFlowStatistics {
    
    /**
     * Passed as the occupancy by addFlowRawDataES, so the maximum for rawDataES never moves: after
     * a reset it is 0, and max(0, Long.MIN_VALUE) stays 0.
     */
    private static long NONSENSE_MAXIMAL_VALUE = Long.MIN_VALUE;
    
    /**
     * Holder idiom: the JVM initializes Loader once, on its first use, so the first call to get or
     * getAndInit creates INSTANCE.
     */
    private static class Loader {
        static BidirectionalFlowStatistics INSTANCE = new BidirectionalFlowStatistics();
    }
    
    /**
     * Before getAndInit has run, this prints a stack trace and ends the JVM with status 1, so
     * startup must call getAndInit before any code calls get.
     */
    public static BidirectionalFlowStatistics get() {
        if (Objects.isNull(Loader.INSTANCE.bidirFlowMasterRadAggregatorStats)) {
            new Exception().printStackTrace();
            System.exit(1);
        }
        return Loader.INSTANCE;
    }
    
    /**
     * A second call replaces the array and drops the earlier aggregator counts; a negative count
     * throws NegativeArraySizeException.
     */
    public static void getAndInit(int numOfMasterRadAggregators) {
        Loader.INSTANCE.initMasterRadAggregatorStats(numOfMasterRadAggregators);
    }

    /**
     * Field initializers run before this body, so the one-slot ring buffer array already exists
     * here; resetStats finds the aggregator array still null, and its null check allows that.
     */
    private BidirectionalFlowStatistics() {
      for (int i=0;i<1;i++) {
          bidirFlowRingBufferStats[i]=new GajiniBrojaci();
      }
      rawDataES = new GajiniBrojaci();
      resetStats();
    }

    GajiniBrojaci multiKeyMapStats = new GajiniBrojaci();
    GajiniBrojaci rawDataQSStats = new GajiniBrojaci();
    /**
     * Has exactly one slot, so every readerIndex passed to the ring buffer methods must be 0; any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    GajiniBrojaci[] bidirFlowRingBufferStats = new GajiniBrojaci[1]; 
    GajiniBrojaci rawDataES;
    /**
     * Stays null until getAndInit runs; afterwards it is indexed by aggregator id, from 0 to the
     * count minus one.
     */
    GajiniBrojaciZaAgregatore[] bidirFlowMasterRadAggregatorStats;
    
    /**
     * Counts for one structure: entries added, entries refused, entries read out, and the highest
     * occupancy passed to addFlow. Each update is a single atomic operation on an AtomicLong.
     */
    public class GajiniBrojaci {
        private AtomicLong brojTokovaKojiUdjuUStrukturu = new AtomicLong();
        private AtomicLong brojTokovaKojiNisuUsliUPunuStrukturu = new AtomicLong();
        private AtomicLong brojTokovaKojiSeProcitajuIzStrukture = new AtomicLong();
        private AtomicLong maksimalanBrojElemenataUStrukturi = new AtomicLong();

        GajiniBrojaci() {}
        
        /**
         * Copies references rather than values, so the new object shares the same AtomicLong
         * instances, and updates or resets through either object show in both.
         */
        GajiniBrojaci(GajiniBrojaci gajiniBrojaci) {
            this.brojTokovaKojiNisuUsliUPunuStrukturu=gajiniBrojaci.brojTokovaKojiNisuUsliUPunuStrukturu;
            this.brojTokovaKojiSeProcitajuIzStrukture=gajiniBrojaci.brojTokovaKojiSeProcitajuIzStrukture;
            this.brojTokovaKojiUdjuUStrukturu=gajiniBrojaci.brojTokovaKojiUdjuUStrukturu;
            this.maksimalanBrojElemenataUStrukturi=gajiniBrojaci.maksimalanBrojElemenataUStrukturi;
        }

        public long getBrojTokovaKojiUdjuUStrukturu() {
            return brojTokovaKojiUdjuUStrukturu.get();
        }

        public long getBrojTokovaKojiNisuUsliUPunuStrukturu() {
            return brojTokovaKojiNisuUsliUPunuStrukturu.get();
        }

        public long getBrojTokovaKojiSeProcitajuIzStrukture() {
            return brojTokovaKojiSeProcitajuIzStrukture.get();
        }

        public long getMaksimalanBrojElemenataUStrukturi() {
            return maksimalanBrojElemenataUStrukturi.get();
        }

        /**
         * Raises the recorded maximum only when the occupancy is larger; for example, a maximum of
         * 40 becomes 55 after an occupancy of 55 but stays 40 after an occupancy of 30.
         */
        void addFlow(long brojElemenataUStrukturi) {
            this.brojTokovaKojiUdjuUStrukturu.incrementAndGet();
            this.maksimalanBrojElemenataUStrukturi.accumulateAndGet(brojElemenataUStrukturi, Math::max);
        }
        
        /**
         * Bulk form: one call with flowsNoM of 500 raises the count by 500.
         */
        void addFlow(long brojElemenataUStrukturi, long flowsNoM) {
            this.brojTokovaKojiUdjuUStrukturu.addAndGet(flowsNoM);
            this.maksimalanBrojElemenataUStrukturi.accumulateAndGet(brojElemenataUStrukturi, Math::max);
        }

        void removeFlow() {
            this.brojTokovaKojiSeProcitajuIzStrukture.incrementAndGet();
        }

        void discardFlow() {
            this.brojTokovaKojiNisuUsliUPunuStrukturu.incrementAndGet();
        }
        
        void discardFlow(long flowsNoM) {
            this.brojTokovaKojiNisuUsliUPunuStrukturu.addAndGet(flowsNoM);
        }

        /**
         * The maximum returns to 0, so only positive occupancies reported afterwards change it.
         */
        public void reset() {
            this.brojTokovaKojiNisuUsliUPunuStrukturu.set(0);
            this.brojTokovaKojiSeProcitajuIzStrukture.set(0);
            this.brojTokovaKojiUdjuUStrukturu.set(0);
            this.maksimalanBrojElemenataUStrukturi.set(0);        
        }
    }
    
    /**
     * Adds aggTot and agg2ndTot, which setAggData sets as whole values instead of counting them;
     * Integer.MIN_VALUE marks a total that has not been set yet.
     */
    public class GajiniBrojaciZaAgregatore extends GajiniBrojaci {
        
        private long aggTot = Integer.MIN_VALUE;
        private long agg2ndTot = Integer.MIN_VALUE;
        
        GajiniBrojaciZaAgregatore() {
            super();
        }

        public long getAggTot() {
            return aggTot;
        }
        
        public long getAgg2ndTot() {
            return agg2ndTot;
        }
        
        public void setAgg2ndTot(long agg2ndTot) {
            this.agg2ndTot=agg2ndTot;
        }
        
        public void setAggTot(long aggTot) {
            this.aggTot=aggTot;
        }
        
        @Override
        public void reset() {
            // After the inherited counters are zeroed, both totals go back to the not-set marker
            // rather than 0.
            super.reset();
            this.aggTot = Integer.MIN_VALUE;
            this.agg2ndTot = Integer.MIN_VALUE;
        }
    }

    public void addFlowMultiKeyMap(long brojElemenataUStrukturi) {
        this.multiKeyMapStats.addFlow(brojElemenataUStrukturi);
    }

    public void addFlowRawData(long brojElemenataUStrukturi) {
        this.rawDataQSStats.addFlow(brojElemenataUStrukturi);
    }

    /**
     * The loop bound matches the single slot of bidirFlowRingBufferStats.
     */
    public void addFlowBidirFlowRingBuffer(long brojElemenataUStrukturi) {
        for (int i=0;i<1;i++) {
            this.bidirFlowRingBufferStats[i].addFlow(brojElemenataUStrukturi);
        }
    }

    public void removeFlowMultiKeyMap() {
        this.multiKeyMapStats.removeFlow();
    }

    public void removeFlowRawData() {
        this.rawDataQSStats.removeFlow();
    }

    public void removeFlowBidirFlowRingBuffer(int readerIndex) {
        this.bidirFlowRingBufferStats[readerIndex].removeFlow();
    }

    public void discardFlowMultiKeyMap() {
        this.multiKeyMapStats.discardFlow();
    }

    public void discardFlowRawData() {
        this.rawDataQSStats.discardFlow();
    }
    
    public void discardFlowRawDataES() {
        this.rawDataES.discardFlow();
    }

    public void discardFlowBidirFlowRingBuffer(int readerIndex) {
        this.bidirFlowRingBufferStats[readerIndex].discardFlow();
    }
    
    /**
     * The occupancy argument is the Long.MIN_VALUE marker, so only the count changes and the
     * maximum for rawDataES is not tracked.
     */
    public void addFlowRawDataES(int flowsNoM) {
        this.rawDataES.addFlow(NONSENSE_MAXIMAL_VALUE, flowsNoM);
    }
    
    public void discardFlowRawDataES(int flowsNoM) {
        this.rawDataES.discardFlow(flowsNoM);
    }

    public String getBrojTokovaKojiUdjuUMultiKeyMap() {
        return Long.toString(this.multiKeyMapStats.getBrojTokovaKojiUdjuUStrukturu());
    }

    public String getBrojTokovaKojiIzadjuIzMultiKeyMap() {
        return Long.toString(this.multiKeyMapStats.getBrojTokovaKojiSeProcitajuIzStrukture());
    }

    public String getMaksimalanBrojElemenataUMultiKeyMap() {
        return Long.toString(this.multiKeyMapStats.getMaksimalanBrojElemenataUStrukturi());
    }

    public String getBrojTokovaKojiUdjuURawDataQS() {
        return Long.toString(this.rawDataQSStats.getBrojTokovaKojiUdjuUStrukturu());
    }

    public String getBrojTokovaKojiIzadjuIzRawDataQS() {
        return Long.toString(this.rawDataQSStats.getBrojTokovaKojiSeProcitajuIzStrukture());
    }

    public String getBrojTokovaKojiNisuUsliUPunRawDataQS() {
        return Long.toString(this.rawDataQSStats.getBrojTokovaKojiNisuUsliUPunuStrukturu());
    }

    public String getMaksimalanBrojElemenataURawDataQS() {
        return Long.toString(this.rawDataQSStats.getMaksimalanBrojElemenataUStrukturi());
    }
    
    /**
     * Capacity minus the peak occupancy; for example, a capacity of 1000 with a peak of 750 gives
     * "250", and with no flows since the reset it gives the full capacity.
     */
    public String getRazlikaVelicineIMaksimalnogBrojaElemenataURawDataQS(long maksimalanBrojElemenata) {
        return Long.toString(maksimalanBrojElemenata-this.rawDataQSStats.getMaksimalanBrojElemenataUStrukturi());
    }

    public String getBrojTokovaKojiUdjuUBidirRingBuffer(int readerIndex) {
        return Long.toString(this.bidirFlowRingBufferStats[readerIndex].getBrojTokovaKojiUdjuUStrukturu());
    }

    public String getBrojTokovaKojiIzadjuIzBidirRingBuffer(int readerIndex) {
        return Long.toString(this.bidirFlowRingBufferStats[readerIndex].getBrojTokovaKojiSeProcitajuIzStrukture());
    }
 
    public String getMaksimalanBrojElemenataUBidirRingBuffer(int readerIndex) {
        return Long.toString(this.bidirFlowRingBufferStats[readerIndex].getMaksimalanBrojElemenataUStrukturi());
    }
    
    public String getRazlikaVelicineIMaksimalnogBrojaElemenataUBidirRingBuffer(int readerIndex, long maksimalanBrojElemenata) {
        return Long.toString(maksimalanBrojElemenata-this.bidirFlowRingBufferStats[readerIndex].getMaksimalanBrojElemenataUStrukturi());
    }
    
    public String getBrojTokovaKojiUdjuUES() {
        return Long.toString(this.rawDataES.getBrojTokovaKojiUdjuUStrukturu());
    }

    public String getBrojTokovaKojiNeUdjuUES() {
        return Long.toString(this.rawDataES.getBrojTokovaKojiNisuUsliUPunuStrukturu());
    }
    
    /**
     * Zeroes every counter for a new interval and skips the aggregator array, or any slot in it,
     * when it is null.
     */
    public void resetStats() {
        rawDataQSStats.reset();
        multiKeyMapStats.reset();
        for (int i=0;i<1;i++) {
           this.bidirFlowRingBufferStats[i].reset();
        }
        rawDataES.reset();
        
        if (Objects.nonNull(bidirFlowMasterRadAggregatorStats)) {
            for (GajiniBrojaciZaAgregatore brojacZaMasterRadAgregator : bidirFlowMasterRadAggregatorStats) {
                if (Objects.nonNull(brojacZaMasterRadAgregator))
                    brojacZaMasterRadAgregator.reset();
            }
        }
    }
    
    /**
     * id must lie in the range built by getAndInit; otherwise the array access throws.
     */
    public void setAggData(int id, long aggTot, long agg2ndTot) {
        bidirFlowMasterRadAggregatorStats[id].setAggTot(aggTot);
        bidirFlowMasterRadAggregatorStats[id].setAgg2ndTot(agg2ndTot);
    }
    
    public void addAggregatedFlow(int id, long brojElemenataUStrukturi) {
        bidirFlowMasterRadAggregatorStats[id].addFlow(brojElemenataUStrukturi);
    }
    
    /**
     * Returns "Not initialized" before getAndInit has run; with zero aggregators the sum is "0".
     */
    public String getGajinAGGIn() {
        if (Objects.isNull(bidirFlowMasterRadAggregatorStats)) {
            return "Not initialized";
        }
        long sum = 0;
        for (int i = 0; i < bidirFlowMasterRadAggregatorStats.length; i++) {
            if (Objects.nonNull(bidirFlowMasterRadAggregatorStats[i])) // might not be set yet
                sum += bidirFlowMasterRadAggregatorStats[i].getBrojTokovaKojiUdjuUStrukturu();
        }
        return Long.toString(sum);
    }
    
    /**
     * Unset totals add the Integer.MIN_VALUE marker; for example, one total set to 100 and one
     * unset give "-2147483548".
     */
    public String getGajinAGGTot() {
        if (Objects.isNull(bidirFlowMasterRadAggregatorStats)) {
            return "Not initialized";
        }
        long sum = 0;
        for (int i = 0; i < bidirFlowMasterRadAggregatorStats.length; i++) {
            if (Objects.nonNull(bidirFlowMasterRadAggregatorStats[i])) // might not be set yet
                sum += bidirFlowMasterRadAggregatorStats[i].getAggTot();
        }
        return Long.toString(sum);
    }

    /**
     * Sums agg2ndTot in the same way, and unset totals add the same marker value.
     */
    public String getGajinAGG2ndTot() {
        if (Objects.isNull(bidirFlowMasterRadAggregatorStats)) {
            return "Not initialized";
        }
        long sum = 0;
        for (int i = 0; i < bidirFlowMasterRadAggregatorStats.length; i++) {
            if (Objects.nonNull(bidirFlowMasterRadAggregatorStats[i])) // might not be set yet
                sum += bidirFlowMasterRadAggregatorStats[i].getAgg2ndTot();
        }
        return Long.toString(sum);
    }

    
    /**
     * Fills every slot, so after this call no index below the count holds null.
     */
    private void initMasterRadAggregatorStats(int numberOfMasterRadAggregators) {
        bidirFlowMasterRadAggregatorStats = new GajiniBrojaciZaAgregatore[numberOfMasterRadAggregators];
        for (int i = 0; i < numberOfMasterRadAggregators; i++) {
            bidirFlowMasterRadAggregatorStats[i] = new GajiniBrojaciZaAgregatore();
        }
    }
    
}
