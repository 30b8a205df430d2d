/*
 * Only keeps the entity manager given through setEm; it offers no other operation.
 */
package rs.zendenix.icmynet.manager.device;

import javax.persistence.EntityManager;

/**
 * See {@link TypeManager}.
 */
public class TypeManagerImpl implements TypeManager {

    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }
}
