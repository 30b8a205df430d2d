/*
 * Parses, stores and tests IPv4 network rules for one named attribute, as a Filter. Each rule is
 * kept as three parallel entries at the same index: the text as given, its 32-bit value packed
 * into a long, and the prefix length. parseRules or addRule fills the lists, satisfiesCondition
 * tests an address against them, and toString, toBriefString and toJSONString rebuild the rule
 * text from the stored names and prefixes.
 */
package main.logic;

import java.util.ArrayList;

public class IPFilter implements Filter {
    private String attribute;
    private ArrayList<String> networkName;
    private ArrayList<Long> network;
    private ArrayList<Integer> netmask;
    private boolean negation;

    public IPFilter(String attribute) {
        this.attribute = attribute;
        this.networkName = new ArrayList<>();
        this.network = new ArrayList<>();
        this.netmask = new ArrayList<>();
        this.negation = false;
    }

    @Override
    public String getAttribute() { return attribute; }

    /**
     * Keeps the network string exactly as given for display, beside its packed value. Unlike
     * parseRules, it does not check either argument.
     */
    public void addRule(String network, int netmask) {
        this.networkName.add(network);
        this.network.add(networkToBytes(network));
        this.netmask.add(netmask);
    }

    public static long networkToBytes(String network) {
        String[] splitAddress = network.trim().split("\\.");
        if (splitAddress.length != 4) {
            return -1;
        }
        long byteNetwork = 0;
        for (String fragment : splitAddress) {
            if (!tryParseInt(fragment)) {
                return -1;
            }
            int currValue = Integer.parseInt(fragment);
            if (currValue < 0 || currValue > 255) {
                return -1;
            }
            byteNetwork <<= 8;
            byteNetwork += currValue;
        }
        return byteNetwork;
    }

    private static boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean parseRules(String line) {
        // Rules are comma separated, with optional spaces around the commas and slashes. The
        // method stops at the first bad rule, and rules already added stay in the lists.
        String[] rules = line.split("\\s*,\\s*");
        for(String rule : rules) {
            String[] pair = rule.split("\\s*/\\s*");
            if(pair.length != 2) {
                return false;
            }
            String networkName = pair[0];
            long network = networkToBytes(networkName);
            if(network == -1 || !tryParseInt(pair[1])) {
                return false;
            }
            int netmask = Integer.parseInt(pair[1]);
            // A prefix of 0 is refused, so satisfiesCondition's shift never exceeds 31.
            if (netmask < 1 || netmask > 32) {
                return false;
            }
            this.addRule(networkName, netmask);
        }
        return true;
    }
    @Override
    public void clearRules() {
        this.network.clear();
        this.networkName.clear();
        this.netmask.clear();
    }

    /**
     * Applies the same checks as parseRules without storing anything, so a line can be checked
     * before the filter is changed.
     */
    public static boolean validateRules(String line) {
        String[] rules = line.split("\\s*,\\s*");
        for(String rule : rules) {
            String[] pair = rule.split("\\s*/\\s*");
            if(pair.length != 2) {
                return false;
            }
            String networkName = pair[0];
            long network = networkToBytes(networkName);
            if(network == -1 || !tryParseInt(pair[1])) {
                return false;
            }
            int netmask = Integer.parseInt(pair[1]);
            if (netmask < 1 || netmask > 32) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean validate(String line) {
        return IPFilter.validateRules(line);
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
        result.append("\t\t\t\"type\" : \"IPFilter\",\n");
        // Backslashes and quotes in the attribute are escaped to keep the JSON string valid. The
        // rule text is inserted as toBriefString returns it.
        result.append(String.format("\t\t\t\"attribute\" : \"%s\",\n", this.attribute.replace("\\", "\\\\").replace("\"", "\\\"")));
        result.append(String.format("\t\t\t\"rule\" : \"%s\",\n", this.toBriefString()));
        result.append(String.format("\t\t\t\"negation\" : %s\n", this.negation));
        result.append("\t\t}");
        return result.toString();
    }

    @Override
    public boolean satisfiesCondition(String input) {
        // An input that cannot be packed fails the test whatever the negation flag says.
        long currAddress = networkToBytes(input);
        if(currAddress == -1) {
            return false;
        }
        for(int i = 0; i < network.size(); i++) {
            long currNetwork = network.get(i);
            int currWildcard = 32 - netmask.get(i);
            if(currAddress >> currWildcard == currNetwork >> currWildcard) {
                // The first matching rule decides. With no rule matched, or no rules at all, the
                // result is the negation flag itself.
                return !negation;
            }
        }
        return negation;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("[" + this.attribute + "]IPFilter = ");
        if(this.negation) {
            result.append("[NOT] ");
        }
        result.append("{");
        for (int i = 0; i < network.size(); i++) {
            result.append("(");
            result.append(networkName.get(i));
            result.append("/");
            result.append(netmask.get(i));
            result.append("),");
        }
        // Drops the trailing comma. With no rules there is none to drop.
        if (!network.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
        }
        result.append("}");
        return result.toString();
    }

    @Override
    public String toBriefString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < network.size(); i++) {
            result.append(networkName.get(i));
            result.append("/");
            result.append(netmask.get(i));
            result.append(", ");
        }
        // With no rules the result is empty. The two deletions drop the trailing ", ".
        if (!network.isEmpty()) {
            result.deleteCharAt(result.length()-1);
            result.deleteCharAt(result.length()-1);
        }
        return result.toString();
    }
}
