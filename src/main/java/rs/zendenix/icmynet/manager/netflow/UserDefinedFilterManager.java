package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingFilter;

/**
 * Reads the stored user-mapping filters through the entity manager it is lent.
 */
public class UserDefinedFilterManager {

    private EntityManager em;

    public void setEm(EntityManager em) {
        this.em = em;
    }

    /**
     * @param active true for the filters in use, false for the disabled ones
     * @return the filters, oldest first
     */
    public List<UserMappingFilter> findFiltersByStatus(boolean active) {
        return em.createQuery("SELECT f FROM UserMappingFilter f WHERE f.active = :active ORDER BY f.id",
                UserMappingFilter.class).setParameter("active", active).getResultList();
    }
}
