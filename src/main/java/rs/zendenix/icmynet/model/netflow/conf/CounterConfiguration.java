package rs.zendenix.icmynet.model.netflow.conf;

import java.util.EnumMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.Table;

/**
 * The counters kept for one element (an exporter, an interface, a pattern, ...; the subclass and the
 * column configuration_type tell which). A counter without a setting row is not kept.
 */
@Entity
@Table(name = "counter_configuration", schema = "netflow")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "configuration_type")
public abstract class CounterConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "counter_configuration_value", schema = "netflow",
            joinColumns = @JoinColumn(name = "configuration_id"))
    @MapKeyColumn(name = "counter_type")
    @MapKeyEnumerated(EnumType.STRING)
    private Map<CounterType, CounterSetting> settings = new EnumMap<>(CounterType.class);

    public abstract ConfigurationType getType();

    public boolean isTracked(CounterType type) {
        CounterSetting setting = settings.get(type);
        return setting != null && setting.isTracked();
    }

    /**
     * @return how many values of the counter to keep; null or 0 means the default
     */
    public Integer getValuesToKeep(CounterType type) {
        CounterSetting setting = settings.get(type);
        return setting == null ? null : setting.getValuesToKeep();
    }
}
