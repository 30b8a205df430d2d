package rs.zendenix.icmynet.model.netflow.usermapping;

/**
 * What a user-mapping filter's messages tell, and where the user's address comes from.
 */
public enum UserFilterType {
    /** A logon reported by the user's own machine: the address is the message's sender. */
    WORKING_STATION,
    /** A logon reported by an authentication server: the address is in the message (&lt;USER-IP&gt;). */
    AUTHENTICATION_SERVER,
    /** A logoff: the address is in the message (&lt;USER-IP&gt;); the user's session on it ends. */
    LOGOFF
}
