/*
 * Builds and runs an Elasticsearch aggregation query that finds which flow groupings went over a
 * volume alarm's byte threshold, then flattens the response into Object[] rows.
 * createQueryElasticsearch drives the whole process. It takes the daily index names from the
 * shifted timeframe start and asks the resolve* helpers for the index_tag value, the scope id
 * fields and values, the byte fields to sum, the threshold and the ordered grouping fields. It
 * then nests terms aggregations through manageSubaggregations. A sum and a bucket selector sit on
 * the innermost terms level, so only leaf groups whose byte sum is above the threshold come back.
 * The response is walked level by level in the order resolveSelectFields produced, so that method,
 * manageSubaggregations and the parsing loops must stay in step.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.volume.hardwired;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.BucketSelectorPipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.model.device.ExporterInterfaceCache;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * Holds no instance state. Each method works only on its arguments and on the singletons reached
 * through ElasticConnectionProvider, AggregationIntervalConfigurationProvider and
 * ExporterInterfaceCache, so nothing carries over from one alarm to the next.
 */
public class VolumeAlarmTriggerQueryBuilder {
	
	/**
	 * Written to only when the scope id lookup throws an SQLException. Search I/O errors go to the
	 * stack trace instead.
	 */
	private static Logger logger = LogManager.getLogger(VolumeAlarmTriggerQueryBuilder.class);
	
	
	/**
	 * Returns one Object[] per leaf bucket whose summed bytes are above the alarm threshold. Each
	 * row holds the scope keys, then the object keys, then the sum as a Long, in the layout of the
	 * matching case below. Criterion, object type and scope type are compared through their
	 * toString() text, so those texts must match the case labels used throughout this class. An
	 * unrecognised scope type yields no rows. An I/O failure of the search yields an empty list,
	 * since parsing starts only after the response arrives.
	 */
	public List<Object[]> createQueryElasticsearch(NetflowAlarm alarm, Date timeframeStart)
			throws NoSuchFieldException {
		

		//Build index name
		RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();
		// resolveQueryDate returns yyyy-MM-dd HH:mm:ss.S in UTC, shifted back by the aggregation
		// interval, so the fixed substrings pick year (0-4), month (5-7) and day (8-10). A start a
		// few minutes after midnight UTC with a 5 minute interval therefore lands in the previous
		// day's index.
		String temp 	= this.resolveQueryDate(timeframeStart);
		String day 		= temp.substring(8, 10);
		String month 	= temp.substring(5, 7);
		String year 	= temp.substring(0, 4);
		String stringDate = year+month+day;
		// Daily indices are named netflow_g1_ followed by the date as yyyyMMdd, with no
		// separators.
		String index 	= "netflow_g1_" + stringDate;
		
		//Extract data from alarm object
		String criterion 	= alarm.getCriterion().toString();
		// objectType and scopeType select every branch below. scopeId is null for a network-wide
		// alarm; otherwise it carries one id, or two ids joined by '-', as parsed in getScopeId.
		String objectType 	= alarm.getObjectType().toString();
		String scopeType 	= alarm.getScopeType().toString();
		String scopeId 		= alarm.getScopeId();
		
		// Assigned in one of the two branches below, depending on whether the window crosses a day
		// boundary.
		SearchRequest searchRequest = null;
		
		// check if trigger time frame queries across two indices
		String current = this.resolveQueryDate(new Date()).substring(8, 10);
		// Only the day of month is compared, after both instants pass through resolveQueryDate, so
		// the current time is also shifted back by the aggregation interval. When the shifted
		// start and the shifted current time fall on different UTC days, both daily indices are
		// searched.
		if (!current.equals(day)) {
			String tempCurrent 		= this.resolveQueryDate(new Date());
			String dayCurrent 		= tempCurrent.substring(8, 10);
			String monthCurrent 	= tempCurrent.substring(5, 7);
			String yearCurrent 		= tempCurrent.substring(0, 4);
			String currentDayDate 	= yearCurrent+monthCurrent+dayCurrent;
			String currentDayIndex 	= "netflow_g1_" + currentDayDate;
			
			// The start day's index is listed first and the current day's second; the aggregations
			// below combine documents from both.
			searchRequest = new SearchRequest(index, 	currentDayIndex);
		} else {
			searchRequest = new SearchRequest(index);
		}
		// A daily index with no counters written (e.g. the day before the service started) is skipped.
		searchRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
		
		
		// Collects the query and the aggregation tree. The terms aggregations are registered on it
		// inside manageSubaggregations, not in this method.
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

		// The same shifted timestamp used for the index name. Here it becomes the exclusive lower
		// bound of the time range filter, so only documents strictly later than it count.
		String queryDate = this.resolveQueryDate(timeframeStart);
		// index_tag value such as ei_as for an Interface scope with AS objects. It keeps out
		// documents of other scope and object combinations that share the same daily index.
		String deviceType = this.resolveDeviceFilter(objectType, scopeType);
		// Interface, Subnet and Subnet Set scopes are keyed by two fields, the others by one. Both
		// arrays are sized to match, so the loop below can pair names and ids by position.
		int fieldNumber = this.resolveDeviceFieldNumber(scopeType);
		String deviceIdNames[] = new String[fieldNumber];
		String deviceIds[] = new String[fieldNumber];
		// Field names are filled even for a network-wide alarm, but they are read only when
		// scopeId is set.
		resolveDeviceIdNames(scopeType, deviceIdNames);
		// If the id lookup throws an SQLException, the error is logged and execution continues.
		// deviceIds keeps only the slots filled before the exception; the rest stay null.
		if (scopeId!=null) {
			try {
				resolveDeviceIds(scopeType, scopeId, deviceIds);
			} catch (SQLException e) {
				logger.error("" , e);
			}
		}
		// Holds up to four byte field names, filled from slot 0 upward. The number of filled slots
		// (one, two or four) decides below whether the sum reads a plain field or runs a script.
		String[] targetArray = this.resolveAgreggationTargetField(criterion, objectType, scopeType);
		
		// Parsed from the text after the first '>' in the criterion string; see
		// resolveCriteriaThreshold for the exact trimming.
		Long threshold = this.resolveCriteriaThreshold(criterion);
		
		
		BoolQueryBuilder boolQuery = null;
		// If scopeID is null than alarm is created for network and objectID is irrelevant.
		if (scopeId == null) {
			// in case of alarm created for network where objectID is null regardless of object type
			boolQuery = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("time").gt(queryDate))
					.must(QueryBuilders.termQuery("index_tag", deviceType) );
		} else {
			// Same time and index_tag filters as the network-wide case, plus one exact term match
			// for each scope field.
			boolQuery = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("time").gt(queryDate))
					.must(QueryBuilders.termQuery("index_tag", deviceType) );
			// i walks deviceIds in step with deviceIdNames. For Interface, the exporter field is
			// matched with the device's IP address text and the interface field with the interface
			// number. For Subnet and Subnet Set, the second part of scopeId goes to pattern and
			// the first part to subnet or set.
			int i=0;
			for (String field : deviceIdNames)
			{
				boolQuery.must(QueryBuilders.termQuery(field, deviceIds[i++]));
				
			}
		}
		
		// Either string may be null. excluded is read only for Conversation objects under Traffic
		// Pattern or End User scope; every other case ignores it.
		String included = alarm.getIncludedObjectIds();
		String excluded = alarm.getExcludedObjectIds();
		
		
		
		// Processing of "included" and "excluded" strings
		switch (objectType) {
			// For single-key object types the whole included string becomes one exact term on the
			// matching field. Nothing is split, so only one value can be included this way.
			case "AS":
				if(included != null) {
					boolQuery.must(QueryBuilders.termQuery("as", included));
				}
				break;
			case "Host":
				if(included != null) {
					boolQuery.must(QueryBuilders.termQuery("host", included));
				}
				break;
			case "Service":
				if(included != null) {
					boolQuery.must(QueryBuilders.termQuery("port", included));
				}
				break;
			case "Conversation":
				// Conversation filters take two forms. Under Traffic Pattern and End User scopes
				// both strings are ';'-separated lists of endpoints; under every other scope,
				// included names exactly one conversation.
				if(scopeType.equals("Traffic Pattern") || scopeType.equals("End User")) {
					String[] includedArray = null;
					String[] excludedArray = null;
					if(included != null) {
						// split with limit 0 drops trailing empty strings, so A;B; gives the two
						// values A and B.
						includedArray = included.split(";", 0);	
					}
					if(excluded != null) {
						excludedArray = excluded.split(";", 0);
					}
					if(includedArray != null) {
						// Each included value may match as source or as destination. The nested
						// bool holds only should clauses, so a document passes when at least one
						// of them matches: A;B lets through any flow with A or B at either end.
						BoolQueryBuilder includedQuery = QueryBuilders.boolQuery();
						for (int i=0; i<includedArray.length; i++) {
							includedQuery.should(QueryBuilders.termQuery("source", includedArray[i]));
							includedQuery.should(QueryBuilders.termQuery("destination", includedArray[i]));
						}
						boolQuery.must(includedQuery);
					}
					if(excludedArray != null ) {
						// Each excluded value removes flows that have it at either end, whatever
						// the included list allows.
						for (int i=0; i<excludedArray.length; i++) {
							boolQuery.mustNot(QueryBuilders.termQuery("source", excludedArray[i]));
							boolQuery.mustNot(QueryBuilders.termQuery("destination", excludedArray[i]));
						}
					}
				} else {
					if(included != null) {
						// Expected layout is firstIp-secondIp:port:protocol, so A-B:80:6 yields
						// source A, destination B, service 80 and protocol 6. Fewer ':' or '-'
						// parts make the indexed reads throw ArrayIndexOutOfBoundsException.
						String[] elementsArray = included.split(":", 0);
						String port = elementsArray[1];
						String protocol = elementsArray[2];
						String[] ipsArray = elementsArray[0].split("-");
						String firstIp = ipsArray[0];
						String secondIp = ipsArray[1];
						boolQuery.must(QueryBuilders.termQuery("source", firstIp));
						boolQuery.must(QueryBuilders.termQuery("destination", secondIp));
						// The port value is matched against the service field here, while the
						// Service object type filters on port.
						boolQuery.must(QueryBuilders.termQuery("service", port));
						boolQuery.must(QueryBuilders.termQuery("protocol", protocol));
					}
				}
				break;
			case "Protocol":
				if(included != null) {
					boolQuery.must(QueryBuilders.termQuery("protocol", included));
				}
				break;
			case "QoS":
				// QoS objects are filtered on the tos field.
				if(included != null) {
					boolQuery.must(QueryBuilders.termQuery("tos", included));
				}
				break;
			// Total and any unrecognised object type add no object filter, so every flow in the
			// scope is counted.
			default:
				break;
		}
		
		// All three builders are set inside one of the branches below. finalAggregation is the
		// innermost terms level returned by manageSubaggregations, and the metrics are attached
		// there.
		BucketSelectorPipelineAggregationBuilder bucketSelectorAggregation = null;
		TermsAggregationBuilder finalAggregation = null;
		SumAggregationBuilder sumOfBytesAggregation = null;
		// Two or more target fields: the per-document value comes from a Painless script that adds
		// the doc values, because a sum aggregation reads only one field.
		if(targetArray[1] != null) {
			
			// Exactly two fields, for example byte_src plus byte_dst for an Exporter alarm on AS
			// objects with the total criterion.
			if(targetArray[2] == null) {
				String t1  = targetArray[0];
				String t2  = targetArray[1];
	
				// resolveAgreggationTargetField always fills slots 2 and 3 together, so at most
				// one of these two branches runs. That matters because each call to
				// manageSubaggregations registers a new top-level aggregation.
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);
				finalAggregation = this.manageSubaggregations(searchSourceBuilder, selectFields);
				// The script text is built by concatenation, e.g. doc['byte_src'].value +
				// doc['byte_dst'].value. The name sum_of_bytes must not change: the bucket
				// selector path and every parsing loop read it by that name.
				sumOfBytesAggregation = AggregationBuilders
						.sum("sum_of_bytes")
						.script(new Script("doc['"+t1+"'].value + doc['"+t2+"'].value"));
				finalAggregation.subAggregation(sumOfBytesAggregation);
				Map<String, String> bucketsPathsMap = new HashMap<>();
				bucketsPathsMap.put("sumOfBytes", "sum_of_bytes");
				// Keeps a leaf bucket only when its sum is strictly greater than the threshold.
				// The trailing l makes the number a long literal in Painless, so a threshold of
				// 5000 produces params.sumOfBytes > 5000l.
				Script bucketSelectorScript = new Script("params.sumOfBytes > "+threshold+"l");
				// The selector sits beside sum_of_bytes under the same terms level, so it drops
				// leaf buckets only. A parent bucket whose leaves are all dropped stays in the
				// response with an empty list and produces no rows.
				bucketSelectorAggregation = new BucketSelectorPipelineAggregationBuilder("filter_bucket", bucketsPathsMap, bucketSelectorScript);
				finalAggregation.subAggregation(bucketSelectorAggregation);
			} 

			// Four fields, used for the total criterion under Interface, Traffic Pattern, Subnet
			// and Subnet Set scopes, for example byte_in_src + byte_out_src + byte_in_dst +
			// byte_out_dst for AS objects.
			if(targetArray[3] != null) {
				String t1 	=targetArray[0];
				String t2 	=targetArray[1];
				String t3 	=targetArray[2];
				String t4 	=targetArray[3];

				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);
				finalAggregation = this.manageSubaggregations(searchSourceBuilder, selectFields);
				sumOfBytesAggregation = AggregationBuilders
						.sum("sum_of_bytes")
						.script(new Script("doc['"+t1+"'].value + doc['"+t2+"'].value + doc['"+t3+"'].value + doc['"+t4+"'].value"));
				finalAggregation.subAggregation(sumOfBytesAggregation);
				Map<String, String> bucketsPathsMap = new HashMap<>();
				bucketsPathsMap.put("sumOfBytes", "sum_of_bytes");
				Script bucketSelectorScript = new Script("params.sumOfBytes > "+threshold+"l");
				bucketSelectorAggregation = new BucketSelectorPipelineAggregationBuilder("filter_bucket", bucketsPathsMap, bucketSelectorScript);
				finalAggregation.subAggregation(bucketSelectorAggregation);
			}
		} else {
			// Single field: a plain field sum with no script. Slot 0 stays null when the criterion
			// did not decode to a value this scope and object type accept.
			String target = targetArray[0];
			List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

			finalAggregation = this.manageSubaggregations(searchSourceBuilder, selectFields);
			sumOfBytesAggregation = AggregationBuilders
					.sum("sum_of_bytes")
					.field(target);
			finalAggregation.subAggregation(sumOfBytesAggregation);
			Map<String, String> bucketsPathsMap = new HashMap<>();
			bucketsPathsMap.put("sumOfBytes", "sum_of_bytes");
			Script bucketSelectorScript = new Script("params.sumOfBytes > "+threshold+"l");
			bucketSelectorAggregation = new BucketSelectorPipelineAggregationBuilder("filter_bucket", bucketsPathsMap, bucketSelectorScript);
			finalAggregation.subAggregation(bucketSelectorAggregation);
		}
		
		// Query, aggregation tree and size must all be attached before the request is sent,
		// because the request only references the builder.
		searchSourceBuilder.query(boolQuery);
		// No hits are returned, only aggregations, since the parsing below reads nothing but
		// bucket keys and sums.
		searchSourceBuilder.size(0);
		searchRequest.source(searchSourceBuilder); 
		
		List<Object[]> resultList = new ArrayList<>();
		
		// Each scope block below walks the buckets in the nesting order built from
		// resolveSelectFields and reads each level by its field name. Adding a grouping field
		// therefore means changing that method, the matching loop and the row layout together.
		try {
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			Aggregations aggregations = searchResponse.getAggregations();
			
			// Exporter scope: the top level is keyed by the exporter's IP address text, which is
			// turned back into an IPAddress for each row.
			if(scopeType.equals("Exporter")) {
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

				// These locals are reused across iterations. Each row array captures the current
				// values when it is created, so later reassignments do not change rows already
				// added.
				Long sum = 0L;
				int asNumber 					= 0;
				int portNumber					= 0;
				int protocolNumber				= 0;
				int tosNumber					= 0;
				IPAddress exporter				= null;
				IPAddress host 					= null;
				IPAddress sourceAddress			= null;
				IPAddress destignationAddress	= null;

				
				// The top-level terms aggregation is named after its field, so it is fetched as
				// selectFields.get(0), which is exporter here.
				Terms exporterBuckets 		= aggregations.get(selectFields.get(0));
				Terms sourceBuckets 		= null;
				Terms destignationBuckets 	= null;
				Terms serviceBuckets 		= null;
				Terms protocolBuckets 		= null;
				Terms asBuckets 			= null;
				Terms hostBuckets 			= null;
				Terms qosBuckets 			= null;
				
				
				switch (objectType) {
				case "Total":
					// Total has no nested level: each exporter bucket carries sum_of_bytes
					// directly, giving rows of the form {exporter, sum}.
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						Sum aggSum = exporterBucket.getAggregations().get("sum_of_bytes");
						// DecimalFormat("0") prints the double sum with no fraction digits and no
						// grouping, rounding half-even: 1234.5 becomes 1234 and 1234.6 becomes
						// 1235. Long.valueOf then parses that text.
						DecimalFormat formatter = new DecimalFormat("0");
						sum = Long.valueOf(formatter.format(aggSum.getValue()));
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());
						Object[] row = {exporter, sum};
						resultList.add(row);
					}
					break;
				// AS rows are {exporter, AS number, sum}. The AS bucket key must parse as an int,
				// or Integer.valueOf throws NumberFormatException.
				case "AS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());
						asBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket ASBucket : asBuckets.getBuckets()) {
							Sum aggSum = ASBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							asNumber = Integer.valueOf(ASBucket.getKeyAsString()); 
							Object[] row = {exporter, asNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// Host keys are IP address text, parsed into IPAddress; rows are {exporter, host,
				// sum}.
				case "Host":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());
						hostBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket hostBucket : hostBuckets.getBuckets()) {
							Sum aggSum = hostBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							host = IPAddressFactory.createAddress(hostBucket.getKeyAsString());
							Object[] row = {exporter, host, sum};
							resultList.add(row);
						}
					}
					break;
				// Service keys come from the port field and are parsed as int; rows are {exporter,
				// port, sum}.
				case "Service":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());
						serviceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
							Sum aggSum = serviceBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							portNumber = Integer.valueOf(serviceBucket.getKeyAsString());

							Object[] row = {exporter, portNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// Conversation nests four levels under the exporter: source, destination, service
				// and protocol, read by indices 1 to 4. A row is emitted for each protocol bucket
				// with all enclosing keys: {exporter, source, destination, port, protocol, sum}.
				case "Conversation":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						sourceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket sourceBucket : sourceBuckets.getBuckets()) {
							sourceAddress = IPAddressFactory.createAddress(sourceBucket.getKeyAsString());
							destignationBuckets = sourceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket destignationBucket : destignationBuckets.getBuckets()) {
								destignationAddress = IPAddressFactory.createAddress(destignationBucket.getKeyAsString());
								serviceBuckets = destignationBucket.getAggregations().get(selectFields.get(3));
								for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
									portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
									protocolBuckets = serviceBucket.getAggregations().get(selectFields.get(4));
									for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
										Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
										DecimalFormat formatter = new DecimalFormat("0");
										sum = Long.valueOf(formatter.format(aggSum.getValue()));
										protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());

										Object[] row = {exporter, sourceAddress, destignationAddress, portNumber, protocolNumber, sum};
										resultList.add(row);
									}
								}
							}
						}
					}
					break;
				// Protocol keys are parsed as int protocol numbers; rows are {exporter, protocol,
				// sum}.
				case "Protocol":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());
						protocolBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
							Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
							Object[] row = {exporter, protocolNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// QoS keys come from the tos field and are parsed as int; rows are {exporter, tos,
				// sum}.
				case "QoS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());
						qosBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket QoSBucket : qosBuckets.getBuckets()) {
							Sum aggSum = QoSBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							tosNumber = Integer.valueOf(QoSBucket.getKeyAsString()); 
							Object[] row = {exporter, tosNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// An unrecognised object type adds no rows for this scope.
				default:
					break;
				}
			}
			// Interface scope adds an interface level under the exporter. Every object level sits
			// one index deeper than in the Exporter block, and each row carries the interface
			// number as its second element.
			if(scopeType.equals("Interface")) {
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

				Long sum = 0L;
				int asNumber 					= 0;
				int portNumber					= 0;
				int protocolNumber				= 0;
				int tosNumber					= 0;
				int interfaceNumber				= 0;
				IPAddress exporter				= null;
				IPAddress host 					= null;
				IPAddress sourceAddress			= null;
				IPAddress destignationAddress	= null;

				
				Terms exporterBuckets 		= aggregations.get(selectFields.get(0));
				Terms interfaceBuckets 		= null;
				Terms sourceBuckets 		= null;
				Terms destignationBuckets 	= null;
				Terms serviceBuckets 		= null;
				Terms protocolBuckets 		= null;
				Terms asBuckets 			= null;
				Terms hostBuckets 			= null;
				Terms qosBuckets 			= null;
				
				
				switch (objectType) {
				// Total rows are {exporter, interface, sum}, with the sum taken from the interface
				// level, which is the innermost one here.
				case "Total":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {
							
							Sum aggSum = interfaceBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							Object[] row = {exporter, interfaceNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// AS is read at index 2 under each interface; rows are {exporter, interface, AS
				// number, sum}.
				case "AS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {
							
							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							asBuckets = interfaceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket asBucket : asBuckets.getBuckets()) {
								Sum aggSum = asBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								asNumber = Integer.valueOf(asBucket.getKeyAsString()); 
								Object[] row = {exporter, interfaceNumber, asNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Host is read at index 2 and parsed into an IPAddress; rows are {exporter,
				// interface, host, sum}.
				case "Host":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {

							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							hostBuckets = interfaceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket hostBucket : hostBuckets.getBuckets()) {
								Sum aggSum = hostBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								host = IPAddressFactory.createAddress(hostBucket.getKeyAsString());
								Object[] row = {exporter, interfaceNumber, host, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Service keys come from the port field at index 2; rows are {exporter, interface,
				// port, sum}.
				case "Service":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {

							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							serviceBuckets = interfaceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
								Sum aggSum = serviceBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
								Object[] row = {exporter, interfaceNumber, portNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Conversation goes six levels deep here: exporter, interface, source,
				// destination, service and protocol, read by indices 0 to 5.
				case "Conversation":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {

							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							sourceBuckets = interfaceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket sourceBucket : sourceBuckets.getBuckets()) {
								sourceAddress = IPAddressFactory.createAddress(sourceBucket.getKeyAsString());
								destignationBuckets = sourceBucket.getAggregations().get(selectFields.get(3));
								for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket destignationBucket : destignationBuckets.getBuckets()) {
									destignationAddress = IPAddressFactory.createAddress(destignationBucket.getKeyAsString());
									serviceBuckets = destignationBucket.getAggregations().get(selectFields.get(4));
									for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
										portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
										protocolBuckets = serviceBucket.getAggregations().get(selectFields.get(5));
										for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
											Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
											DecimalFormat formatter = new DecimalFormat("0");
											sum = Long.valueOf(formatter.format(aggSum.getValue()));
											protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());

											Object[] row = {exporter, interfaceNumber, sourceAddress, destignationAddress, portNumber, protocolNumber, sum};
											resultList.add(row);
										}
									}
								}
							}
						}
					}
					break;
				// Protocol is read at index 2; rows are {exporter, interface, protocol, sum}.
				case "Protocol":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {

							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							protocolBuckets = interfaceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
								Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
								Object[] row = {exporter, interfaceNumber, protocolNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// QoS reads the tos level at index 2; rows are {exporter, interface, tos, sum}.
				case "QoS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket exporterBucket : exporterBuckets.getBuckets()) 
					{
						exporter = IPAddressFactory.createAddress(exporterBucket.getKeyAsString());

						interfaceBuckets = exporterBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket interfaceBucket : interfaceBuckets.getBuckets()) {

							interfaceNumber = Integer.valueOf(interfaceBucket.getKeyAsString());
							qosBuckets = interfaceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket qosBucket : qosBuckets.getBuckets()) {
								Sum aggSum = qosBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								tosNumber = Integer.valueOf(qosBucket.getKeyAsString());
								Object[] row = {exporter, interfaceNumber, tosNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				default:
					break;
				}
			}
			// Traffic Pattern scope: the top level is keyed by the pattern field, and its keys are
			// parsed as Long.
			if(scopeType.equals("Traffic Pattern")) {
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

				Long sum = 0L;
				int asNumber 					= 0;
				int portNumber					= 0;
				int protocolNumber				= 0;
				int tosNumber					= 0;
				Long pattern					= 0L;
				IPAddress host 					= null;
				IPAddress sourceAddress			= null;
				IPAddress destignationAddress	= null;

				
				Terms patternBuckets 		= aggregations.get(selectFields.get(0));
				Terms sourceBuckets 		= null;
				Terms destignationBuckets 	= null;
				Terms serviceBuckets 		= null;
				Terms protocolBuckets 		= null;
				Terms asBuckets 			= null;
				Terms hostBuckets 			= null;
				Terms qosBuckets 			= null;
				
				
				switch (objectType) {
				// Total rows are {pattern, sum}, read straight from the pattern buckets because no
				// object level exists.
				case "Total":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket bucket : patternBuckets.getBuckets()) 
					{
						Sum aggSum = bucket.getAggregations().get("sum_of_bytes");
						DecimalFormat formatter = new DecimalFormat("0");
						sum = Long.valueOf(formatter.format(aggSum.getValue()));
						pattern = Long.valueOf(bucket.getKeyAsString());
						Object[] row = {pattern, sum};
						resultList.add(row);
					}
					break;
				// AS rows are {pattern, AS number, sum}, read from index 1.
				case "AS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						asBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket ASBucket : asBuckets.getBuckets()) {
							Sum aggSum = ASBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							asNumber = Integer.valueOf(ASBucket.getKeyAsString()); 
							Object[] row = {pattern, asNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// Host rows are {pattern, host, sum}, with the host key parsed into an IPAddress.
				case "Host":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						hostBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket hostBucket : hostBuckets.getBuckets()) {
							Sum aggSum = hostBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							host = IPAddressFactory.createAddress(hostBucket.getKeyAsString());
							Object[] row = {pattern, host, sum};
							resultList.add(row);
						}
					}
					break;
				// Service rows are {pattern, port, sum}; the key comes from the port field.
				case "Service":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						serviceBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
							Sum aggSum = serviceBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
							Object[] row = {pattern, portNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// Conversation follows the Exporter layout, with the pattern id in place of the
				// exporter address as the first row element.
				case "Conversation":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						sourceBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket sourceBucket : sourceBuckets.getBuckets()) {
							sourceAddress = IPAddressFactory.createAddress(sourceBucket.getKeyAsString());
							destignationBuckets = sourceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket destignationBucket : destignationBuckets.getBuckets()) {
								destignationAddress = IPAddressFactory.createAddress(destignationBucket.getKeyAsString());
								serviceBuckets = destignationBucket.getAggregations().get(selectFields.get(3));
								for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
									portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
									protocolBuckets = serviceBucket.getAggregations().get(selectFields.get(4));
									for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
										Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
										DecimalFormat formatter = new DecimalFormat("0");
										sum = Long.valueOf(formatter.format(aggSum.getValue()));
										protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());

										Object[] row = {pattern, sourceAddress, destignationAddress, portNumber, protocolNumber, sum};
										resultList.add(row);
									}
								}
							}
						}
					}
					break;
				// Protocol rows are {pattern, protocol, sum}.
				case "Protocol":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						protocolBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
							Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
							Object[] row = {pattern, protocolNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// QoS rows are {pattern, tos, sum}, from the tos level at index 1.
				case "QoS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						qosBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket QoSBucket : qosBuckets.getBuckets()) {
							Sum aggSum = QoSBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							tosNumber = Integer.valueOf(QoSBucket.getKeyAsString()); 
							Object[] row = {pattern, tosNumber, sum};
							resultList.add(row);
						}
					}
					break;
				default:
					break;
				}
			}
			// Subnet scope nests subnet under pattern, in the order resolveSelectFields gives
			// them, yet each row puts subnet first: {subnet, pattern, ..., sum}.
			if(scopeType.equals("Subnet")) {
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

				Long sum = 0L;
				int asNumber 					= 0;
				int portNumber					= 0;
				int protocolNumber				= 0;
				int tosNumber					= 0;
				Long subnet						= 0L;
				Long pattern					= 0L;
				IPAddress host 					= null;
				IPAddress sourceAddress			= null;
				IPAddress destignationAddress	= null;

				
				// The top level here is pattern (selectFields.get(0)); subnet is read from index 1
				// under each pattern bucket.
				Terms patternBuckets 		= aggregations.get(selectFields.get(0));
				Terms subnetBuckets 		= null;
				Terms sourceBuckets 		= null;
				Terms destignationBuckets 	= null;
				Terms serviceBuckets 		= null;
				Terms protocolBuckets 		= null;
				Terms asBuckets 			= null;
				Terms hostBuckets 			= null;
				Terms qosBuckets 			= null;
				
				
				switch (objectType) {
				// Total rows are {subnet, pattern, sum}, with the sum taken from the subnet level.
				case "Total":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							Sum aggSum = subnetBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							Object[] row = {subnet, pattern, sum};
							resultList.add(row);
						}
					}
					break;
				// AS is read at index 2 under each subnet; rows are {subnet, pattern, AS number,
				// sum}.
				case "AS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							asBuckets = subnetBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket asBucket : asBuckets.getBuckets()) {
								Sum aggSum = asBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								asNumber = Integer.valueOf(asBucket.getKeyAsString()); 
								Object[] row = {subnet, pattern, asNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Host rows are {subnet, pattern, host, sum}.
				case "Host":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							hostBuckets = subnetBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket hostBucket : hostBuckets.getBuckets()) {
								Sum aggSum = hostBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								host = IPAddressFactory.createAddress(hostBucket.getKeyAsString());
								Object[] row = {subnet, pattern, host, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Service rows are {subnet, pattern, port, sum}.
				case "Service":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							serviceBuckets = subnetBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
								Sum aggSum = serviceBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
								Object[] row = {subnet, pattern, portNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Conversation reads six levels: pattern, subnet, source, destination, service and
				// protocol.
				case "Conversation":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							sourceBuckets = subnetBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket sourceBucket : sourceBuckets.getBuckets()) {
								sourceAddress = IPAddressFactory.createAddress(sourceBucket.getKeyAsString());
								destignationBuckets = sourceBucket.getAggregations().get(selectFields.get(3));
								for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket destignationBucket : destignationBuckets.getBuckets()) {
									destignationAddress = IPAddressFactory.createAddress(destignationBucket.getKeyAsString());
									serviceBuckets = destignationBucket.getAggregations().get(selectFields.get(4));
									for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
										portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
										protocolBuckets = serviceBucket.getAggregations().get(selectFields.get(5));
										for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
											Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
											DecimalFormat formatter = new DecimalFormat("0");
											sum = Long.valueOf(formatter.format(aggSum.getValue()));
											protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
											Object[] row = {subnet, pattern, sourceAddress, destignationAddress, portNumber, protocolNumber, sum};
											resultList.add(row);
										}
									}
								}
							}
						}
					}
					break;
				// Protocol rows are {subnet, pattern, protocol, sum}.
				case "Protocol":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							protocolBuckets = subnetBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
								Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
								Object[] row = {subnet, pattern, protocolNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// QoS rows are {subnet, pattern, tos, sum}.
				case "QoS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						subnetBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket subnetBucket : subnetBuckets.getBuckets()) {
							subnet = Long.valueOf(subnetBucket.getKeyAsString());
							qosBuckets = subnetBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket qosBucket : qosBuckets.getBuckets()) {
								Sum aggSum = qosBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								tosNumber = Integer.valueOf(qosBucket.getKeyAsString());
								Object[] row = {subnet, pattern, tosNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				default:
					break;
				}
			}
			// Subnet Set scope mirrors the Subnet block with set in place of subnet: set is nested
			// under pattern, and rows begin {set, pattern, ...}.
			if(scopeType.equals("Subnet Set")) {
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

				Long sum = 0L;
				int asNumber 					= 0;
				int portNumber					= 0;
				int protocolNumber				= 0;
				int tosNumber					= 0;
				Long set						= 0L;
				Long pattern					= 0L;
				IPAddress host 					= null;
				IPAddress sourceAddress			= null;
				IPAddress destignationAddress	= null;

				
				Terms patternBuckets 		= aggregations.get(selectFields.get(0));
				Terms setBuckets 			= null;
				Terms sourceBuckets 		= null;
				Terms destignationBuckets 	= null;
				Terms serviceBuckets 		= null;
				Terms protocolBuckets 		= null;
				Terms asBuckets 			= null;
				Terms hostBuckets 			= null;
				Terms qosBuckets 			= null;
				
				
				switch (objectType) {
				// Total rows are {set, pattern, sum}, with set keys parsed as Long.
				case "Total":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							Sum aggSum = setBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							set = Long.valueOf(setBucket.getKeyAsString());
							Object[] row = {set, pattern, sum};
							resultList.add(row);
						}
					}
					break;
				// AS rows are {set, pattern, AS number, sum}.
				case "AS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							set = Long.valueOf(setBucket.getKeyAsString());
							asBuckets = setBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket asBucket : asBuckets.getBuckets()) {
								Sum aggSum = asBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								asNumber = Integer.valueOf(asBucket.getKeyAsString()); 
								Object[] row = {set, pattern, asNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Host rows are {set, pattern, host, sum}.
				case "Host":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							set = Long.valueOf(setBucket.getKeyAsString());
							hostBuckets = setBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket hostBucket : hostBuckets.getBuckets()) {
								Sum aggSum = hostBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								host = IPAddressFactory.createAddress(hostBucket.getKeyAsString());
								Object[] row = {set, pattern, host, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// Service rows are {set, pattern, port, sum}.
				case "Service":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							set = Long.valueOf(setBucket.getKeyAsString());
							serviceBuckets = setBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
								Sum aggSum = serviceBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
								Object[] row = {set, pattern, portNumber, sum};
								resultList.add(row);
							}
						}							
					}
					break;
				// Conversation reads pattern, set, source, destination, service and protocol at
				// indices 0 to 5, giving seven-element rows.
				case "Conversation":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							set = Long.valueOf(setBucket.getKeyAsString());
							sourceBuckets = setBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket sourceBucket : sourceBuckets.getBuckets()) {
								sourceAddress = IPAddressFactory.createAddress(sourceBucket.getKeyAsString());
								destignationBuckets = sourceBucket.getAggregations().get(selectFields.get(3));
								for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket destignationBucket : destignationBuckets.getBuckets()) {
									destignationAddress = IPAddressFactory.createAddress(destignationBucket.getKeyAsString());
									serviceBuckets = destignationBucket.getAggregations().get(selectFields.get(4));
									for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
										portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
										protocolBuckets = serviceBucket.getAggregations().get(selectFields.get(5));
										for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
											Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
											DecimalFormat formatter = new DecimalFormat("0");
											sum = Long.valueOf(formatter.format(aggSum.getValue()));
											protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
											Object[] row = {set, pattern, sourceAddress, destignationAddress, portNumber, protocolNumber, sum};
											resultList.add(row);
										}
									}
								}
							}
						}
					}
					break;
				// Protocol rows are {set, pattern, protocol, sum}.
				case "Protocol":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							set = Long.valueOf(setBucket.getKeyAsString());
							protocolBuckets = setBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
								Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
								Object[] row = {set, pattern, protocolNumber, sum};
								resultList.add(row);
							}
						}
					}
					break;
				// QoS rows are {set, pattern, tos, sum}.
				case "QoS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket patternBucket : patternBuckets.getBuckets()) 
					{
						pattern = Long.valueOf(patternBucket.getKeyAsString());

						setBuckets = patternBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket setBucket : setBuckets.getBuckets()) {
							set = Long.valueOf(setBucket.getKeyAsString());
							qosBuckets = setBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket qosBucket : qosBuckets.getBuckets()) {
								Sum aggSum = qosBucket.getAggregations().get("sum_of_bytes");
								DecimalFormat formatter = new DecimalFormat("0");
								sum = Long.valueOf(formatter.format(aggSum.getValue()));
								tosNumber = Integer.valueOf(qosBucket.getKeyAsString());
								Object[] row = {set, pattern, tosNumber, sum};
								resultList.add(row);
							}
						}	
					}
					break;
				default:
					break;
				}
			}
			// End User scope: the top level is keyed by user_id, parsed as Long, and each row
			// starts with that user id.
			if(scopeType.equals("End User")) {
				List<String> selectFields = this.resolveSelectFields(scopeType, objectType, criterion);

				Long sum = 0L;
				int asNumber 					= 0;
				int portNumber					= 0;
				int protocolNumber				= 0;
				int tosNumber					= 0;
				Long user						= 0L;
				IPAddress host 					= null;
				IPAddress sourceAddress			= null;
				IPAddress destignationAddress	= null;

				
				Terms userBuckets 			= aggregations.get(selectFields.get(0));
				Terms sourceBuckets 		= null;
				Terms destignationBuckets 	= null;
				Terms serviceBuckets 		= null;
				Terms protocolBuckets 		= null;
				Terms asBuckets 			= null;
				Terms hostBuckets 			= null;
				Terms qosBuckets 			= null;
				
				
				switch (objectType) {
				// Total rows are {user, sum}, read directly from the user buckets.
				case "Total":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						Sum aggSum = userBucket.getAggregations().get("sum_of_bytes");
						DecimalFormat formatter = new DecimalFormat("0");
						sum = Long.valueOf(formatter.format(aggSum.getValue()));
						user = Long.valueOf(userBucket.getKeyAsString());
						Object[] row = {user, sum};
						resultList.add(row);
					}
					break;
				// AS rows are {user, AS number, sum}.
				case "AS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						user = Long.valueOf(userBucket.getKeyAsString());
						
						asBuckets = userBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket ASBucket : asBuckets.getBuckets()) {
							Sum aggSum = ASBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							asNumber = Integer.valueOf(ASBucket.getKeyAsString()); 
							Object[] row = {user, asNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// Host rows are {user, host, sum}.
				case "Host":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						user = Long.valueOf(userBucket.getKeyAsString());
						
						hostBuckets = userBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket hostBucket : hostBuckets.getBuckets()) {
							Sum aggSum = hostBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							host = IPAddressFactory.createAddress(hostBucket.getKeyAsString());
							Object[] row = {user, host, sum};
							resultList.add(row);
						}
					}
					break;
				// Service rows are {user, port, sum}.
				case "Service":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						user = Long.valueOf(userBucket.getKeyAsString());

						serviceBuckets = userBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
							Sum aggSum = serviceBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
							Object[] row = {user, portNumber, sum};
							resultList.add(row);
						}
					}
					break;
				// Conversation reads user_id, source, destination, service and protocol at indices
				// 0 to 4.
				case "Conversation":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						user = Long.valueOf(userBucket.getKeyAsString());

						sourceBuckets = userBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket sourceBucket : sourceBuckets.getBuckets()) {
							sourceAddress = IPAddressFactory.createAddress(sourceBucket.getKeyAsString());
							destignationBuckets = sourceBucket.getAggregations().get(selectFields.get(2));
							for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket destignationBucket : destignationBuckets.getBuckets()) {
								destignationAddress = IPAddressFactory.createAddress(destignationBucket.getKeyAsString());
								serviceBuckets = destignationBucket.getAggregations().get(selectFields.get(3));
								for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket serviceBucket : serviceBuckets.getBuckets()) {
									portNumber = Integer.valueOf(serviceBucket.getKeyAsString());
									protocolBuckets = serviceBucket.getAggregations().get(selectFields.get(4));
									for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
										Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
										DecimalFormat formatter = new DecimalFormat("0");
										sum = Long.valueOf(formatter.format(aggSum.getValue()));
										protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
										Object[] row = {user, sourceAddress, destignationAddress, portNumber, protocolNumber, sum};
										resultList.add(row);
									}
								}
							}
						}
					}
					break;
				// Protocol rows are {user, protocol, sum}.
				case "Protocol":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						user = Long.valueOf(userBucket.getKeyAsString());

						protocolBuckets = userBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket protocolBucket : protocolBuckets.getBuckets()) {
							Sum aggSum = protocolBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							protocolNumber = Integer.valueOf(protocolBucket.getKeyAsString());
							Object[] row = {user, protocolNumber, sum};
							resultList.add(row);
						}						
					}
					break;
				// QoS rows are {user, tos, sum}.
				case "QoS":
					for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket userBucket : userBuckets.getBuckets()) 
					{
						user = Long.valueOf(userBucket.getKeyAsString());

						qosBuckets = userBucket.getAggregations().get(selectFields.get(1));
						for(org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket QoSBucket : qosBuckets.getBuckets()) {
							Sum aggSum = QoSBucket.getAggregations().get("sum_of_bytes");
							DecimalFormat formatter = new DecimalFormat("0");
							sum = Long.valueOf(formatter.format(aggSum.getValue()));
							tosNumber = Integer.valueOf(QoSBucket.getKeyAsString());
							Object[] row = {user, tosNumber, sum};
							resultList.add(row);
						}	
					}
					break;
				default:
					break;
				}
			}
			
		} catch (IOException e) {
			// The I/O failure is printed and not rethrown, so the caller receives an empty list,
			// the same result as a search where no bucket passed the threshold.
			e.printStackTrace();
		}

		return resultList;
	}
	
	/**
	 * Chains one terms aggregation per field, each nested inside the previous one, and returns the
	 * innermost so callers can attach metrics to the leaf level. Each aggregation is named after
	 * its field and asks for up to 10000 buckets. For exporter, interface, as the tree is exporter
	 * > interface > as, and the as builder is returned. An empty list adds nothing and returns
	 * null.
	 */
	public TermsAggregationBuilder manageSubaggregations(SearchSourceBuilder searchSourceBuilder, List<String> selectFields) {
		TermsAggregationBuilder first = null;
		TermsAggregationBuilder second = null;
		for(int i=0; i<selectFields.size(); i++) {
			first = AggregationBuilders.terms(selectFields.get(i)).field(selectFields.get(i)).size(10000);
			if (i==0) {
				// The first field becomes the top-level aggregation of the request; only this one
				// is added to searchSourceBuilder directly.
				searchSourceBuilder.aggregation(first);
			} else {
				// second still holds the previous level at this point, so the new builder nests
				// one level deeper.
				second.subAggregation(first);
			}
			second = first;
		}
		
		return second;
	}
	
	/**
	 * Lists the grouping fields from outermost to innermost. The scope fields come first:
	 * exporter; exporter and interface; pattern; pattern and subnet; pattern and set; or user_id.
	 * The object fields follow. The result drives both the aggregation nesting and the index-based
	 * reads in createQueryElasticsearch. An unrecognised scope type returns an empty list; an
	 * unrecognised object type returns only the scope fields.
	 */
	public List<String> resolveSelectFields(String scopeType, String objectType, String criterion) {
		List<String> resultList = new ArrayList<String>();
		
		
		// The scope checks are separate ifs, but the scope strings are distinct, so at most one
		// block adds fields.
		if(scopeType.equals("Exporter")) {
			resultList.add("exporter");
			switch (objectType) {
			// Total adds no object level, so sums sit directly on the innermost scope buckets.
			case "Total":
				break;
			case "AS":
				resultList.add("as");
				break;
			case "Host":
				resultList.add("host");
				break;
			case "Service":
				resultList.add("port");
				break;
			// Conversation adds four nested levels in this fixed order, and the parsing loops read
			// them in the same order.
			case "Conversation":
				resultList.add("source");
				resultList.add("destination");
				resultList.add("service");
				resultList.add("protocol");
				break;
			case "Protocol":
				resultList.add("protocol");
				break;
			case "QoS":
				resultList.add("tos");
				break;
			default:
				break;
			}
		}
		// Interface puts interface beneath exporter, matching the two scope id fields in
		// resolveDeviceIdNames.
		if(scopeType.equals("Interface")) {
			resultList.add("exporter");
			resultList.add("interface");
			switch (objectType) {
			case "Total":
				break;
			case "AS":
				resultList.add("as");
				break;
			case "Host":
				resultList.add("host");
				break;
			case "Service":
				resultList.add("port");
				break;
			case "Conversation":
				resultList.add("source");
				resultList.add("destination");
				resultList.add("service");
				resultList.add("protocol");
				break;
			case "Protocol":
				resultList.add("protocol");
				break;
			case "QoS":
				resultList.add("tos");
				break;
			default:
				break;
			}
		}
		if(scopeType.equals("Traffic Pattern")) {
			resultList.add("pattern");
			switch (objectType) {
			case "Total":
				break;
			case "AS":
				resultList.add("as");
				break;
			case "Host":
				resultList.add("host");
				break;
			case "Service":
				resultList.add("port");
				break;
			case "Conversation":
				resultList.add("source");
				resultList.add("destination");
				resultList.add("service");
				resultList.add("protocol");
				break;
			case "Protocol":
				resultList.add("protocol");
				break;
			case "QoS":
				resultList.add("tos");
				break;
			default:
				break;
			}
		}
		if(scopeType.equals("Subnet")) {
			// Subnet and Subnet Set put pattern above subnet or set, the same order used for their
			// scope filters.
			resultList.add("pattern");
			resultList.add("subnet");
			switch (objectType) {
			case "Total":
				break;
			case "AS":
				resultList.add("as");
				break;
			case "Host":
				resultList.add("host");
				break;
			case "Service":
				resultList.add("port");
				break;
			case "Conversation":
				resultList.add("source");
				resultList.add("destination");
				resultList.add("service");
				resultList.add("protocol");
				break;
			case "Protocol":
				resultList.add("protocol");
				break;
			case "QoS":
				resultList.add("tos");
				break;
			default:
				break;
			}
		}
		if(scopeType.equals("Subnet Set")) {
			resultList.add("pattern");
			resultList.add("set");
			switch (objectType) {
			case "Total":
				break;
			case "AS":
				resultList.add("as");
				break;
			case "Host":
				resultList.add("host");
				break;
			case "Service":
				resultList.add("port");
				break;
			case "Conversation":
				resultList.add("source");
				resultList.add("destination");
				resultList.add("service");
				resultList.add("protocol");
				break;
			case "Protocol":
				resultList.add("protocol");
				break;
			case "QoS":
				resultList.add("tos");
				break;
			default:
				break;
			}
		}
		if(scopeType.equals("End User")) {
			// End User groups by user_id, the same field its scope filter uses.
			resultList.add("user_id");
			switch (objectType) {
			case "Total":
				break;
			case "AS":
				resultList.add("as");
				break;
			case "Host":
				resultList.add("host");
				break;
			case "Service":
				resultList.add("port");
				break;
			case "Conversation":
				resultList.add("source");
				resultList.add("destination");
				resultList.add("service");
				resultList.add("protocol");
				break;
			case "Protocol":
				resultList.add("protocol");
				break;
			case "QoS":
				resultList.add("tos");
				break;
			default:
				break;
			}
		}

		
		return resultList;
	}
	
	/**
	 * Maps scope, object type and decoded criterion to the byte fields summed per document.
	 * Results go in slots 0 to 3 of a four-slot array, and unused slots stay null. Slots 2 and 3
	 * are only ever filled together, which the branching in createQueryElasticsearch relies on. A
	 * criterion that decodes to a word not listed for the object type leaves every slot null.
	 */
	public String[] resolveAgreggationTargetField(String criterion, String objectType, String scopeType) {
		String[] result = new String[4];
		if(scopeType.equals("Exporter")) {
			switch (objectType) {
			// Exporter Total, Protocol and QoS always sum the single byte field, whatever the
			// criterion says.
			case "Total":
				result[0] = "byte";
				break;
			case "AS":
				// decodeCriterion is called again for each comparison. It returns a single word,
				// so at most one comparison in a case matches.
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_src";
					result[1] = "byte_dst";
				}
				if(this.decodeCriterion(criterion).equals("src")) {
					result[0] = "byte_src";
				}
				if(this.decodeCriterion(criterion).equals("dst")) {
					result[0] = "byte_dst";
				}
				break;
			case "Host":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_src";
					result[1] = "byte_dst";
				}
				if(this.decodeCriterion(criterion).equals("src")) {
					result[0] = "byte_src";
				}
				if(this.decodeCriterion(criterion).equals("dst")) {
					result[0] = "byte_dst";
				}
				break;
			case "Service":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_src";
					result[1] = "byte_dst";
				}
				if(this.decodeCriterion(criterion).equals("src")) {
					result[0] = "byte_src";
				}
				if(this.decodeCriterion(criterion).equals("dst")) {
					result[0] = "byte_dst";
				}
				break;
			// Conversation under Exporter always sums source and destination bytes, regardless of
			// the criterion.
			case "Conversation":
				result[0] = "byte_src";
				result[1] = "byte_dst";
				break;
			case "Protocol":
				result[0] = "byte";
				break;
			case "QoS":
				result[0] = "byte";
				break;
			default:
				break;
			}
		}
		// These four scopes share one field mapping: in/out for Total, Protocol and QoS, and
		// in/out crossed with src/dst for AS, Host and Service.
		if(scopeType.equals("Interface") || scopeType.equals("Traffic Pattern") || scopeType.equals("Subnet") || scopeType.equals("Subnet Set")) {
			switch (objectType) {
			case "Total":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_in";
					result[1] = "byte_out";
				}
				if(this.decodeCriterion(criterion).equals("in")) {
					result[0] = "byte_in";
				}
				if(this.decodeCriterion(criterion).equals("out")) {
					result[0] = "byte_out";
				}
				break;
			case "AS":
				// total sums all four direction and side fields; each single criterion such as in
				// src picks exactly one of them.
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_in_src";
					result[1] = "byte_out_src";
					result[2] = "byte_in_dst";
					result[3] = "byte_out_dst";
				}
				if(this.decodeCriterion(criterion).equals("in src")) {
					result[0] = "byte_in_src";
				}
				if(this.decodeCriterion(criterion).equals("out src")) {
					result[0] = "byte_out_src";
				}
				if(this.decodeCriterion(criterion).equals("in dst")) {
					result[0] = "byte_in_dst";
				}
				if(this.decodeCriterion(criterion).equals("out dst")) {
					result[0] = "byte_out_dst";
				}
				break;
			case "Host":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_in_src";
					result[1] = "byte_out_src";
					result[2] = "byte_in_dst";
					result[3] = "byte_out_dst";
				}
				if(this.decodeCriterion(criterion).equals("in src")) {
					result[0] = "byte_in_src";
				}
				if(this.decodeCriterion(criterion).equals("out src")) {
					result[0] = "byte_out_src";
				}
				if(this.decodeCriterion(criterion).equals("in dst")) {
					result[0] = "byte_in_dst";
				}
				if(this.decodeCriterion(criterion).equals("out dst")) {
					result[0] = "byte_out_dst";
				}
				break;
			case "Service":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_in_src";
					result[1] = "byte_out_src";
					result[2] = "byte_in_dst";
					result[3] = "byte_out_dst";
				}
				if(this.decodeCriterion(criterion).equals("in src")) {
					result[0] = "byte_in_src";
				}
				if(this.decodeCriterion(criterion).equals("out src")) {
					result[0] = "byte_out_src";
				}
				if(this.decodeCriterion(criterion).equals("in dst")) {
					result[0] = "byte_in_dst";
				}
				if(this.decodeCriterion(criterion).equals("out dst")) {
					result[0] = "byte_out_dst";
				}
				break;
			// Conversation names its fields with the direction last (byte_src_in), unlike the
			// byte_in_src names used for AS, Host and Service. The in or out criterion sums the
			// source and destination side of that one direction.
			case "Conversation":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_src_in";
					result[1] = "byte_src_out";
					result[2] = "byte_dst_in";
					result[3] = "byte_dst_out";
				}
				if(this.decodeCriterion(criterion).equals("in")) {
					result[0] = "byte_src_in";
					result[1] = "byte_dst_in";
				}
				if(this.decodeCriterion(criterion).equals("out")) {
					result[0] = "byte_src_out";
					result[1] = "byte_dst_out";
				}
				break;
			case "Protocol":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_in";
					result[1] = "byte_out";
				}
				if(this.decodeCriterion(criterion).equals("in")) {
					result[0] = "byte_in";
				}
				if(this.decodeCriterion(criterion).equals("out")) {
					result[0] = "byte_out";
				}
				break;
			case "QoS":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_in";
					result[1] = "byte_out";
				}
				if(this.decodeCriterion(criterion).equals("in")) {
					result[0] = "byte_in";
				}
				if(this.decodeCriterion(criterion).equals("out")) {
					result[0] = "byte_out";
				}
				break;
			default:
				break;
			}
		}
		// End User uses upload and download fields for every object type. total sums both, and the
		// order of the two slots has no effect on the scripted sum.
		if(scopeType.equals("End User")) {
			switch (objectType) {
			case "Total":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_upload";
					result[1] = "byte_download";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			case "AS":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_download";
					result[1] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			case "Host":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_download";
					result[1] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			case "Service":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_download";
					result[1] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			case "Conversation":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_download";
					result[1] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			case "Protocol":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_download";
					result[1] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			case "QoS":
				if(this.decodeCriterion(criterion).equals("total")) {
					result[0] = "byte_download";
					result[1] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("upload")) {
					result[0] = "byte_upload";
				}
				if(this.decodeCriterion(criterion).equals("download")) {
					result[0] = "byte_download";
				}
				break;
			default:
				break;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Turns the part of the criterion before '>' into the lower-case word compared in
	 * resolveAgreggationTargetField. For example, BYTES_IN_SRC followed by a space trims to
	 * BYTES_IN_SRC and gives in src. Anything unlisted returns default, which no mapping accepts.
	 */
	public String decodeCriterion(String criterion) {
		switch (this.getCriterionStringPart(criterion).trim()) {
		case "BYTES_TOTAL":
			return "total";
		case "BYTES_SRC":
			return "src";
		case "BYTES_DST":
			return "dst";
		case "BYTES_IN":
			return "in";
		case "BYTES_OUT":
			return "out";
		case "BYTES_IN_SRC":
			return "in src";
		case "BYTES_OUT_SRC":
			return "out src";
		case "BYTES_IN_DST":
			return "in dst";
		case "BYTES_OUT_DST":
			return "out dst";
		case "BYTES_UPLOAD":
			return "upload";
		case "BYTES_DOWNLOAD":
			return "download";
		default:
			return "default";
		}
	}
	
	/**
	 * Returns the text before the first '>'. With no '>' the whole criterion comes back; the
	 * caller trims the surrounding spaces.
	 */
	public String getCriterionStringPart(String criterion) {
		String[] array = criterion.split(">");
		return array[0];
	}
	
	/**
	 * Parses the threshold from the text after the first '>': the first two characters and the
	 * last character are removed, and the rest is read as a long. A tail of AB5000C yields 5000. A
	 * criterion with no '>' makes array[1] throw ArrayIndexOutOfBoundsException, and leftover
	 * non-digits make parseLong throw NumberFormatException.
	 */
	public Long resolveCriteriaThreshold(String criterion) {
		String[] array = criterion.split(">");
		return Long.parseLong(array[1].substring(1, array[1].length()-1).substring(1));
	}
	
	/**
	 * Writes the document field name for each scope id slot into the caller's array, in the same
	 * order resolveDeviceIds fills the values. The array must have
	 * resolveDeviceFieldNumber(scopeType) slots; an unknown scope writes nothing.
	 */
	public void resolveDeviceIdNames(String scopeType, String[] deviceIdNames) {
		switch (scopeType) {
		case "Exporter":
			deviceIdNames[0] = "exporter";
			break;
		case "Interface":
			deviceIdNames[0] = "exporter";
			deviceIdNames[1] = "interface";
			break;
		case "Traffic Pattern":
			deviceIdNames[0] = "pattern";
			break;
		case "Subnet":
			deviceIdNames[0] = "pattern";
			deviceIdNames[1] = "subnet";
			break;
		case "Subnet Set":
			deviceIdNames[0] = "pattern";
			deviceIdNames[1] = "set";
			break;
		case "End User":
			deviceIdNames[0] = "user_id";
			break;
		default:
			break;
		}
		
	}
	/**
	 * Sizes the id arrays: two slots for the scope types keyed by two fields, and one for every
	 * other value, including unknown ones.
	 */
	public int resolveDeviceFieldNumber(String scopeType) {
		switch (scopeType) {
		case "Interface":
		case "Subnet":
		case "Subnet Set":
			return 2;
		default:
			return 1;
		}
		
	}
	
	/**
	 * Fills deviceIds with the text of each scope id part, in the order of resolveDeviceIdNames.
	 * For Interface, 12-3 gives the IP address of device 12, then 3. For Subnet and Subnet Set,
	 * the part after '-' goes to slot 0, matched against pattern, and the part before it to slot
	 * 1. toString() is applied to whatever getScopeId returns.
	 */
	public void resolveDeviceIds(String scopeType, String scopeId, String[] deviceIds) throws SQLException {
		switch (scopeType) {
		case "Exporter":
			deviceIds[0] = this.getFirstScopeId(NetflowAlarmScopeType.EXPORTER, scopeId).toString();
			break;
		case "Interface":
			deviceIds[0] = this.getFirstScopeId(NetflowAlarmScopeType.INTERFACE, scopeId).toString();
			deviceIds[1] = this.getSecondScopeId(NetflowAlarmScopeType.INTERFACE, scopeId).toString();
			break;
		case "Traffic Pattern":
			deviceIds[0] = this.getFirstScopeId(NetflowAlarmScopeType.PATTERN, scopeId).toString();
			break;
		case "Subnet":
			deviceIds[0] = this.getSecondScopeId(NetflowAlarmScopeType.SUBNET, scopeId).toString();
			deviceIds[1] = this.getFirstScopeId(NetflowAlarmScopeType.SUBNET, scopeId).toString();
			break;
		case "Subnet Set":
			deviceIds[0] = this.getSecondScopeId(NetflowAlarmScopeType.SET, scopeId).toString();
			deviceIds[1] = this.getFirstScopeId(NetflowAlarmScopeType.SET, scopeId).toString();
			break;
		case "End User":
			deviceIds[0] = this.getFirstScopeId(NetflowAlarmScopeType.USER, scopeId).toString();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shifts the given instant back by the configured aggregation interval, in minutes, and
	 * formats it in UTC as yyyy-MM-dd HH:mm:ss.S, where S prints tenths of a second. The fixed
	 * layout lets callers cut the date out by substring and use the whole text as a range bound.
	 * The interval is read from the configuration singleton on every call.
	 */
	public String resolveQueryDate(Date timeframeStart) {
				
		String pattern = "yyyy-MM-dd HH:mm:ss.S";
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("UTC"));
		
		//Write offset should subtracted in order to set proper timeframe start value
		int aggregationInterval = AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval();
		// toMillis turns minutes into milliseconds: an interval of 5 gives 300000 and 15 gives
		// 900000.
		long writingOffset = TimeUnit.MINUTES.toMillis(aggregationInterval);
		//Calculate timeframeStart date using as a base tiemtframeStart received as a parameter and writing offset value
		Date newDate = new Date(timeframeStart.getTime()-writingOffset);
		return formatter.format(newDate.toInstant());
	}
	
	/**
	 * Builds the index_tag value from a scope part and an object part joined by '_'. Subnet with
	 * Host gives ps_ho, and the three pattern-based scopes share ps. An unknown scope or object
	 * type contributes default in its place, e.g. default_to.
	 */
	public String resolveDeviceFilter(String objectType, String scopeType) {
		String node = "";
		String view = "";
		
		switch (scopeType) {
			case "Exporter":
				node = "ed";
				break;
			case "Interface":
				node = "ei";
				break;
			case "Subnet":
			case "Traffic Pattern":
			case "Subnet Set":
				node = "ps";
				break;
			case "End User":
				node = "um";
				break;
			default:
				node = "default";
				break;
		}
		
		switch (objectType) {
			case "Total":
				view = "to";
				break;
			case "AS":
				view = "as";
				break;
			case "Host":
				view = "ho";
				break;
			case "Service":
				view = "se";
				break;
			case "Conversation":
				view = "co";
				break;
			case "Protocol":
				view = "pr";
				break;
			case "QoS":
				view = "qs";
				break;
			default:
				view="default";
				break;
		}
		
		return node+"_"+view;
	}
	
	
	//KOd ovog dela metode tek treba implementirati
	public List<Object[]> resolveResultSet(NetflowAlarm alarm) {
		
		List<Object[]> result = new ArrayList<Object[]>();
		
		return result;
	}
	
	
    /**
     * Part 0 of the scope id. For EXPORTER, PATTERN and USER the index is ignored and the whole id
     * is used.
     */
    private Object getFirstScopeId(NetflowAlarmScopeType scopeType, String scopeId) {
        return getScopeId(scopeType, scopeId, 0);
    }

    /**
     * Part 1 of the scope id, which only INTERFACE, SET and SUBNET ids have.
     */
    private Object getSecondScopeId(NetflowAlarmScopeType scopeType, String scopeId) {
        return getScopeId(scopeType, scopeId, 1);
    }

    /**
     * Resolves one part of a scope id string. EXPORTER looks up the device by its numeric id in
     * ExporterInterfaceCache and returns its IP address. INTERFACE splits on '-' and returns the
     * device IP for part 0 or the number for part 1. PATTERN and USER parse the whole string as
     * Long, and SET and SUBNET parse the requested '-' part. A non-numeric part throws
     * NumberFormatException; any other scope type throws IllegalArgumentException.
     */
    private Object getScopeId(NetflowAlarmScopeType scopeType, String scopeId, int index) {
        switch (scopeType) {
            case EXPORTER:
                return ExporterInterfaceCache.get().getDevice(Long.valueOf(scopeId)).getIpAddress();
            case INTERFACE:
                // For 12-3, ids[0] is the device id 12, resolved through the cache, and ids[1] is
                // the value 3, returned as a Long.
                String ids[] = scopeId.split("-");
                if (index == 0) {
                    return ExporterInterfaceCache.get().getDevice(Long.valueOf(ids[0])).getIpAddress();
                } else {
                    return Long.valueOf(ids[1]);
                }
            case PATTERN:
            case USER:
                return Long.valueOf(scopeId);
            case SET:
            case SUBNET:
                String subnetIds[] = scopeId.split("-");
                // With 7-9, index 0 gives 7 and index 1 gives 9. An id with no '-' has only part
                // 0, so index 1 throws ArrayIndexOutOfBoundsException.
                return Long.valueOf(subnetIds[index]);
            default:
                throw new IllegalArgumentException(scopeType.name() + " is not supported");
        }
    }
}
