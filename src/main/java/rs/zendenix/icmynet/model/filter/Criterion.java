package rs.zendenix.icmynet.model.filter;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * A condition on the fields of a resource: a {@link SimpleCriterion} compares one field with a
 * value, a {@link CompositeCriterion} joins criteria with AND or OR. Criteria are stored as a tree
 * in filter.criterion (column kind tells SIMPLE from COMPOSITE) and are used by filters, alarms and
 * user-mapping filters.
 */
@Entity
@Table(name = "criterion", schema = "filter")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "kind")
public abstract class Criterion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * @return true when the resource meets the criterion; each field value is taken from the provider
     */
    public abstract <T> boolean eval(T data, AbstractValueProvider<String, T> provider);

    /**
     * Evaluates the criterion with the given text as the value of every field (for criteria on a
     * single value, such as the address of a syslog sender).
     */
    public boolean eval(String value) {
        return eval(value, new AbstractValueProvider<String, String>() {
            @Override
            public Object getValue(String resource, String key) {
                return resource;
            }
        });
    }
}
