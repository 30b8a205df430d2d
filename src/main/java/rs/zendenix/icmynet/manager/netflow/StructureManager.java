package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.netflow.structure.StructurePattern;

/**
 * Reads the traffic patterns with their criteria, subnet trees and set trees.
 */
public interface StructureManager {

    void setEm(EntityManager em);

    /**
     * @return every pattern; its criteria, subnets and sets load while the entity manager is open
     */
    List<StructurePattern> getStructure();
}
