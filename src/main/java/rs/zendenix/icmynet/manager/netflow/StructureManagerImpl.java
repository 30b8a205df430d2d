/*
 * Loads every stored traffic pattern in id order with a single JPQL query over the entity manager
 * lent through setEm, which must be set before getStructure runs.
 */
package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.netflow.structure.StructurePattern;

/**
 * JPA implementation of {@link StructureManager}.
 */
public class StructureManagerImpl implements StructureManager {

    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public List<StructurePattern> getStructure() {
        return em.createQuery("SELECT p FROM StructurePattern p ORDER BY p.id", StructurePattern.class).getResultList();
    }
}
