package rs.zendenix.icmynet.flow.collector;

/**
 * Used to limit the amount of incoming flows, by flows per minute and by number of
 * exporters (router,switch,etc).
 */
public interface CollectionLimiter {

    public void refreshLimits();
    
    /**
     * Boxed return types, so an implementation may return null instead of a number.
     */
    public Integer getExporterLimit();
    
    public Long getFlowPerMinuteLimit();

}
