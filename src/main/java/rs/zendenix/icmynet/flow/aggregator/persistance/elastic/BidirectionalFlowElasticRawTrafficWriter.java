/*
 * Runs a writer thread that reads flow records either from a BidirectionalFlowQueueStorage or from
 * the ChronicleQueueRawData singleton, turns each record into a key/value document, and batches
 * the documents into an Elasticsearch bulk request. The batch is sent when its size reaches the
 * configured number of actions. For the queue-storage source, a TimeChecker thread also sends a
 * partial batch when no flush has happened for 10 seconds. Both threads share bulkBuilder, numOp
 * and lastWriteTimestamp, and they touch these only while holding timestampLock. Callers construct
 * the writer, call startWriter once, and later call stopWriter, which ends the loop and sends
 * whatever is still pending.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;
import rs.zendenix.icmynet.elastic.ElasticRawDataConnectionProvider;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.collector.flow.ChronicleQueueRawData;
import rs.zendenix.icmynet.flow.collector.flow.RawDataCSV;
import rs.zendenix.icmynet.flow.collector.storage.BidirectionalFlowQueueStorage;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;

public class BidirectionalFlowElasticRawTrafficWriter extends Thread {

	/*
	 * Flushes the pending bulk operations when nothing has been written
	 * for longer than the sleep time.
	 */
	private static class TimeChecker extends Thread {
		private int sleepTime;
		/**
		 * Loop flag, cleared by interrupt() or by an InterruptedException during the sleep; the
		 * loop ends after the current pass.
		 */
		private boolean run;
		private BidirectionalFlowElasticRawTrafficWriter ref;
		
		public TimeChecker(int sleepTime, BidirectionalFlowElasticRawTrafficWriter ref) {
			this.sleepTime = sleepTime;
			this.run = true;
			this.ref = ref;
			setName("RawDataTimeChecker_" + ref.rawTrafficWriterInstanceId);
		}

		@Override
		public void run() {
			while (run) {
				try {
					Thread.sleep(sleepTime);		
					// The writer thread updates lastWriteTimestamp while holding this lock, so the
					// value is read under the same lock.
					ref.timestampLock.lock();
					long lastWriteTimestamp = ref.lastWriteTimestamp;
					ref.timestampLock.unlock();
					// For example, with sleepTime 10000 and a last flush 12000 ms ago, flush is
					// called; flush itself returns at once if nothing is pending.
					if (System.currentTimeMillis() - lastWriteTimestamp > sleepTime) {						
						ref.flush();
					}
				} catch (InterruptedException e) {
					run = false;
				}
			}
		}

		@Override
		public void interrupt() {
			// The flag is cleared before interrupting, so a loop that is between sleeps also
			// stops.
			run = false;
			super.interrupt();
		}
	}

	/**
	 * Field values of one flow, used as the indexed document.
	 *
	 */
	private static class RawDataKeyValue {
		/**
		 * Each slot's map is reused for later flows, so keys that are not overwritten keep their
		 * earlier values.
		 */
		private HashMap<String, Object> map;

		public RawDataKeyValue() {
			map = new HashMap<>();
		}

		public void put(String key, Object value) {
			map.put(key, value);
		}

		public void remove(String key){
			map.remove(key);
		}

		public HashMap<String, Object> map() {
			return map;
		}

	}

	/**
	 * Shared by all instances and incremented under the class lock, so each writer gets a distinct
	 * id.
	 */
	private static int rawTrafficWriterThreadInstanceCounter = 0;
	private static Logger logger = LogManager.getLogger(BidirectionalFlowElasticRawTrafficWriter.class);
	public final static String SUFFIX_TIME_FORMAT = "yyyyMMdd";
	private final static String ELASTICSEARCH_FIELD_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS z";

	private boolean run;
	/**
	 * Used in the thread names and to choose the cluster client in flush.
	 */
	private int rawTrafficWriterInstanceId = -1;
	private BidirectionalFlowQueueStorage input;
	private BulkRequest.Builder bulkBuilder;
	/**
	 * Count of pending operations, which is also the next slot in the per-run arrays; flush resets
	 * it to 0.
	 */
	private int numOp = 0;
	/**
	 * Time of the last flush, or of the run start; the timer compares it with the current time.
	 */
	private long lastWriteTimestamp;
	private Lock timestampLock;
	private TimeChecker timeChecker;
	private Class<?> dataSource;

	public BidirectionalFlowElasticRawTrafficWriter(BidirectionalFlowQueueStorage input, Class<?> dataSource) {		
		synchronized(BidirectionalFlowElasticRawTrafficWriter.class) {
			rawTrafficWriterInstanceId = rawTrafficWriterThreadInstanceCounter++;				
		}
		String threadName = "BidirectionalFlowElasticRawTrafficWriter_" + rawTrafficWriterInstanceId;
		if (dataSource == ChronicleQueueRawData.class) {
			threadName += "_ChronicleQueue";
		}
		setName(threadName);
		this.input = input;
		this.run = false;
		// A run flag left false here means the loop does nothing until startWriter sets it.
		this.bulkBuilder = new BulkRequest.Builder();	
		this.timestampLock = new ReentrantLock();
		this.dataSource = dataSource;
		// The timer exists only for the queue-storage source; otherwise timeChecker stays null,
		// and startWriter and stopWriter skip it.
		if (dataSource == BidirectionalFlowQueueStorage.class) {
			this.timeChecker = new TimeChecker(10000, this);
		}
	}

	/**
	 * The flag is set before start() so the new thread sees it as true; calling this twice makes
	 * Thread.start throw IllegalThreadStateException.
	 */
	public void startWriter() {
		logger.info("Started bidirectional raw traffic writer " + getName());		
		this.run = true;
		start();	
		if (dataSource == BidirectionalFlowQueueStorage.class) {
			timeChecker.start();
		}
	}

	@Override
	public void run() {

		//array of all the fields from our csv file
		CFlowType[] types = CFlowType.getTypesForCSVFile();
		// There is one slot per pending operation, so numOp must stay below this size until a
		// flush resets it.
		BulkOperation.Builder[] operationBuilders = new BulkOperation.Builder[ServiceController.get().getNumberOfActions()];
		BulkOperation[] operations = new BulkOperation[ServiceController.get().getNumberOfActions()];
		RawDataKeyValue rows[] = new RawDataKeyValue[ServiceController.get().getNumberOfActions()];
		for (int i=0; i<rows.length; i++) {
			rows[i] = new RawDataKeyValue();
		}

		boolean flushedFirstTime = false;
		//here we convert Unix time to a human readable format for ELK indexing
		SimpleDateFormat elkTimeFormatter = new SimpleDateFormat(ELASTICSEARCH_FIELD_TIME_FORMAT);

		SimpleDateFormat suffixFormatter = new SimpleDateFormat(SUFFIX_TIME_FORMAT);

		// Starts the idle clock when the writer begins.
		timestampLock.lock();
		lastWriteTimestamp = System.currentTimeMillis();
		timestampLock.unlock();

		//wait until Elasticsearch is reachable
		try {
			// Checks every 10 s until the cluster answers; an interrupt here skips the loop, so
			// only the final flush runs.
			while (!ElasticRawDataConnectionProvider.ping()) {
				Thread.sleep(10000);
			}		
		} catch (InterruptedException e) {
			run = false;
		}

		while (run) {
			try {

				// Sleeps 1 ms on every tenth record, for example when numOp is 9 or 19.
				if (numOp % 10 == 9) {
					Thread.sleep(1);
				}

				// If this call is interrupted by stopWriter, the generic catch logs the error and
				// the loop then sees run false.
				RawDataCSV csv = getCSV();

				// The lock is held until the row and its operation are queued, so a timer flush
				// can never send or reset a half-built slot.
				timestampLock.lock();

				//iterate over all the fields in the flow
				for (int i=0; i<types.length; i++) {

					//resolve the type of field we are inserting
					Class<?> type = csv.resolveType(i);

					if (type == Long.class) {

						//numeric values are stored as long, start and end times are formatted as dates
						long value = csv.resolveLong(i);

						// Start and end times are turned into date strings with the zoned pattern;
						// other Long fields stay numeric.
						if ( "FLOW_START_MILLIS".equals(types[i].name()) || "FLOW_END_MILLIS".equals(types[i].name()) ) {
							String formattedValue = elkTimeFormatter.format(value);
							rows[numOp].put( ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName(types[i].name()),formattedValue );
						} else if ( "DST_FLAGS".equals(types[i].name())  || "DST_DSCP".equals(types[i].name())) {
							
							String fieldName = ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName( types[i].name() );
								
							// The value is written only when it differs from the value at position
							// i-1; otherwise its key is removed so the reused map does not keep a
							// previous flow's value. For example, 16 and 16 gives no field.
							long previousValue = csv.resolveLong(i-1);
							if(previousValue != value){
								//we need to guard against nulls!!!
								if(Objects.nonNull(fieldName)){
									rows[numOp].put(fieldName, value);
								}else{
									rows[numOp].remove(fieldName);
									logger.warn("missing mapping for " + types[i].name());
								}
							}else{
								rows[numOp].remove(fieldName);
							}
							
						} else {
							String fieldName = ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName( types[i].name() );
							rows[numOp].put( fieldName,value );
						}

					} else if (type == Byte[].class) {

						//IP addresses are saved as strings
						byte[] value = csv.resolveIp(i);
						String fieldName = ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName( types[i].name() );
						// Only the first four bytes are used: they are packed into a long and then
						// rendered as a dotted string.
						long addr = BidirectionalFlow.byte4_to_long(value[0], value[1], value[2], value[3]);
						String ip = BidirectionalFlow.addressLongToString(addr);
						
						//we need to guard against nulls!!!
						if(Objects.nonNull(fieldName)){
							rows[numOp].put(fieldName, ip);
						}else{
							rows[numOp].remove(fieldName);
							logger.warn("missing mapping for " + types[i].name());
						}
						
						//zero initiator and responder addresses are stored explicitly as 0.0.0.0
						if ("initIP".equalsIgnoreCase(fieldName) && csv.isIpZero(value)) {
							rows[numOp].put(fieldName,"0.0.0.0");
						}
						if ("respIP".equalsIgnoreCase(fieldName) && csv.isIpZero(value)) {
							rows[numOp].put(fieldName,"0.0.0.0");
						}						
					} else if (type == Double.class) {
						double value = csv.resolveDouble(i);
						String fieldName = ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName(types[i].name());
						rows[numOp].put(fieldName,value);
					}
				} //end iterate over fields in flow

				rows[numOp].put("tenant_id",1);

				rows[numOp].put("traffic_class_id", csv.getFlowTag());
				// True when at least one responding flow exists.
				rows[numOp].put("bidirectional",csv.getRespondingFlowsNum()>0);
				rows[numOp].put("fromBuffer", dataSource == BidirectionalFlowQueueStorage.class);
				rows[numOp].put(ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName("initiatingFlowsNum"), csv.getInitiatingFlowsNum());
				rows[numOp].put(ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName("respondingFlowsNum"), csv.getRespondingFlowsNum());
				rows[numOp].put(ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName("IPversion"), csv.getIpVersion().name());

				rows[numOp].put(ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName("exportedBy"), csv.getExportedBy().name());
				
				// The key is looked up from "src-dst " followed by the enum name.
				String fieldName = ElasticEntropyIndicesConstants.RAW_DATA.getCellMappedFieldName("src-dst "  + CFlowType.IPV4_EXP_ADDR.name());
				byte[] value = csv.getInitiatorExporterAddress();
				long addr = BidirectionalFlow.byte4_to_long(value[0], value[1], value[2], value[3]);
				String ip = BidirectionalFlow.addressLongToString(addr);
				rows[numOp].put(fieldName,ip);

				// Uses the write time, not the flow time, so each document goes to the daily index
				// for the day it is written.
				String suffix = suffixFormatter.format(System.currentTimeMillis());
				String tableName = ElasticEntropyIndicesConstants.RAW_DATA.getIndexPrefix() + suffix;

				//the operation targets the daily index for the current date
				if (!flushedFirstTime || !tableName.equals(operations[numOp].index().index())) {
					final int index = numOp;
					operationBuilders[numOp] = new BulkOperation.Builder();
					operationBuilders[numOp].index(
							i -> i.index(tableName)
								.document(rows[index].map())
					);
					operations[numOp] = operationBuilders[numOp].build();
				}

				// Appends this slot's operation to the pending bulk request.
				bulkBuilder.operations(operations[numOp]);
				numOp++;
				
				// numOp is copied while the lock is still held, because flush may reset it once
				// the lock is released.
				int numOpTemp = numOp;
				timestampLock.unlock();

				// With N actions, the Nth queued record makes numOpTemp equal N and triggers a
				// flush, which resets numOp to 0.
				if (numOpTemp >= ServiceController.get().getNumberOfActions() ) {
					flush();
				}

			} catch (Exception e) {
				logger.error("Error writing raw data", e);
			} finally {
				// An exception thrown between lock and unlock would otherwise leave the lock held
				// and block the timer and later flushes.
				if (((ReentrantLock) timestampLock).isHeldByCurrentThread()) {
					timestampLock.unlock();
				}
			}
		} // end whole traffic iterator

		// Send whatever is still pending once the writer has been stopped. The interrupt flag is
		// cleared first so the blocking bulk call is not cut short.
		Thread.interrupted();
		flush();

	}

	/**
	 * For the queue source, the flow's tag is copied onto its CSV view; the Chronicle source reads
	 * the next structure directly.
	 */
	private RawDataCSV getCSV() throws InterruptedException {
		RawDataCSV csv = null;
		if (dataSource == BidirectionalFlowQueueStorage.class) {
			BidirectionalCFlow flow = input.getFlow();
			csv = flow.getFlowCSV();
			csv.setFlowTag(flow.getFlowTag());
		} else if (dataSource == ChronicleQueueRawData.class) {
			csv = ChronicleQueueRawData.getInstance().readRawDataStructure();
		}
		return csv;
	}

	/**
	 * Called by both the writer and the timer thread; the lock lets only one send run at a time,
	 * and the return for an empty batch still passes through the finally block that unlocks.
	 */
	private void flush() {
		try {	
			timestampLock.lock();
			if (numOp == 0) {
				return;
			}
			lastWriteTimestamp = System.currentTimeMillis();
			// The cluster client is chosen by this writer's id.
			ElasticsearchClient cluster2Client = ElasticConnectionProvider.ecpInstance.getCluster2Client(rawTrafficWriterInstanceId);	
			BulkRequest bulk = bulkBuilder.build();	
			BulkResponse bulkResponse = cluster2Client.bulk(bulk);
			// Counts the operations sent, whether or not each one succeeded.
			BidirectionalFlowStatistics.get().addFlowRawDataES(bulk.operations().size());
			if (bulkResponse.errors()) {
				for (int i=0; i<bulkResponse.items().size(); i++) {
					BulkResponseItem item = bulkResponse.items().get(i);
					// Items whose status is neither 200 nor 201 are logged with their error.
					if (item.status() != 200 && item.status() != 201) {
						logger.warn("Some bulk operations failed, " +item.error().toString());
					}
				}
			}
		} catch (IOException e) {
			logger.error("Error writing raw data", e);
		} finally {
			// The builder and counter are reset even after an IOException, so a failed batch is
			// dropped rather than retried.
			bulkBuilder = new BulkRequest.Builder();
			numOp = 0;
			timestampLock.unlock();
		}
	}

	public void stopWriter() {
		this.run = false;
		// The interrupt wakes a blocked read or the sleep, so the loop can see the cleared flag.
		interrupt();
		
		if (dataSource == BidirectionalFlowQueueStorage.class) {
			timeChecker.interrupt();
		}
	}
}
