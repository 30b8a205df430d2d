package rs.zendenix.icmynet.flow.aggregator.pattern.criteria.element;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * Element of exporter criteria.
 *
 */
public class ExporterCriteriaElement {

    /**
     * Null when built with the no-arg constructor until setExporter is called.
     */
    private IPAddress exporter;

    /**
     * Interface numbers are stored one by one. Membership is exact list containment, so only
     * numbers added individually match, and each lookup scans the whole list. Duplicates are kept.
     * The noInInterfaces and noOutInterfaces checks report an empty side.
     */
    private List<Long> in = new ArrayList<Long>();
    private List<Long> out = new ArrayList<Long>();

    public ExporterCriteriaElement() { }

    /**
     * @param exporter Exporter IPAddress.
     */
    public ExporterCriteriaElement(IPAddress exporter) {
        this();
        this.exporter = exporter;
    }

    /**
     * @return Get IPAddress of exporter.
     */
    public IPAddress getExporter() {
        return exporter;
    }

    /**
     * @param exporter Exporter IPAddress.
     */
    public void setExporter(IPAddress exporter) {
        this.exporter = exporter;
    }

    /**
     * Add in interface number.
     *
     * @param interfaceNo Number of interface.
     */
    public void addInInterface(long interfaceNo) {
        in.add(interfaceNo);
    }

    /**
     * Add out interface number.
     *
     * @param interfaceNo Number of interface.
     */
    public void addOutInterface(long interfaceNo) {
        out.add(interfaceNo);
    }

    /**
     * @param interfaceNo Interface number.
     *
     * @return True if interface is in an acceptable range.
     */
    public boolean isInInterface(long interfaceNo) {
        return in.contains(interfaceNo);
    }

    /**
     * @param interfaceNo Interface number.
     *
     * @return True if interface is in an acceptable range.
     */
    public boolean isOutInterface(long interfaceNo) {
        return out.contains(interfaceNo);
    }

    /**
     * @return True if no in interface is defined.
     */
    public boolean noInInterfaces() {
        return in.isEmpty();
    }

    /**
     * @return True if no out interface is defined.
     */
    public boolean noOutInterfaces() {
        return out.isEmpty();
    }

}
