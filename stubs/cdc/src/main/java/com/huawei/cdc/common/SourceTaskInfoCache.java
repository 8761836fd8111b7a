// Stand-in for the CDC common library's in-worker task cache (com.huawei.cdc.common.SourceTaskInfoCache).
package com.huawei.cdc.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the task information cache of the CDC common library (outside code that cannot be had).
 * It lives in the worker's memory: the CDC source tasks of this worker record their identifiers
 * ("identifier~timestamp"), tables and the outcome of a requested restart in it; the REST endpoints
 * read those and record restart requests for the tasks to pick up. An identifier no task recorded reads
 * as "null~null", and a restart whose outcome no task recorded has the status null.
 */
public final class SourceTaskInfoCache {

    public static final Map<String, String> IDENTIFIERS = new ConcurrentHashMap<>();
    public static final Map<String, String> SUCCESSFUL_IDENTIFIERS = new ConcurrentHashMap<>();
    public static final Map<String, String> TABLES = new ConcurrentHashMap<>();
    /** Restart requests: task key to the identifier or time window to start from. */
    public static final Map<String, String> RESTART_REQUESTS = new ConcurrentHashMap<>();
    /** Outcome (NEW, STARTED, FAILED) of a restart request, by task key and request. */
    public static final Map<String, String> RESTART_STATUS = new ConcurrentHashMap<>();

    private SourceTaskInfoCache() {
    }

    private static String key(String connector, String taskId) {
        return connector + "|" + taskId;
    }

    public static String getIdentifier(String connector, String taskId) {
        return IDENTIFIERS.getOrDefault(key(connector, taskId), null + "~" + null);
    }

    public static String getSuccessfulIdentifier(String connector, String taskId) {
        return SUCCESSFUL_IDENTIFIERS.getOrDefault(key(connector, taskId), null + "~" + null);
    }

    public static String getTables(String connector, String taskId) {
        return TABLES.get(key(connector, taskId));
    }

    public static void putRestartIdentifier(String connector, String taskId, String identifierJson) {
        RESTART_REQUESTS.put(key(connector, taskId), identifierJson);
    }

    public static String getRestartStatusIdentifier(String connector, String taskId, String identifierJson) {
        return RESTART_STATUS.get(key(connector, taskId) + "|" + identifierJson);
    }

    public static void putRestartTime(String connector, String taskId, String startTime, String endTime) {
        RESTART_REQUESTS.put(key(connector, taskId), startTime + "|" + endTime);
    }

    public static String getRestartStatus(String connector, String taskId, String startTime, String endTime) {
        return RESTART_STATUS.get(key(connector, taskId) + "|" + startTime + "|" + endTime);
    }
}
