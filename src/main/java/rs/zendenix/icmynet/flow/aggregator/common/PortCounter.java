/*
 * Keeps a process-wide count of how often each port number appears in flows and uses it to pick
 * one port of a pair. increaseCount adds one to both ports of a flow. resolveUnknown returns
 * whichever port has been seen more often, or the lower port number on a tie.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PortCounter {
	
	private Map<Long, AtomicLong> counter = new HashMap<>();
	
    private PortCounter() {
	    }
	
    /**
     * Holder class initialised on the first getInstance call; class initialisation builds INSTANCE
     * exactly once.
     */
    private static class SingletonHelper{
        private static final PortCounter INSTANCE = new PortCounter();
    }
	
    public static PortCounter getInstance(){
	     return SingletonHelper.INSTANCE;
    }

    public void increaseCount(Long srcPort, Long dstPort) {
    	AtomicLong countSrc = counter.get(srcPort);
    	AtomicLong countDst = counter.get(dstPort);
    	
    	if (countSrc == null) {
    		countSrc = new AtomicLong(0);
    		counter.put(srcPort, countSrc);
    	}
    	if (countDst == null) {
    		countDst = new AtomicLong(0);
    		counter.put(dstPort, countDst);
    	}

    	countSrc.set(countSrc.get() + 1);
    	countDst.set(countDst.get() + 1);
    }
    
    /**
     * Example: 80 seen 500 times and 51234 seen once gives 80; two ports never seen tie at 0 and
     * give the lower number.
     */
    public Long resolveUnknown(Long srcPort, Long dstPort) {
    	AtomicLong countSrc = counter.get(srcPort);
    	AtomicLong countDst = counter.get(dstPort);
    	
    	long cntSrc = (countSrc == null) ? 0 : countSrc.get();
    	long cntDst = (countDst == null) ? 0 : countDst.get();
    	
    	if (cntSrc == cntDst) {
    		return Math.min(srcPort, dstPort); // return lower port
    	} else {
    		return (cntSrc > cntDst) ? srcPort : dstPort;
    	}
    }

}
