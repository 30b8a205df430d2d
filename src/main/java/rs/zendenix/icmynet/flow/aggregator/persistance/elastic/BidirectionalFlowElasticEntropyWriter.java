/*
 * Turns a held list of entropy calculation results into Elasticsearch documents, one per result,
 * each sent to a monthly index named from the ENTROPY index prefix plus the result time formatted
 * as yyyyMM. Document fields come from pairing the two header rows position by position into keys,
 * mapping each key through ENTROPY's cell mapping, and taking the value from the data row at the
 * same position. The list is fixed at construction and shared by the indexing method and writeAll;
 * writeAll only reports on standard output whether that list is null or empty.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;
import rs.zendenix.icmynet.flow.aggregator.persistance.EntropyCalculationResults;
import rs.zendenix.icmynet.flow.aggregator.persistance.WriteProperties;

public class BidirectionalFlowElasticEntropyWriter {
    private static Logger logger = LogManager.getLogger(BidirectionalFlowElasticEntropyWriter.class);

    public static final String SUFFIX_TIME_FORMAT = "yyyyMM";
    public static final String ELK_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Stores the reference passed to the constructor, so later changes to that list are seen by
     * the methods here.
     */
    private List<EntropyCalculationResults> entropyCalculationCsvList;

    public BidirectionalFlowElasticEntropyWriter(List<EntropyCalculationResults> topTalkersAsCsv) {
        this.entropyCalculationCsvList = topTalkersAsCsv;
    }


    /**
     * Builds a fresh field map per result, indexes it with the given client using default request
     * options, and prints progress to standard output along the way.
     */
    private void writeTopTalkersData(RestHighLevelClient cluster1Client) {
        System.out.println("NADIA: writing entropies to elasticsearch "+(Objects.nonNull(entropyCalculationCsvList)?entropyCalculationCsvList.size():"null")+" elemensts");
        // A null or empty list means nothing is indexed and no request is made.
        if (Objects.isNull(entropyCalculationCsvList) || (Objects.nonNull(entropyCalculationCsvList) && entropyCalculationCsvList.isEmpty())) {
            System.out.println("Empty entropy calculation resulst list");
            logger.debug("Empty entropy calculation resulst list");
            return;
        }

        for (EntropyCalculationResults entropyCalculationCsv : entropyCalculationCsvList) {
            Map<String, Object> row = new HashMap<String, Object>();


            System.out.println("Entropy calculation results are null "+Objects.isNull(entropyCalculationCsv)+" empty data "+(Objects.nonNull(entropyCalculationCsv)?entropyCalculationCsv.isEmptyData():"null"));
            if (Objects.isNull(entropyCalculationCsv) || (Objects.nonNull(entropyCalculationCsv) && entropyCalculationCsv.isEmptyData())) {
                System.out.println("Empty entropy calculation results");
                logger.debug("Empty entropy calculation results");
                return;
            }

            System.out.println("Entropy calculation results have data");

            // A new formatter is made for each result and uses the default time zone, which the
            // trailing z pattern letter writes into the stored time text.
            SimpleDateFormat elkTimeFormatter = new SimpleDateFormat(ELK_TIME_FORMAT);
            row.put(ElasticEntropyIndicesConstants.ENTROPY.getCellMappedFieldName("time"), elkTimeFormatter.format(entropyCalculationCsv.getTime()));

            SimpleDateFormat suffixFormatter = new SimpleDateFormat(SUFFIX_TIME_FORMAT);
            String suffix = suffixFormatter.format(entropyCalculationCsv.getTime());
            // The suffix is four year digits then two month digits, so all results from the same
            // calendar month land in the same index.
            String tableName = ElasticEntropyIndicesConstants.ENTROPY.getIndexPrefix() + suffix;
            System.out.println("NADIA: writing header 1 entropies to elasticsearch ("+entropyCalculationCsv.getAdvancedProcessingHeader1().size()+")"+Arrays.toString(entropyCalculationCsv.getAdvancedProcessingHeader1().toArray(new String[]{})));
            System.out.println("NADIA: writing header 2 entropies to elasticsearch ("+entropyCalculationCsv.getAdvancedProcessingHeader2().size()+")"+Arrays.toString(entropyCalculationCsv.getAdvancedProcessingHeader2().toArray(new String[]{})));
            System.out.println("NADIA: writing data row entropies to elasticsearch ("+entropyCalculationCsv.getAdvancedProcessingRow().size()+")"+Arrays.toString(entropyCalculationCsv.getAdvancedProcessingRow().toArray(new String[]{})));

            List<String> headerRow1 = entropyCalculationCsv.getAdvancedProcessingHeader1();
            List<String> headerRow2 = entropyCalculationCsv.getAdvancedProcessingHeader2();
            List<String> dataRow = entropyCalculationCsv.getAdvancedProcessingRow();


            // The loop length comes from the first header row only; the second header row and the
            // data row must have at least as many entries or get throws IndexOutOfBoundsException.
            // For example, headers "src" and "ip" at one position form the key "src_ip".
            for (int i = 0; i < headerRow1.size(); i++) {
                String key = headerRow1.get(i) + "_" + headerRow2.get(i);
                String fieldName = ElasticEntropyIndicesConstants.ENTROPY.getCellMappedFieldName(key);

                System.out.print("\t\t"+key+":"+fieldName+" "+dataRow.get(i));
                // Keys with no mapped field name are skipped, so unmapped columns never reach the
                // document.
                if (Objects.nonNull(fieldName)) {
                    System.out.print("\tputting ("+i+") fieldName '"+fieldName+"' value '"+dataRow.get(i)+"'");
                    row.put(fieldName, dataRow.get(i));
                }
            }

            // These two puts come after the loop, so they replace any value a mapped column wrote
            // under the same field name; the tenant id is always 1.
            row.put(ElasticEntropyIndicesConstants.ENTROPY.getCellMappedFieldName("tenant_id"), 1);
            row.put(ElasticEntropyIndicesConstants.ENTROPY.getCellMappedFieldName("traffic_class_id"), entropyCalculationCsv.getTrafficClass());


            // An IOException is logged and the loop moves on to the next result, so one failed
            // request does not stop the rest.
            try {
                IndexRequest indexRequest = new IndexRequest(tableName).source(row);
                IndexResponse response = cluster1Client.index(indexRequest, RequestOptions.DEFAULT);

                if (Objects.nonNull(response)) {
                    DocWriteResponse.Result result = response.getResult();
                    System.out.println("NADIA elasticsearch write response "+result.name());
                }
            } catch (IOException e) {
                logger.error("Errors while indexing exporter interface as traffic: {}", e);
            }
        }
    }

    /**
     * The body is empty, so calling this sends nothing to the client and ignores the properties.
     */
    public void write(RestHighLevelClient client, WriteProperties properties) {
    }
    /**
     * Only prints the null and empty state of the held list plus a blank line; no request is made
     * here.
     */
    public void writeAll(){

        System.out.println("NADIA NADIA NADIA: upisujem u elasticsearch entropies ?null "+Objects.isNull(entropyCalculationCsvList)+" ?isEmpty "+(Objects.nonNull(entropyCalculationCsvList)?entropyCalculationCsvList.isEmpty():"null"));
        System.out.println();
    }

}
