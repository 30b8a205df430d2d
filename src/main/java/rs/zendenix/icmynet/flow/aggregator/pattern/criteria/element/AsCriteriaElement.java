/*
 * Holds the source and destination AS numbers of one criteria element; membership is a linear
 * search over each list, and duplicates are kept.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.criteria.element;

import java.util.ArrayList;
import java.util.List;

/**
 * Element of As criteria.
 *
 */
public class AsCriteriaElement {

    private List<Long> srcAS = new ArrayList<>();
    private List<Long> dstAS = new ArrayList<>();

    public AsCriteriaElement() { }

    public void addSource(long as) {
        srcAS.add(as);
    }

    public void addDestination(long as) {
        dstAS.add(as);
    }

    public boolean isInSource(long as) {
        return srcAS.contains(as);
    }

    public boolean isInDestination(long as) {
        return dstAS.contains(as);
    }

    public boolean hasNoSource() {
        return srcAS.isEmpty();
    }

    public boolean hasNoDestination() {
        return dstAS.isEmpty();
    }

}
