package rs.zendenix.icmynet.model.netflow.configuration;

/**
 * One configuration value of the flow service: the name it is stored under in
 * framework.system_property (tag "netflow") and the value used when none is stored.
 *
 * @param <T> the value's type
 */
public class NetFlowConfiguration<T> {

    private final String name;

    private final T defaultValue;

    public NetFlowConfiguration(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
