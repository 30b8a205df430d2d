package rs.zendenix.icmynet.common.filter;

/**
 * A token of a filter's match string ("&lt;USERNAME&gt;" and the like) and the regex that replaces
 * it, which captures the value in a named group.
 */
public interface RegexToken {

    /** The token's text between angle brackets in a match string. */
    String getTemplateToken();

    String getRegex();
}
