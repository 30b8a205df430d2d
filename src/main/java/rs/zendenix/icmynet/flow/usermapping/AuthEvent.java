/*
 * Mutable data holder describing one authentication event: the user name and domain, the IP
 * address it concerns, when it happened and whether it starts a session. Each field has a plain
 * getter and setter with no checks, so any field may stay null or false.
 */
package rs.zendenix.icmynet.flow.usermapping;

import java.util.Date;

import rs.zendenix.icmynet.common.address.IPAddress;

public class AuthEvent {
  private String username;
  private String domain;
  private IPAddress ipAddress;
  private Date time;
  private boolean sessionStart;
  
  public String getUsername() {
    return username;
  }
  public void setUsername(String username) {
    this.username = username;
  }
  public IPAddress getIpAddress() {
    return ipAddress;
  }
  public void setIpAddress(IPAddress ipAddress) {
    this.ipAddress = ipAddress;
  }
  public Date getTime() {
    return time;
  }
  public void setTime(Date time) {
    this.time = time;
  }
  public boolean isSessionStart() {
    return sessionStart;
  }
  public void setSessionStart(boolean sessionStart) {
    this.sessionStart = sessionStart;
  }
  public String getDomain() {
    return domain;
  }
  public void setDomain(String domain) {
    this.domain = domain;
  }
  
}
