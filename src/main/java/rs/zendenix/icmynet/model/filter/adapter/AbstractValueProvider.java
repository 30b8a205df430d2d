package rs.zendenix.icmynet.model.filter.adapter;

/**
 * Older name of {@link rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider}; providers
 * written against it are accepted wherever the newer type is.
 */
public abstract class AbstractValueProvider<K, R>
        extends rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider<K, R> {
}
