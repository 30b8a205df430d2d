package rs.zendenix.icmynet.manager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.elastic.ElasticGrainIndices;

/**
 * Names of the daily netflow indices.
 */
public final class ElasticIndexUtils {

    private static final DateTimeFormatter SUFFIX = DateTimeFormatter.ofPattern("yyyyMMdd");

    private ElasticIndexUtils() {
    }

    /**
     * @return the names of the grain's daily indices from one day to another, both included, in
     *         date order (none when to is before from)
     */
    public static String[] getIndexList(ElasticGrainIndices grain, LocalDate from, LocalDate to) {
        List<String> names = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            names.add(grain.getIndexName() + SUFFIX.format(day));
        }
        return names.toArray(new String[0]);
    }
}
