/*
 * Lazily created singleton that maps numeric user ids to a pair of username and display text. It
 * is loaded from every end user in the database when get is first called, because the holder class
 * builds the instance only then. Ids missing from the cache come back as their own string for both
 * names. String ids that do not parse as a long give the text null for both.
 */
package rs.zendenix.icmynet.flow.usermapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.netflow.UserMappingManager;
import rs.zendenix.icmynet.model.common.Pair;
import rs.zendenix.icmynet.model.netflow.usermapping.EndUser;

public class UserTranslateCache {

	private Map<Long, Pair<String, String>> cache = Collections.synchronizedMap(new HashMap<>());

	private static class Loader {

		static UserTranslateCache INSTANCE = new UserTranslateCache();
	}

	public static UserTranslateCache get() {
		return Loader.INSTANCE;
	}

	private UserTranslateCache() {

		// The entity manager exists only for the initial load and is closed once the load
		// finishes.
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		initCache(em);
		if (em.isOpen()) {
			em.close();
		}
		em = null;
	}

	public void initCache(EntityManager em) {
		UserMappingManager manager = new UserMappingManager();

		try {
			manager.setEm(em);
			List<EndUser> allUsers = manager.getAllUsers();

			for (EndUser user : allUsers) {
				insert(user);
			}
		} finally {
			// The manager is detached from the entity manager even when loading throws.
			manager.setEm(null);
		}
	}

	public String getFullUsername(Long userId) {
		return getDescriptor(userId).getSecondValue();
	}

	public String getFullUsername(String userId) {
		return getDescriptor(userId).getSecondValue();
	}

	public String getUsername(Long userId) {
		return getDescriptor(userId).getFirstValue();
	}

	public String getUsername(String userId) {
		return getDescriptor(userId).getFirstValue();
	}

	private Pair<String, String> getDescriptor(Long userId) {
		if (cache.containsKey(userId)) {
			return cache.get(userId);
		}
		String userIdString = String.valueOf(userId);
		return new Pair<String, String>(userIdString, userIdString);
	}

	private Pair<String, String> getDescriptor(String userId) {
		try {
			return getDescriptor(Long.parseLong(userId));
		} catch (IllegalArgumentException e) {
			return new Pair<String, String>("null", "null");
		}
	}

	public void insert(Long userId, Pair<String, String> descriptor) {
		if (userId == null || descriptor == null) {
			return;
		}
		cache.put(userId, descriptor);
	}

	public void insert(EndUser user) {
		Pair<String, String> descriptor = new Pair<String, String>(user.getUsername(), user.getDisplayText());
		insert(user.getId(), descriptor);
	}
}
