/*
 * Rows whose configuration_type is END_USER load as this subclass; getType reports END_USER, and
 * the user is a bare id column, not a mapped entity.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Counter configuration of one end user (by the user's id).
 */
@Entity
@DiscriminatorValue("END_USER")
public class EndUserCounterConfiguration extends CounterConfiguration {

    @Column(name = "user_id")
    private Long userId;

    @Override
    public ConfigurationType getType() {
        return ConfigurationType.END_USER;
    }

    public Long getUserId() {
        return userId;
    }
}
