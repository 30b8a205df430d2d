package rs.zendenix.icmynet.flow.aggregator.pattern.criteria.element;

import java.util.ArrayList;
import java.util.List;

/**
 * Element of Service criteria.
 *
 */
public class ServiceCriteriaElement {

    /**
     * Ports arrive already expanded by ServiceCriteria, so a range of n ports stores n entries.
     * Membership is exact list containment and each lookup scans the list. An empty list is what
     * noSourcePorts or noDestinationPorts report.
     */
    private List<Long> src = new ArrayList<>();
    private List<Long> dst = new ArrayList<>();

    public ServiceCriteriaElement() { }

    /**
     * Add source port.
     *
     * @param port Source port.
     */
    public void addSourcePort(long port) {
        src.add(port);
    }

    /**
     * Add destination port.
     *
     * @param port Destination port.
     */
    public void addDestinationPort(long port) {
        dst.add(port);
    }

    /**
     * @param port Source port.
     *
     * @return Check if the source port is in acceptable range.
     */
    public boolean isSourcePort(long port) {
        return src.contains(port);
    }

    /**
     * @param port Destination port.
     *
     * @return Check if destination port is in acceptable range.
     */
    public boolean isDestinationPort(long port) {
        return dst.contains(port);
    }

    /**
     * @return True if no source ports were defined.
     */
    public boolean noSourcePorts() {
        return src.isEmpty();
    }

    /**
     * @return True if no destination ports were defined.
     */
    public boolean noDestinationPorts() {
        return dst.isEmpty();
    }

}
