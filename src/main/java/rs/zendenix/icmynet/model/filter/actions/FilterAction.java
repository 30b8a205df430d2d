/*
 * Stores one filter rule in filter.filter_action. A rule holds a name, a description, an action
 * text and an optional criterion. FilterActionSet calls the package-private matches on its rules
 * in list order and compares each action text exactly with "REJECT".
 */
package rs.zendenix.icmynet.model.filter.actions;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * One rule of a {@link FilterActionSet}: the action ("ACCEPT", "REJECT") taken for a resource that
 * meets the criterion. An action without a criterion matches every resource.
 */
@Entity
@Table(name = "filter_action", schema = "filter")
public class FilterAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * The text is kept exactly as given. Because the set compares it case-sensitively, only
     * "REJECT" in capitals rejects.
     */
    @Column(name = "action", nullable = false)
    private String action;

    /**
     * Loaded with the action and saved or deleted with it (cascade ALL).
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "criterion_id")
    private Criterion criterion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }

    <R> boolean matches(R resource, AbstractValueProvider<String, R> provider) {
        // The null test comes first, so a rule without a criterion never calls the provider.
        return criterion == null || criterion.eval(resource, provider);
    }
}
