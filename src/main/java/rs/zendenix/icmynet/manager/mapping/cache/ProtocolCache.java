package rs.zendenix.icmynet.manager.mapping.cache;

import java.util.HashMap;
import java.util.Map;

import rs.zendenix.icmynet.manager.mapping.ServiceManager;
import rs.zendenix.icmynet.model.mapping.ProtocolInfo;

/**
 * The IP protocols by number, read from the database and read again when older than five minutes (a
 * failed read leaves the previous mapping in use). A number without a stored name gives an unnamed
 * ProtocolInfo.
 */
public class ProtocolCache extends ReloadingCache<ProtocolInfo> {

    private static final ProtocolCache instance = new ProtocolCache();

    private ProtocolCache() {
        super("protocols", ProtocolInfo::new);
    }

    public static ProtocolCache getInstance() {
        return instance;
    }

    public ProtocolInfo getProtocol(int number) {
        return get(number);
    }

    @Override
    Map<Integer, ProtocolInfo> read(ServiceManager manager) {
        Map<Integer, ProtocolInfo> map = new HashMap<>();
        for (ProtocolInfo protocol : manager.getAllProtocolInfos()) {
            map.put(protocol.getProtocolNumber(), protocol);
        }
        return map;
    }
}
