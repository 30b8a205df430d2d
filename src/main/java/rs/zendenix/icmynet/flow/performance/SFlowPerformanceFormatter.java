/*
 * Builds a text report of sFlow collection counts and of their shares of the received sample
 * headers. getDisplayText reads each count through the getAndReset methods of SFlowStatistics and
 * fills a map whose keys match the ${...} placeholders in outputFormat. StrSubstitutor then puts
 * those values into the template. Percentages come from percent and are printed with one decimal.
 */
package rs.zendenix.icmynet.flow.performance;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

class SFlowPerformanceFormatter {

	/**
	 * Each placeholder here has a matching map entry in getDisplayText; StrSubstitutor prints a
	 * placeholder that has no entry unchanged.
	 */
	private static final String outputFormat = "sFlow collection statistics:\n" + 
			"[Not processed] Received non-v5 sFlow packets: ${NON_V5}\n" + 
			"[Not processed] Received sFlow packets from IPv6 agent: ${IPV6_AGENT}\n" + 			
			"[Possibly processed] Received sFlow headers: ${RECEIVED_HEADERS}\n"+
			"\t[Not processed] Compact flow samples: ${COMPACT_FLOW_SAMPLES} (${COMPACT_FLOW_SAMPLES_PERC}%)\n" +
			"\t[Not processed] Unsupported interface format: ${UNSUPPORTED_INTERFACE_FORMAT} (${UNSUPPORTED_INTERFACE_FORMAT_PERC}%)\n" + 
			"\t[Not processed] Originates or terminates in the device: ${ORIGINATES_OR_TERMINATES} (${ORIGINATES_OR_TERMINATES_PERC}%)\n" + 
			"\t[Not processed] IPv6 traffic: ${IPV6_TRAFFIC} (${IPV6_TRAFFIC_PERC}%)\n" + 
			"\t[Not processed] Parsing error: ${PARSING_ERROR} (${PARSING_ERROR_PERC}%)\n" +
			"\t[Processed] CFlow created: ${CFLOW_CREATED} (${CFLOW_CREATED_PERC}%)\n" +
			
			"\t[Unknown] Other: ${OTHER} (${OTHER_PERC}%)"
			;
	
	public String getDisplayText() {
		// The pattern "#0.0" gives one decimal and at least one integer digit; for example, 12.345
		// becomes "12.3" and 0.5 becomes "0.5".
		NumberFormat decimalFormatter = new DecimalFormat("#0.0");
		Map<String, String> replaceRules = new HashMap<>();
		replaceRules.put("NON_V5", Long.toString(SFlowStatistics.get().getAndResetNotV5Version()));
		replaceRules.put("IPV6_AGENT", Long.toString(SFlowStatistics.get().getAndResetAgentIpV6()));
		// Read once and kept, because it is the base for every percentage below and the starting
		// value for OTHER.
		long sampleDataHeaderReceived = SFlowStatistics.get().getAndResetSampleDataHeaderReceived();
		replaceRules.put("RECEIVED_HEADERS", Long.toString(sampleDataHeaderReceived));
		long compactFlowSample = SFlowStatistics.get().getAndResetCompactFlowSample();
		replaceRules.put("COMPACT_FLOW_SAMPLES", Long.toString(compactFlowSample));
		replaceRules.put("COMPACT_FLOW_SAMPLES_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, compactFlowSample)));
		long unsupportedInterfaceFormat = SFlowStatistics.get().getAndResetUnsupportedInterfaceFormat();
		replaceRules.put("UNSUPPORTED_INTERFACE_FORMAT", Long.toString(unsupportedInterfaceFormat));
		replaceRules.put("UNSUPPORTED_INTERFACE_FORMAT_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, unsupportedInterfaceFormat)));
		long originatesOrTerminatesInTheDevice = SFlowStatistics.get().getAndResetOriginatesOrTerminatesInTheDevice();
		replaceRules.put("ORIGINATES_OR_TERMINATES", Long.toString(originatesOrTerminatesInTheDevice));
		replaceRules.put("ORIGINATES_OR_TERMINATES_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, originatesOrTerminatesInTheDevice)));
		long ipV6Traffic = SFlowStatistics.get().getAndResetIpV6Traffic();
		replaceRules.put("IPV6_TRAFFIC", Long.toString(ipV6Traffic));
		replaceRules.put("IPV6_TRAFFIC_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, ipV6Traffic)));
		long parsingError = SFlowStatistics.get().getAndResetParsingError();
		replaceRules.put("PARSING_ERROR", Long.toString(parsingError));
		replaceRules.put("PARSING_ERROR_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, parsingError)));
		long cFlowCreated = SFlowStatistics.get().getAndResetCFlowCreated();
		replaceRules.put("CFLOW_CREATED", Long.toString(cFlowCreated));
		replaceRules.put("CFLOW_CREATED_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, cFlowCreated)));

		// Headers counted in none of the listed categories; for example, 100 headers with 10
		// compact, 5 unsupported, 0 originating, 2 IPv6, 3 parse errors and 70 created leave 10,
		// shown as 10.0%.
		long other = sampleDataHeaderReceived - compactFlowSample - unsupportedInterfaceFormat - originatesOrTerminatesInTheDevice -
				ipV6Traffic - parsingError - cFlowCreated;
		replaceRules.put("OTHER", Long.toString(other));
		replaceRules.put("OTHER_PERC", decimalFormatter.format(percent(sampleDataHeaderReceived, other)));
		
		StrSubstitutor substractor = new StrSubstitutor(replaceRules);
		return substractor.replace(SFlowPerformanceFormatter.outputFormat);
	}
	
	/**
	 * Part as a percentage of total; for example, percent(200, 30) returns 15.0. A zero total
	 * returns 0.0 instead of dividing by zero, and a zero part returns 0.0 without dividing.
	 */
	public double percent(long total, long perc) {
		if (total == 0 || perc == 0) {
			return 0.0;
		}
		return (perc * 100.0) / total;
	}
}
