/*
 * Maps each template token to a regex with a named capturing group; UserDefinedFilter reads
 * matches back by getGroupName and detects an optional domain by searching its pattern for "(?<"
 * plus that name.
 */
package rs.zendenix.icmynet.flow.usermapping.filters;

import rs.zendenix.icmynet.common.filter.RegexToken;

/**
 * Enumeration of tokens used in user mapping templates, together with the capturing groups
 * used in regex expressions.
 */
public enum UserMappingToken implements RegexToken {
    /**
     * Name parts may be separated by whitespace, so "john smith" is captured as one username.
     */
    USERNAME("username", "USERNAME", "(?<username>[A-Za-z0-9\\._-]+(?:(?:\\s+)[A-Za-z0-9\\._-]+)*)"),
    IP_ADDRESS("ip", "USER-IP", "(?<ip>(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))"),
    DOMAIN("domain", "DOMAIN", "(?<domain>[A-Za-z0-9\\._-]+(?:(?:\\s+)[A-Za-z0-9\\._-]+)*)");

    /**
     * Must equal the group name inside regex, since matcher lookups use it.
     */
    private String groupName;
    private String templateToken;
    private String regex;

    UserMappingToken(String groupName, String templateToken, String regex) {
        this.groupName = groupName;
        this.templateToken = templateToken;
        this.regex = regex;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getTemplateToken() {
        return templateToken;
    }

    public String getRegex() {
        return regex;
    }

}
