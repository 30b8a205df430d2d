package rs.zendenix.icmynet.model.filter.actions;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * The filter of one service (e.g. "NETFLOW", or a traffic class): an ordered list of actions and a
 * default action. The outcome for a resource is "REJECT" when any rejecting action matches it,
 * otherwise the action of the first matching action, otherwise the default action. A set built
 * with no arguments is empty and answers "ACCEPT".
 */
@Entity
@Table(name = "filter_action_set", schema = "filter")
public class FilterActionSet {

    private static final String REJECT = "REJECT";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "service_name", nullable = false, unique = true)
    private String serviceName;

    @Column(name = "default_action", nullable = false)
    private String defaultAction = "ACCEPT";

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "set_id")
    @OrderColumn(name = "position")
    private List<FilterAction> actions = new ArrayList<>();

    public FilterActionSet() {
    }

    public FilterActionSet(String serviceName, String defaultAction) {
        this.serviceName = serviceName;
        this.defaultAction = defaultAction;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public List<FilterAction> getActions() {
        return actions;
    }

    public void addAction(FilterAction action) {
        actions.add(action);
    }

    public <R> String getOutcome(R resource, AbstractValueProvider<String, R> provider) {
        String outcome = null;
        for (FilterAction action : actions) {
            if (action.matches(resource, provider)) {
                if (REJECT.equals(action.getAction())) {
                    return REJECT;
                }
                if (outcome == null) {
                    outcome = action.getAction();
                }
            }
        }
        return outcome != null ? outcome : defaultAction;
    }
}
