package rs.zendenix.icmynet.model.netflow.alarm;

import java.util.concurrent.TimeUnit;

/**
 * The time window a volume alarm sums traffic over, ending at the aggregation time. The volume
 * query searches the daily indices of the window's first and last day, so no window is longer
 * than a day.
 */
public enum NetflowAlarmPeriod {

    FIVE_MINUTES(5),
    FIFTEEN_MINUTES(15),
    THIRTY_MINUTES(30),
    ONE_HOUR(60),
    SIX_HOURS(360),
    TWELVE_HOURS(720),
    ONE_DAY(1440);

    private final long periodInMillis;

    NetflowAlarmPeriod(int minutes) {
        this.periodInMillis = TimeUnit.MINUTES.toMillis(minutes);
    }

    public long getPeriodInMillis() {
        return periodInMillis;
    }
}
