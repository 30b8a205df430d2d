package rs.zendenix.icmynet.flow.aggregator.persistance;

/**
 * What a traffic writer needs to know about the grains it writes: per grain (G1 finest, G3
 * coarsest) the table or index suffix and the time of the grain (timeG1 = end of the grain,
 * epoch milliseconds).
 */
public class WriteProperties {

    private String suffixG1;
    private String suffixG2;
    private String suffixG3;
    private long timeG1;
    private long timeG2;
    private long timeG3;

    public String getSuffixG1() {
        return suffixG1;
    }

    public void setSuffixG1(String suffixG1) {
        this.suffixG1 = suffixG1;
    }

    public String getSuffixG2() {
        return suffixG2;
    }

    public void setSuffixG2(String suffixG2) {
        this.suffixG2 = suffixG2;
    }

    public String getSuffixG3() {
        return suffixG3;
    }

    public void setSuffixG3(String suffixG3) {
        this.suffixG3 = suffixG3;
    }

    public long getTimeG1() {
        return timeG1;
    }

    public void setTimeG1(long timeG1) {
        this.timeG1 = timeG1;
    }

    public void setTimeG2(long timeG2) {
        this.timeG2 = timeG2;
    }

    public void setTimeG3(long timeG3) {
        this.timeG3 = timeG3;
    }
}
