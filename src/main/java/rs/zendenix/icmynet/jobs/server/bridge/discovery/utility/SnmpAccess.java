package rs.zendenix.icmynet.jobs.server.bridge.discovery.utility;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;

/**
 * Reads values and tables of one SNMP agent with the community, version (1 or 2c), port, timeout
 * and retries of an SNMP policy. Each instance holds its own UDP session until it is closed.
 */
public class SnmpAccess implements Closeable {

    public static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
    public static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    public static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
    public static final OID IF_DESCR = new OID("1.3.6.1.2.1.2.2.1.2");
    public static final OID IF_NAME = new OID("1.3.6.1.2.1.31.1.1.1.1");
    public static final OID IF_ALIAS = new OID("1.3.6.1.2.1.31.1.1.1.18");
    public static final OID IP_AD_ENT_ADDR = new OID("1.3.6.1.2.1.4.20.1.1");
    public static final OID IP_AD_ENT_IF_INDEX = new OID("1.3.6.1.2.1.4.20.1.2");

    private final Snmp snmp;
    private final CommunityTarget<UdpAddress> target;

    /**
     * @param address the agent's address (text of an IP address)
     * @throws IllegalArgumentException for an SNMP version other than 1 and 2c
     */
    public SnmpAccess(String address, SnmpPolicy policy) throws IOException {
        target = new CommunityTarget<>(new UdpAddress(InetAddress.getByName(address), policy.getPort()),
                new OctetString(policy.getCommunity()));
        target.setVersion(version(policy.getVersion()));
        target.setTimeout(policy.getTimeout());
        target.setRetries(policy.getRetries());
        snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
    }

    private static int version(String version) {
        if ("1".equals(version)) {
            return SnmpConstants.version1;
        }
        if ("2c".equalsIgnoreCase(version) || "2".equals(version)) {
            return SnmpConstants.version2c;
        }
        throw new IllegalArgumentException("Unsupported SNMP version " + version);
    }

    /**
     * Reads single values. An object the agent does not have (SNMPv2 exception values) is left out
     * of the result.
     *
     * @throws IOException when the agent does not answer or answers with an error
     */
    public Map<OID, Variable> get(OID... oids) throws IOException {
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        for (OID oid : oids) {
            pdu.add(new VariableBinding(oid));
        }
        ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
        PDU response = event.getResponse();
        if (response == null) {
            throw new IOException("No SNMP answer from " + target.getAddress(), event.getError());
        }
        if (response.getErrorStatus() != PDU.noError) {
            throw new IOException("SNMP error from " + target.getAddress() + ": " + response.getErrorStatusText());
        }
        Map<OID, Variable> values = new LinkedHashMap<>();
        for (VariableBinding vb : response.getVariableBindings()) {
            if (!vb.isException()) {
                values.put(vb.getOid(), vb.getVariable());
            }
        }
        return values;
    }

    /**
     * Reads the given columns of a table.
     *
     * @return the rows by their index (the OID suffix after the column, as text such as "3" or
     *         "10.0.0.1"), each with the columns in the order given (null where the row has none)
     * @throws IOException when the agent does not answer or answers with an error
     */
    public Map<String, Variable[]> table(OID... columns) throws IOException {
        int pduType = target.getVersion() == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK;
        TableUtils tableUtils = new TableUtils(snmp, new DefaultPDUFactory(pduType));
        List<TableEvent> events = tableUtils.getTable(target, columns, null, null);
        Map<String, Variable[]> rows = new LinkedHashMap<>();
        for (TableEvent event : events) {
            if (event.isError()) {
                throw new IOException("SNMP table read from " + target.getAddress() + " failed: "
                        + event.getErrorMessage());
            }
            VariableBinding[] bindings = event.getColumns();
            Variable[] row = new Variable[columns.length];
            for (int i = 0; i < row.length; i++) {
                if (bindings[i] != null && !bindings[i].isException()) {
                    row[i] = bindings[i].getVariable();
                }
            }
            rows.put(event.getIndex().toDottedString(), row);
        }
        return rows;
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
