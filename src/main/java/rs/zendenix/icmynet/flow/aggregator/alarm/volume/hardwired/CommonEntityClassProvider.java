/*
 * Maps each pairing of an alarm scope type with an alarm object type to the CommonEntity subclass
 * that holds its data. The static block fills the table once, when the class is first loaded, and
 * getClass only reads it afterwards. Rows are grouped by scope, with seven object types per scope
 * and six scopes, giving 42 entries. PATTERN, SUBNET and SET all map to the same PatternSubnet
 * classes, while EXPORTER, INTERFACE and USER each have their own family. Lookups build a new
 * Pair, so they match an entry only when Pair compares and hashes by its two members.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.volume.hardwired;

import java.util.HashMap;
import java.util.Map;

import rs.zendenix.icmynet.model.common.Pair;
import rs.zendenix.icmynet.model.netflow.CommonEntity;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceASG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceConversationG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceHostG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceProtocolG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceQoSG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceServiceG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceTotalG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceASG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceConversationG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceHostG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceProtocolG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceQoSG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceServiceG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceTotalG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetASG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetConversationG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetHostG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetProtocolG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetQoSG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetServiceG1;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetTotalG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingASG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingConversationG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingHostG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingProtocolG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingQoSG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingServiceG1;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingTotalG1;

/**
 * Holds only static state and a static lookup, so callers use it without creating an instance.
 */
public class CommonEntityClassProvider {
    
    /**
     * The key is (scope type, object type) and the value is the entity class. The map is
     * package-visible and mutable, so a put from elsewhere in the package would change the result
     * of getClass for every caller. Nothing here removes entries.
     */
    static final Map<Pair<NetflowAlarmScopeType, NetflowAlarmObjectType>, Class<? extends CommonEntity>> map = new HashMap<>();
    
    static {
        // EXPORTER scope maps to the ExporterDevice classes. Each scope block lists the object
        // types in the same order: HOST, CONVERSATION, PROTOCOL, SERVICE, AS, QOS, TOTAL.
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.HOST), ExporterDeviceHostG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.CONVERSATION), ExporterDeviceConversationG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.PROTOCOL), ExporterDeviceProtocolG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.SERVICE), ExporterDeviceServiceG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.AS), ExporterDeviceASG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.QOS), ExporterDeviceQoSG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.EXPORTER, NetflowAlarmObjectType.TOTAL), ExporterDeviceTotalG1.class);
        
        // INTERFACE scope maps to the ExporterInterface classes, not the ExporterDevice ones, even
        // though both scopes are keyed by an exporter.
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.HOST), ExporterInterfaceHostG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.CONVERSATION), ExporterInterfaceConversationG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.PROTOCOL), ExporterInterfaceProtocolG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.SERVICE), ExporterInterfaceServiceG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.AS), ExporterInterfaceASG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.QOS), ExporterInterfaceQoSG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.INTERFACE, NetflowAlarmObjectType.TOTAL), ExporterInterfaceTotalG1.class);

        // PATTERN scope maps to the PatternSubnet family.
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.HOST), PatternSubnetHostG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.CONVERSATION), PatternSubnetConversationG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.PROTOCOL), PatternSubnetProtocolG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.SERVICE), PatternSubnetServiceG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.AS), PatternSubnetASG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.QOS), PatternSubnetQoSG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.PATTERN, NetflowAlarmObjectType.TOTAL), PatternSubnetTotalG1.class);

        // SUBNET maps to exactly the same classes as PATTERN. Two scope keys can therefore return
        // one class, so a caller cannot tell the scope from the returned class alone.
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.HOST), PatternSubnetHostG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.CONVERSATION), PatternSubnetConversationG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.PROTOCOL), PatternSubnetProtocolG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.SERVICE), PatternSubnetServiceG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.AS), PatternSubnetASG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.QOS), PatternSubnetQoSG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SUBNET, NetflowAlarmObjectType.TOTAL), PatternSubnetTotalG1.class);

        // SET is the third scope that shares the PatternSubnet classes with PATTERN and SUBNET.
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.HOST), PatternSubnetHostG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.CONVERSATION), PatternSubnetConversationG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.PROTOCOL), PatternSubnetProtocolG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.SERVICE), PatternSubnetServiceG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.AS), PatternSubnetASG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.QOS), PatternSubnetQoSG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.SET, NetflowAlarmObjectType.TOTAL), PatternSubnetTotalG1.class);

        // USER scope maps to the UserMapping family. If a new scope or object type is added to
        // either enum, it needs its own row here, or getClass throws for it.
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.HOST), UserMappingHostG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.CONVERSATION), UserMappingConversationG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.PROTOCOL), UserMappingProtocolG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.SERVICE), UserMappingServiceG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.AS), UserMappingASG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.QOS), UserMappingQoSG1.class);
        map.put(new Pair<>(NetflowAlarmScopeType.USER, NetflowAlarmObjectType.TOTAL), UserMappingTotalG1.class);
    }
    
    /**
     * Wraps both arguments in a new Pair and looks it up. For example, (SUBNET, QOS) returns
     * PatternSubnetQoSG1 and (USER, TOTAL) returns UserMappingTotalG1. This static method takes
     * two arguments, so it overloads Object's no-argument getClass rather than replacing it.
     */
    public static Class<? extends CommonEntity> getClass(NetflowAlarmScopeType scopeType, NetflowAlarmObjectType objectType) {
        Pair<NetflowAlarmScopeType, NetflowAlarmObjectType> key = new Pair<>(scopeType, objectType);
        // A pair with no row fails fast with IllegalArgumentException, and the message names both
        // types. Callers therefore never receive null.
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            throw new IllegalArgumentException("Can not find Class object for " + scopeType + " and " + objectType);
        }
    }
}
