package rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.SnmpAccess;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;

/**
 * Finds the SNMP policy a device answers: a policy fits when the agent at the address returns its
 * sysObjectID with that policy's version, community and port.
 */
public class SnmpPolicyJob {

    private static final Logger logger = LogManager.getLogger(SnmpPolicyJob.class);

    private SnmpPolicyJob() {
    }

    /**
     * Tries the given policies in order.
     *
     * @return the first policy the device at the address answers, or null when it answers none
     */
    public static SnmpPolicy checkPolicy(String address, SnmpPolicy[] policies) {
        if (policies == null) {
            return null;
        }
        for (SnmpPolicy policy : policies) {
            if (policy != null && answers(address, policy)) {
                return policy;
            }
        }
        return null;
    }

    /**
     * Searches the stored policies for one the device at the address answers.
     *
     * @return the first policy that fits, or null
     */
    public static SnmpPolicy findPolicy(String address, SnmpPolicy[] policies) {
        SnmpPolicy policy = checkPolicy(address, policies);
        if (policy == null) {
            logger.info("No SNMP policy fits device " + address);
        } else {
            logger.info("Device " + address + " answers SNMP policy " + policy);
        }
        return policy;
    }

    private static boolean answers(String address, SnmpPolicy policy) {
        try (SnmpAccess snmp = new SnmpAccess(address, policy)) {
            return snmp.get(SnmpAccess.SYS_OBJECT_ID).containsKey(SnmpAccess.SYS_OBJECT_ID);
        } catch (Exception e) {
            logger.debug("Device " + address + " does not answer SNMP policy " + policy + ": " + e.getMessage());
            return false;
        }
    }
}
