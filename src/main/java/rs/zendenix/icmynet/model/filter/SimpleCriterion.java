package rs.zendenix.icmynet.model.filter;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * Compares one field of a resource with a value. Operators (by name or by symbol):
 * <ul>
 * <li>ADDRESS_EQUALS ("==") / ADDRESS_IN ("IN"): the field is an address (IPAddress or its text),
 * equal to the value, or inside the value taken as a block ("10.0.0.0/8");</li>
 * <li>EQUALS ("=") / NOT_EQUALS ("!="): numbers compare by value, addresses as addresses, anything
 * else as text;</li>
 * <li>GREATER_THAN (">") / LESS_THAN ("<"): the field and the value are numbers.</li>
 * </ul>
 * A field without a value (null) meets only NOT_EQUALS. {@link #toString()} gives
 * "&lt;FIELD&gt; &lt;symbol&gt; [&lt;value&gt;]", e.g. "BYTES_TOTAL &gt; [5000]".
 */
@Entity
@DiscriminatorValue("SIMPLE")
public class SimpleCriterion extends Criterion {

    private enum Operator {
        ADDRESS_EQUALS("=="), ADDRESS_IN("IN"), EQUALS("="), NOT_EQUALS("!="), GREATER_THAN(">"), LESS_THAN("<");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        static Operator of(String text) {
            for (Operator o : values()) {
                if (o.name().equalsIgnoreCase(text) || o.symbol.equalsIgnoreCase(text)) {
                    return o;
                }
            }
            throw new IllegalArgumentException("Unknown criterion operator " + text);
        }
    }

    @Column(name = "operator")
    private String operator;

    @Column(name = "field_name")
    private String fieldName;

    @Column(name = "value")
    private String value;

    protected SimpleCriterion() {
    }

    public SimpleCriterion(String operator, String fieldName, String value) {
        this.operator = Operator.of(operator).name();
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public <T> boolean eval(T data, AbstractValueProvider<String, T> provider) {
        Operator op = Operator.of(operator);
        Object actual = provider.getValue(data, fieldName);
        if (actual == null) {
            return op == Operator.NOT_EQUALS;
        }
        switch (op) {
            case ADDRESS_EQUALS:
                return toAddress(actual).equals(IPAddressFactory.createAddress(value));
            case ADDRESS_IN:
                return toAddress(actual).fitsInto(IPAddressFactory.createAddress(value));
            case GREATER_THAN:
                return toNumber(actual).compareTo(new BigDecimal(value.trim())) > 0;
            case LESS_THAN:
                return toNumber(actual).compareTo(new BigDecimal(value.trim())) < 0;
            case NOT_EQUALS:
                return !isEqual(actual);
            default:
                return isEqual(actual);
        }
    }

    private boolean isEqual(Object actual) {
        if (actual instanceof Number) {
            return toNumber(actual).compareTo(new BigDecimal(value.trim())) == 0;
        }
        if (actual instanceof IPAddress) {
            return actual.equals(IPAddressFactory.createAddress(value));
        }
        return actual.toString().equals(value);
    }

    private static IPAddress toAddress(Object actual) {
        return actual instanceof IPAddress ? (IPAddress) actual : IPAddressFactory.createAddress(actual.toString());
    }

    private static BigDecimal toNumber(Object actual) {
        return new BigDecimal(actual.toString().trim());
    }

    @Override
    public String toString() {
        return fieldName + " " + Operator.of(operator).symbol + " [" + value + "]";
    }
}
