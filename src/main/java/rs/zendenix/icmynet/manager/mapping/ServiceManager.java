/*
 * Loads all service and protocol mappings with JPQL on the entity manager set through setEm, which
 * must be called first.
 */
package rs.zendenix.icmynet.manager.mapping;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.mapping.ProtocolInfo;
import rs.zendenix.icmynet.model.mapping.ServiceInfo;

/**
 * Reads the service and protocol mappings.
 */
public class ServiceManager {

    private EntityManager em;

    public void setEm(EntityManager em) {
        this.em = em;
    }

    /**
     * @return every service with its ports loaded
     */
    public List<ServiceInfo> getAllServiceInfos() {
        // DISTINCT removes the repeated service rows the fetch join produces, one per port; LEFT
        // keeps services that have no ports.
        return em.createQuery("SELECT DISTINCT s FROM ServiceInfo s LEFT JOIN FETCH s.servicePorts", ServiceInfo.class)
                .getResultList();
    }

    public List<ProtocolInfo> getAllProtocolInfos() {
        return em.createQuery("SELECT p FROM ProtocolInfo p", ProtocolInfo.class).getResultList();
    }
}
