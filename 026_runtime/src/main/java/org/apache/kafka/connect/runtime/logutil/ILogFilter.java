/*
 * Contract for line filters that LogParser checks against every log line.
 */
package org.apache.kafka.connect.runtime.logutil;

import java.util.Map;

interface ILogFilter {

    String getName();

    /**
     * Returns true to keep the line. Props is the same request map passed to LogParser.parseLogs.
     */
    boolean accept(String logData, Map<String, String> props);

    boolean isCondition();

    void setCondition(boolean enable);
}
