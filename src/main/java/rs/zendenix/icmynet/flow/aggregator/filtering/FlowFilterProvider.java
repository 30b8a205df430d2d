/*
 * Maps filter field keys to values read from a collected flow, so that filter expressions can be
 * checked against flows. get creates one shared instance lazily. getValue matches the key against
 * NetflowFieldKeys names and reads the matching field, returning addresses as IPAddress objects,
 * ports and interface indexes as longs, and the protocol as an int.
 */
package rs.zendenix.icmynet.flow.aggregator.filtering;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;
import rs.zendenix.icmynet.model.netflow.NetflowFieldKeys;

public class FlowFilterProvider extends AbstractValueProvider<String ,CFlow> {
    private static FlowFilterProvider instance;

    private FlowFilterProvider() {}

    public static FlowFilterProvider get() {
        if (instance == null) instance = new FlowFilterProvider();
        return instance;
    }

    @Override
    public Object getValue(CFlow resource, String key) {
        // The key must be non-null because equals is called on it. A key that matches no branch
        // falls through to the final null.
        if (key.equals(NetflowFieldKeys.SRC_IP.name())) {
            byte[] value = resource.get(CFlowType.IPV4_SRC_ADDR.type());
            // The IPv4 source is read first. The IPv6 field is consulted only when there is no
            // IPv4 source, and the result is null when neither is present.
            if (value == null) value = resource.get(CFlowType.IPV6_SRC_ADDR.type());
            if (value != null) return IPAddressFactory.createAddress(value);
            else return null;
        }
        else if (key.equals(NetflowFieldKeys.SRC_PORT.name())) {
            return resource.getLong(CFlowType.L4_SRC_PORT.type());
        }
        else if (key.equals(NetflowFieldKeys.DST_IP.name())) {
            byte[] value = resource.get(CFlowType.IPV4_DST_ADDR.type());
            if (value == null) value = resource.get(CFlowType.IPV6_DST_ADDR.type());
            if (value != null) return IPAddressFactory.createAddress(value);
            else return null;
        }
        else if (key.equals(NetflowFieldKeys.DST_PORT.name())) {
            return resource.getLong(CFlowType.L4_DST_PORT.type());
        }
        else if (key.equals(NetflowFieldKeys.PROTOCOL.name())) {
            return resource.getInt(CFlowType.PROTOCOL.type());
        }
        else if (key.equals(NetflowFieldKeys.EXPORTER.name())) {
            // The exporter comes from the flow's own address, not from a flow field.
            return resource.getIpAddress();
        }
        else if (key.equals(NetflowFieldKeys.INT_IN.name())) {
            return resource.getLong(CFlowType.INPUT_SNMP.type());
        }
        else if (key.equals(NetflowFieldKeys.INT_OUT.name())) {
            return resource.getLong(CFlowType.OUTPUT_SNMP.type());
        }
        return null;
    }
}
