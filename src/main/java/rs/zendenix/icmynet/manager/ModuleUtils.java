package rs.zendenix.icmynet.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

/**
 * The program's modules by tag. Each entry matches a row that schema.sql stores in
 * framework.module, so it can be referenced from entities without loading it first.
 */
public final class ModuleUtils {

    public static final Map<String, ModuleIdentificator> moduleMap;

    static {
        Map<String, ModuleIdentificator> modules = new HashMap<>();
        modules.put("netflow", new ModuleIdentificator("netflow", "NetFlow"));
        moduleMap = Collections.unmodifiableMap(modules);
    }

    private ModuleUtils() {
    }
}
