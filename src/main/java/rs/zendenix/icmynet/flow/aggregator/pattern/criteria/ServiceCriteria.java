/*
 * Parses a pattern string into service criteria elements, each holding source and destination port
 * lists. It then matches a flow's layer 4 ports against those elements and returns the traffic
 * directions that fit. `initialize` must run before `accepts`, because `accepts` reads the
 * elements, the negate flag and the checksum that `initialize` fills in. The accepted syntax is
 * segments split by "#", each of the form "src;dst". Each side is a comma list of ports or
 * inclusive "a-b" ranges, or "%" for no ports, and a leading "!" negates the whole criteria.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.element.ServiceCriteriaElement;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
 * Service part of pattern value parameter.
 * Collection of service criteria elements.
 *
 */
public class ServiceCriteria implements Criteria {

    /**
     * Kept in the order of the segments, and `accepts` returns the result of the first element
     * that fits.
     */
    private List<ServiceCriteriaElement> elements = new ArrayList<ServiceCriteriaElement>();
    /**
     * Set by a "!" at the start of the first segment only, but it applies to every element.
     */
    private boolean negate = false;
    /**
     * Hash of the raw value before spaces are removed, so "80;%" and "80 ; %" give different
     * checksums.
     */
    private long checksum;

    public ServiceCriteria() { }

    /**
     * Parses at once; a malformed value throws IllegalArgumentException from here.
     */
    public ServiceCriteria(String value) {
        this();
        initialize(value);
    }

    @Override
    public void initialize(String value) throws IllegalArgumentException {
        // A null value throws NullPointerException here, before any parsing.
        checksum = value.hashCode();
        String string = new String(value);
        // Spaces are stripped so that "80, 443" parses like "80,443".
        string = string.replace(" ", "");
        String[] segments = string.split("#");
        // Example: "!80,443;%#1000-1002;22" sets negate and leaves "80,443;%" as the first
        // segment.
        if(segments[0].startsWith("!")) {
            negate = true;
            segments[0] = segments[0].substring(1);
        }
        for(String segment : segments) {
            ServiceCriteriaElement element = new ServiceCriteriaElement();
            // Each segment must split into exactly two parts: "80;" gives one part and "80;443;22"
            // gives three, and both are rejected.
            String[] list = segment.split(";");
            if(list.length != 2) {
                throw new IllegalArgumentException("Malformed ServiceCriteria " + value + ", missing list");
            }
            // parse src
            if(!list[0].equals("%")) {
                // With "%" the source list stays empty, so `fitsElement` treats that side as
                // unconstrained.
                String[] sources = list[0].split(",");
                for(String source : sources) {
                    try {
                        // Ranges are inclusive and expanded one port at a time, so "1000-1002"
                        // adds 1000, 1001 and 1002; a start above the end adds nothing.
                        if (source.contains("-")) {
                            String[] range = source.split("-");
                            long start = Long.parseLong(range[0]);
                            long end = Long.parseLong(range[1]);
                            for (long val = start; val <= end; val++) {
                                element.addSourcePort(val);
                            }
                        } else {
                            element.addSourcePort(Long.parseLong(source));
                        }
                    } catch (NumberFormatException e) {
                        // Wraps the parse failure so callers see a single exception type for bad
                        // input.
                        throw new IllegalArgumentException("Unable to parse a number in ServiceCriteria " + value);
                    }
                }
            }

            // parse dst
            if(!list[1].equals("%")) {
                // Same rules as the source side, filling the destination list.
                String[] destinations = list[1].split(",");
                for(String destination : destinations) {
                    try {
                        if (destination.contains("-")) {
                            String[] range = destination.split("-");
                            long start = Long.parseLong(range[0]);
                            long end = Long.parseLong(range[1]);
                            for (long val = start; val <= end; val++) {
                                element.addDestinationPort(val);
                            }
                        } else {
                            element.addDestinationPort(Long.parseLong(destination));
                        }
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Unable to parse a number in ServiceCriteria " + value);
                    }
                }
            }

            elements.add(element);
        }
    }

    @Override
    public List<TrafficDirection> accepts(CFlow flow) {
        Long src = flow.getLong(CFlowType.L4_SRC_PORT.type());
        Long dst = flow.getLong(CFlowType.L4_DST_PORT.type());
        // A flow without both ports, or a criteria with no elements, returns null even when
        // negated.
        if(src == null || dst == null || elements.isEmpty()) return null;
        for(ServiceCriteriaElement element : elements) {
            List<TrafficDirection> directions = fitsElement(src, dst, element);
            if(directions.size() > 0) {
                // With negation, any fitting element rejects the flow.
                if(negate) {
                    return null;
                } else {
                    return directions;
                }
            }
        }
        // No element fitted, so a negated criteria accepts the flow in both directions.
        if(negate) {
            List<TrafficDirection> directions = new ArrayList<>();
            directions.add(TrafficDirection.IN);
            directions.add(TrafficDirection.OUT);
            return directions;
        }
        return null;
    }

    @Override
    public int getPriority() {
        // Priority is the position of SERVICE in the PatternCriteriaType enum.
        return PatternCriteriaType.SERVICE.ordinal();
    }

    @Override
    public long getChecksum() {
        return checksum;
    }

    /**
     * The cases are tried in order. With no source ports and a matching destination port the
     * result is OUT. With no destination ports and a matching source port it is IN. When both
     * ports match it is IN and OUT. Example: source ports {80}, no destination ports, and a flow
     * 80→5000 gives IN.
     */
    private List<TrafficDirection> fitsElement(long src, long dst, ServiceCriteriaElement element) {
        List<TrafficDirection> directions = new ArrayList<>();

        if(element.noSourcePorts() && element.isDestinationPort(dst)) {
            directions.add(TrafficDirection.OUT);
        } else if(element.noDestinationPorts() && element.isSourcePort(src)) {
            directions.add(TrafficDirection.IN);
        } else if(element.isSourcePort(src) && element.isDestinationPort(dst)) {
            directions.add(TrafficDirection.IN);
            directions.add(TrafficDirection.OUT);
        }

        return directions;
    }
}
