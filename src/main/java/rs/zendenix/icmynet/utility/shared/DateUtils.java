package rs.zendenix.icmynet.utility.shared;

import java.util.Date;

/**
 * Date arithmetic shared by the jobs.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** The latest multiple of intervalMs (counted from the epoch) not after the given date. */
    public static Date floorDate(Date date, int intervalMs) {
        long time = date.getTime();
        return new Date(time - Math.floorMod(time, (long) intervalMs));
    }
}
