package main.logic;

import java.util.ArrayList;

/**
 * Tests an attribute value against a list of exact strings for one named attribute, as a Filter.
 * parseRules splits a comma-separated line into rules. satisfiesCondition passes a value equal to
 * any rule, or only values equal to none when negation is set. The toString, toBriefString and
 * toJSONString methods rebuild the rule text.
 */
public class MatchFilter implements Filter {
    private String attribute;
    private ArrayList<String> rules;
    private boolean negation;

    public MatchFilter(String attribute) {
        this.attribute = attribute;
        this.rules = new ArrayList<>();
        this.negation = false;
    }

    @Override
    public String getAttribute() { return attribute; }

    /**
     * Duplicates and empty strings are kept as they are.
     */
    public void addRule(String matchString) {
        rules.add(matchString);
    }

    @Override
    public boolean satisfiesCondition(String input) {
        for (String rule : rules) {
            // Matching is exact and case-sensitive. A null input throws here once at least one
            // rule exists.
            if (input.equals(rule)) {
                return !negation;
            }
        }
        return negation;
    }

    @Override
    public boolean parseRules(String line) {
        String[] rules = line.split("\\s*,\\s*");
        // Split drops trailing empty strings, so a line of only separators, such as ",", yields no
        // parts and is refused. An empty line yields one empty rule and is accepted.
        if(rules.length < 1) {
            return false;
        }
        for(String rule : rules) {
            this.addRule(rule);
        }
        return true;
    }

    /**
     * Negation is left as it was, so only the rule list is reset.
     */
    @Override
    public void clearRules() {
        this.rules.clear();
    }

    public static boolean validateRules(String line) {
        String[] rules = line.split("\\s*,\\s*");
        return rules.length >= 1;
    }

    @Override
    public boolean validate(String line) {
        return MatchFilter.validateRules(line);
    }

    @Override
    public void setNegation(boolean negation) {
        this.negation = negation;
    }

    @Override
    public boolean isNegation() {
        return this.negation;
    }

    @Override
    public String toJSONString() {
        StringBuilder result = new StringBuilder("\t\t{\n");
        result.append("\t\t\t\"type\" : \"MatchFilter\",\n");
        result.append(String.format("\t\t\t\"attribute\" : \"%s\",\n", escapeJSON(this.attribute)));
        // Unlike the attribute alone, the joined rule text is also escaped, because rules may hold
        // any characters.
        result.append(String.format("\t\t\t\"rule\" : \"%s\",\n", escapeJSON(this.toBriefString())));
        result.append(String.format("\t\t\t\"negation\" : %s\n", this.negation));
        result.append("\t\t}");
        return result.toString();
    }

    private static String escapeJSON(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("[" + this.attribute + "]MatchFilter = ");
        if(this.negation) {
            result.append("[NOT] ");
        }
        result.append("{");
        for (String rule : rules) {
            result.append("(");
            result.append(rule);
            result.append("),");
        }
        // Drops the trailing comma. With no rules there is none to drop.
        if (!rules.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
        }
        result.append("}");
        return result.toString();
    }

    @Override
    public String toBriefString() {
        StringBuilder result = new StringBuilder();
        for (String rule : rules) {
            result.append(rule);
            result.append(", ");
        }
        // With no rules the result is empty. The two deletions drop the trailing ", ".
        if (!rules.isEmpty()) {
            result.deleteCharAt(result.length()-1);
            result.deleteCharAt(result.length()-1);
        }
        return result.toString();
    }
}
