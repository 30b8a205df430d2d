/*
 * Declares a condition on one attribute: rules are parsed from a string, key values are tested
 * against them, and negation can be set.
 */
package main.logic;

public interface Filter {
    String getAttribute();
    boolean parseRules(String rules);
    boolean satisfiesCondition(String condition);
    void clearRules();
    String toBriefString();
    boolean validate(String value);
    void setNegation(boolean negation);
    boolean isNegation();
    String toJSONString();
}
