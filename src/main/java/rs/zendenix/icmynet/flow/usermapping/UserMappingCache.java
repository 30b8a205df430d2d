package rs.zendenix.icmynet.flow.usermapping;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.JpaUtils;
import rs.zendenix.icmynet.manager.netflow.UserMappingManager;
import rs.zendenix.icmynet.model.netflow.usermapping.EndUser;
import rs.zendenix.icmynet.model.netflow.usermapping.UserSession;

public class UserMappingCache {
  /**
   * Each address maps to at most one user, the one whose session on it is active.
   */
  private Map<IPAddress, EndUser> cache;
  /**
   * Users keyed as built by generateKey. Entries are added on logon, lookup and load, and are
   * cleared only by initCache.
   */
  private Map<String, EndUser> allUsers;
  
  private Lock lock;
  private UserMappingManager manager;
  public UserMappingCache(EntityManager em) {
    constructor(em);
  }

  public UserMappingCache()  {
    // The EntityManager is needed only while the maps load, so it is closed once construction
    // ends, even if loading fails.
    EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
    try {
      constructor(em);
    } finally {
      if (em.isOpen()) {
        em.close();
      }
    }
    em = null;
  }

  private void constructor(EntityManager em) {
    lock = new ReentrantLock();
    manager = new UserMappingManager();
    initCache(em);
  }
  
  public void logoffUserOnIp(EntityManager em,EndUser user, IPAddress ipAddress, Date endTime) {
    lock.lock();
    try {
      manager.setEm(em);
      UserSession userSession = manager.getOpenedSession(user.getDomain(), user.getUsername(), ipAddress);
      if (userSession != null) {
        userSession.setEndTime(endTime);
        store(userSession, em);
      }
      EndUser cachedUser = cache.get(ipAddress);
      // The address leaves the cache only when it still maps to this same user by key, so a later
      // logon by another user on that address is left in place.
      if (cachedUser != null && generateKey(cachedUser).equals(generateKey(user))) {
        cache.remove(ipAddress);
      }
    } finally {
      manager.setEm(null);
      lock.unlock();
    }
  }

  public void logon(EntityManager em, EndUser user, IPAddress ipAddress, Date startTime) {
    lock.lock();
    try {
      manager.setEm(em);
      if (!manager.doesUserHaveOpenedSessionOnIp(user, ipAddress)) {
        // Called before the new session is created, so earlier logins on this address are logged
        // off first.
        manager.logoffAllUsersOnIp(ipAddress);
        
        UserSession userSession = new UserSession();
        userSession.setIpAddress(ipAddress);
        userSession.setStartTime(startTime);
        user.addSession(userSession);
        
        store(userSession, em);
        user = JpaUtils.removeProxiesFor(user);
        
        cache.put(ipAddress, user);
        if (!allUsers.containsKey(generateKey(user))) {
          allUsers.put(generateKey(user), user);
        }
      }
    } finally {
      manager.setEm(null);
      lock.unlock();
    }
  }

  /**
   * Checks if given IPAddress has active login session.
   * @param ipAddress
   * @return True if a user is logged in on the address & logoff not registered
   */
  public boolean isUser(IPAddress ipAddress) {
    lock.lock();
    try {
      return cache.containsKey(ipAddress);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Gets currently logged in user with provided IP address
   * @param ipAddress
   * @return EndUser with active login session or null if no active login session
   */
  public EndUser getUserForIp(IPAddress ipAddress) {
    lock.lock();
    try {
      return cache.get(ipAddress);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Fetches EndUser from database or creates one on first logon
   * @param username
   * @param domain
   * @return the cached, found or newly created EndUser
   */  
  public EndUser getOrCreateUser(EntityManager em, String username, String domain) {
    lock.lock();
    try {
      String userKey = generateKey(username, domain);
      // A cache hit returns without touching the database. A miss loads or creates the user and
      // caches it under the same key.
      if(allUsers.containsKey(userKey)) {
        return allUsers.get(userKey);
      }
      
      manager.setEm(em);
      EndUser user = manager.getUser(username, domain);
      user = JpaUtils.removeProxiesFor(user);
      if (user == null) {
        user = new EndUser();
        user.setUsername(username);
        user.setDomain(domain);
        store(user, em);
        user = JpaUtils.removeProxiesFor(user);
        // Only a newly created user is inserted into UserTranslateCache; users found in the
        // database are not.
        UserTranslateCache.get().insert(user);
      }
      allUsers.put(generateKey(user), user);
      
      return user;
    } finally {
      manager.setEm(null);
      lock.unlock();
    }
  }

  /**
   * Re-initiates cache of currently logged in users and their session
   * @param entityManager
   */
  public void initCache(EntityManager entityManager) {
    lock.lock();
    try {
      // Clearing before reading means users and sessions that ended in the database drop out of
      // both maps.
      clear();
      readFromDB(entityManager);
    } finally {
      lock.unlock();
    }
  }

  private void readFromDB(EntityManager em) {
    try {
      manager.setEm(em);
      List<EndUser> allLoggedInUsers = manager.getAllLoggedInUsers();
      
      for(EndUser user: allLoggedInUsers) {
        String userKey = generateKey(user);
        
        allUsers.put(userKey, JpaUtils.removeProxiesFor(user));
        for(UserSession session: user.getSessions()) {
          // Only active sessions put their address into the IP map, while every loaded user goes
          // into allUsers.
          if (session.isActive()) {
            cache.put(session.getIpAddress(), JpaUtils.removeProxiesFor(user));
          }
        }
      }
    } finally {
      manager.setEm(null);
    }
  }

  private String generateKey(String username, String domain) {
    return domain + "\\" + username;
  }

  private String generateKey(EndUser user) {
    return generateKey(user.getUsername(), user.getDomain());
  }

  private void clear() {
    if(cache == null) {
      this.cache = new HashMap<IPAddress, EndUser>(100);
    }
    this.cache.clear();
    
    if(allUsers == null) {
      this.allUsers = new HashMap<String,EndUser>(100);
    }
    this.allUsers.clear();
  }
  
  private  void store(Object object, EntityManager em) {
    // Flushing right after persist sends the insert at once, so database errors surface inside the
    // locked call.
    em.persist(object);
    em.flush();
  }
}
