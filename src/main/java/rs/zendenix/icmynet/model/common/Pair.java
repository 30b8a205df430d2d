/*
 * Holds two values in final fields, with equals and hashCode built on both, so pairs made
 * separately from equal parts match as map or set keys; either part may be null.
 */
package rs.zendenix.icmynet.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal, so it serves as a map key.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A firstValue;
    private final B secondValue;

    public Pair(A firstValue, B secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public A getFirstValue() {
        return firstValue;
    }

    public B getSecondValue() {
        return secondValue;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof ignores type arguments, so pairs with different declared types but equal
        // values are equal; null is never equal.
        return o instanceof Pair && Objects.equals(firstValue, ((Pair<?, ?>) o).firstValue)
            && Objects.equals(secondValue, ((Pair<?, ?>) o).secondValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal pairs hash alike.
        return Objects.hash(firstValue, secondValue);
    }

    @Override
    public String toString() {
        return "(" + firstValue + ", " + secondValue + ")";
    }
}
