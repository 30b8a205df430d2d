/*
 * Turns one raw row of a volume-alarm query result into readable text: a descriptor of the source
 * that triggered the alarm, and the value that triggered it. Each row has the scope columns first,
 * then the object columns, then the measured value. scopeLength and objectLength give the width of
 * each part, and the methods use these widths to find their columns. For USER conversations, the
 * descriptor consults UserMappingManager through the caller's EntityManager to decide which
 * address of the pair to show.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.volume.hardwired;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.manager.netflow.UserMappingManager;
import rs.zendenix.icmynet.model.device.ExporterInterfaceCache;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

public class QueryResultDecoder {

    /**
     * Used only for USER-scope conversations, to fetch the user's addresses in the time window.
     */
    private UserMappingManager manager;

    public QueryResultDecoder() {
        this.manager = new UserMappingManager();
    }

    /**
     * Lets code in the same package supply its own manager instead of a newly built one.
     */
    QueryResultDecoder(UserMappingManager manager) {
        this.manager = manager;
    }

    public String createSourceDescriptor(EntityManager em, NetflowAlarm alarm, Object[] rawRow,
            Date beginningOfTimewindow, Date timewindowEnd) {
        String scopeType = alarm.getScopeType().name();
        String scopeId = createScopeId(alarm.getScopeType(), rawRow, alarm.getObjectType());
        if (NetflowAlarmObjectType.TOTAL == alarm.getObjectType()) {
            return MessageFormat.format("{0}({1})-TOTAL", scopeType, scopeId);
        } else {
            String objectType = alarm.getObjectType().name();
            String objectId = createObjectId(em, alarm, rawRow, beginningOfTimewindow, timewindowEnd);
            return MessageFormat.format("{0}({1})-{2}({3})", scopeType, scopeId, objectType, objectId);
        }
    }

    private String createObjectId(EntityManager em, NetflowAlarm alarm, Object[] rawRow, Date timewindowStart,
            Date timewindowEnd) {
        // [id, | ip1, ip2, port, protocol], object(s)
        NetflowAlarmScopeType scopeType = alarm.getScopeType();
        // The object columns start right after the scope columns.
        int offset = scopeLength(scopeType);
        NetflowAlarmObjectType objectType = alarm.getObjectType();
        if (objectType == NetflowAlarmObjectType.CONVERSATION) {
            
            // A conversation takes four columns: two addresses, a port and a protocol.
            IPAddress ip1 = (IPAddress) rawRow[offset];
            IPAddress ip2 = (IPAddress) rawRow[offset + 1];
            String port = rawRow[offset + 2].toString();
            String protocol = rawRow[offset + 3].toString();
            
            if (scopeType == NetflowAlarmScopeType.USER) {
                Set<IPAddress> convIps = new HashSet<>();
                convIps.add(ip1);
                convIps.add(ip2);
                
                // The EntityManager is attached to the manager only for this one query and then
                // cleared again.
                manager.setEm(em);
                // The user id sits in column 0, because USER scope has one column. Removing every
                // address the user held in the window leaves the other party's address.
                convIps.removeAll(manager.getAllIpAddressesInTimewindow((Long) rawRow[0], timewindowStart, timewindowEnd));
                manager.setEm(null);

                IPAddress userIp = null;
                // If both addresses belonged to the user, ip1 is used. If neither did, either
                // address may come out first, because HashSet order is not fixed.
                if (convIps.size() > 0)
                    userIp = convIps.iterator().next();
                else
                    userIp = ip1;
                return MessageFormat.format("{0}:{1}:{2}", userIp, port, protocol);
            } else {
                return MessageFormat.format("{0}-{1}:{2}:{3}", ip1, ip2, port, protocol);
            }
        } else {
            // Every object type other than CONVERSATION takes a single column, which is printed as
            // is.
            return rawRow[offset].toString();
        }
    }

    /**
     * INTERFACE (exporter address, interface index), SET (set id, pattern id) and SUBNET (subnet
     * id, pattern id) use two columns. Every other scope uses one.
     */
    private int scopeLength(NetflowAlarmScopeType scopeType) {
        int length = 1;
        if (scopeType == NetflowAlarmScopeType.INTERFACE
                || scopeType == NetflowAlarmScopeType.SET
                || scopeType == NetflowAlarmScopeType.SUBNET) {
            length = 2;
        }
        return length;
    }

    /**
     * TOTAL has no object columns, so the value comes straight after the scope columns.
     */
    private int objectLength(NetflowAlarmObjectType objectType) {
        int length = 1;
        if (objectType == NetflowAlarmObjectType.CONVERSATION) {
            length = 4;
        } else if (objectType == NetflowAlarmObjectType.TOTAL) {
            length = 0;
        }
        return length;
    }

    /**
     * Builds the scope part of the descriptor. EXPORTER and INTERFACE resolve the exporter address
     * to its device id through ExporterInterfaceCache. For example, interface index 3 on device 17
     * gives "17-3".
     */
    private String createScopeId(NetflowAlarmScopeType scopeType, Object[] rawRow, NetflowAlarmObjectType objectType) {
        Long patternId = 0L;
        String exporterID;
        String interfaceIndex;
        Long setId;
        Long subnetId;

        switch (scopeType) {
        case EXPORTER:

            IPAddress exporterAddress = (IPAddress) rawRow[0];
            exporterID = ExporterInterfaceCache.get().getDevice(exporterAddress).getId().toString();
            return exporterID;
        case INTERFACE:
            exporterID = ExporterInterfaceCache.get().getDevice((IPAddress) rawRow[0]).getId().toString();
            interfaceIndex = rawRow[1].toString();
            return String.join("-", exporterID, interfaceIndex);
        case PATTERN:
            patternId = (Long) rawRow[0];
            return patternId.toString();
        case SET:
            setId = (Long) rawRow[0];
            patternId = (Long) rawRow[1];
            return String.join("-", String.valueOf(setId), String.valueOf(patternId));
        case SUBNET:
            subnetId = (Long) rawRow[0];
            patternId = (Long) rawRow[1];
            return String.join("-", String.valueOf(subnetId), String.valueOf(patternId));
        case USER:
            return rawRow[0].toString();
        default:
            throw new IllegalArgumentException("ScopeType " + scopeType.name() + " is not supported");

        }

    }

    /**
     * Reads the value column that follows the scope and object columns. For example, INTERFACE
     * with CONVERSATION gives offset 2+4=6, so rawRow[6] is used. The value is printed with the
     * "#" pattern, which has no grouping and no decimals, e.g. "bytes = 1234567". Only
     * SimpleCriterion is accepted; any other criterion throws.
     */
    public String createTriggeringValue(NetflowAlarm alarm, Object[] rawRow) {
        if (alarm.getCriterion() instanceof SimpleCriterion) {
            SimpleCriterion simpleCriterion = (SimpleCriterion) alarm.getCriterion();
            NetflowAlarmScopeType scopeType = alarm.getScopeType();
            NetflowAlarmObjectType objectType = alarm.getObjectType();
            int offset = scopeLength(scopeType) + objectLength(objectType);
            Long triggeringValue = (Long) rawRow[offset];
            return MessageFormat.format("{0} = {1,number,#}", simpleCriterion.getFieldName(), triggeringValue);
        } else {
            throw new IllegalArgumentException(alarm.getCriterion().getClass().getSimpleName() + " is not supported");
        }
    }

}
