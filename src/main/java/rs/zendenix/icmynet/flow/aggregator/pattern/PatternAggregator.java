/*
 * Runs a thread that takes flows from the shared ring buffer and feeds each one to per-pattern
 * counters, which split traffic further by nested subnets and address sets. On start the thread
 * builds the whole counter tree from the structure read from the database. Later structure changes
 * arrive through configurationUpdate, are read there and staged in update, and the loop merges
 * them into the live tree by comparing ids and checksums, so counters whose checksums match are
 * kept as they are. The patterns list is shared by the loop, getCounters and the merge, and each
 * access to it goes through the mutex.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.deduplication.DeduplicationConfigurationProvider;
import rs.zendenix.icmynet.flow.aggregator.pattern.configuration.ConfigurationCriteria;
import rs.zendenix.icmynet.flow.aggregator.pattern.configuration.ConfigurationPattern;
import rs.zendenix.icmynet.flow.aggregator.pattern.configuration.ConfigurationSet;
import rs.zendenix.icmynet.flow.aggregator.pattern.configuration.ConfigurationSubnet;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.Criteria;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.CriteriaFactory;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.netflow.StructureManager;
import rs.zendenix.icmynet.manager.netflow.StructureManagerImpl;
import rs.zendenix.icmynet.model.device.ExporterInterfaceCache;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteria;
import rs.zendenix.icmynet.model.netflow.structure.StructurePattern;
import rs.zendenix.icmynet.model.netflow.structure.StructureSubnet;
import rs.zendenix.icmynet.model.netflow.structure.StructureSubnetSet;

public class PatternAggregator extends Thread implements ConfigurationObserver{
	/**
	 * Reader index passed to every buffer.getFlow call made by this thread.
	 */
	private static final int THREAD_IDX = 2;
	private static Logger logger = LogManager.getLogger(PatternAggregator.class);
	
	private RingBuffer buffer;
	// empty until the thread has read the structure, so counters taken before that are none
	private List<PatternCounter> patterns = new ArrayList<PatternCounter>();
	/**
	 * Checked once per loop iteration, after getFlow returns, so clearing it through setRunning
	 * stops the loop only at the next pass.
	 */
	private volatile boolean run = true;
	/**
	 * Id-to-pattern map from the latest structure read; a newer stage replaces one not yet
	 * applied, and the loop sets it back to null after each merge attempt.
	 */
	private HashMap<Long, ConfigurationPattern> update = null;
	/**
	 * Inverse of the provider's enabled flag, refreshed on each DEDUPLICATION notification;
	 * volatile so the loop sees a change without taking the mutex.
	 */
	private volatile boolean deduplicationDisabled = false;
	/**
	 * Reentrant, so updateStructure can lock again while run already holds the lock for the merge.
	 */
	private Lock mutex;
	
	public PatternAggregator(RingBuffer buffer){
		super("PatternAggregation");
		this.buffer = buffer;		
		mutex = new ReentrantLock();
		getDeduplicationConfiguration();
		// Registering here means notifications can arrive before the thread starts; a structure
		// staged then is merged against the tree that configureStructure builds on start.
		ServiceController.get().registerObserver(this, ObservationType.PATTERN_SUBNET_STRUCTURE, ObservationType.DEDUPLICATION);
	}
	
	public boolean isRunning(){
		return run;
	}
	
	public void setRunning(boolean running){
		this.run = running;
	}
	/**
	 * Builds a new list under the mutex, so the caller never sees the counters of a half-merged
	 * structure.
	 */
	public List<SmartCounter> getCounters(){
		ArrayList<SmartCounter> counters = new ArrayList<SmartCounter>();
		try{
			mutex.lock();
			for(PatternCounter pattern : patterns){
				counters.addAll(pattern.getCounters());
			}
		}finally{
			mutex.unlock();
		}	
		return counters;
	}
	
	@Override
	public void configurationUpdate(ObservationType type) {
		if(type == ObservationType.PATTERN_SUBNET_STRUCTURE){
			// The new structure is only staged here and is applied later by the aggregation loop
			// under the mutex. If readConfiguration returns null after a read error, nothing is
			// staged and the current patterns stay as they are.
			HashMap<Long, ConfigurationPattern> staged = readConfiguration();
			mutex.lock();
			try{
				if(staged != null){
					update = staged;
				}
			}finally{
				mutex.unlock();
			}
		}else if(type == ObservationType.DEDUPLICATION){
			logger.info("Updating pattern deduplication property");
			getDeduplicationConfiguration();
		}
	}
	
	/**
	 * Called from the constructor and on each DEDUPLICATION notification.
	 */
	private void getDeduplicationConfiguration() {
		deduplicationDisabled = !DeduplicationConfigurationProvider.deduplicationEnabled();		
	}

	@Override
	public void run() {
		try{
			logger.info("Starting per-pattern/subnet aggregation");
			configureStructure();
			IPAddress exporter = null;
			while(run){
				try{
					// The flow is taken before a staged structure is applied, so a change staged
					// while the loop waited for the flow applies to that flow.
					CFlow flow = buffer.getFlow(THREAD_IDX);
					if(update != null){
						mutex.lock();
						try{
							logger.info("Updating pattern/subnet configuration");
							updateStructure();
						}catch(Exception e){
							logger.warn("Error updating pattern/subnet configuration");
						}finally{
							// Cleared even when the merge throws, so a failed structure is dropped
							// and is not retried until the next notification stages another.
							update = null;
							mutex.unlock();
						}						
					}
					
					if(flow != null){
						// Kept across iterations so the error log below can name the exporter of
						// the last flow read.
						exporter = flow.getIpAddress();
						// with deduplication on, flows whose next hop is a known exporter are skipped
						if(deduplicationDisabled || flow.getNextHop() == null || !ExporterInterfaceCache.get().isKnownExporterAddress(flow.getNextHop())){
							try{
								mutex.lock();
								for(PatternCounter pattern : patterns){
									// accepts returns null when the pattern does not match;
									// otherwise the flow is processed once per returned direction,
									// and because every pattern is tested, one flow can be counted
									// in several patterns.
									List<TrafficDirection> directions = pattern.accepts(flow);
									if(directions != null){
										for(TrafficDirection direction : directions){
											pattern.process(flow, direction);
										}									
									}
								}
							}finally{
								mutex.unlock();
							}	
						}
					}
				}catch(Exception e){
					String exporterIp = exporter != null ? exporter.toString() : "";
					logger.error("Error in per-pattern/subnet aggregation per ip " + exporterIp, e);
				}
			}
		}catch(Exception e){
			// Reached only by an error outside the per-flow handler, such as one thrown while
			// building the initial structure; the thread then ends.
			logger.error("Error in per-pattern/subnet aggregation", e);
		}finally{
			logger.info("Per-pattern/subnet aggregation stopping");
		}
	}

	/**
	 * Builds the counter tree from scratch, reading the database while holding the mutex; a null
	 * or empty read leaves patterns empty, so no flow is counted until a later structure
	 * notification is merged.
	 */
	private void configureStructure() {
		try{
			mutex.lock();
			patterns = new ArrayList<PatternCounter>();
			HashMap<Long, ConfigurationPattern> configuration = readConfiguration();
			
			if(configuration != null && configuration.size() > 0){
				for(ConfigurationPattern p : configuration.values()){
					PatternCounter pattern = new PatternCounter(p.getId());
					for(ConfigurationCriteria c : p.getCriteria()){
						pattern.addCriteria(CriteriaFactory.make(c.getType(), c.getValue()));
					}
					pattern.sortCriteriaByPriority();
					
					if(p.getSubnets() != null && p.getSubnets().size() > 0){
						for(ConfigurationSubnet s : p.getSubnets().values()){
							SubnetCounter subnet = new SubnetCounter(p.getId(),s.getId(),s.getAddress());
							configureSubnets(s,subnet,p.getId());
							// Each subnet's checksums are calculated only after its whole child
							// tree is attached, and the pattern's own checksums come last, after
							// all subnets and sets.
							subnet.calculateChecksums();
							pattern.addSubnet(subnet);
						}
					}
					
					if(p.getSets() != null && p.getSets().size() > 0){
						for(ConfigurationSet s : p.getSets().values()){
							SetCounter set = new SetCounter(p.getId(),s.getId());
							set.setAddresses(s.getAddresses());
							configureSets(s,set,p.getId());
							set.calculateChecksums();
							pattern.addSet(set);
						}
					}
					
					pattern.calculateChecksums();
					patterns.add(pattern);
				}
			}
		}finally{
			mutex.unlock();
		}
	}
	
	/**
	 * Recursively mirrors the configuration subtree below s into counter; every node gets the same
	 * pattern id, and each child's checksums are calculated after its own subtree is attached.
	 */
	private void configureSubnets(ConfigurationSubnet s, SubnetCounter counter, long pattern) {
		if(s.getChildren() != null && s.getChildren().size() > 0){
			for(ConfigurationSubnet child : s.getChildren().values()){
				SubnetCounter subnet = new SubnetCounter(pattern,child.getId(),child.getAddress());
				configureSubnets(child,subnet,pattern);
				subnet.calculateChecksums();
				counter.addSubnet(subnet);
			}
		}		
	}
	
	/**
	 * Same recursion as configureSubnets, for address sets, copying each child's addresses before
	 * descending.
	 */
	private void configureSets(ConfigurationSet s, SetCounter counter, long pattern) {
		if(s.getChildren() != null && s.getChildren().size() > 0){
			for(ConfigurationSet child : s.getChildren().values()){
				SetCounter set = new SetCounter(pattern,child.getId());
				set.setAddresses(child.getAddresses());
				configureSets(child,set,pattern);
				set.calculateChecksums();
				counter.addSet(set);
			}
		}		
	}
	
	/**
	 * Merges the staged map into patterns by id. update.remove consumes each matched entry, so
	 * after the loop update holds only new patterns. Example: live ids 1 and 2, staged ids 2 and 3
	 * with the checksum of 2 changed: 1 is removed, 2 is updated in place, and 3 is built as a new
	 * counter.
	 */
	private void updateStructure() {
		try{
			mutex.lock();
			List<PatternCounter> forRemoval = new ArrayList<PatternCounter>();
			for(PatternCounter pattern : patterns){
				ConfigurationPattern cPattern = update.remove(pattern.getId());
				
				if(cPattern == null){
					forRemoval.add(pattern);
				}else if(cPattern.getChecksum() != pattern.getChecksum()){					
					updatePattern(pattern,cPattern);
				}			
			}
			
			if(forRemoval.size()>0){
				// Removed after the loop, since removing from an ArrayList while a for-each loop
				// iterates it throws ConcurrentModificationException.
				patterns.removeAll(forRemoval);
			}
			
			if(update.size() > 0){
				for(ConfigurationPattern cPattern : update.values()){
					PatternCounter pattern = new PatternCounter(cPattern.getId());
					for(ConfigurationCriteria c : cPattern.getCriteria()){
						pattern.addCriteria(CriteriaFactory.make(c.getType(), c.getValue()));
					}
					pattern.sortCriteriaByPriority();
					
					if(cPattern.getSubnets() != null && cPattern.getSubnets().size() > 0){
						for(ConfigurationSubnet s : cPattern.getSubnets().values()){
							SubnetCounter subnet = new SubnetCounter(cPattern.getId(),s.getId(),s.getAddress());
							configureSubnets(s,subnet,cPattern.getId());
							subnet.calculateChecksums();
							pattern.addSubnet(subnet);
						}
					}
					if(cPattern.getSets() != null && cPattern.getSets().size() > 0){
						for(ConfigurationSet s : cPattern.getSets().values()){
							SetCounter set = new SetCounter(cPattern.getId(),s.getId());
							set.setAddresses(s.getAddresses());
							configureSets(s,set,cPattern.getId());
							set.calculateChecksums();
							pattern.addSet(set);
						}
					}
					
					pattern.calculateChecksums();
					patterns.add(pattern);
				}
			}
	
			// The staged map is emptied as well as dropped.
			update.clear();
			update = null;
		}finally {
			mutex.unlock();
		}
	}
	
	/**
	 * Rebuilds only the parts whose checksums differ: criteria are replaced wholesale, while
	 * subnets and sets are merged so unchanged subtrees keep their counters; the checksums are
	 * recalculated last so the next merge compares against the new state.
	 */
	private void updatePattern(PatternCounter pattern, ConfigurationPattern cPattern) {
		if(pattern.getCriteriaChecksum() != cPattern.getCriteriaChecksum()){
			List<Criteria> newList = new ArrayList<Criteria>();
			for(ConfigurationCriteria criteria : cPattern.getCriteria()){
				Criteria newCriteria = CriteriaFactory.make(criteria.getType(), criteria.getValue());
				newList.add(newCriteria);
			}
			pattern.setCriteria(newList);
			pattern.sortCriteriaByPriority();
		}
		if(pattern.getSubnetChecksum() != cPattern.getSubnetChecksum()){
			updateSubnets(pattern.getSubnets(), cPattern.getSubnets(), pattern.getId());		
		}
		if(pattern.getSetChecksum() != cPattern.getSetChecksum()){
			updateSets(pattern.getSets(), cPattern.getSets(), pattern.getId());		
		}

		pattern.calculateChecksums();		
	}

	/**
	 * Same id-based merge as updateStructure, one level at a time: unmatched counters are dropped,
	 * changed ones get a new address and/or a recursive merge of their children, and configuration
	 * entries left in children become new subtrees. Matched entries are removed from the passed
	 * configuration map.
	 */
	private void updateSubnets(List<SubnetCounter> subnets, HashMap<Long, ConfigurationSubnet> children, long patternId) {
		List<SubnetCounter> forRemoval = new ArrayList<SubnetCounter>();
		
		for(SubnetCounter subnet : subnets){
			ConfigurationSubnet cSubnet = children.remove(subnet.getId());
			if(cSubnet == null){
				forRemoval.add(subnet);
			}else if(subnet.getChecksum() != cSubnet.getChecksum()){
				// Example: a subnet whose address changed but whose children did not only gets
				// setAddress; its child counters are left untouched.
				if(subnet.getAddressChecksum() != cSubnet.getAddressChecksum()){
					subnet.setAddress(cSubnet.getAddress());
				}
				if(subnet.getChildrenChecksum() != cSubnet.getChildrenChecksum()){
					updateSubnets(subnet.getSubnets(), cSubnet.getChildren(), patternId);
				}
				subnet.calculateChecksums();
			}			
		}
		
		if(forRemoval.size()>0){
			subnets.removeAll(forRemoval);
		}
		
		if(children.size() > 0){
			for(ConfigurationSubnet cSubnet : children.values()){
				SubnetCounter subnet = new SubnetCounter(patternId,cSubnet.getId(),cSubnet.getAddress());
				configureSubnets(cSubnet,subnet,patternId);
				subnet.calculateChecksums();
				subnets.add(subnet);
			}
		}		
	}
	
	/**
	 * Mirrors updateSubnets for address sets, comparing the address and children checksums
	 * separately.
	 */
	private void updateSets(List<SetCounter> sets, HashMap<Long, ConfigurationSet> children, long patternId) {
		List<SetCounter> forRemoval = new ArrayList<SetCounter>();
		
		for(SetCounter set : sets){
			ConfigurationSet cSet = children.remove(set.getId());
			if(cSet == null){
				forRemoval.add(set);
			}else if(set.getChecksum() != cSet.getChecksum()){
				if(set.getAddressChecksum() != cSet.getAddressChecksum()){
					set.setAddresses(cSet.getAddresses());
				}
				if(set.getChildrenChecksum() != cSet.getChildrenChecksum()){
					updateSets(set.getSets(), cSet.getChildren(), patternId);
				}
				set.calculateChecksums();
			}			
		}
		
		if(forRemoval.size()>0){
			sets.removeAll(forRemoval);
		}
		
		if(children.size() > 0){
			for(ConfigurationSet cSet : children.values()){
				SetCounter set = new SetCounter(patternId,cSet.getId());
				set.setAddresses(cSet.getAddresses());
				configureSets(cSet,set,patternId);
				set.calculateChecksums();
				sets.add(set);
			}
		}		
	}
	
	/**
	 * Returns null when the structure cannot be read, an empty map when it is empty. Each call opens its own
	 * EntityManager and always closes it.
	 */
	private HashMap<Long, ConfigurationPattern> readConfiguration(){
		// Stays null when getStructure returns null.
		HashMap<Long, ConfigurationPattern> patterns = null;
		EntityManager em = null;
		
		try{
			StructureManager mngr = new StructureManagerImpl();
			em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
			mngr.setEm(em);
			
			List<StructurePattern> structure = mngr.getStructure();
			if(structure != null){
				patterns = new HashMap<Long, ConfigurationPattern>();
				for(StructurePattern p : structure){
					ConfigurationPattern pattern = new ConfigurationPattern(p.getPatternId());
					for(PatternCriteria c : p.getCriteria()){
						pattern.addCriteria(new ConfigurationCriteria(c.getCriteriaType(), c.getCriteria()));
					}
					for(StructureSubnet s : p.getSubnets()){
						ConfigurationSubnet subnet = new ConfigurationSubnet(s.getSubnetId(),s.getAddress());
						readSubnets(s,subnet);
						subnet.calculateChecksums();
						pattern.addSubnet(subnet);
					}
					
					for(StructureSubnetSet s : p.getSets()){
						ConfigurationSet set = new ConfigurationSet(s.getSubnetSetId());
						set.setAddresses(s.getAddressRange());
						readSets(s,set);
						set.calculateChecksums();
						pattern.addSet(set);
					}
					
					pattern.calculateChecksums();
					// Keyed by pattern id, so a later entry with the same id replaces the earlier
					// one.
					patterns.put(pattern.getId(),pattern);
				}
				
			}
			
		}catch(Exception e){
			// Rolls back only a transaction left open by the failed read; the manager is closed in
			// finally whether or not the read succeeded.
			if(em != null && em.getTransaction().isActive()){
				em.getTransaction().rollback();
			}
			logger.warn("Error reading pattern/subnet configuration from database - "+e.getMessage());
			logger.debug("Trace:",e);
		}finally{
			if(em != null){
				em.close();
			}
		}		
		return patterns;
	}
	
	/**
	 * Recursively copies the entity's child subnets into the configuration node, calculating each
	 * child's checksums after its own subtree is attached.
	 */
	private void readSubnets(StructureSubnet s, ConfigurationSubnet subnet){
		if(s.getChildren() != null && s.getChildren().size() > 0){
			ConfigurationSubnet child;
			for(StructureSubnet c : s.getChildren()){
				child = new ConfigurationSubnet(c.getSubnetId(), c.getAddress());
				readSubnets(c,child);
				child.calculateChecksums();
				subnet.addChild(child);
			}
		}
	}
	
	/**
	 * Same recursion as readSubnets, for address sets, copying each child's address range before
	 * descending.
	 */
	private void readSets(StructureSubnetSet s, ConfigurationSet set){
		if(s.getChildren() != null && s.getChildren().size() > 0){
			ConfigurationSet child;
			for(StructureSubnetSet c : s.getChildren()){
				child = new ConfigurationSet(c.getSubnetSetId());
				child.setAddresses(c.getAddressRange());
				readSets(c,child);
				child.calculateChecksums();
				set.addChild(child);
			}
		}
	}
	
}
