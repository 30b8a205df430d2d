/*
 * Decides whether a text value passes by parsing it as an int and checking it against a list of
 * inclusive integer ranges, with an optional negation that inverts the answer. Ranges arrive as a
 * line such as "1-5, 10-20": parseRules appends them to the stored rules, while validateRules
 * applies the same syntax checks without storing anything. satisfiesCondition and the three
 * renderings all read the same flat list of pairs. toBriefString writes the ranges back in the
 * same "from-to, ..." form, and toJSONString embeds that form.
 */
package main.logic;

import java.util.ArrayList;

public class RangeFilter implements Filter {

    private String attribute;
    /**
     * A flat list in which each even index holds a lower bound and the next odd index its upper
     * bound. The size stays even because addRule is the only method that adds to it.
     */
    private ArrayList<Integer> rules;
    private boolean negation;

    public RangeFilter(String attribute) {
        this.attribute = attribute;
        rules = new ArrayList<>();
        negation = false;
    }

    @Override
    public String getAttribute() {
        return attribute;
    }

    // Rules are stored as consecutive pairs: from, to
    public void addRule(int from, int to) {
        rules.add(from);
        rules.add(to);
    }

    /**
     * Callers run this before every Integer.parseInt, so those later parses never throw.
     */
    private static boolean tryParseInt(String value) {
        try {
            Integer.parseInt( value );
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean satisfiesCondition(String input) {
        // Non-numeric input is rejected even when negation is set, so a negated filter does not
        // accept it.
        if(!tryParseInt(input))
            return false;

        int parsedInput = Integer.parseInt(input);

        // The first range that contains the value decides the result. With no rules the loop is
        // skipped and the result is just negation, so an empty negated filter accepts every
        // integer.
        for(int i = 0; i < rules.size(); i = i + 2) {
            int from = rules.get(i);
            int to = rules.get(i + 1);
            if(parsedInput >= from && parsedInput <= to)
                return !negation;
        }
        return negation;
    }

    @Override
    public boolean parseRules(String line) {
        // For "1-5 , 10-20", the comma split gives "1-5" and "10-20", and each hyphen split gives
        // two bounds. A negative bound such as "-5-3" splits into three parts and is rejected. An
        // empty line splits into one part and is also rejected.
        String[] rules = line.split("\\s*,\\s*");
        for(String rule : rules) {
            String[] range = rule.split("\\s*-\\s*");
            if(range.length != 2)
                return false;
            if(!tryParseInt(range[0]) || !tryParseInt(range[1]))
                return false;

            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[1]);
            // Pairs added from earlier entries of the same line stay stored when a later entry
            // fails.
            if(from > to)
                return false;
            else
                addRule(from, to);
        }
        return true;
    }

    @Override
    public void clearRules() {
        rules.clear();
    }

    /**
     * Runs the same three checks as parseRules: two parts, both parse as int, and from is not
     * greater than to.
     */
    public static boolean validateRules(String line) {
        String[] rules = line.split("\\s*,\\s*");
        for(String rule : rules) {
            String[] range = rule.split("\\s*-\\s*");
            if(range.length != 2)
                return false;
            if(!tryParseInt(range[0]) || !tryParseInt(range[1]))
                return false;

            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[1]);
            if(from > to)
                return false;
        }
        return true;
    }

    @Override
    public boolean validate(String line) {
        return validateRules(line);
    }

    @Override
    public void setNegation(boolean negation) {
        this.negation = negation;
    }

    @Override
    public boolean isNegation() {
        return negation;
    }

    @Override
    public String toJSONString() {
        StringBuilder result = new StringBuilder("\t\t{\n");
        result.append("\t\t\t\"type\" : \"RangeFilter\",\n");
        // Backslashes are escaped before quotes so that the backslashes added in front of quotes
        // are not doubled.
        result.append(String.format("\t\t\t\"attribute\" : \"%s\",\n", attribute.replace("\\", "\\\\").replace("\"", "\\\"")));
        result.append(String.format("\t\t\t\"rule\" : \"%s\",\n", this.toBriefString()));
        result.append(String.format("\t\t\t\"negation\" : %s\n", negation));
        result.append("\t\t}");
        return result.toString();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("[" + attribute + "]RangeFilter = ");
        if(negation)
            result.append("[NOT] ");
        result.append("{");
        for(int i = 0; i < rules.size(); i = i + 2) {
            result.append("(");
            result.append(rules.get(i));
            result.append(" - ");
            result.append(rules.get(i + 1));
            result.append("),");
        }
        // Removes the trailing comma, so rules (1,5) and (10,20) render as "{(1 - 5),(10 - 20)}".
        // The guard leaves "{}" when there are no rules.
        if(!rules.isEmpty())
            result.deleteCharAt(result.length() - 1);
        result.append("}");

        return result.toString();
    }

    @Override
    public String toBriefString() {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < rules.size(); i = i + 2) {
            result.append(rules.get(i));
            result.append("-");
            result.append(rules.get(i + 1));
            result.append(", ");
        }
        // remove the trailing ", "
        if(!rules.isEmpty()) {
            // Removing two characters strips the ", " separator, giving "1-5, 10-20", which
            // parseRules can read back.
            result.deleteCharAt(result.length() - 1);
            result.deleteCharAt(result.length() - 1);
        }

        return result.toString();
    }
}
