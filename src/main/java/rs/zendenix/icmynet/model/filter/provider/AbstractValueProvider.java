package rs.zendenix.icmynet.model.filter.provider;

/**
 * Gives a filter criterion the value of one named field of a resource (a flow, a list of volumes,
 * ...). A field the resource does not carry gives null.
 *
 * @param <K> key type (the field name)
 * @param <R> resource type
 */
public abstract class AbstractValueProvider<K, R> {

    public abstract Object getValue(R resource, K key);
}
