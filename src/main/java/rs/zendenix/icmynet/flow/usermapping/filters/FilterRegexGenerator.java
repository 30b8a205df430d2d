package rs.zendenix.icmynet.flow.usermapping.filters;

import org.apache.log4j.Logger;

import rs.zendenix.icmynet.common.filter.RegexToken;

/**
 * <p>
 * Performs generation and returns product Regex string of FilterEditor's
 * match field. It uses regexes as replacements for USERNAME, USER-IP and
 * DOMAIN tokens.
 * <p>
 * By default it puts match string in wildcard string markup "*"
 *
 */
public final class FilterRegexGenerator {

    private static Logger logger = Logger.getLogger(FilterRegexGenerator.class);

    /**
     * Non-capturing, so only token groups are numbered or named. Lazy, so a following token gets
     * as much of the input as possible.
     */
    private static final String STAR_MACRO = "(?:.*?)";
    /**
     * Star, angle brackets and whitespace are left out on purpose: stars must survive as
     * wildcards, <TOKEN> markers must survive for substitution, and spaces are rewritten later.
     */
    private static final String REGEX_SPECIAL_CHARACTERS = "\\{}()[]+?.|^$";

    /**
     * This encode token-regexes used within FilterEditor match field
     * 
     */
    public enum BasicRegex implements RegexToken {
        USERNAME("username", "USERNAME") {
            @Override
            public String getRegex() {
                // One or more whitespace-separated words of letters, digits, '.', '_' or '-'.
                return "(?<" + getGroupName() + ">[A-Za-z0-9\\._-]+(?:(?:\\s+)[A-Za-z0-9\\._-]+)*)";
            }
        },
        IP_ADDRESS("ip", "USER-IP") {
            @Override
            public String getRegex() {
                return "(?<" + getGroupName()
                        + ">(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))";
            }
        },
        DOMAIN("domain", "DOMAIN") {
            @Override
            public String getRegex() {
                return "(?<" + getGroupName() + ">[A-Za-z0-9\\._-]+(?:(?:\\s+)[A-Za-z0-9\\._-]+)*)";
            }
        };

        private String groupName;
        private String templateToken;
        
        /**
         * Group names must suit Java named groups (letters and digits) and the PostgreSQL
         * stripping pattern.
         */
        private BasicRegex (String groupName, String templateToken) {
            this.groupName = groupName;
            this.templateToken = templateToken;
        }
        
        public String getGroupName() {
            return this.groupName;
        }
        
        public String getTemplateToken() {
            return this.templateToken;
        }

        public abstract String getRegex();
    }

    private FilterRegexGenerator() {
    }

    /**
     * Checks and generates regex using match-tokens and filter wildcard string
     * 
     * @param matchString token-based regex string used for identifying user or
     *            use/ip pair
     * @param forPostgresql shall regex be generated for Java or PostgreSql
     * @return String Java safe regex
     */
    public static String generate(String matchString, boolean forPostgresql) {
        return generate(matchString, BasicRegex.values(), forPostgresql);
    }

    /**
     * As generate(String, boolean), with the given tokens in place of BasicRegex.
     *
     * @param tokens the tokens that may stand in matchString
     */
    public static String generate(String matchString, RegexToken[] tokens, boolean forPostgresql) {

        String result;

        // Null input yields an empty regex
        if (null == matchString)
            return "";

        // Special characters must be escaped
        result = escape(matchString);

        // Put matchString into star-wildcard markup
        result = "*" + result + "*";

        // Replace multiple stars with a single one
        result = result.replaceAll("(?:\\s*\\*\\s*)+", "\\*");

        // Replace star wild-cards with a lazy any-character match
        result = result.replaceAll("(\\s*)\\*(\\s*)", STAR_MACRO);

        // Format spaces between tokens (a token may also end the message)
        result = result.replaceAll("(\\s*(<[A-Za-z0-9\\._-]+>)\\s*)", "(?:\\\\s*)$2(?:\\\\s+|\\$)");

        // Replace template tokens with their basic regexes
        for (RegexToken basicRegex : tokens) {
            // Literal replace, not replaceAll, so the "$" and "\" in the token regexes are not
            // read as replacement syntax.
            result = result.replace("<" + basicRegex.getTemplateToken() + ">", basicRegex.getRegex());
        }

        // Replace whitespaces with code for one or more whitespace characters
        result = result.replaceAll("\\s+", "\\\\s+");

        // PostgreSQL regex syntax has no named groups, so each (?<name> becomes a plain capturing
        // group. Group order is unchanged.
        if (forPostgresql) {
            // Group names are removed from the regex used by PostgreSQL
            result = result.replaceAll("\\(\\?<[A-Za-z0-9_-]+>", "(");
        } else {
            // Anchor the regex to the beginning and end of input
            result = "^" + result + "$";
        }

        // Inform about changes in debug level
        logger.debug(result);

        return result;

    }

    /**
     * Escapes all special characters except * wildcard star.
     * 
     * @param inString string with special characters to be escaped
     * @return String without any special characters
     */
    private static String escape(String inString) {
        // Each char gains at most one backslash, so twice the length always fits.
        StringBuilder outString = new StringBuilder(inString.length() * 2);
        char ch;
        for (int i = 0; i < inString.length(); i++) {
            ch = inString.charAt(i);
            if (REGEX_SPECIAL_CHARACTERS.indexOf(ch) >= 0) {
                outString.append('\\');
            }
            outString.append(ch);
        }

        return outString.toString();
    }
}
