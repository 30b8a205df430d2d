package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Whether one counter is kept and how many of its values (top entries); null or 0 values to keep
 * means the default.
 */
@Embeddable
public class CounterSetting {

    @Column(name = "tracked", nullable = false)
    private boolean tracked;

    @Column(name = "values_to_keep")
    private Integer valuesToKeep;

    boolean isTracked() {
        return tracked;
    }

    Integer getValuesToKeep() {
        return valuesToKeep;
    }
}
