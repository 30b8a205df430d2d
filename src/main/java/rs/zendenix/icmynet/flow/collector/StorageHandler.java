/*
 * Declares one callback that receives each CFlow to be stored.
 */
package rs.zendenix.icmynet.flow.collector;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;

public interface StorageHandler {

	public void storeFlow(CFlow flow);
}
