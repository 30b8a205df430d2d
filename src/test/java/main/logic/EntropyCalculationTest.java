package main.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import main.io.InputFileReader;
import main.structures.AdvancedProcessingParameters;
import main.structures.AggregatedData;
import main.structures.EntropyParameters;
import main.structures.EntropyResult;
import main.structures.InputDataRow;
import main.structures.InputFileData;
import main.structures.InputFileFormat;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;

/**
 * Drives the entropy library the way the flow service's entropy aggregator does: rows read with
 * InputFileReader.readRow(epoch, time, row), aggregated row by row and flushed per epoch, then
 * the calculators chosen by the parsed parameters. The data-set description and parameters are
 * the test's own (src/test/resources/main/logic).
 *
 * Per source address (aggregate by srcIP, count distinct dstIP) the four rows give:
 * distinct destinations 1,1,1; flows 2,1,1; bytes 200,600,200; dstBytes 100,100,0.
 */
class EntropyCalculationTest {

    private static final long EPOCH = 7;
    private static final long TIME = 1_700_000_040_000L;
    private static final double DELTA = 1e-9;

    private static final String[][] ROWS = {
            // start, end, srcIP, dstIP, dstPort, bytes, dstBytes
            { "100", "110", "192.0.2.1", "198.51.100.9", "80", "100", "50" },
            { "101", "111", "192.0.2.1", "198.51.100.9", "443", "100", "50" },
            { "102", "112", "192.0.2.2", "198.51.100.9", "80", "600", "100" },
            { "103", "113", "192.0.2.3", "198.51.100.9", "53", "200", "0" },
    };

    @Test
    void rowsAggregatedPerEpochGiveKnownEntropies() throws Exception {
        InputFileReader reader = new InputFileReader();
        // The reader loads the program's data-set description; this test swaps in its own.
        try (Reader json = new InputStreamReader(getClass().getResourceAsStream("entropy_data_set_description.json"))) {
            InputFileFormat format = InputFileFormat.getInputFileFormat(json);
            setField(reader, "inputFileFormat", format);
            setField(reader, "criticalColumns", format.getCriticalColumns());
        }
        List<AdvancedProcessingParameters> parameters;
        try (Reader json = new InputStreamReader(getClass().getResourceAsStream("entropy_parameters.json"))) {
            parameters = AdvancedProcessingParameters.parseAdvancedProcessingParameters(json,
                    reader.getInputFileFormat().getKeysHeader());
        }
        assertEquals(1, parameters.size());
        BidirectionalFlowStatistics.getAndInit(parameters.size());
        FlowAggregatorElreRio aggregator = new FlowAggregatorElreRio(0, reader, parameters.get(0).getAggregationParameters());

        List<InputDataRow> rows = new ArrayList<>();
        for (String[] row : ROWS) {
            InputDataRow inputDataRow = reader.readRow(EPOCH, TIME, row);
            rows.add(inputDataRow);
            aggregator.aggregateFlow(EPOCH, TIME, inputDataRow);
        }
        // The critical column (dstBytes) is found past the epoch the reader puts in front.
        assertTrue(rows.get(0).isBidirectionalFlow());
        assertFalse(rows.get(3).isBidirectionalFlow());
        assertEquals(110, rows.get(0).getLastTime());
        assertEquals(TIME, rows.get(0).getTimestamp());

        AggregatedData aggregated = aggregator.aggregateCollectedFlows(EPOCH, TIME);
        assertEquals(3, aggregated.getAggregatedData().size());
        assertEquals(2, aggregated.getAggregatedData().get(0).getValue().getFlowCount());

        List<EntropyParameters> entropies = parameters.get(0).getEntropyParametersList();
        EntropyResult shannon = calculate(entropies.get(0), aggregated);
        EntropyResult renyi = calculate(entropies.get(1), aggregated);
        EntropyResult tsallis = calculate(entropies.get(2), aggregated);

        assertEquals(List.of("E(D(dstIP))", "E(flowCount)", "E(Bytes)", "E(DstBytes)"), shannon.getEntropyHeader());
        assertEquals(EPOCH, shannon.getEpochs().get(0));
        // Columns: distinct dstIP, flows, bytes, dstBytes.
        assertRow(shannon, log2(3), 1.5, 0.4 * log2(5) + 0.6 * log2(5.0 / 3), 1.0);
        // Renyi, alpha 2: -log2(sum p^2).
        assertRow(renyi, log2(3), log2(8.0 / 3), log2(25.0 / 11), 1.0);
        // Tsallis, alpha 2, normalised: (1 - sum p^2) / (1 - 1/n), n counting the nonzero shares.
        assertRow(tsallis, 1.0, 0.9375, 0.84, 1.0);

        // The same rows as one batch lie in one frame of the parameters' epoch duration.
        AggregatedData batch = aggregator.aggregateFlows(parameters.get(0).getAggregationParameters(),
                new InputFileData(reader.getInputFileFormat(), new ArrayList<>(rows)));
        assertEquals(3, batch.getAggregatedData().size());
        assertEquals(2, batch.getAggregatedData().get(0).getValue().getFlowCount());
    }

    /** Picks the calculator as the entropy aggregator does for each parsed entropy setting. */
    private static EntropyResult calculate(EntropyParameters parameters, AggregatedData aggregated) {
        EntropyCalculator calculator;
        switch (parameters.getEntropyType()) {
        case 1:
            calculator = new ShannonEntropyCalculator();
            break;
        case 2:
            calculator = new RenyiEntropyCalculator(parameters.getAlphaValues());
            break;
        default:
            calculator = new TsallisEntropyCalculator(parameters.getAlphaValues());
        }
        calculator.setEntropyNormalised(parameters.isEntropyNormalised());
        return calculator.calculateEntropy(aggregated);
    }

    private static void assertRow(EntropyResult result, double... expected) {
        assertEquals(1, result.getEntropyData().size());
        Double[] row = result.getEntropyData().get(0);
        double[] actual = new double[row.length];
        for (int i = 0; i < row.length; i++) {
            actual[i] = row[i];
        }
        assertArrayEquals(expected, actual, DELTA);
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
