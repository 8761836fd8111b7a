// Stand-in for the CDC common library's per-connector flags (com.huawei.cdc.common.util.ConnectorStatusUtil).
package com.huawei.cdc.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the per-connector flags of the CDC common library (outside code that cannot be had).
 * They live in this worker's memory, where the CDC tasks of the same worker read them.
 */
public final class ConnectorStatusUtil {

    /** Connector name to its run flag; a connector missing here is stopped. */
    public static final Map<String, Boolean> CONNECTOR_STATUS = new ConcurrentHashMap<>();

    /** Connector name to its automatic schema creation status, as given (null allowed). */
    public static final Map<String, String> SCHEMA_CREATION_STATUS = Collections.synchronizedMap(new HashMap<>());

    private ConnectorStatusUtil() {
    }

    public static void putData(String connector, boolean running) {
        CONNECTOR_STATUS.put(connector, running);
    }

    public static void removeData(String connector) {
        CONNECTOR_STATUS.remove(connector);
    }
}
