package rs.zendenix.icmynet.manager.device;

import javax.persistence.EntityManager;

/**
 * Access to the device and subdevice types. The types the flow service assigns are fixed (see
 * rs.zendenix.icmynet.manager.TypeUtils) and need no look-up.
 */
public interface TypeManager {

    void setEm(EntityManager em);
}
