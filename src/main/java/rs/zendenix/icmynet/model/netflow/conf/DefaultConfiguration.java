package rs.zendenix.icmynet.model.netflow.conf;

import java.util.EnumMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.Table;

/**
 * The counters kept for the elements of one configuration type that have no configuration of their
 * own. A counter without a setting row is not kept.
 */
@Entity
@Table(name = "default_counter_configuration", schema = "netflow")
public class DefaultConfiguration {

    private static final int DEFAULT_VALUES_TO_KEEP = 10;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "configuration_type", nullable = false, unique = true)
    private ConfigurationType type;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "default_counter_configuration_value", schema = "netflow",
            joinColumns = @JoinColumn(name = "configuration_id"))
    @MapKeyColumn(name = "counter_type")
    @MapKeyEnumerated(EnumType.STRING)
    private Map<CounterType, CounterSetting> settings = new EnumMap<>(CounterType.class);

    public boolean isTracked(CounterType type) {
        CounterSetting setting = settings.get(type);
        return setting != null && setting.isTracked();
    }

    /**
     * @return how many values of the counter to keep: the stored number, or 10 when none is stored
     */
    public Integer getValuesToKeep(CounterType type) {
        CounterSetting setting = settings.get(type);
        Integer value = setting == null ? null : setting.getValuesToKeep();
        return value == null || value <= 0 ? DEFAULT_VALUES_TO_KEEP : value;
    }
}
