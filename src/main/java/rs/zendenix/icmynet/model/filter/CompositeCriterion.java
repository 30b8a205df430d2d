/*
 * Evaluates an ordered list of child criteria with short-circuit AND or OR and prints them as a
 * parenthesised expression. The constructor checks and upper-cases the operator and copies the
 * given children into the list JPA persists. getCriterions hands out that same list, so changes
 * made through it are saved with the parent.
 */
package rs.zendenix.icmynet.model.filter;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * Joins criteria with AND (all must hold; none given holds) or OR (one must hold; none given
 * fails). The children are rows of filter.criterion pointing at this one (parent_id), in the
 * order of their position.
 */
@Entity
@DiscriminatorValue("COMPOSITE")
public class CompositeCriterion extends Criterion {

    @Column(name = "operator")
    private String operator;

    /**
     * Children are saved and deleted with this criterion (cascade ALL) and deleted when removed
     * from the list (orphanRemoval). The position column keeps their order, which both eval and
     * toString follow.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "parent_id")
    @OrderColumn(name = "position")
    private List<Criterion> criterions = new ArrayList<>();

    /**
     * Constructor for JPA; it leaves operator null, which eval treats as OR.
     */
    protected CompositeCriterion() {
    }

    /**
     * @param operator "AND" or "OR"
     */
    public CompositeCriterion(String operator, List<Criterion> criterions) {
        // A null operator fails both tests and is rejected here, so the toUpperCase below never
        // sees null.
        if (!"AND".equalsIgnoreCase(operator) && !"OR".equalsIgnoreCase(operator)) {
            throw new IllegalArgumentException("Unknown composite operator " + operator);
        }
        this.operator = operator.toUpperCase();
        // A null list throws NullPointerException from addAll.
        this.criterions.addAll(criterions);
    }

    public List<Criterion> getCriterions() {
        return criterions;
    }

    @Override
    public <T> boolean eval(T data, AbstractValueProvider<String, T> provider) {
        boolean and = "AND".equalsIgnoreCase(operator);
        for (Criterion c : criterions) {
            // The first child whose result differs from the operator's neutral value decides the
            // whole. For AND a false child returns false; for OR a true child returns true. For
            // example, OR over [false, true, false] stops at the second child.
            if (c.eval(data, provider) != and) {
                return !and;
            }
        }
        // Reached when no child decided, including an empty list: true for AND, false for OR.
        return and;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (Criterion c : criterions) {
            // A length above 1 means a child already follows the "(", so the operator goes between
            // children. Children [a, b] give "(a AND b)"; no children give "()".
            if (sb.length() > 1) {
                sb.append(' ').append(operator).append(' ');
            }
            sb.append(c);
        }
        return sb.append(')').toString();
    }
}
